/*
 * Accepts any "namespace" resource value that StringUtils does not report as null or empty, and
 * offers a fixed localised message for rejected ones.
 */
package com.melrelix.core.property.schemas;

import com.melrelix.core.Localise;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.property.Schema;

public class NamespaceResource extends com.melrelix.core.property.Schema {

	public static String NAME = "namespace";
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Property.Type getType() {
		return Property.Type.RESOURCE;
	}

	public boolean isValid(String value){
		return !StringUtils.isNullOrEmpty(value);
	}

	public String getValueMessage(){
		return Localise.format("Invalid namespace");
	}

}

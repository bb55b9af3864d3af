package com.melrelix.core.property.schemas;

import com.melrelix.core.Property;
import com.melrelix.core.property.Schema;

/**
 * The schema of a property that has none of its own: any value.
 */
public class Default extends Schema {

	public String getName() {
		return "";
	}

	public Property.Type getType() {
		return Property.Type.DEFAULT;
	}

	public boolean isValid(String value) {
		return true;
	}

	public String getValueMessage() {
		return "";
	}

}

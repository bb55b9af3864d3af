/*
 * Validates "echo.success" values with the StringConfig registered under that name, where a null
 * or empty result from validate means the value is accepted.
 */
package com.melrelix.core.property.schemas;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.property.Schema;

public class EchoSuccess extends Schema {

	public static String NAME = "echo.success";
	public static StringConfig config = (StringConfig)Configs.getConfig(NAME);

	public String getName() {
		return NAME;
	}

	public Property.Type getType() {
		return Property.Type.VARIABLE;
	}

	public boolean isValid(String value) {
		return StringUtils.isNullOrEmpty(config.validate(value));
	}

	/**
	 * The message is fixed; the text returned by config.validate is not kept.
	 */
	public String getValueMessage() {
		return Localise.format("value must between 0% and 100%");
	}

}

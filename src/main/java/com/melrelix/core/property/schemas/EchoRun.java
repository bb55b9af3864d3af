/*
 * Validates "echo.run" values as periods against the PeriodConfig registered under that name,
 * fetched once when the class loads. isValid keeps the error text on the instance, so
 * getValueMessage reports the outcome of the most recent isValid call.
 */
package com.melrelix.core.property.schemas;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.property.Schema;

public class EchoRun extends Schema {

	public static String NAME = "echo.run";
	public static PeriodConfig config = (PeriodConfig)Configs.getConfig(NAME);

	public String getName() {
		return NAME;
	}

	public Property.Type getType() {
		return Property.Type.VARIABLE;
	}

	private String message = "";

	public boolean isValid(String value) {
		try {
			// An IllegalArgumentException, from parsing or from validation, becomes a generic
			// localised message.
			this.message = this.config.validate(new Period(value));
		} catch (IllegalArgumentException ex) {
			this.message = Localise.format("%1$s is not a valid period", value);
		}
		return StringUtils.isNullOrEmpty(this.message);
	}

	public String getValueMessage() {
		return this.message != null ? this.message : "";
	}

}

/*
 * Validates the "cpu" resource property: only a plain decimal number above zero passes, and
 * rejected values get a fixed localised message.
 */
package com.melrelix.core.property.schemas;

import com.melrelix.core.Localise;
import com.melrelix.core.Property;
import com.melrelix.core.property.Schema;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuResource extends com.melrelix.core.property.Schema {

	public static String NAME = "cpu";
	@Override
	public String getName() {
		return NAME;
	}

	public Property.Type getType() {
		return Property.Type.RESOURCE;
	}

	private final static Pattern regex = Pattern.compile(
			"^(\\d+(\\.\\d+)?)$"
		);

	public boolean isValid(String value) {
		Matcher matcher = regex.matcher(value);
		// The anchored pattern rejects signs, exponents and ".5"; "0" and "0.0" match but fail the
		// greater-than-zero test.
		return (matcher.find() && Float.parseFloat(matcher.group(1)) > 0.0);
	}

	public String getValueMessage() {
		return Localise.format("Value must be a decimal number");
	}

}

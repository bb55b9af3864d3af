package com.melrelix.core.property.schemas;

import com.melrelix.core.Localise;
import com.melrelix.core.Property;
import com.melrelix.core.property.Schema;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryResource extends com.melrelix.core.property.Schema {

	public static String NAME = "memory";
	@Override
	public String getName() {
		return NAME;
	}

	public Property.Type getType() {
		return Property.Type.RESOURCE;
	}

	private final static Pattern regex = Pattern.compile(
			"^(\\d+)[MG]i?B$"
		);

	public boolean isValid(String value) {
		Matcher matcher = regex.matcher(value);
		// Matches for example "512MB" or "2GiB". Unit letters are case-sensitive, and decimals or
		// spaces fail. A zero count fails, and so does a count beyond int range.
		try {
			return (matcher.find() && Integer.parseInt(matcher.group(1)) > 0);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public String getValueMessage() {
		return Localise.format("Value must be <int>(MB|MiB|GB|GiB)");
	}

}

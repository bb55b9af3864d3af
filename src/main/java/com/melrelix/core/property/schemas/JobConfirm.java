/*
 * Validates the SYSTEM property :job-confirm, which accepts enabled or disabled in any letter case
 * and is normalised to lower case.
 */
package com.melrelix.core.property.schemas;

import com.melrelix.core.Localise;
import com.melrelix.core.Property;
import com.melrelix.core.property.Schema;

import java.util.Locale;

/**
 * SYSTEM :job-confirm: whether starting or killing a job asks the user first.
 */
public class JobConfirm extends Schema {

	public static String NAME = ":job-confirm";

	public String getName() {
		return NAME;
	}

	public Property.Type getType() {
		return Property.Type.SYSTEM;
	}

	public boolean isValid(String value) {
		// Locale.ROOT keeps case folding the same under every default locale, so "ENABLED" always
		// matches.
		String lower = value.toLowerCase(Locale.ROOT);
		return lower.equals("enabled") || lower.equals("disabled");
	}

	public String getValueMessage() {
		return Localise.format("value must be enabled or disabled");
	}

	@Override
	public String normalise(String value) {
		return value.toLowerCase(Locale.ROOT);
	}

}

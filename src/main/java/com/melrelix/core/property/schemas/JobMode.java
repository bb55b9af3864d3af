/*
 * Validates the SYSTEM property :job-mode against the names of Job.Mode, ignoring case. It
 * normalises the value to lower case and refuses job scope.
 */
package com.melrelix.core.property.schemas;

import com.melrelix.core.Localise;
import com.melrelix.core.Property;
import com.melrelix.core.job.Job;
import com.melrelix.core.property.Schema;

import java.util.Locale;

/**
 * SYSTEM :job-mode: the mode of the jobs of a group; a job sets its own mode instead.
 */
public class JobMode extends Schema {

	public static String NAME = ":job-mode";

	public String getName() {
		return NAME;
	}

	public Property.Type getType() {
		return Property.Type.SYSTEM;
	}

	public boolean isValid(String value) {
		// Any Job.Mode name matches in any case. For example, "Bypass" passes if BYPASS is a mode.
		for (Job.Mode mode : Job.Mode.values()) {
			if (mode.name().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	public String getValueMessage() {
		return Localise.format("value must be enabled, bypass or disabled");
	}

	@Override
	public boolean inScope(Scope scope) {
		// Allowed for GROUP and ALL, and refused only for JOB.
		return scope != Scope.JOB;
	}

	@Override
	public String normalise(String value) {
		return value.toLowerCase(Locale.ROOT);
	}

}

/*
 * Reuses the cpu decimal check under the property name "cpus".
 */
package com.melrelix.core.property.schemas;

public class CpusResource extends com.melrelix.core.property.schemas.CpuResource {

	public static String NAME = "cpus";
	@Override
	public String getName() {
		return NAME;
	}

}

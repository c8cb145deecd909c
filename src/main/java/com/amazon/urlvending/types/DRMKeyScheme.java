/*
 * Distinguishes single-key and dual-key DRM schemes; getValue returns "SINGLE_KEY" or "DUAL_KEY"
 * exactly as declared.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum DRMKeyScheme implements NamedEnum {
	SINGLE_KEY ("SINGLE_KEY"),
	DUAL_KEY ("DUAL_KEY");

	public final String strValue;

	DRMKeyScheme(final String strValue) {
		this.strValue = strValue;
	}

	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Marks whether the hybrid SFR/HFR frame rate feature applies, with NONE for absence; getValue
 * returns each declared string.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum FrameRateFeature implements NamedEnum {
	HYBRID_SFR_HFR ("HYBRID_SFR_HFR"),
	NONE("NONE");

	public final String strValue;

	FrameRateFeature(final String strValue) {
		this.strValue = strValue;
	}

	@Override
	public String getValue() {
		return strValue;
	}
}

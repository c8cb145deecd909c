/*
 * Lists asset quality tiers; declaration order is UHD, SD, HD, so ordinal order does not rank
 * quality.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum AssetQuality implements NamedEnum {
	UHD ("UHD"),
	SD ("SD"),
	HD ("HD");
	
	public final String strValue;
	
	AssetQuality(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Lists video quality tiers in the order UHD, SD, HD, matching AssetQuality's strings; ordinal
 * order does not rank quality.
 */
public enum VideoQuality implements NamedEnum {
	UHD ("UHD"),
	SD ("SD"),
	HD ("HD");
	
	public final String strValue;
	
	VideoQuality(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

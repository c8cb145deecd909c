/*
 * Lists three live manifest types for DAI use, carrying the same three strings as
 * LiveManifestType: Accumulating, Live and PatternTemplate.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum DaiLiveManifestType implements NamedEnum {
	Accumulating ("Accumulating"),
	Live ("Live"),
	PatternTemplate ("PatternTemplate");
	
	public final String strValue;
	
	DaiLiveManifestType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

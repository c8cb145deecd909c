/*
 * Lists three live manifest types, Accumulating, Live and PatternTemplate, with the same strings
 * as DaiLiveManifestType.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum LiveManifestType implements NamedEnum {
	Accumulating ("Accumulating"),
	Live ("Live"),
	PatternTemplate ("PatternTemplate");
	
	public final String strValue;
	
	LiveManifestType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

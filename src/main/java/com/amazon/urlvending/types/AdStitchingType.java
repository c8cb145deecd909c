/*
 * Names two ad stitching types, Native and MultiPeriod, each exposing a string identical to its
 * constant name via getValue.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum AdStitchingType implements NamedEnum {
	Native("Native"),
	MultiPeriod("MultiPeriod");
	
	public final String strValue;
	
	AdStitchingType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Lists five streaming technologies, SS, MP4, DASH, HLS and SYE, each returning a string identical
 * to its name.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum StreamingTechnology implements NamedEnum {
	SS("SS"),
	MP4("MP4"),
	DASH("DASH"),
	HLS("HLS"),
	SYE("SYE");
	
	public final String strValue;
	
	StreamingTechnology(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Holds one subtitle format constant, TTMLv2, whose getValue string matches its name exactly.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum SubtitleFormat implements NamedEnum {
	TTMLv2 ("TTMLv2");
	
	public final String strValue;
	
	SubtitleFormat(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

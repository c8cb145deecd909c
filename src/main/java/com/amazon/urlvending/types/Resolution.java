/*
 * Maps resolution constants to strings without the RES_ prefix, for example RES_480p to "480p";
 * declaration order is not ascending.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum Resolution implements NamedEnum {
	RES_480p("480p"),
	RES_2160p("2160p"),
	RES_1080p("1080p"),
	RES_720p("720p");
	
	public final String strValue;
	
	Resolution(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

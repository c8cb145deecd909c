/*
 * Distinguishes High and Standard frame rates; getValue returns the string declared for each
 * constant.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum FrameRate implements NamedEnum {
	High ("High"),
	Standard ("Standard");
	
	public final String strValue;
	
	FrameRate(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Distinguishes two asset identifier kinds, VCID and PID; getValue returns the string given to
 * each constant.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum AssetIdType implements NamedEnum {
	VCID("VCID"),
	PID("PID");
	
	public final String strValue;
	
	AssetIdType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

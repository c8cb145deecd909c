/*
 * Marks live timeshifting as ENABLED or DISABLED; getValue returns the declared string for each of
 * the two constants.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum LiveTimeshifting implements NamedEnum {
	DISABLED ("DISABLED"),
	ENABLED ("ENABLED");
	
	public final String strValue;
	
	LiveTimeshifting(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

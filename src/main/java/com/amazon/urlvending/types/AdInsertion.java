/*
 * Lists four ad insertion modes; each constant carries a string equal to its own name, which
 * getValue returns.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum AdInsertion implements NamedEnum {
	BURNED_IN("BURNED_IN"),
	NONE("NONE"),
	SSAI("SSAI"),
	DYNAMIC("DYNAMIC");
	
	public final String strValue;
	
	AdInsertion(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

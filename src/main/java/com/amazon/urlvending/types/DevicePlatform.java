/*
 * Lists six device platforms, including a catch-all Other; each constant's getValue string matches
 * its name, for example IOS yields "IOS".
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum DevicePlatform implements NamedEnum {
	Web ("Web"),
	IOS ("IOS"),
	Blast ("Blast"),
	LRC ("LRC"),
	Android ("Android"),
	Other ("Other");

	public final String strValue;
	
	DevicePlatform(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

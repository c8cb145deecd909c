/*
 * Names two slate types, Intro and Outro, each exposing a string identical to its name.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum SlateType implements NamedEnum {
	Intro ("Intro"),
	Outro ("Outro");
	
	public final String strValue;
	
	SlateType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

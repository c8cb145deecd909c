/*
 * States the supported static stitching type, Auxiliary or None, each returning its declared name
 * string from getValue.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum StaticStitchingTypeSupported implements NamedEnum {
	Auxiliary ("Auxiliary"),
	None ("None");
	
	public final String strValue;
	
	StaticStitchingTypeSupported(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

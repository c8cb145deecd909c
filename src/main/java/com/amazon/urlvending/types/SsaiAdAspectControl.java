/*
 * Chooses whether SSAI ad aspect is controlled by DEVICE or ENCODE, each returning its declared
 * name string.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum SsaiAdAspectControl implements NamedEnum {
	DEVICE ("DEVICE"),
	ENCODE ("ENCODE");
	
	public final String strValue;
	
	SsaiAdAspectControl(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

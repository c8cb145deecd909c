/*
 * Lists HTTPS and HTTP as protocol types, each returning its uppercase name from getValue.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum ProtocolType implements NamedEnum {
	HTTPS("HTTPS"),
	HTTP("HTTP");
	
	public final String strValue;
	
	ProtocolType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Lists video encodings H265, H264, AV1 and NONE; getValue returns the string given to each
 * constant.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum Encode implements NamedEnum {
	H265("H265"),
	H264("H264"),
	NONE("NONE"),
	AV1("AV1");
	
	public final String strValue;
	
	Encode(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

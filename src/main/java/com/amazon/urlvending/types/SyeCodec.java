/*
 * Lists the two codecs H265 and H264 used with SYE, matching two of the strings that Encode also
 * declares.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum SyeCodec implements NamedEnum {
	H265("H265"),
	H264("H264");
	
	public final String strValue;
	
	SyeCodec(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Lists three audio formats, AC3, STEREO and EAC3; getValue returns the string stored for each
 * constant.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum AudioFormat implements NamedEnum {
	AC3 ("AC3"),
	STEREO ("STEREO"),
	EAC3 ("EAC3");
	
	public final String strValue;
	
	AudioFormat(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

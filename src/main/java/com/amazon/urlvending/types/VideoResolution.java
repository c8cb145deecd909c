/*
 * Lists four video resolutions whose strings match their names, such as "SD_576P"; declaration
 * order is not ascending by pixel height.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum VideoResolution implements NamedEnum {
	HD_720P("HD_720P"),
	UHD_2160P("UHD_2160P"),
	HD_1080P("HD_1080P"),
	SD_576P("SD_576P");
	
	public final String strValue;
	
	VideoResolution(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

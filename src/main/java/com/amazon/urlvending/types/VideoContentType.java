package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Lists seven video content types: four live variants, a VOD feature, trailer and video roll. Each
 * constant's getValue string is identical to its name, so LIVE_REPLAY yields "LIVE_REPLAY".
 */
public enum VideoContentType implements NamedEnum {
	LIVE_SHOULDER("LIVE_SHOULDER"),
	LIVE_LINEAR("LIVE_LINEAR"),
	LIVE_REPLAY("LIVE_REPLAY"),
	VOD_FEATURE("VOD_FEATURE"),
	TRAILER("TRAILER"),
	VIDEO_ROLL("VIDEO_ROLL"),
	LIVE_BROADCAST("LIVE_BROADCAST");

	public final String strValue;
	
	VideoContentType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

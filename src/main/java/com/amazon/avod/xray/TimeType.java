/*
 * Names two time reference kinds and exposes, through getValue, the string each constant carries.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;

/** enum type of TimeType. */
public enum TimeType implements NamedEnum{
	ABSOLUTE_UTC("AbsoluteUtc"),
	ABSOLUTE_PLAYBACK("AbsolutePlayback"),
	;
	public final String strValue;
	private TimeType(final String value) {
		strValue = value;
	}
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Enumerates ten asset kinds, from full video and trailers to timed text and live streaming, each
 * mapped to an identical string. The string is a separate literal, so renaming a constant leaves
 * getValue output unchanged unless the literal changes too.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum AssetType implements NamedEnum {
	Poppin("Poppin"),
	CsaiAdUrls("CsaiAdUrls"),
	FullVideo("FullVideo"),
	TrickPlay("TrickPlay"),
	TrailerVideo("TrailerVideo"),
	VideoRoll("VideoRoll"),
	PreviewVideo("PreviewVideo"),
	TimedText("TimedText"),
	ForcedNarrative("ForcedNarrative"),
	LiveStreaming("LiveStreaming");
	
	public final String strValue;
	
	AssetType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

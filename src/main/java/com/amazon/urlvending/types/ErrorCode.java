/*
 * Enumerates three error codes: an invalid request, no interstitial ID match and no assets found,
 * each exposing its name as a string.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum ErrorCode implements NamedEnum {
	InvalidRequest ("InvalidRequest"),
	NoInterstitialIdMatch ("NoInterstitialIdMatch"),
	NoAssetsFound ("NoAssetsFound");
	
	public final String strValue;
	
	ErrorCode(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

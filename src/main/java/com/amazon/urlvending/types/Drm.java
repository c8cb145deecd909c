/*
 * Lists four DRM systems plus NONE for unprotected content; getValue returns each constant's
 * declared string unchanged, such as "PLAYREADY".
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum Drm implements NamedEnum {
	WIDEVINE ("WIDEVINE"),
	CENC ("CENC"),
	FAIRPLAY ("FAIRPLAY"),
	PLAYREADY ("PLAYREADY"),
	NONE ("NONE");
	
	public final String strValue;
	
	Drm(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

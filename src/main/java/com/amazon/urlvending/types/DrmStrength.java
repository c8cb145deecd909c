/*
 * Lists four DRM strength levels declared as L20, L10, L40, L30, so ordinal order does not follow
 * level.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum DrmStrength implements NamedEnum {
	DRM_L20 ("DRM_L20"),
	DRM_L10 ("DRM_L10"),
	DRM_L40 ("DRM_L40"),
	DRM_L30 ("DRM_L30");
	
	public final String strValue;
	
	DrmStrength(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

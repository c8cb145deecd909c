/*
 * Says whether thumbnails are represented IN_MANIFEST or not at all (NONE); getValue returns each
 * constant's declared string.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum ThumbnailRepresentation implements NamedEnum {
	IN_MANIFEST ("IN_MANIFEST"),
	NONE ("NONE");
	
	public final String strValue;
	
	ThumbnailRepresentation(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Lists HDR formats HDR10 and DOLBY_VISION, plus NONE; each getValue string matches its constant
 * name exactly.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum HdrFormat implements NamedEnum {
	HDR10 ("HDR10"),
	DOLBY_VISION ("DOLBY_VISION"),
	NONE ("NONE");
	
	public final String strValue;
	
	HdrFormat(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Names three content kinds, Content, Preview and Trailer, each returning its own name as the
 * getValue string.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum ContentType implements NamedEnum {
	Content ("Content"),
	Preview ("Preview"),
	Trailer ("Trailer");
	
	public final String strValue;
	
	ContentType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

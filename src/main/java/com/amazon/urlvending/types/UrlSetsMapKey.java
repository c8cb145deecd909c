package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Names two URL set map keys, ContentType and Cdn; the ContentType constant here is separate from
 * the ContentType enum.
 */
public enum UrlSetsMapKey implements NamedEnum {
	ContentType("ContentType"),
	Cdn("Cdn");
	
	public final String strValue;
	
	UrlSetsMapKey(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Holds a single language feature constant, MLFv2, whose getValue string is identical to its name.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum LanguageFeature implements NamedEnum {
	MLFv2 ("MLFv2");
	
	public final String strValue;
	
	LanguageFeature(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

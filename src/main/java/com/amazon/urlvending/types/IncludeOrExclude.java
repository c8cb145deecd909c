/*
 * Chooses between excluding listed items and including only them; getValue returns "Exclude" or
 * "IncludeOnly" accordingly.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum IncludeOrExclude implements NamedEnum {
	Exclude ("Exclude"),
	IncludeOnly ("IncludeOnly");
	
	public final String strValue;
	
	IncludeOrExclude(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

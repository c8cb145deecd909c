/*
 * Enumerates seven audio track subtypes such as commentary, descriptive and three boosted dialog
 * levels. The boosted dialog constants are declared Medium, Low, High, so ordinal order does not
 * match the level, and each constant's string equals its name.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum AudioSubType implements NamedEnum {
	Commentary ("Commentary"),
	BoostedDialogMedium ("BoostedDialogMedium"),
	BoostedDialogLow ("BoostedDialogLow"),
	FilteredContent ("FilteredContent"),
	Descriptive ("Descriptive"),
	BoostedDialogHigh ("BoostedDialogHigh"),
	Dialog ("Dialog"); 
	
	public final String strValue;
	
	AudioSubType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Classifies devices into Phone, Tablet, Room and Other, each returning a string identical to its
 * constant name.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum DeviceCategory implements NamedEnum {
	Phone ("Phone"),
	Tablet ("Tablet"),
	Room("Room"),
	Other("Other");

	public final String strValue;
	
	DeviceCategory(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}

/*
 * Lists the treatment kinds a JSON value may name; getValue returns each constant's string, which
 * equals its own name.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.util.json.NamedEnum;

public enum TreatmentEnum implements NamedEnum {

	SUBSCRIPTION("SUBSCRIPTION"),
	RENTAL("RENTAL"),
	DISCOUNT("DISCOUNT");

	public final String strValue;

	private TreatmentEnum(final String value) {
		strValue = value;
	}

	@Override
	public String getValue() {
		return strValue;
	}
}

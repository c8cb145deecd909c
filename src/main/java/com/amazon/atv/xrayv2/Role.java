/*
 * Four roles, each holding the lowercase string that getValue returns to meet the NamedEnum
 * interface.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * Role type
 */
public enum Role implements NamedEnum {
	ARTIST("artist"),
	PRODUCER("producer"),
	ACTOR("actor"),
	DIRECTOR("director"),
	;

	@Nonnull
	public final String strValue;

	private Role(@Nonnull final String strValue) {
		this.strValue = strValue;
	}
	@Override
	@Nonnull
	public String getValue() {
		return strValue;
	}
}

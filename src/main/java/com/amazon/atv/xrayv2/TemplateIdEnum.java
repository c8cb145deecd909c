/*
 * Fixed set of template identifiers whose string form, returned by getValue, is spelled exactly
 * like each constant's own name.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum TemplateIdEnum implements NamedEnum {
	FEATURED_OFFERS_A("FEATURED_OFFERS_A"),
	TV_B("TV_B"),
	HERO_A("HERO_A"),
	TV_A("TV_A"),
	LIVE_A("LIVE_A"),
	MIXED_A("MIXED_A"),
	MOVIE_C("MOVIE_C"),
	MOVIE_A("MOVIE_A"),
	MOVIE_B("MOVIE_B");

	/** The string representation. */
	@Nonnull
	public final String strValue;

	private TemplateIdEnum(@Nonnull final String strValue) {
		this.strValue = strValue;
	}

	@Nonnull
	@Override
	public String getValue() {
		return strValue;
	}

}

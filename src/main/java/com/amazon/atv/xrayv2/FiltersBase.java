/*
 * Abstract base for a filter collection that holds only a version number; concrete subclasses
 * extend both the class and its Builder, and Parser resolves the subtype through ParserConstants.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

public abstract class FiltersBase {
	public final int version;

	/**
	 * version is an int, so a Builder that never sets it yields 0.
	 */
	public FiltersBase(Builder builder) {
		this.version = builder.version;
	}

	/**
	 * Compares version only, and treats any two FiltersBase subclasses with the same version as
	 * equal from this side.
	 */
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof FiltersBase)) {
			return false;
		} else {
			final FiltersBase other = (FiltersBase) obj;
			return Objects.equal(version, other.version);
		}
	}

	public int hashCode() {
		return Arrays.hashCode(new Object[]{this.version});
	}

	public String toString() {
		final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
		stringHelper.add("version", this.version);
		return stringHelper.toString();
	}

	public static abstract class Builder {
		public int version;
	}

	public static class Parser extends PolymorphicJsonParser<FiltersBase> {
		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper, ParserConstants.FILTERSBASE_TYPE_PARSER_MAP_FUNCTION);
		}
	}
}

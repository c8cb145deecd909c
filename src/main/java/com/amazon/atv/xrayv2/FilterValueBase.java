/*
 * Immutable base for one filter option. Subclasses pass in a populated Builder, and the
 * constructor copies it, turning a null prefetchPolicy or analytics into an absent Optional and
 * rejecting a null text or value. equals, hashCode and toString all cover the same eight fields.
 * Parser picks the concrete subclass for a JSON value through the type map function in
 * ParserConstants.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class FilterValueBase {
	public final Optional<PrefetchPolicy> prefetchPolicy;

	public final String text;

	public final int version;

	public final String value;

	public final boolean enabled;

	public final Optional<Analytics> analytics;

	public final boolean currentlyApplied;

	public final int expectedItemCount;

	/**
	 * Fails with NullPointerException and the given message when the builder's text or value is
	 * null, so a subclass parser must fill both first; unset int and boolean builder fields arrive
	 * as 0 and false.
	 */
	public FilterValueBase(Builder builder) {
		this.prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
		this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
		this.version = builder.version;
		this.value = Preconditions.checkNotNull(builder.value, "Unexpected null field: value");
		this.enabled = builder.enabled;
		this.analytics = Optional.fromNullable(builder.analytics);
		this.currentlyApplied = builder.currentlyApplied;
		this.expectedItemCount = builder.expectedItemCount;
	}

	/**
	 * Accepts any FilterValueBase, not only the same subclass, and compares the eight base fields;
	 * two absent Optionals compare equal.
	 */
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof FilterValueBase)) {
			return false;
		} else {
			final FilterValueBase other = (FilterValueBase) obj;
			return 
				Objects.equal(prefetchPolicy, other.prefetchPolicy)
				&& Objects.equal(text, other.text)
				&& Objects.equal(version, other.version)
				&& Objects.equal(value, other.value)
				&& Objects.equal(enabled, other.enabled)
				&& Objects.equal(analytics, other.analytics)
				&& Objects.equal(currentlyApplied, other.currentlyApplied)
				&& Objects.equal(expectedItemCount, other.expectedItemCount);
		}
	}

	/**
	 * Hashes exactly the fields equals compares, in the same order, so equal objects get equal
	 * hashes.
	 */
	public int hashCode() {
		return Arrays.hashCode(new Object[]{
			this.prefetchPolicy, 
			this.text, 
			this.version, 
			this.value, 
			this.enabled, 
			this.analytics, 
			this.currentlyApplied, 
			this.expectedItemCount
		});
	}

	public String toString() {
		final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
		stringHelper.add("prefetchPolicy", this.prefetchPolicy);
		stringHelper.add("text", this.text);
		stringHelper.add("version", this.version);
		stringHelper.add("value", this.value);
		stringHelper.add("enabled", this.enabled);
		stringHelper.add("analytics", this.analytics);
		stringHelper.add("currentlyApplied", this.currentlyApplied);
		stringHelper.add("expectedItemCount", this.expectedItemCount);
		return stringHelper.toString();
	}

	/**
	 * Mutable holder with public fields; it is abstract, so each concrete subclass supplies its
	 * own Builder.
	 */
	public static abstract class Builder {
		public PrefetchPolicy prefetchPolicy;
		public String text;
		public int version;
		public String value;
		public boolean enabled;
		public Analytics analytics;
		public boolean currentlyApplied;
		public int expectedItemCount;
	}

	/**
	 * Does no field parsing itself; the map function passed to the superclass chooses the subtype
	 * parser.
	 */
	public static class Parser extends PolymorphicJsonParser<FilterValueBase> {
		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper, ParserConstants.FILTERVALUEBASE_TYPE_PARSER_MAP_FUNCTION);
		}
	}
}

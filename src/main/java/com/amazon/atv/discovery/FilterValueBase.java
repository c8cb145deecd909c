/*
 * Declares the fields shared by filter value variants, with an abstract Builder that concrete
 * types extend and fill before calling the constructor. The constructor wraps analytics and
 * prefetchPolicy in Optional and rejects a null text or value. Parsing is handed to
 * PolymorphicJsonParser together with a type map function from ParserConstants, which links types
 * to parsers.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract, so instances exist only as subclasses that pass their own Builder subclass to the
 * constructor.
 */
public abstract class FilterValueBase {
    public final Optional<Analytics> analytics;
    public final String text;
    public final boolean currentlyApplied;
    /**
     * Copied from the Builder as is, so it is 0 when never set.
     */
    public final int version;
    public final Optional<PrefetchPolicy> prefetchPolicy;
    public final String value;
    public final int expectedItemCount;
    public final boolean enabled;

    /**
     * Public but reachable only from subclasses; a null text or value throws NullPointerException
     * naming that field.
     */
    public FilterValueBase(final Builder builder) {
        analytics = Optional.fromNullable(builder.analytics);
        text = Preconditions.checkNotNull(builder.text, "Unexpected null field: %s", "text");
        currentlyApplied = builder.currentlyApplied;
        version = builder.version;
        prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
        value = Preconditions.checkNotNull(builder.value, "Unexpected null field: %s", "value");
        expectedItemCount = builder.expectedItemCount;
        enabled = builder.enabled;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }

        // The check is against the base type, so only the eight fields declared here are compared,
        // whatever the runtime subclass.
        if (!(o instanceof FilterValueBase)) {
            return false;
        }

        final FilterValueBase rhs = (FilterValueBase) o;
        return Objects.equal(analytics, rhs.analytics)
               && Objects.equal(text, rhs.text)
               && Objects.equal(currentlyApplied, rhs.currentlyApplied)
               && Objects.equal(version, rhs.version)
               && Objects.equal(prefetchPolicy, rhs.prefetchPolicy)
               && Objects.equal(value, rhs.value)
               && Objects.equal(expectedItemCount, rhs.expectedItemCount)
               && Objects.equal(enabled, rhs.enabled);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{ analytics, text, currentlyApplied, version, prefetchPolicy, value, expectedItemCount, enabled });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("analytics", analytics);
        helper.add("text", text);
        helper.add("currentlyApplied", currentlyApplied);
        helper.add("version", version);
        helper.add("prefetchPolicy", prefetchPolicy);
        helper.add("value", value);
        helper.add("expectedItemCount", expectedItemCount);
        helper.add("enabled", enabled);

        return helper.toString();
    }

    /**
     * Fields are public and unchecked until the constructor runs.
     */
    public abstract static class Builder {
                public Analytics analytics;
                public String text;
                public boolean currentlyApplied;
                public int version;
                public PrefetchPolicy prefetchPolicy;
                public String value;
                public int expectedItemCount;
                public boolean enabled;
    }

    public static class Parser extends PolymorphicJsonParser<FilterValueBase>{

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The map function from ParserConstants gives the polymorphic parser its
            // type-to-parser mapping.
            super(objectMapper,
                  ParserConstants.FILTERVALUEBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}

/*
 * Holds the fields common to sort options: text, version, SortOrder, optional prefetch policy and
 * analytics, and the currentlyApplied flag, with equals, hashCode and toString over all six.
 * Subclass constructors pass their builder here. text and order are required, while prefetchPolicy
 * and analytics are wrapped in Guava Optional so that a null in the builder becomes absent. The
 * nested Parser passes ParserConstants.SORTOPTIONBASE_TYPE_PARSER_MAP_FUNCTION to
 * PolymorphicJsonParser.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class SortOptionBase {
    public final String text;

    public final int version;

    public final SortOrder order;

    public final Optional<PrefetchPolicy> prefetchPolicy;

    public final Optional<Analytics> analytics;

    public final boolean currentlyApplied;

    public SortOptionBase(final Builder builder) {
        // text is checked before order, so when both are missing the NullPointerException names
        // text.
        this.text = Preconditions.checkNotNull(builder.text,
                "Unexpected null field: text");
        this.version = builder.version;
        this.order = Preconditions.checkNotNull(builder.order,
                "Unexpected null field: order");
        // fromNullable turns a null builder value into Optional.absent(), so these two fields
        // themselves are never null.
        this.prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
        this.analytics = Optional.fromNullable(builder.analytics);
        // The primitives are copied as is: an unset version is 0 and an unset currentlyApplied is
        // false.
        this.currentlyApplied = builder.currentlyApplied;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SortOptionBase)) {
            return false;
        }
        final SortOptionBase other = (SortOptionBase) obj;
        // Optional values compare equal when both are absent or both hold equal contents.
        return
                Objects.equal(this.text, other.text)
                && Objects.equal(this.version, other.version)
                && Objects.equal(this.order, other.order)
                && Objects.equal(this.prefetchPolicy, other.prefetchPolicy)
                && Objects.equal(this.analytics, other.analytics)
                && Objects.equal(this.currentlyApplied, other.currentlyApplied);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                this.text, this.version, this.order, this.prefetchPolicy, this.analytics,
                this.currentlyApplied,
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("text", this.text);
        helper.add("version", this.version);
        helper.add("order", this.order);
        helper.add("prefetchPolicy", this.prefetchPolicy);
        helper.add("analytics", this.analytics);
        helper.add("currentlyApplied", this.currentlyApplied);
        return helper.toString();
    }

    public static abstract class Builder {
        public String text;

        public int version;

        public SortOrder order;

        public PrefetchPolicy prefetchPolicy;

        public Analytics analytics;

        public boolean currentlyApplied;
    }

    public static class Parser extends PolymorphicJsonParser<SortOptionBase> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.SORTOPTIONBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}

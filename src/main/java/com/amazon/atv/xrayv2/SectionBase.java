/*
 * Holds the fields shared by every section kind: a required cache policy, a version, and optional
 * text, subtext and analytics. Concrete sections extend both this class and its abstract Builder,
 * and the constructor turns builder nulls into absent Optionals. The nested Parser adds no parsing
 * of its own and hands the type map from ParserConstants to a PolymorphicJsonParser.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.CacheControlPolicy;
import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class SectionBase {
    public final CacheControlPolicy cache;

    public final Optional<String> text;

    /**
     * A primitive, so a builder that never set it yields 0 rather than a missing value.
     */
    public final int version;

    public final Optional<Analytics> analytics;

    public final Optional<String> subtext;

    public SectionBase(final Builder builder) {
        // cache is the only required field; a null here throws NullPointerException with the field
        // named, while null text, analytics or subtext become Optional.absent().
        this.cache = Preconditions.checkNotNull(builder.cache, "Unexpected null field: cache");
        this.text = Optional.fromNullable(builder.text);
        this.version = builder.version;
        this.analytics = Optional.fromNullable(builder.analytics);
        this.subtext = Optional.fromNullable(builder.subtext);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SectionBase)) {
            return false;
        }

        final SectionBase other = (SectionBase) obj;
        // Compares only the fields declared here; an int version is boxed for Objects.equal and
        // compares by value.
        return  Objects.equal(this.cache, other.cache) &&
                Objects.equal(this.text, other.text) &&
                Objects.equal(this.version, other.version) &&
                Objects.equal(this.analytics, other.analytics) &&
                Objects.equal(this.subtext, other.subtext);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.cache, this.text, this.version, this.analytics, this.subtext});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("cache", this.cache);
        helper.add("text", this.text);
        helper.add("version", this.version);
        helper.add("analytics", this.analytics);
        helper.add("subtext", this.subtext);
        return helper.toString();
    }

    /**
     * Abstract, so only a concrete section's builder can be created and passed to the constructor.
     */
    public abstract static class Builder {
        public CacheControlPolicy cache;

        public String text;

        public int version;

        public Analytics analytics;

        public String subtext;
    }

    public static class Parser extends PolymorphicJsonParser<SectionBase> {
        public Parser(final ObjectMapper objectMapper) {
            // The map function is what links each serialized section type to its concrete parser;
            // this class supplies nothing beyond it.
            super(objectMapper, ParserConstants.SECTIONBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}

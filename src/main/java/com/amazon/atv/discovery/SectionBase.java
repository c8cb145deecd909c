/*
 * Holds the fields that every section type shares. A subclass's builder fills the public Builder
 * fields, and the constructor wraps the optional ones in Guava Optional and requires cache to be
 * non-null. Parser hands parsing to PolymorphicJsonParser, configured with the section-base map
 * function from ParserConstants.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class SectionBase {

    public final Optional<Analytics> analytics;
    public final int version;
    public final Optional<String> text;
    public final Optional<String> subtext;
    public final CacheControlPolicy cache;

    public SectionBase(final Builder builder) {
        // fromNullable turns an unset builder field into Optional.absent(), so analytics, text and
        // subtext are never null on a built object.
        this.analytics = Optional.fromNullable(builder.analytics);
        this.version = builder.version;
        this.text = Optional.fromNullable(builder.text);
        this.subtext = Optional.fromNullable(builder.subtext);
        // cache is required: a null builder value throws NullPointerException with the message
        // given here.
        this.cache = Preconditions.checkNotNull(builder.cache, "Unexpected null field: cache");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SectionBase)) {
            return false;
        }
        final SectionBase o = (SectionBase)other;
        // Accepts any SectionBase, so subclasses combine this with their own checks by calling
        // super.equals first.
        return Objects.equal(this.analytics, o.analytics)
                && Objects.equal(this.version, o.version)
                && Objects.equal(this.text, o.text)
                && Objects.equal(this.subtext, o.subtext)
                && Objects.equal(this.cache, o.cache);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                this.analytics,
                this.version,
                this.text,
                this.subtext,
                this.cache
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("analytics", this.analytics);
        helper.add("version", this.version);
        helper.add("text", this.text);
        helper.add("subtext", this.subtext);
        helper.add("cache", this.cache);
        return helper.toString();
    }

    /**
     * Builder class for {@link SectionBase}.
     */
    public abstract static class Builder {

        public    Analytics analytics;
        /**
         * A primitive, so a version that is never set reads as 0.
         */
        public    int version;
        public    String text;
        public    String subtext;
        public    CacheControlPolicy cache;

    }

    /**
     * Parser for {@link SectionBase}.
     */
    public static class Parser extends PolymorphicJsonParser<SectionBase> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.SECTIONBASE_TYPE_PARSER_MAP_FUNCTION);
        }

    }
}

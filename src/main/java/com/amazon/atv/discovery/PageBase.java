/*
 * Abstract base for page types, holding the fields every page shares: optional analytics, text and
 * subtext, a primitive version and a required cache policy. Subclass constructors pass their
 * builder to this constructor. Its Parser hands JSON to a subtype parser taken from the map
 * function in ParserConstants.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class PageBase {
    public final Optional<Analytics> analytics;
    public final Optional<String> text;
    /**
     * Primitive, so it is 0 whenever the builder never set it.
     */
    public final int version;
    public final Optional<String> subtext;
    /**
     * Required: never null once constructed.
     */
    public final CacheControlPolicy cache;
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof PageBase)) {
            return false;
        }

        final PageBase that = (PageBase)other;
        return
            Objects.equal(this.analytics, that.analytics)
            && Objects.equal(this.text, that.text)
            && Objects.equal(this.version, that.version)
            && Objects.equal(this.subtext, that.subtext)
            && Objects.equal(this.cache, that.cache)
            ;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{
            this.analytics
            ,this.text
            ,this.version
            ,this.subtext
            ,this.cache
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("analytics", analytics);
        helper.add("text", text);
        helper.add("version", version);
        helper.add("subtext", subtext);
        helper.add("cache", cache);
        return helper.toString();
    }

    /**
     * Each null builder value becomes Optional.absent(), except cache, where
     * Preconditions.checkNotNull throws NullPointerException with the message "Unexpected null
     * field: cache".
     */
    public PageBase(final Builder builder) {
        this.analytics = Optional.fromNullable(builder.analytics);
        this.text = Optional.fromNullable(builder.text);
        this.version = builder.version;
        this.subtext = Optional.fromNullable(builder.subtext);
        this.cache = Preconditions.checkNotNull(builder.cache, "Unexpected null field: %s", "cache");
    }

    /**
     * Dispatches parsing of {@link PageBase} to its concrete subtypes.
     */
    public static class Parser extends PolymorphicJsonParser<PageBase> {
        public Parser(final ObjectMapper objectMapper) {
            // PolymorphicJsonParser dispatches using the subtype parsers that this map function
            // supplies.
            super(objectMapper, ParserConstants.PAGEBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    public abstract static class Builder {
        /**
         * Plain mutable fields with no validation; checks happen only when a PageBase constructor
         * reads them.
         */
        public Analytics analytics;
        public String text;
        public int version;
        public String subtext;
        public CacheControlPolicy cache;
    }
}

/*
 * Abstract base for filters, holding display text, a FilterType, an integer version and a filter
 * key, with value-based equals, hashCode and toString. Concrete subclasses pass their Builder to
 * the public constructor, which rejects a null text, type or filterKey with a
 * NullPointerException. Parsing is handed to PolymorphicJsonParser together with the mapping
 * function from ParserConstants.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

public abstract class FilterBase  {

    public final String text;
    public final FilterType type;
    public final int version;
    public final String filterKey;

    public FilterBase(final Builder builder) {
        String s_text = builder.text;
        com.google.common.base.Preconditions.checkNotNull(s_text,"Unexpected null field: text");
        this.text = s_text;

        FilterType s_type = builder.type;
        com.google.common.base.Preconditions.checkNotNull(s_type,"Unexpected null field: type");
        this.type = s_type;

        // version is a primitive int, so it needs no null check and is 0 when the builder never
        // set it.
        this.version = builder.version;

        String s_filterKey = builder.filterKey;
        com.google.common.base.Preconditions.checkNotNull(s_filterKey,"Unexpected null field: filterKey");
        this.filterKey = s_filterKey;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        // The instanceof test is against FilterBase, so instances of two different subclasses with
        // equal fields compare equal.
        if (!(other instanceof FilterBase)) {
            return false;
        }

        final FilterBase o = (FilterBase)other;
        return Objects.equal(this.text, o.text)
            && Objects.equal(this.type, o.type)
            && Objects.equal(this.version, o.version)
            && Objects.equal(this.filterKey, o.filterKey);
    }

    @Override
    public int hashCode() {
        // version is boxed into the array, and hashing covers the same four fields that equals
        // compares.
        return Arrays.hashCode(
            new Object[]{
            text,
            type,
            version,
            filterKey}
        );
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("text", text);
        helper.add("type", type);
        helper.add("version", version);
        helper.add("filterKey", filterKey);
        return helper.toString();
    }

    public static class Parser extends PolymorphicJsonParser<FilterBase>  {

        public Parser(final ObjectMapper om) {
            // No parsing logic lives here; PolymorphicJsonParser does the work with
            // ParserConstants.FILTERBASE_TYPE_PARSER_MAP_FUNCTION.
            super(om, ParserConstants.FILTERBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Subclass builders extend this, and the FilterBase constructor validates its fields.
     */
    public static abstract class Builder {
        public String text;
        public FilterType type;
        public int version;
        public String filterKey;
    }
}

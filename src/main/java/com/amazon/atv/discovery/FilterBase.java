/*
 * Abstract base for filters that carry text, a FilterType, an int version and a filter key, all
 * copied from a Builder. text, type and filterKey must be non-null. version is a primitive, so it
 * always has a value and is 0 when the builder never set it. Parsing goes through
 * PolymorphicJsonParser, using the FILTERBASE map function from ParserConstants.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class FilterBase {

    public final String text;
    public final FilterType type;
    public final int version;
    public final String filterKey;

    public FilterBase(final Builder builder) {

        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: %s", "text");
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: %s", "type");
        // No null check applies to the primitive int; a builder version that was never set arrives
        // here as 0.
        this.version = builder.version;
        this.filterKey = Preconditions.checkNotNull(builder.filterKey, "Unexpected null field: %s", "filterKey");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof FilterBase)) {
            return false;
        }

        final FilterBase other = (FilterBase) obj;
        // Objects.equal boxes the two int versions and compares their values, so versions 3 and 3
        // count as equal.
        return Objects.equal(this.text, other.text)
                && Objects.equal(this.type, other.type)
                && Objects.equal(this.version, other.version)
                && Objects.equal(this.filterKey, other.filterKey);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.text, this.type, this.version, this.filterKey});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("text", this.text)
                .add("type", this.type)
                .add("version", this.version)
                .add("filterKey", this.filterKey);
        return helper.toString();
    } 

    public static class Parser extends PolymorphicJsonParser<FilterBase>
    {
        public Parser(ObjectMapper mapper) { super(mapper, ParserConstants.FILTERBASE_TYPE_PARSER_MAP_FUNCTION); }
    }

    /**
     * Fields stay null, and version stays 0, until a parser or caller sets them.
     */
    public abstract static class Builder {
        
        public String text;
        public FilterType type;
        public int version;
        public String filterKey;

        public Builder() {

        }
    }

}

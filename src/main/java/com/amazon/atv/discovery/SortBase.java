/*
 * Holds the version number and text shared by sort types, with value-based equals, hashCode and
 * toString over those two fields. Subclasses pass their builder up to this constructor, which
 * copies version as is and rejects a null text. The nested Parser hands parsing to
 * PolymorphicJsonParser along with ParserConstants.SORTBASE_TYPE_PARSER_MAP_FUNCTION.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class SortBase {
    public final int version;

    public final String text;

    public SortBase(final Builder builder) {
        // version is a primitive int, so an unset version arrives as 0 instead of failing.
        this.version = builder.version;
        this.text = Preconditions.checkNotNull(builder.text,
                "Unexpected null field: text");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SortBase)) {
            return false;
        }
        final SortBase other = (SortBase) obj;
        return
                Objects.equal(this.version, other.version)
                && Objects.equal(this.text, other.text);
    }

    @Override
    public int hashCode() {
        // Hashes version and text in that order, the same two fields that equals compares.
        return Arrays.hashCode(new Object[] {
                this.version, this.text,
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", this.version);
        helper.add("text", this.text);
        return helper.toString();
    }

    public static abstract class Builder {
        public int version;

        public String text;
    }

    public static class Parser extends PolymorphicJsonParser<SortBase> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.SORTBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}

package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Abstract base contract used for all sub-classes of Sort
 */
public abstract class SortBase {
/**
 * version is a primitive int, so it is 0 when the JSON does not set it. text has no default and is
 * required by the constructor.
 */
public static abstract class Builder {
    /**
     * Client-facing string. Instructs the client what to display.
     */
    public String text;
    /**
     * Version of the Sort object model
     */
    public int version;
}
    /**
     * The concrete subclass is chosen through ParserConstants.SORTBASE_TYPE_PARSER_MAP_FUNCTION.
     */
    public static class Parser extends PolymorphicJsonParser<SortBase> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.SORTBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Client-facing string. Instructs the client what to display.
     */
    public final String text;

    /**
     * Version of the Sort object model
     */
    public final int version;

    public SortBase(final Builder builder) {
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        this.version = builder.version;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SortBase)) {
            return false;
        }

        final SortBase otherSortBase = (SortBase) other;
        // Only text and version are compared, and Objects.equal boxes the int values. hashCode
        // below covers the same two fields.
        return Objects.equal(text, otherSortBase.text) &&
               Objects.equal(version, otherSortBase.version);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                text,
                version
                        }
        );
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("text", text);
        helper.add("version", version);
        return helper.toString();
    }
}

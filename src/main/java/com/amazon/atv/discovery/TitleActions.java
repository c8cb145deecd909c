/*
 * Holds the version number shared by TitleActions subclasses; its Parser passes the ObjectMapper
 * and ParserConstants.TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION to PolymorphicJsonParser.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

public abstract class TitleActions {
    public static class Parser extends PolymorphicJsonParser<TitleActions> {

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    // Abstract base version field.
    public final int version;

    // Standard constructor
    public TitleActions(final Builder builder) {
        this.version = builder.version;
    }

    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TitleActions)) {
            return false;
        }
        final TitleActions other = (TitleActions) obj;
        // Only version is compared here, so instances of different subclasses with the same
        // version are equal at this level.
        return Objects.equal(this.version, other.version);
    }

    public int hashCode() {
        // Arrays.hashCode over a one-element array gives 31 + version; version 3 gives 34.
        return Arrays.hashCode(new Object[] {
            version
        });
    }

    public String toString() {
        final MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("version", version);
        return builder.toString();
    }

    /**
     * version stays at 0 unless a subclass builder sets it.
     */
    public static abstract class Builder {

        // Abstract base version field.
        public int version;
    }
}

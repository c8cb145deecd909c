/*
 * Abstract base for collections of sorts that holds only a version, which subclasses pass in
 * through a Builder. Its Parser hands the ObjectMapper and
 * ParserConstants.SORTSBASE_TYPE_PARSER_MAP_FUNCTION to PolymorphicJsonParser, and equality and
 * hashing depend on version alone.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * Abstract base class that represents a collection of sorts.
 */
public abstract class SortsBase {
/**
 * Subclass builders extend this; version is 0 if it is never set.
 */
public static abstract class Builder {
/**
     * Version of the Sorts object model
     */
    public int version;
}
    public static class Parser extends PolymorphicJsonParser<SortsBase> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.SORTSBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Version of the Sorts object model
     */
    public final int version;

    public SortsBase(final Builder builder) {
        this.version = builder.version;
    }

    /**
     * Under this method, any two SortsBase instances with the same version are equal, whatever
     * their concrete subclass.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SortsBase)) {
            return false;
        }

        final SortsBase otherSortsBase = (SortsBase) other;
        return Objects.equal(version, otherSortsBase.version);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                version
                        }
        );
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", version);
        return helper.toString();
    }
}

/*
 * Shared base for Sorts-family values. It holds the version number and defines equality, hashing
 * and printing on version alone, which subclasses extend with their own fields.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

public abstract class SortsBase {

    public final int version;

    /**
     * Copies version from the builder as-is; 0 if the builder never set it.
     */
    public SortsBase(Builder builder) {
        this.version = builder.version;
    }

    /**
     * Compares version only. Subclasses call this and then compare their own fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SortsBase)) {
            return false;
        }
        SortsBase other = (SortsBase) obj;
        return Objects.equal(version, other.version);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{version});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", version);
        return helper.toString();
    }

    public abstract static class Builder {
        public int version;
    }

    /**
     * Passes the mapping function from ParserConstants to the polymorphic base parser, which
     * decides there which concrete subclass is built.
     */
    public static class Parser extends PolymorphicJsonParser<SortsBase> {

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.SORTSBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}

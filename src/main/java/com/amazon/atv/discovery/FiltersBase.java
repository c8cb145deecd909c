/*
 * Base of the filter-collection types: it keeps a version number and compares and hashes on it
 * alone. Its Parser passes ParserConstants.FILTERSBASE_TYPE_PARSER_MAP_FUNCTION to
 * PolymorphicJsonParser.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

public abstract class FiltersBase {
    public final int version;

    public FiltersBase(final Builder builder) {
        this.version = builder.version;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof FiltersBase)) {
            return false;
        }
        final FiltersBase other = (FiltersBase) that;
        return Objects.equal(version, other.version);
    }

    @Override
    public int hashCode() {
        // For one element, Arrays.hashCode gives 31 + version; for example, version 2 hashes to
        // 33.
        return Arrays.hashCode(new Object[]{version});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", version);
        return helper.toString();
    }

    public static class Parser extends PolymorphicJsonParser<FiltersBase> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.FILTERSBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Subclass builders extend this; version is a plain int, so it is 0 unless set.
     */
    public abstract static class Builder {
        public int version;
    }
}

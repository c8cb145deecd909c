/*
 * Abstract base for title action payloads: it holds only a version number copied from a builder,
 * and compares, hashes and prints by that number alone. Its nested Parser hands JSON to
 * PolymorphicJsonParser with the type map from ParserConstants, so every parsed result is an
 * instance of a concrete subclass.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Base type for the actions available on a title; concrete versions are picked by the polymorphic parser.
 */
public abstract class TitleActions {

    public final int version;

    public TitleActions(@Nonnull final Builder builder) {
        version = builder.version;

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleActions)) {
            return false;
        }
        final TitleActions rhs = (TitleActions) obj;
        return Objects.equal(version, rhs.version);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over the boxed version gives 31 + version, so version 2 hashes to 33;
        // subclasses fold this value into their own hash.
        return Arrays.hashCode(new Object[]{version});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", version);
        return helper.toString();
    }

    public static abstract class Builder {

        public int version;
    }

    /**
     * Parser that is sensitive to the inheritance model to do polymorphic parsing.
     */
    public static class Parser extends PolymorphicJsonParser<TitleActions> {

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION);
        }

    }

}

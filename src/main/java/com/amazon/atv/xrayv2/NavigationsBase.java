package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * NavigationsBase acts as a way to deserialize incoming widgets into the correct navigations types.
 */
public abstract class NavigationsBase extends Widget {
    /**
     * Construct NavigationsBase from {@link Builder}.
     */
    public NavigationsBase(@Nonnull final Builder builder) {
        super(builder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NavigationsBase)) {
            return false;
        }

        // This class adds no state, so once the type matches, equality is whatever Widget defines.
        return super.equals(obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Wrapping the inherited hash in a one-element array yields 31 + super.hashCode(); for
        // example, 5 becomes 36. It stays consistent with equals because it depends only on the
        // inherited value.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Builder for {@link NavigationsBase}.
     */
    public abstract static class Builder extends Widget.Builder {

    }

    /**
     * JSON parser for {@link NavigationsBase}.
     */
    public static class Parser extends PolymorphicJsonParser<NavigationsBase> {
        /**
         * The main constructor for this parser.
         *
         * @param objectMapper to be used
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The type-to-parser map function passed here decides which concrete subclass a
            // payload becomes, not this class.
            super(objectMapper, ParserConstants.NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}

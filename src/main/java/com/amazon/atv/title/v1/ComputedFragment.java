package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Computed related title information
 */
public abstract class ComputedFragment extends Fragment {
    /**
     * <tt>Builder</tt> base class that can be extended for concrete <tt>ComputedFragments</tt>.
     */
    public abstract static class Builder extends Fragment.Builder {}

    /**
     * A builder without a version makes Fragment's constructor throw NullPointerException.
     */
    public ComputedFragment(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return Boolean.TRUE; }
        if (!(o instanceof ComputedFragment)) { return Boolean.FALSE; }
        ComputedFragment other = (ComputedFragment) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Follows Fragment's equals on version and validUntil. For example, an inherited hash of 4
        // gives 31 + 4 = 35.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Parser implementation for this object.
     */
    public static class Parser extends PolymorphicJsonParser<ComputedFragment> {
        /**
         * Constructor configured with the generated friendly field name to class type mappings.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            // Abstract type, so parsing dispatches to concrete subtypes through the mapping in
            // ParserConstants.
            super(mapper, ParserConstants.COMPUTEDFRAGMENT_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}

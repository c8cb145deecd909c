package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * <p>Accessibility details of a title.</p>
 */
public abstract class AccessibilityFragment extends Fragment {
    /**
     * <tt>Builder</tt> base class that can be extended for concrete <tt>AccessibilityFragments</tt>.
     */
    public abstract static class Builder extends Fragment.Builder {}

    /**
     * Fragment's constructor rejects a builder without a version by throwing NullPointerException.
     */
    public AccessibilityFragment(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return Boolean.TRUE; }
        if (!(o instanceof AccessibilityFragment)) { return Boolean.FALSE; }
        AccessibilityFragment other = (AccessibilityFragment) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Follows Fragment's equals, which compares only version and validUntil. For example, an
        // inherited hash of 10 gives 31 + 10 = 41.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Parser implementation for this object.
     */
    public static class Parser extends PolymorphicJsonParser<AccessibilityFragment> {
        /**
         * Constructor configured with the generated friendly field name to class type mappings.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            // This class is abstract, so parsed JSON is mapped to a concrete subtype through
            // ParserConstants.
            super(mapper, ParserConstants.ACCESSIBILITYFRAGMENT_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}

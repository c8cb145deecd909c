package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * <p>An acquisition fragment represents availability policies for a title.</p>
 */
public abstract class AcquisitionFragment extends Fragment {
    /**
     * <tt>Builder</tt> base class that can be extended for concrete <tt>AcquisitionFragments</tt>.
     */
    public abstract static class Builder extends Fragment.Builder {}

    /**
     * Passes straight to Fragment, which throws NullPointerException if the builder has no version
     * set.
     */
    public AcquisitionFragment(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return Boolean.TRUE; }
        if (!(o instanceof AcquisitionFragment)) { return Boolean.FALSE; }
        AcquisitionFragment other = (AcquisitionFragment) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Follows Fragment's equals on version and validUntil. For example, an inherited hash of 5
        // gives 31 + 5 = 36.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Parser implementation for this object.
     */
    public static class Parser extends PolymorphicJsonParser<AcquisitionFragment> {
        /**
         * Constructor configured with the generated friendly field name to class type mappings.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            // Concrete acquisition fragment types are chosen through the mapping in
            // ParserConstants, since this class is abstract.
            super(mapper, ParserConstants.ACQUISITIONFRAGMENT_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}

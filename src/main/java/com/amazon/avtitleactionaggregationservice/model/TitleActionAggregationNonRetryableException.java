package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.util.Arrays;

/**
 * Base type for title action aggregation exceptions that should not be retried.
 */
public abstract class TitleActionAggregationNonRetryableException extends TitleActionAggregationException {

    /**
     * Abstract, so only concrete non-retryable exceptions are built; the builder goes straight to
     * the parent, which holds all state.
     */
    public TitleActionAggregationNonRetryableException(final Builder builder) {
        super(builder);
    }

    /**
     * Determines if this object is the same as another object
     * by comparing the field values.
     *
     * @param object the item to test against
     * @return true if the supplied object has the same value
     */
    @Override
    @SuppressWarnings("PMD.UselessOverridingMethod") 
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof TitleActionAggregationNonRetryableException)) {
            return false;
        }
        final TitleActionAggregationNonRetryableException other = (TitleActionAggregationNonRetryableException) object;

        // This type adds no fields, so equality rests entirely on the parent's comparison. Any two
        // subclasses pass the instanceof check above.
        return super.equals(object);
    }

    /**
     * Converts this data type into a human readable form. Typically, this is only
     * used for logging and debugging though that is as much hope as expectation!
     *
     * @return a text representation of the data in this object
     */
    @Override
    public String toString() {
        // No fields are added, so the text is only the concrete class's simple name with empty
        // braces. Parent fields do not appear.
        final MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
        
        return h.toString();
    }

    /**
     * Returns a hashcode value for this object that is computed from all
     * its fields
     *
     * @return the hashcode
     */
    @Override
    public int hashCode() {
        // Arrays.hashCode of one element gives 31 + parent hash, e.g. 10 becomes 41. It stays
        // consistent with equals, which also defers to the parent.
        return Arrays.hashCode(new Object[] {super.hashCode()});
    }

    /**
     * JsonParser helper
     */
    public static class Parser extends PolymorphicJsonParser<TitleActionAggregationNonRetryableException> {
        /**
         * Constructor needed by base class
         *
         * @param mapper must be a preconfigured instance to parse this node and
         *               it's children
         */
        public Parser(final ObjectMapper mapper) {
            // This type is abstract, so the map function given here decides which concrete subtype
            // is built from the JSON.
            super(mapper, ParserConstants.TITLEACTIONAGGREGATIONNONRETRYABLEEXCEPTION_TYPE_PARSER_MAP_FUNCTION);
        }

    }
    /**
     * Simple object builder
     */
    public abstract static class Builder extends TitleActionAggregationException.Builder {
    }

}

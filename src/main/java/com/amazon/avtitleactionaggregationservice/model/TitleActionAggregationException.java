/*
 * Abstract base for error models that carry one optional message. Subtypes fill its abstract
 * Builder, whose message the constructor wraps with Optional.fromNullable. Its Parser hands
 * PolymorphicJsonParser the ObjectMapper and a mapping function from ParserConstants rather than
 * reading fields itself.
 */
package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Arrays;

public abstract class TitleActionAggregationException {
    
    
    /**
     * A message about the exception that occurred during processing the request.
     */
    public final Optional<String> message;
    
    /**
     * TitleActionAggregationException Constructor
     *
     * @param builder TitleActionAggregationExceptionBuilder object
     */
    public TitleActionAggregationException(final Builder builder) {
        // A null builder message becomes Optional.absent(), so message is never null.
        this.message = Optional.fromNullable(builder.message);
    }
    
    @Override
    public boolean equals(final Object object) {
        if (object == this) { return true; }
        if (!(object instanceof TitleActionAggregationException)) { return false; }
        final TitleActionAggregationException other = (TitleActionAggregationException) object;
        // Any two instances with the same message are equal, whatever their concrete subtype.
        return Objects.equal(this.message, other.message);
    }
    
    @Override
    public int hashCode() {
        // Hashes to 31 + message.hashCode(), consistent with equals comparing only the message.
        return Arrays.hashCode(new Object[]{this.message});
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("message", this.message);
        return toStringHelper.toString();
    }
    
    /**
     * TitleActionAggregationException Builder
     */
    @SuppressWarnings("PMD.AbstractClassWithoutAbstractMethod")
    public abstract static class Builder {
        /**
         * A message about the exception that occurred during processing the request.
         */
        public String message;
        
        /**
         * Empty constructor
         */
        protected Builder() {
            // Protected, so only subtype builders can create one.
            super();
        }
    
    }
    
    
    /**
     * TitleActionAggregationException Parser
     */
    public static class Parser extends PolymorphicJsonParser<TitleActionAggregationException> {
        
        /**
         * TitleActionAggregationException Parser Constructor
         *
         * @param mapper injectable ObjectMapper
         */
        public Parser(final ObjectMapper mapper) {
            // All type-to-parser selection is delegated to the ParserConstants function; this
            // Parser adds no logic of its own.
            super(mapper, ParserConstants.TITLEACTIONAGGREGATIONEXCEPTION_TYPE_PARSER_MAP_FUNCTION);
        }
        
    }
}

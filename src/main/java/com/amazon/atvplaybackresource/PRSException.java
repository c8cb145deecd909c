/*
 * Holds four optional strings for an error value and reads them from JSON through a polymorphic
 * parser. A Builder with public nullable String fields is filled first, and the constructor wraps
 * each field in Optional, so missing values become absent. equals, hashCode and toString all use
 * those same four fields.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Arrays;

public class PRSException {
    public final Optional<String> downstreamReason;    
    public final Optional<String> errorCode;    
    public final Optional<String> type;    
    public final Optional<String> message;
    
    public PRSException(final Builder builder) {
        // fromNullable turns a null builder field into Optional.absent(): a builder with only
        // errorCode = "X" gives errorCode Optional.of("X") and the other three absent.
        this.downstreamReason = Optional.fromNullable(builder.downstreamReason);
        this.errorCode = Optional.fromNullable(builder.errorCode);
        this.type = Optional.fromNullable(builder.type);
        this.message = Optional.fromNullable(builder.message);
    }
    
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PRSException)) {
            return false;
        }
        final PRSException that = (PRSException)other;
        // Optional values compare by content, and two absent values are equal. Instances built
        // from builders with the same strings are therefore equal.
        return Objects.equal(this.downstreamReason, that.downstreamReason) 
                && Objects.equal(this.errorCode, that.errorCode) 
                && Objects.equal(this.type, that.type)
                && Objects.equal(this.message, that.message);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{ this.downstreamReason, this.errorCode, this.type, this.message });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("downstreamReason", this.downstreamReason);
        helper.add("errorCode", this.errorCode);
        helper.add("type", this.type);
        helper.add("message", this.message);
        return helper.toString();
    }
    
    public static class Builder  {
        public String downstreamReason;        
        public String errorCode;        
        public String type;        
        public String message;
    }
    
    public static class Parser extends PolymorphicJsonParser<PRSException> {
        public Parser (final ObjectMapper objectMapper) {
            // The mapper and ParserConstants.PRSEXCEPTION_TYPE_PARSER_MAP_FUNCTION are passed to
            // PolymorphicJsonParser, which does the parsing for this type.
            super(objectMapper, ParserConstants.PRSEXCEPTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}

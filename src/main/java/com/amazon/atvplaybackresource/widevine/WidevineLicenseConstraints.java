/*
 * Models license constraints holding one optional HDCP constraint and parses them from JSON
 * through the nested Parser. Both public parse methods wrap a matching parseInternal in a trace
 * scope closed in finally. Each parseInternal reads the object's fields into a Builder, reports
 * and moves past an hdcp value whose sub-parser throws JsonContractException, then builds the
 * result; since no field is required, an empty object {} yields constraints with hdcp absent.
 */
package com.amazon.atvplaybackresource.widevine;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WidevineLicenseConstraints {
    
    /**
     * required: false
     */
    @Nullable
    public final Optional<WidevineLicenseHdcpConstraint> hdcp;
    
    /**
     * hdcp is never left null: a null builder value becomes an absent Optional, so callers test
     * presence instead of comparing to null.
     */
    public WidevineLicenseConstraints(@Nonnull final Builder builder) {
        this.hdcp = Optional.fromNullable(builder.hdcp);
    }
    
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
          return true;
        }
        if (!(other instanceof WidevineLicenseConstraints)) {
          return false;
        }
        final WidevineLicenseConstraints that = (WidevineLicenseConstraints) other;
        // Equality and the hash code depend only on the wrapped hdcp, so two instances that both
        // lack hdcp are equal.
        return (Objects.equal(hdcp, that.hdcp));
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { hdcp });
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("hdcp", hdcp);
        return helper.toString();
    }
    
    /**
     * Single mutable field written by the parsers; the constructor reads it once and keeps no
     * reference to the Builder.
     */
    public static class Builder {
        public WidevineLicenseHdcpConstraint hdcp;
    }
    
    /**
     * The hdcp sub-parser is created once from the given ObjectMapper and reused by both parse
     * paths.
     */
    static public class Parser extends JacksonJsonParserBase<WidevineLicenseConstraints> {
        @Nonnull
        private final WidevineLicenseHdcpConstraint.Parser mWidevineLicenseHdcpConstraintParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mWidevineLicenseHdcpConstraintParser = new WidevineLicenseHdcpConstraint.Parser(objectMapper);
        }
        
        /**
         * Generic parse method to transmute an object json data into the modeled entity object.
         */
        @Override
        @Nonnull
        public WidevineLicenseConstraints parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object scope = proxy.beginTrace("WidevineLicenseConstraints:Parse");
            // The trace scope is ended in finally, so it closes whether parsing returns or throws.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(scope);
            }
        }
        
        /**
         * Generic parse method to transmute an object json data into the modeled entity tree structure.
         */
        @Override
        @Nonnull
        public WidevineLicenseConstraints parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object scope = proxy.beginTrace("WidevineLicenseConstraints:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(scope);
            }
        }
        
        @Nonnull
        private WidevineLicenseConstraints parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // The root is checked for being an object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "WidevineLicenseConstraints");
            
            final Builder builder = new Builder();
            
            final Iterator<String> fieldNamesIterator = rootNode.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    // Only hdcp is recognised; any other key in the tree falls to the default case
                    // and is ignored.
                    switch (fieldName) {
                        case "hdcp":
                            // An explicit JSON null bypasses the sub-parser and leaves hdcp null,
                            // which gives the same absent result as omitting the key.
                            builder.hdcp = fieldNode.isNull() ? null : mWidevineLicenseHdcpConstraintParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jcex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jcex, fieldName + " failed to parse when parsing WidevineLicenseConstraints so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            

            // No required-field check comes before construction, since every field here is
            // optional.
            return new WidevineLicenseConstraints(builder);
        }
        
        @Nonnull
        private WidevineLicenseConstraints parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            
            // The caller must leave the parser on this object's START_OBJECT token; the loop reads
            // from the next token onward.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                String currentFieldName = parser.getCurrentName();
                // Steps from the field name onto its value, so the sub-parser or skipChildren
                // begins at the value token.
                parser.nextToken();
                JsonToken valueToken = parser.getCurrentToken();
    
                try {
                    switch (currentFieldName) {
                        case "hdcp":
                            builder.hdcp = (valueToken == JsonToken.VALUE_NULL) ? null : mWidevineLicenseHdcpConstraintParser.parse(parser);
                            break;
                        default:
                            // Unknown values are consumed so that tokens inside a nested object or
                            // array are not mistaken for this object's own fields.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException jcex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jcex, currentFieldName + " failed to parse when parsing WidevineLicenseConstraints so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            

            // As in the tree path, the result takes whatever hdcp the loop left, absent if none
            // parsed.
            return new WidevineLicenseConstraints(builder);
        }
    }
}

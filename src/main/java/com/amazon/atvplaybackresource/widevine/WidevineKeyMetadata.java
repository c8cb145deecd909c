/*
 * Models one Widevine key entry with a required id and key type and an optional HDCP constraint,
 * and builds it from JSON. The nested Parser accepts either a Jackson streaming parser or an
 * already built JsonNode tree; each public parse method opens a trace scope, delegates to the
 * matching parseInternal and closes the scope in finally. Both parseInternal methods fill a
 * mutable Builder field by field, log and move past a field whose sub-parser throws
 * JsonContractException, then check the two required fields before the constructor copies the
 * Builder into final fields.
 */
package com.amazon.atvplaybackresource.widevine;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable once built; equals, hashCode and toString all cover the same three fields, so two
 * entries parsed from identical JSON compare equal.
 */
public class WidevineKeyMetadata {
    
    /**
     * required: false
     */
    @Nullable
    public final Optional<WidevineLicenseHdcpConstraint> hdcp;
    
    /**
     * required: true
     */
    @Nonnull
    public final String id;
    
    /**
     * required: true
     */
    @Nonnull
    public final WidevineKeyType keyType;
    
    /**
     * hdcp is wrapped with Optional.fromNullable, so it holds an absent Optional rather than null
     * when the builder had none; a null id or keyType makes Preconditions.checkNotNull throw
     * NullPointerException naming the field.
     */
    public WidevineKeyMetadata(@Nonnull final Builder builder) {
        this.hdcp = Optional.fromNullable(builder.hdcp);
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        this.keyType = Preconditions.checkNotNull(builder.keyType, "Unexpected null field: keyType");
    }
    
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
          return true;
        }
        if (!(other instanceof WidevineKeyMetadata)) {
          return false;
        }
        final WidevineKeyMetadata that = (WidevineKeyMetadata) other;
        return (Objects.equal(hdcp, that.hdcp) && Objects.equal(id, that.id) && Objects.equal(keyType, that.keyType));
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { hdcp, id, keyType });
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("hdcp", hdcp);
        helper.add("id", id);
        helper.add("keyType", keyType);
        return helper.toString();
    }
    
    /**
     * Mutable holder written by the parsers as they meet each field; a later write replaces an
     * earlier one, so in the streaming path a repeated key keeps its last successfully parsed
     * value.
     */
    public static class Builder {
        public WidevineLicenseHdcpConstraint hdcp;
        public String id;
        public WidevineKeyType keyType;
    }
    
    /**
     * One sub-parser per field is created in the constructor and reused on every call; the hdcp
     * sub-parser shares the ObjectMapper given here.
     */
    static public class Parser extends JacksonJsonParserBase<WidevineKeyMetadata> {
        @Nonnull
        private final WidevineLicenseHdcpConstraint.Parser mWidevineLicenseHdcpConstraintParser;
        @Nonnull
        private final SimpleParsers.StringParser mWidevineKeyIdParser;
        @Nonnull
        private final EnumParser<WidevineKeyType> mWidevineKeyTypeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mWidevineLicenseHdcpConstraintParser = new WidevineLicenseHdcpConstraint.Parser(objectMapper);
            this.mWidevineKeyIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mWidevineKeyTypeParser = new EnumParser<>(WidevineKeyType.class);
        }
        
        /**
         * Generic parse method to transmute an object json data into the modeled entity object.
         */
        @Override
        @Nonnull
        public WidevineKeyMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object scope = proxy.beginTrace("WidevineKeyMetadata:Parse");
            // The finally block ends the trace scope whether parsing returns or throws.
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
        public WidevineKeyMetadata parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object scope = proxy.beginTrace("WidevineKeyMetadata:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(scope);
            }
        }
        
        @Nonnull
        private WidevineKeyMetadata parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // The root is checked for being an object before the builder is created or any field
            // is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "WidevineKeyMetadata");
            
            final Builder builder = new Builder();
            
            // Keys other than hdcp, id and keyType fall to the default case and are ignored;
            // nothing needs skipping because the tree is already fully built.
            final Iterator<String> fieldNamesIterator = rootNode.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "hdcp":
                            // An explicit JSON null bypasses the sub-parser and leaves the builder
                            // field null, so "hdcp": null ends up absent, just as when the key is
                            // left out.
                            builder.hdcp = fieldNode.isNull() ? null : mWidevineLicenseHdcpConstraintParser.parse(fieldNode);
                            break;
                        case "id":
                            builder.id = fieldNode.isNull() ? null : mWidevineKeyIdParser.parse(fieldNode);
                            break;
                        case "keyType":
                            builder.keyType = fieldNode.isNull() ? null : mWidevineKeyTypeParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jcex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jcex, fieldName + " failed to parse when parsing WidevineKeyMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Required fields are checked only after every key is read, so a missing, null or
            // unparsable id or keyType is caught here; for example {"id":"k1","keyType":null}
            // leaves keyType null and reaches this check.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.keyType, this, "keyType");
            
            return new WidevineKeyMetadata(builder);
        }
        
        @Nonnull
        private WidevineKeyMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            
            // The caller must leave the parser on this object's START_OBJECT token; reading starts
            // from the next token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken;
            // Each pass advances one token, and tokens other than field names are passed over, so
            // work happens only at a key.
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                String currentFieldName = parser.getCurrentName();
                // Steps from the field name onto its value, so the sub-parser or skipChildren
                // starts at the value token.
                parser.nextToken();
                JsonToken valueToken = parser.getCurrentToken();
    
                try {
                    switch (currentFieldName) {
                        case "hdcp":
                            builder.hdcp = (valueToken == JsonToken.VALUE_NULL) ? null : mWidevineLicenseHdcpConstraintParser.parse(parser);
                            break;
                        case "id":
                            builder.id = (valueToken == JsonToken.VALUE_NULL) ? null : mWidevineKeyIdParser.parse(parser);
                            break;
                        case "keyType":
                            builder.keyType = (valueToken == JsonToken.VALUE_NULL) ? null : mWidevineKeyTypeParser.parse(parser);
                            break;
                        default:
                            // Unknown values must be consumed, or tokens inside a nested object or
                            // array would be read as this object's own fields; skipChildren passes
                            // the whole nested value and leaves a scalar as is.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException jcex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jcex, currentFieldName + " failed to parse when parsing WidevineKeyMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.keyType, this, "keyType");

            return new WidevineKeyMetadata(builder);
        }
    }
}

/*
 * Holds three optional request parameters, contentType, encryptedMarketplaceId and vcid, and
 * parses them from JSON. Parser fills a Builder's public fields, then calls the private
 * constructor, which wraps each value in a Guava Optional. As a result, a field that is missing,
 * explicitly null or failed to parse ends up absent. Builder has no build method, so in this code
 * only Parser creates instances. Equality, hashing and toString all cover the same three fields.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.atvtransitiontimecodeservice.types.ContentType;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Parameters of a transition timecode service request.
 */
public class TTSRequest {

    /**
     * Absent when the JSON left the field out, sent null, or sent a value whose parse threw
     * JsonContractException.
     */
    public final Optional<ContentType> contentType;
    public final Optional<String> encryptedMarketplaceId;
    public final Optional<String> vcid;

    
    /**
     * fromNullable maps each null builder field to Optional.absent(). For example, a builder with
     * only vcid set to "x" yields contentType and encryptedMarketplaceId absent and vcid present
     * as "x".
     */
    private TTSRequest(final Builder builder) {
        this.contentType = Optional.fromNullable(builder.contentType);
        this.encryptedMarketplaceId = Optional.fromNullable(builder.encryptedMarketplaceId);
        this.vcid = Optional.fromNullable(builder.vcid);
    }
	
	/**
	 * Compares all three Optionals. Two absent values are equal, so a request that omitted a field
	 * matches one that sent null for it.
	 */
	@Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TTSRequest)) {
            return false;
        }
        final TTSRequest rhs = (TTSRequest) obj;
        return true && Objects.equal(this.contentType, rhs.contentType)
        && Objects.equal(this.encryptedMarketplaceId, rhs.encryptedMarketplaceId)
        && Objects.equal(this.vcid, rhs.vcid);
    }

    /**
     * Hashes the same three fields that equals compares, so equal requests get equal hashes.
     */
    @Override
    public int hashCode() {
        return Arrays
                .hashCode(new Object[] {this.contentType, this.encryptedMarketplaceId, this.vcid});
    }

    /**
     * Each field prints as Guava renders the Optional, such as Optional.absent() or
     * Optional.of(value), so missing parameters still appear in the output.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("contentType", this.contentType);
        helper.add("encryptedMarketplaceId", this.encryptedMarketplaceId);
        helper.add("vcid", this.vcid);
        return helper.toString();
    }
    
    
    /**
     * A mutable staging area whose fields may stay null. There is no build method; Parser hands
     * the builder straight to the private constructor, which the nested class can reach.
     */
    public static class Builder {

        public ContentType contentType;
        public String encryptedMarketplaceId;
        public String vcid;
    }
    
    
    public static class Parser extends JacksonJsonParserBase<TTSRequest>  {
        
        private final SimpleParsers.StringParser mencryptedMarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mvcidParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * The two string fields share the StringParser singleton, while this enum parser is
         * created per Parser instance and bound to ContentType.
         */
        private final EnumParser<ContentType> mcontentTypeParser = new EnumParser<>(ContentType.class);

        public Parser(ObjectMapper jacksonMapper) {
            super(jacksonMapper);
        }
        
        
        /**
         * The parser must be positioned on START_OBJECT, or checkEqual throws. Each FIELD_NAME is
         * then advanced to its value and dispatched by name until the object ends.
         */
        private TTSRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();

                    // Skip the name token.
                    parser.nextToken();

                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        switch(fieldName) {
                             case "contentType": 
                                // A literal null keeps the field null without consulting the enum
                                // parser. The same pattern applies to the two string fields below,
                                // and a repeated key overwrites the earlier value.
                                builder.contentType = (valueToken == JsonToken.VALUE_NULL) ? null : mcontentTypeParser.parse(parser);
                        
                                break;
                             case "encryptedMarketplaceId": 
                                builder.encryptedMarketplaceId = (valueToken == JsonToken.VALUE_NULL) ? null : mencryptedMarketplaceIdParser.parse(parser);
                        
                                break;
                             case "vcid": 
                                builder.vcid = (valueToken == JsonToken.VALUE_NULL) ? null : mvcidParser.parse(parser);
                        
                                break;

                            default:
                                // Skips an unknown field's entire value, including nested objects
                                // or arrays, so the next token read is the following field name.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Only the failing field is lost. For example, if contentType throws but
                        // vcid parses, the request has vcid present and contentType absent.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TTSRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Built directly because Builder has no build method; any fields never set become
            // absent here.
            return new TTSRequest(builder);
        }

        @Override
        public TTSRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace always ends in finally, even when parseInternal throws.
            final Object timerId = proxy.beginTrace("TTSRequest:Parse");

            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(timerId);
            }
        }

        private TTSRequest parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Tree variant: a non-object node is rejected first, then every field name is visited
            // in turn, with the same per-field null handling and error logging as the streaming
            // path.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSRequest");
            final Builder builder = new Builder();

            for (final Iterator<String> i = jsonNode.fieldNames(); i.hasNext();) {
                final String fieldName = i.next();
                final JsonNode nestedNode = jsonNode.get(fieldName);

                try {
                    switch(fieldName) {

                        case "contentType":
                            // A null node leaves contentType null, which becomes absent in the
                            // constructor.
                            builder.contentType = nestedNode.isNull() ? null : mcontentTypeParser.parse(nestedNode);

                            break;

                        case "encryptedMarketplaceId":
                            builder.encryptedMarketplaceId = nestedNode.isNull() ? null : mencryptedMarketplaceIdParser.parse(nestedNode);

                            break;

                        case "vcid":
                            builder.vcid = nestedNode.isNull() ? null : mvcidParser.parse(nestedNode);

                            break;

                        default:
                            // Unrecognised names are ignored; in a tree there is no cursor to skip
                            // forward.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TTSRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TTSRequest(builder);
        }

        @Override
        public TTSRequest parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ParseTree label keeps tree parses apart from streaming parses in the traces.
            final Object timerId = proxy.beginTrace("TTSRequest:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(timerId);
            }
        }
    }
}

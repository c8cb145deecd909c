package com.amazon.urlvending;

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

/**
 * Outer type for all getAssets responses with either an exception or a get assets response.
 */
public class GetAssetsResponseOrException {
    
    /**
     * Optional field for the service error response to a getAssets request.
     */
    public final Optional<UrlVendingException> error;

    /**
     * Optional field for a success object response to a getAssets request.
     */
    public final Optional<GetAssetsResponse> getAssetsResponse;

    /**
     * Nothing here forces exactly one of the two fields to be set. Both, one, or neither may be
     * present, depending only on which keys the JSON carried and which of them parsed.
     */
    private GetAssetsResponseOrException(final Builder builder) {
        this.error = Optional.fromNullable(builder.error);
        this.getAssetsResponse = Optional.fromNullable(builder.getAssetsResponse);
    }

    /**
     * Compares both Optionals. A wrapper with neither field equals any other wrapper with neither
     * field.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetAssetsResponseOrException)) {
            return false;
        }

        GetAssetsResponseOrException that = (GetAssetsResponseOrException) other;

        return Objects.equal(this.error, that.error) && 
                Objects.equal(this.getAssetsResponse, that.getAssetsResponse);
    }

    /**
     * Hashes the same two fields that equals compares. Both methods must change together.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {error, getAssetsResponse});
    }   
    
    /**
     * Both fields are always printed, whether present or absent.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("error", this.error);
        toStringHelper.add("getAssetsResponse", this.getAssetsResponse);
        return toStringHelper.toString();
    }
    
    /**
     * Builder for the GetAssetsResponseOrException.
     */
    public static class Builder {
        /**
         * Optional field for the service error response to a getAssets request.
         */
        public UrlVendingException error;

        /**
         * Optional field for a success object response to a getAssets request.
         */
        public GetAssetsResponse getAssetsResponse;
    }

    /**
     * Parser for the @link GetAssetsResponseOrException. This can be used to parse
     * an object from a json stream.
     */
    public static class Parser extends JacksonJsonParserBase<GetAssetsResponseOrException> {
        
        /**
         * Failures in individual fields of a nested GetAssetsResponse are logged and absorbed
         * inside that parser. Only exceptions it lets through reach the catch blocks here.
         */
        private final GetAssetsResponse.Parser mGetAssetsResponseParser;
        private final UrlVendingException.Parser mUrlVendingExceptionParser;
        

        /**
         * Constructs a new instance of Parser.
         * @param mapper ObjectMapper to use.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mGetAssetsResponseParser = new GetAssetsResponse.Parser(mapper);
            this.mUrlVendingExceptionParser = new UrlVendingException.Parser(mapper);
        }

        /**
         * Precondition: the stream must be positioned on START_OBJECT. Keys other than error and
         * getAssetsResponse are skipped. An empty object yields a wrapper with both fields absent.
         */
        private GetAssetsResponseOrException parseInternal(final JsonParser parser) 
                throws IOException, JsonParseException, JsonContractException {
            final GetAssetsResponseOrException.Builder fields 
                = new GetAssetsResponseOrException.Builder();
            // Expect the current token to be START_OBJECT
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                //Ignore everything outside. Only care about Json keys
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentName = parser.getCurrentName();
                
                // Move to parser value
                parser.nextToken();

                // Both the nested error parser and the nested response parser expect the stream to
                // sit on the value's first token, which is START_OBJECT for an object.
                final JsonToken contentToken = parser.getCurrentToken();
                switch (currentName) {
                case "error":
                    try {
                        // A JSON null leaves the field null. A contract failure is logged, and the
                        // field keeps whatever an earlier duplicate key set.
                        fields.error = contentToken == JsonToken.VALUE_NULL ? null : mUrlVendingExceptionParser.parse(parser);
                    } catch (final JsonContractException ex) {
                        final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponseOrException so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy.SingletonHolder.INSTANCE
                               .exception(ex, errorMessage);
                    }
                    break;
                case "getAssetsResponse":
                    try {
                        // When this key repeats, the later value replaces the earlier one.
                        fields.getAssetsResponse = contentToken == JsonToken.VALUE_NULL ? null : mGetAssetsResponseParser.parse(parser);
                    } catch (final JsonContractException ex) {
                        final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponseOrException so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy.SingletonHolder.INSTANCE
                               .exception(ex, errorMessage);
                    }
                    break;
                default:
                    // skipChildren moves past an unknown object or array as a whole, so its inner
                    // keys are not dispatched at this level.
                    parser.skipChildren();
                    break;
                }
            }
            return new GetAssetsResponseOrException(fields);
        }
        
        /**
         * This is the tree counterpart. It requires an object node, iterates only the keys
         * present, and ignores unknown ones.
         */
        private GetAssetsResponseOrException parseInternal(final JsonNode root) 
                    throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "GetAssetsResponseOrException");
            final GetAssetsResponseOrException.Builder fields 
                    = new GetAssetsResponseOrException.Builder();

            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentName = fieldNames.next();
                JsonNode currentValue = root.get(currentName);
                // A contract failure in either field is logged, and that field stays null. The
                // other field is still parsed.
                try {
                    switch (currentName) {
                        case "error":
                            fields.error = currentValue.isNull() ? null : mUrlVendingExceptionParser.parse(currentValue);
                            break;
                        case "getAssetsResponse":
                            fields.getAssetsResponse = currentValue.isNull() ? null : mGetAssetsResponseParser.parse(currentValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponseOrException so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                           .exception(ex, errorMessage);
                }
            }
            return new GetAssetsResponseOrException(fields);
        }

        /**
         * Parse from a @{link JsonParser}.
         * @param parser The parser from which to read the JSON bits.
         * @return A newly constructed @link GetAssetsResponseOrException.
         * @throws IOException If the parser doesn't work.
         * @throws JsonParseException If the message is not JSON.
         * @throws JsonContractException If the given JSON data contract doesn't contain the
         * correct fields.
         */
        @Override
        public GetAssetsResponseOrException parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace always ends in finally, even when parsing throws. Its label differs from
            // the tree entry point's.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetAssetsResponseOrException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Parse from a @{link JsonNode}.
         * @param root The JsonNode from which to read the JSON bits.
         * @return A newly constructed @link GetAssetsResponseOrException.
         * @throws IOException If the node doesn't work.
         * @throws JsonContractException If the given JSON data contract doesn't contain the
         * correct fields.
         */
        @Override
        public GetAssetsResponseOrException parse(final JsonNode root) 
                throws IOException, JsonContractException {
            // Tree parsing is traced under its own label, and the trace is closed on every exit
            // path.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetAssetsResponseOrException:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }        
    }
}

/*
 * Represents a request carrying an optional customer id and marketplace id, and turns JSON into
 * that request through either Jackson's streaming parser or its tree model. Parser reads each
 * recognised key into a mutable Builder, then the private constructor freezes both values into
 * Guava Optionals, so a key that is missing, null, or failed its contract comes out absent. The
 * two public parse overloads differ only in source and trace label; each brackets its private
 * parseInternal with beginTrace and endTrace on the ServiceTypesProxy singleton. equals, hashCode
 * and toString all cover both fields.
 */
package com.amazon.atvsubtitlepresets;

public class GetPresetsInput {

    public static class Builder {

        public Builder() {
        }

        /**
         * Both builder fields start null and are only assigned by the parsers; no check is made
         * that either is present.
         */
        public java.lang.String customerId;

        public java.lang.String marketplaceId;

    }

    public final com.google.common.base.Optional<java.lang.String> customerId;
    public final com.google.common.base.Optional<java.lang.String> marketplaceId;

    /**
     * Each null builder field becomes Optional.absent(), so callers must check isPresent() before
     * reading either id.
     */
    private GetPresetsInput(final GetPresetsInput.Builder builder) {

        customerId = com.google.common.base.Optional.fromNullable(builder.customerId);
        marketplaceId = com.google.common.base.Optional.fromNullable(builder.marketplaceId);
    }

    @java.lang.Override
    public boolean equals(java.lang.Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetPresetsInput)) {
            return false;
        }

        final GetPresetsInput o = (GetPresetsInput) obj;
        // Both ids must match; an absent id only equals another absent id.
        return com.google.common.base.Objects.equal(customerId, o.customerId) && com.google.common.base.Objects.equal(marketplaceId, o.marketplaceId);

    }

    @java.lang.Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, in a fixed order.
        return java.util.Arrays.hashCode(new java.lang.Object[] {
                customerId, 
                marketplaceId
        });

    }

    @java.lang.Override
    public java.lang.String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper sb = com.google.common.base.MoreObjects.toStringHelper(this);
        sb.add("customerId", customerId);
        sb.add("marketplaceId", marketplaceId);
        return sb.toString();
    }

    /**
     * Parser implementation for a {@link GetPresetsInput} 
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<GetPresetsInput> {
        /**
         * Both id parsers are the same StringParser singleton; separate fields just keep one
         * parser per JSON key.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser customerIdParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser marketplaceIdParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;

        /**
         * Construct the parser
         *
         * @param objectMapper the object mapper to use to parse
         */
        public Parser(final com.fasterxml.jackson.databind.ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Parse a {@link GetPresetsInput} from JSON source
         *
         * @param parser     The parser to parse from
         * @return           GetPresetsInput parsed from JSON
         * @throws java.io.IOException 
         * @throws com.fasterxml.jackson.core.JsonParseException 
         * @throws com.amazon.avod.util.json.JsonContractException 
         */
        @java.lang.Override
        public GetPresetsInput parse(final com.fasterxml.jackson.core.JsonParser parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Streaming calls are traced as GetPresetsInput:Parse and tree calls below as
            // GetPresetsInput:ParseTree; endTrace in finally runs on success and on any thrown
            // exception.
            final java.lang.Object trace = proxy.beginTrace("GetPresetsInput:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
        * Parse a {@link GetPresetsInput} from JSON source
        *
        * @param node        The json node to parse from, if not an object an exception is thrown
        * @return           GetPresetsInput parsed from JSON
        * @throws java.io.IOException 
        * @throws com.amazon.avod.util.json.JsonContractException 
        */
        @java.lang.Override
        public GetPresetsInput parse(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            final java.lang.Object trace = proxy.beginTrace("GetPresetsInput:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private GetPresetsInput parseInternal(final com.fasterxml.jackson.core.JsonParser parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final GetPresetsInput.Builder builder = new GetPresetsInput.Builder();

            com.fasterxml.jackson.core.JsonToken currentToken = parser.getCurrentToken();
            // Fails fast unless the parser is positioned on START_OBJECT; parseInternal does not
            // advance to it itself.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, currentToken, parser);

            currentToken = parser.nextToken();
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final java.lang.String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                    switch (fieldName) {
                        case "customerId":
                            // A JSON null is stored as null without calling the string parser, so
                            // it ends up absent just like a missing key.
                            builder.customerId = (currentToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? customerIdParser.parse(parser) : null);
                            break;
                        case "marketplaceId":
                            // If marketplaceId appears twice, the later value overwrites the
                            // earlier one in the builder.
                            builder.marketplaceId = (currentToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? marketplaceIdParser.parse(parser) : null);
                            break;
                        default:
                            // Unrecognised keys are skipped: for an object or array value
                            // skipChildren moves to its matching end token, and for a scalar it
                            // leaves the parser where it is.
                            parser.skipChildren();
                    } 
                    } catch (final com.amazon.avod.util.json.JsonContractException e) {
                        // Report the bad field and keep parsing the rest
                        com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetPresetsInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Example: for {"customerId": "c1", "x": [1, 2]} the loop stores what
                // customerIdParser returns, then skips the array, and this call moves to the outer
                // closing brace, leaving marketplaceId null and so absent.
                currentToken = parser.nextToken();
            }

            return new GetPresetsInput(builder);
        }

        private GetPresetsInput parseInternal(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final GetPresetsInput.Builder builder = new GetPresetsInput.Builder();

            // Rejects a non-object node before touching any field; that exception is not caught by
            // the per-field handler.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node, "GetPresetsInput");

            for (final java.util.Iterator<java.lang.String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                final java.lang.String fieldName = fieldNames.next();
                final com.fasterxml.jackson.databind.JsonNode fieldNode = node.get(fieldName);
                try {
                switch (fieldName) {
                        case "customerId":
                        // The tree's null check mirrors the streaming VALUE_NULL check, so both
                        // paths give the same result for null ids.
                        builder.customerId = (fieldNode.isNull() ? null : customerIdParser.parse(fieldNode));
                        break;
                        case "marketplaceId":
                        builder.marketplaceId = (fieldNode.isNull() ? null : marketplaceIdParser.parse(fieldNode));
                        break;
                    default:
                        break;
                }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // Report the bad field and keep parsing the rest
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetPresetsInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // A JsonContractException on one id is reported to ServiceTypesProxy and that id stays
            // null, so the other id can still be returned.
            return new GetPresetsInput(builder);
        }
    }
}

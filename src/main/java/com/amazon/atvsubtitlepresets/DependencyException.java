/*
 * Holds an optional error message read from JSON, and parses it either from a streaming Jackson
 * parser or from an already-built tree node. Both parse paths fill a mutable Builder field by
 * field and then hand it to the private constructor, which wraps the value in a Guava Optional, so
 * a missing key and an explicit JSON null both end up absent. Each public parse call is wrapped in
 * a begin/end trace on the shared ServiceTypesProxy singleton. A field that fails its contract is
 * reported there and dropped rather than failing the whole object.
 */
package com.amazon.atvsubtitlepresets;

public class DependencyException {

    public static class Builder {

        public Builder() {
        }

        /**
         * Left null unless a parser sets it; null becomes Optional.absent() in the built object.
         */
        public java.lang.String message;

    }

    public final com.google.common.base.Optional<java.lang.String> message;

    /**
     * Private, so within this class only the nested Parser builds instances; reassigning the
     * builder field afterwards does not change an object already built.
     */
    private DependencyException(final DependencyException.Builder builder) {
        message = com.google.common.base.Optional.fromNullable(builder.message);
    }

    @java.lang.Override
    public boolean equals(java.lang.Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof DependencyException)) {
            return false;
        }

        final DependencyException o = (DependencyException) obj;
        // Compares the Optional wrappers, so two absent messages are equal and a present one only
        // equals the same string.
        return com.google.common.base.Objects.equal(message, o.message);

    }

    @java.lang.Override
    public int hashCode() {
        // Hashes the same field that equals compares, keeping equal objects at equal hash codes.
        return java.util.Arrays.hashCode(new java.lang.Object[] {
                message
        });

    }

    @java.lang.Override
    public java.lang.String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper sb = com.google.common.base.MoreObjects.toStringHelper(this);
        sb.add("message", message);
        return sb.toString();
    }

    /**
     * Parser implementation for a {@link DependencyException} 
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<DependencyException> {
        /**
         * The shared StringParser singleton, reused for every parse call.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser messageParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;

        /**
         * Construct the parser
         *
         * @param objectMapper the object mapper to use to parse
         */
        public Parser(final com.fasterxml.jackson.databind.ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Parse a {@link DependencyException} from JSON source
         *
         * @param parser     The parser to parse from
         * @return           DependencyException parsed from JSON
         * @throws java.io.IOException 
         * @throws com.fasterxml.jackson.core.JsonParseException 
         * @throws com.amazon.avod.util.json.JsonContractException 
         */
        @java.lang.Override
        public DependencyException parse(final com.fasterxml.jackson.core.JsonParser parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even when parsing throws; IOException
            // and contract failures outside a field still propagate to the caller.
            final java.lang.Object trace = proxy.beginTrace("DependencyException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
        * Parse a {@link DependencyException} from JSON source
        *
        * @param node        The json node to parse from, if not an object an exception is thrown
        * @return           DependencyException parsed from JSON
        * @throws java.io.IOException 
        * @throws com.amazon.avod.util.json.JsonContractException 
        */
        @java.lang.Override
        public DependencyException parse(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            final java.lang.Object trace = proxy.beginTrace("DependencyException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private DependencyException parseInternal(final com.fasterxml.jackson.core.JsonParser parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final DependencyException.Builder builder = new DependencyException.Builder();

            com.fasterxml.jackson.core.JsonToken currentToken = parser.getCurrentToken();
            // Precondition: the parser's current token must be START_OBJECT, so callers position
            // it before calling parse.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, currentToken, parser);

            currentToken = parser.nextToken();
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final java.lang.String fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value, so the null check and the value
                    // parser both see the value token.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                    switch (fieldName) {
                        case "message":
                            // Example: {"message": null, "other": {"a": 1}} sets message to null
                            // here; the unknown other key hits skipChildren, which jumps to its
                            // closing brace, and the loop's nextToken then reaches the outer end,
                            // giving an absent message.
                            builder.message = (currentToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? messageParser.parse(parser) : null);
                            break;
                        default:
                            parser.skipChildren();
                    } 
                    } catch (final com.amazon.avod.util.json.JsonContractException e) {
                        // Report the bad field and keep parsing the rest
                        com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Moves past the value just handled, or past the closing token that skipChildren
                // left, to the next token.
                currentToken = parser.nextToken();
            }

            return new DependencyException(builder);
        }

        private DependencyException parseInternal(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final DependencyException.Builder builder = new DependencyException.Builder();

            // A non-object node is rejected before any field is read.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node, "DependencyException");

            for (final java.util.Iterator<java.lang.String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                final java.lang.String fieldName = fieldNames.next();
                final com.fasterxml.jackson.databind.JsonNode fieldNode = node.get(fieldName);
                try {
                switch (fieldName) {
                        case "message":
                        builder.message = (fieldNode.isNull() ? null : messageParser.parse(fieldNode));
                        break;
                    default:
                        // Unknown keys are ignored; a tree needs no skipping because each field is
                        // a separate node.
                        break;
                }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // Report the bad field and keep parsing the rest
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DependencyException(builder);
        }
    }
}

/*
 * Holds a response that has only an optional body byte buffer and builds it from JSON, either from
 * a streaming Jackson JsonParser or from a JsonNode tree. Both Parser paths look for a field named
 * body, parse its value with a blob parser into a mutable Builder, and pass the Builder to the
 * private constructor, which wraps the buffer in an Optional. Each public parse runs inside a
 * ServiceTypesProxy trace that is ended in finally. A body value that throws JsonContractException
 * is reported and left absent instead of failing the whole parse.
 */
package com.amazon.atvsubtitlepresets;

import com.google.common.base.Optional;

/**
 * Immutable holder: equality, hashing and printing depend only on the body Optional.
 */
public class RawHttpResponse {
    /**
     * Absent when the JSON had no body field or held null for it; the constructor keeps the parsed
     * buffer without copying it.
     */
    public final Optional<java.nio.ByteBuffer> body;

    /**
     * Private, so instances are created only within this class, here by the two parse paths.
     */
    private RawHttpResponse(final Builder builder) {
        body = Optional.fromNullable(builder.body);
    }


    @java.lang.Override
    public boolean equals(final java.lang.Object otherObject) {
        if (otherObject == this) {
            return true;
        }

        if (!(otherObject instanceof RawHttpResponse)) {
            return false;
        }

        RawHttpResponse other = (RawHttpResponse) otherObject;
        // Equal when both bodies are absent or both buffers are equal; ByteBuffer equality
        // compares the remaining bytes, so a read that moves the position can change the result.
        return com.google.common.base.Objects.equal(body, other.body);
    }


    @java.lang.Override
    public int hashCode() {
        // Built from the same single value that equals uses, which keeps the two consistent.
        return java.util.Arrays.hashCode(new java.lang.Object[]{ body });
    }


    @java.lang.Override
    public java.lang.String toString() {
        // The body appears as Optional.of(...) or Optional.absent().
        com.google.common.base.MoreObjects.ToStringHelper helper =
                com.google.common.base.MoreObjects.toStringHelper(this);
        helper.add("body", body);

        return helper.toString();
    }


    /**
     * Parser class for creating an instance of the object structure from a
     * {@link com.fasterxml.jackson.core.JsonParser}.
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<RawHttpResponse> {
        /**
         * Set once to the BlobParser singleton and shared by both parse paths.
         */
        private final com.amazon.avod.util.json.SimpleParsers.BlobParser mbodyParser;


        public Parser(final com.fasterxml.jackson.databind.ObjectMapper mapper) {
            super(mapper);
            mbodyParser = com.amazon.avod.util.json.SimpleParsers.BlobParser.INSTANCE;
        }


        /**
         * Streaming entry point: jp must already be positioned on START_OBJECT.
         */
        @java.lang.Override
        public RawHttpResponse parse(final com.fasterxml.jackson.core.JsonParser jp) throws java.io.IOException,
                com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy stp =
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            java.lang.Object trace = stp.beginTrace("RawHttpResponse:Parse");

            // endTrace is in finally, so a thrown parse error still closes the trace.
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(trace);
            }
        }


        private RawHttpResponse parseInternal(
                final com.fasterxml.jackson.core.JsonParser jp) throws java.io.IOException,
                com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            RawHttpResponse.Builder builder = new RawHttpResponse.Builder();

            // Checks the current token without advancing, so a parser not yet on the opening brace
            // fails before any field is read.
            com.amazon.avod.util.json.JsonValidator.checkEqual(
                    com.fasterxml.jackson.core.JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            com.fasterxml.jackson.core.JsonToken tok;
            // Advances one token per pass; a pass that sees a FIELD_NAME also handles that field's
            // value before the next advance.
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(tok = jp.nextToken())) {
                if (tok == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final java.lang.String fieldName = jp.getCurrentName();
                    // Moves onto the value so the null check and the blob parser see it instead of
                    // the name.
                    jp.nextToken();
                    final com.fasterxml.jackson.core.JsonToken valueToken = jp.getCurrentToken();

                    try {
                        // Match the field name by hash first, then confirm with equals.
                        @java.lang.SuppressWarnings({"checkstyle:EqualsAvoidNull",
                                                     "checkstyle:NestedIfDepth"})
                        final int init = -1;
                        // -1 marks a name other than body and leads to the default branch.
                        int jsonFieldNameSwitchTempIntVariable = init;

                        // The hash test filters most names before equals confirms; matching is
                        // case-sensitive, so Body is treated as unknown.
                        if (fieldName.hashCode() == "body".hashCode() && fieldName.equals("body")) {
                            jsonFieldNameSwitchTempIntVariable = 0; // body
                        }

                        switch (jsonFieldNameSwitchTempIntVariable) {
                            case 0:
                                // A JSON null keeps body null, so it ends up absent; a second body
                                // field replaces the first.
                                builder.body = (valueToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL)
                                        ? mbodyParser.parse(jp)
                                        : null;
                                break;
                            default:
                                // Jackson's skipChildren passes over an unknown object or array
                                // value, so in {"meta":{"k":1},"body":"..."} the body is still
                                // reached; a scalar needs no skipping.
                                jp.skipChildren();
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException exception) {
                        // The failure is reported and the loop continues, leaving body as it stood
                        // before this field.
                        com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE
                                .exception(exception, fieldName + " failed to parse when parsing RawHttpResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Returned even when no body field was found, which gives an instance with an absent
            // body.
            return new RawHttpResponse(builder);
        }


        /**
         * Tree entry point with the same rules as the streaming path, over a JsonNode.
         */
        @java.lang.Override
        public RawHttpResponse parse(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException,
                com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy stp =
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            java.lang.Object trace = stp.beginTrace("RawHttpResponse:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                stp.endTrace(trace);
            }
        }


        private RawHttpResponse parseInternal(final com.fasterxml.jackson.databind.JsonNode objNode) throws java.io.IOException,
                com.amazon.avod.util.json.JsonContractException {
            // Only an object node gets past this check; anything else fails before a builder
            // exists.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(objNode, "RawHttpResponse");

            RawHttpResponse.Builder builder = new RawHttpResponse.Builder();

            final java.util.Iterator<java.lang.String> fieldsItr = objNode.fieldNames();
            while (fieldsItr.hasNext()) {
                final java.lang.String fieldName = fieldsItr.next();
                // The name comes from this node's iterator, so valueNode exists; a JSON null is a
                // null node that isNull detects.
                final com.fasterxml.jackson.databind.JsonNode valueNode = objNode.get(fieldName);

                try {
                    // Match the field name by hash first, then confirm with equals.
                    @java.lang.SuppressWarnings({"checkstyle:EqualsAvoidNull",
                                                 "checkstyle:NestedIfDepth"})
                    final int init = -1;
                    int jsonFieldNameSwitchTempIntVariable = init;

                    if (fieldName.hashCode() == "body".hashCode() && fieldName.equals("body")) {
                        jsonFieldNameSwitchTempIntVariable = 0; // body
                    }

                    switch (jsonFieldNameSwitchTempIntVariable) {
                        case 0:
                            builder.body = !valueNode.isNull() ? mbodyParser.parse(valueNode) : null;
                            break;
                        default:
                            // Other fields are ignored; the tree is already read, so nothing needs
                            // skipping.
                            break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException exception) {
                    // Reports the failing field and goes on, so the result has an absent body
                    // instead of an exception.
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(exception, fieldName + " failed to parse when parsing RawHttpResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RawHttpResponse(builder);
        }
    }


    /**
     * Mutable builder for generating {@link RawHttpResponse}
     */
    public static class Builder {
        /**
         * Public and mutable; stays null unless a parse path assigns it.
         */
        public java.nio.ByteBuffer body;
    }
}

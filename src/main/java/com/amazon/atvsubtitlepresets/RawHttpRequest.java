/*
 * Holds a raw HTTP-style request made of three optional parts (a string-to-string parameters map,
 * a uri string and a body byte buffer) and builds it from JSON. Parsing can start from a streaming
 * Jackson JsonParser or from a JsonNode tree. Each path matches field names to a small index, runs
 * the parser kept for that field, and stores the result in a mutable Builder. The private
 * constructor then wraps each Builder value in an Optional. Both public parse methods run inside a
 * ServiceTypesProxy trace. A field whose value throws JsonContractException is reported and left
 * out, and the remaining fields are still read.
 */
package com.amazon.atvsubtitlepresets;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

/**
 * Immutable holder: equality, hashing and printing all go through the three Optionals in the order
 * parameters, uri, body.
 */
public class RawHttpRequest {
    /**
     * Absent when the JSON had no parameters field or held null for it; otherwise holds the map
     * built by the map parser.
     */
    public final Optional<ImmutableMap<java.lang.String, java.lang.String>> parameters;
    public final Optional<java.lang.String> uri;
    /**
     * The constructor does not copy the buffer; because ByteBuffer equality and hash depend on its
     * remaining bytes, moving its position changes what equals and hashCode see.
     */
    public final Optional<java.nio.ByteBuffer> body;

    /**
     * Reads each Builder field once, and a null in any of them becomes that part's absent
     * Optional.
     */
    private RawHttpRequest(final Builder builder) {
        parameters = Optional.fromNullable(builder.parameters);
        uri = Optional.fromNullable(builder.uri);
        body = Optional.fromNullable(builder.body);
    }


    @java.lang.Override
    public boolean equals(final java.lang.Object otherObject) {
        if (otherObject == this) {
            return true;
        }

        if (!(otherObject instanceof RawHttpRequest)) {
            return false;
        }

        RawHttpRequest other = (RawHttpRequest) otherObject;
        // All three parts must match, and && stops at the first mismatch: equal parameters with
        // different uri returns false without comparing body.
        return com.google.common.base.Objects.equal(parameters, other.parameters)
                && com.google.common.base.Objects.equal(uri, other.uri)
                && com.google.common.base.Objects.equal(body, other.body);
    }


    @java.lang.Override
    public int hashCode() {
        // Hashes the same three values that equals compares, in the same order, so equal instances
        // hash alike.
        return java.util.Arrays.hashCode(new java.lang.Object[]{ parameters, uri, body });
    }


    @java.lang.Override
    public java.lang.String toString() {
        // Adds the fields in declaration order, and each shows as Optional.of(...) or
        // Optional.absent().
        com.google.common.base.MoreObjects.ToStringHelper helper =
                com.google.common.base.MoreObjects.toStringHelper(this);
        helper.add("parameters", parameters);
        helper.add("uri", uri);
        helper.add("body", body);

        return helper.toString();
    }


    /**
     * Parser class for creating an instance of the object structure from a
     * {@link com.fasterxml.jackson.core.JsonParser}.
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<RawHttpRequest> {
        /**
         * Combines two StringParser instances, the first for map keys and the second for map
         * values.
         */
        private final com.amazon.avod.util.json.MapParser<java.lang.String, java.lang.String> mparametersParser;
        /**
         * Turns the body value into a ByteBuffer in both parse paths.
         */
        private final com.amazon.avod.util.json.SimpleParsers.BlobParser mbodyParser;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser muriParser;


        public Parser(final com.fasterxml.jackson.databind.ObjectMapper mapper) {
            super(mapper);
            // Each parser is set once here and then reused for every parse call made on this
            // Parser.
            mparametersParser = com.amazon.avod.util.json.MapParser.newParser(com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE,
                    com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE);
            mbodyParser = com.amazon.avod.util.json.SimpleParsers.BlobParser.INSTANCE;
            muriParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        }


        /**
         * Streaming entry point: jp must already be on the START_OBJECT token of the request
         * object.
         */
        @java.lang.Override
        public RawHttpRequest parse(final com.fasterxml.jackson.core.JsonParser jp) throws java.io.IOException,
                com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy stp =
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            java.lang.Object trace = stp.beginTrace("RawHttpRequest:Parse");

            // The finally block closes the trace whether parseInternal returns or throws.
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(trace);
            }
        }


        private RawHttpRequest parseInternal(
                final com.fasterxml.jackson.core.JsonParser jp) throws java.io.IOException,
                com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            RawHttpRequest.Builder builder = new RawHttpRequest.Builder();

            // Checks the current token without advancing, so the caller must have moved jp onto
            // the opening brace first.
            com.amazon.avod.util.json.JsonValidator.checkEqual(
                    com.fasterxml.jackson.core.JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            com.fasterxml.jackson.core.JsonToken tok;
            // Advances one token per pass; a pass that sees a FIELD_NAME also handles that field's
            // value before the next advance.
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(tok = jp.nextToken())) {
                if (tok == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final java.lang.String fieldName = jp.getCurrentName();
                    // Steps from the field name onto its value, so valueToken and the chosen
                    // parser see the value.
                    jp.nextToken();
                    final com.fasterxml.jackson.core.JsonToken valueToken = jp.getCurrentToken();

                    try {
                        // Match the field name by hash first, then confirm with equals.
                        @java.lang.SuppressWarnings({"checkstyle:EqualsAvoidNull",
                                                     "checkstyle:NestedIfDepth"})
                        final int init = -1;
                        // -1 means none of the three names matched, which sends control to the
                        // default branch.
                        int jsonFieldNameSwitchTempIntVariable = init;

                        // The else-if chain stops at the first match; the hash test rejects most
                        // names cheaply, and equals rules out hash collisions. Matching is
                        // case-sensitive, so URI stays -1.
                        if (fieldName.hashCode() == "parameters".hashCode() && fieldName.equals("parameters")) {
                            jsonFieldNameSwitchTempIntVariable = 0; // parameters
                        } else if (fieldName.hashCode() == "uri".hashCode() && fieldName.equals("uri")) {
                            jsonFieldNameSwitchTempIntVariable = 1; // uri
                        } else if (fieldName.hashCode() == "body".hashCode() && fieldName.equals("body")) {
                            jsonFieldNameSwitchTempIntVariable = 2; // body
                        }

                        switch (jsonFieldNameSwitchTempIntVariable) {
                            case 0:
                                // A JSON null stores null, which becomes absent in the
                                // constructor; if parameters appears twice, the later value wins.
                                builder.parameters = (valueToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL)
                                        ? mparametersParser.parse(jp)
                                        : null;
                                break;
                            case 1:
                                builder.uri = (valueToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL)
                                        ? muriParser.parse(jp)
                                        : null;
                                break;
                            case 2:
                                // Same null rule as the other fields: a null body gives an absent
                                // Optional instead of an empty buffer.
                                builder.body = (valueToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL)
                                        ? mbodyParser.parse(jp)
                                        : null;
                                break;
                            default:
                                // Jackson's skipChildren moves past a whole object or array value
                                // of an unknown field, so in {"extra":[1,2],"uri":"u"} the array
                                // is passed over and uri is still read; a scalar is a single token
                                // and needs no skipping.
                                jp.skipChildren();
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException exception) {
                        // Fields already stored in the builder are kept, and the loop moves on to
                        // the next token instead of rethrowing.
                        com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE
                                .exception(exception, fieldName + " failed to parse when parsing RawHttpRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Returned even if no field matched; {} yields all three parts absent.
            return new RawHttpRequest(builder);
        }


        /**
         * Tree entry point with the same field rules as the streaming path, applied to a JsonNode.
         */
        @java.lang.Override
        public RawHttpRequest parse(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException,
                com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy stp =
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            java.lang.Object trace = stp.beginTrace("RawHttpRequest:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                stp.endTrace(trace);
            }
        }


        private RawHttpRequest parseInternal(final com.fasterxml.jackson.databind.JsonNode objNode) throws java.io.IOException,
                com.amazon.avod.util.json.JsonContractException {
            // Only an object node is accepted; any other node fails here before a builder is made.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(objNode, "RawHttpRequest");

            RawHttpRequest.Builder builder = new RawHttpRequest.Builder();

            // Visits each field the node holds, in the node's own order, so a name can come up
            // only once in this path.
            final java.util.Iterator<java.lang.String> fieldsItr = objNode.fieldNames();
            while (fieldsItr.hasNext()) {
                final java.lang.String fieldName = fieldsItr.next();
                // The name comes from this node's iterator, so valueNode is present; JSON null
                // shows up as a null node that isNull detects.
                final com.fasterxml.jackson.databind.JsonNode valueNode = objNode.get(fieldName);

                try {
                    // Match the field name by hash first, then confirm with equals.
                    @java.lang.SuppressWarnings({"checkstyle:EqualsAvoidNull",
                                                 "checkstyle:NestedIfDepth"})
                    final int init = -1;
                    int jsonFieldNameSwitchTempIntVariable = init;

                    if (fieldName.hashCode() == "parameters".hashCode() && fieldName.equals("parameters")) {
                        jsonFieldNameSwitchTempIntVariable = 0; // parameters
                    } else if (fieldName.hashCode() == "uri".hashCode() && fieldName.equals("uri")) {
                        jsonFieldNameSwitchTempIntVariable = 1; // uri
                    } else if (fieldName.hashCode() == "body".hashCode() && fieldName.equals("body")) {
                        jsonFieldNameSwitchTempIntVariable = 2; // body
                    }

                    switch (jsonFieldNameSwitchTempIntVariable) {
                        case 0:
                            // Each case applies the same null check, then passes the subtree to
                            // the matching parser.
                            builder.parameters = !valueNode.isNull() ? mparametersParser.parse(valueNode) : null;
                            break;
                        case 1:
                            builder.uri = !valueNode.isNull() ? muriParser.parse(valueNode) : null;
                            break;
                        case 2:
                            builder.body = !valueNode.isNull() ? mbodyParser.parse(valueNode) : null;
                            break;
                        default:
                            // Unknown fields are ignored; the tree is already read, so nothing
                            // needs skipping.
                            break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException exception) {
                    // Logs the failing field by name and keeps going, so the other parts can still
                    // be set.
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(exception, fieldName + " failed to parse when parsing RawHttpRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RawHttpRequest(builder);
        }
    }


    /**
     * Mutable builder for generating {@link RawHttpRequest}
     */
    public static class Builder {
        /**
         * Public and mutable; each of the three fields stays null unless a parse path assigns it.
         */
        public com.google.common.collect.ImmutableMap<java.lang.String, java.lang.String> parameters;
        public java.lang.String uri;
        public java.nio.ByteBuffer body;
    }
}

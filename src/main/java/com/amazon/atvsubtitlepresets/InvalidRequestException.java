/*
 * Holds an error payload with one optional message and builds it from JSON, either from a
 * streaming Jackson JsonParser or from a JsonNode tree already in memory. Both Parser paths fill a
 * mutable Builder one field at a time and then pass it to the private constructor. The constructor
 * wraps the raw string in an Optional, so a missing or JSON-null message becomes
 * Optional.absent(). Each public parse call runs its private parseInternal between a begin and an
 * end trace on the ServiceTypesProxy singleton. If a field's value throws JsonContractException,
 * the failure is reported and parsing goes on with the remaining fields.
 */
package com.amazon.atvsubtitlepresets;

import com.google.common.base.Optional;

/**
 * Immutable once built: its one field is final and is set only in the private constructor.
 */
public class InvalidRequestException {
    /**
     * Never null: absent when the JSON had no message field or held null for it.
     */
    public final Optional<String> message;

    /**
     * Private, so instances come from within this class; here only the Parser paths create them,
     * each from a freshly filled Builder.
     */
    private InvalidRequestException(final Builder builder) {
        message = Optional.fromNullable(builder.message);
    }


    @java.lang.Override
    public boolean equals(final java.lang.Object otherObject) {
        if (otherObject == this) {
            return true;
        }

        if (!(otherObject instanceof InvalidRequestException)) {
            return false;
        }

        InvalidRequestException other = (InvalidRequestException) otherObject;
        return com.google.common.base.Objects.equal(message, other.message);
    }


    @java.lang.Override
    public int hashCode() {
        // Hashes only message through a one-element array, which keeps the result consistent with
        // equals.
        return java.util.Arrays.hashCode(new java.lang.Object[]{ message });
    }


    @java.lang.Override
    public java.lang.String toString() {
        // Prints the Optional itself, so the output shows Optional.of(...) or Optional.absent()
        // rather than the bare string.
        com.google.common.base.MoreObjects.ToStringHelper helper =
                com.google.common.base.MoreObjects.toStringHelper(this);
        helper.add("message", message);

        return helper.toString();
    }


    /**
     * Parser class for creating an instance of the object structure from a
     * {@link com.fasterxml.jackson.core.JsonParser}.
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<InvalidRequestException> {
        /**
         * Set once to the StringParser singleton and used for the message value in both parse
         * paths.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser merrorMessageParser;


        /**
         * The mapper goes to the base class; this constructor only picks the value parser.
         */
        public Parser(final com.fasterxml.jackson.databind.ObjectMapper mapper) {
            super(mapper);
            merrorMessageParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        }


        /**
         * Streaming entry point: the caller must already have placed jp on the object's
         * START_OBJECT token.
         */
        @java.lang.Override
        public InvalidRequestException parse(final com.fasterxml.jackson.core.JsonParser jp) throws java.io.IOException,
                com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy stp =
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            java.lang.Object trace = stp.beginTrace("InvalidRequestException:Parse");

            // endTrace runs in finally, so the trace is closed even when parsing throws.
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(trace);
            }
        }


        private InvalidRequestException parseInternal(
                final com.fasterxml.jackson.core.JsonParser jp) throws java.io.IOException,
                com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            InvalidRequestException.Builder builder = new InvalidRequestException.Builder();

            // Checks the current token without advancing, so a parser not yet moved onto the
            // opening brace fails here before any field is read.
            com.amazon.avod.util.json.JsonValidator.checkEqual(
                    com.fasterxml.jackson.core.JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            com.fasterxml.jackson.core.JsonToken tok;
            // Advances one token per pass; a pass that sees a FIELD_NAME also handles that field's
            // value before the next advance.
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(tok = jp.nextToken())) {
                if (tok == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final java.lang.String fieldName = jp.getCurrentName();
                    // Moves from the name to the value, so valueToken and the value parser see the
                    // value and not the name.
                    jp.nextToken();
                    final com.fasterxml.jackson.core.JsonToken valueToken = jp.getCurrentToken();

                    try {
                        // Match the field name by hash first, then confirm with equals.
                        @java.lang.SuppressWarnings({"checkstyle:EqualsAvoidNull",
                                                     "checkstyle:NestedIfDepth"})
                        final int init = -1;
                        // -1 stands for an unknown name and sends control to the default branch.
                        int jsonFieldNameSwitchTempIntVariable = init;

                        // The hash test rejects most other names before equals runs; matching is
                        // case-sensitive, so a field named Message stays -1 and is skipped.
                        if (fieldName.hashCode() == "message".hashCode() && fieldName.equals("message")) {
                            jsonFieldNameSwitchTempIntVariable = 0; // message
                        }

                        switch (jsonFieldNameSwitchTempIntVariable) {
                            case 0:
                                // A JSON null leaves builder.message null, which the constructor
                                // turns into absent; a repeated message field overwrites the
                                // earlier value.
                                builder.message = (valueToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL)
                                        ? merrorMessageParser.parse(jp)
                                        : null;
                                break;
                            default:
                                // For an unknown object or array value, Jackson's skipChildren
                                // jumps to its matching end token, so in
                                // {"x":{"a":1},"message":"m"} the inner object is passed over and
                                // message is still read; a scalar value is a single token, so
                                // nothing needs skipping.
                                jp.skipChildren();
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException exception) {
                        // Reports the failure through the proxy, then continues with the next loop
                        // pass; message keeps whatever value it had before this field.
                        com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE
                                .exception(exception, fieldName + " failed to parse when parsing InvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Built even when no field matched, so {} yields an instance whose message is absent.
            return new InvalidRequestException(builder);
        }


        /**
         * Tree entry point that follows the same field rules as the streaming path, but over a
         * JsonNode.
         */
        @java.lang.Override
        public InvalidRequestException parse(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException,
                com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy stp =
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            java.lang.Object trace = stp.beginTrace("InvalidRequestException:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                stp.endTrace(trace);
            }
        }


        private InvalidRequestException parseInternal(final com.fasterxml.jackson.databind.JsonNode objNode) throws java.io.IOException,
                com.amazon.avod.util.json.JsonContractException {
            // Rejects a non-object node up front; without this check an array or scalar would give
            // no field names and would quietly produce an instance with an absent message.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(objNode, "InvalidRequestException");

            InvalidRequestException.Builder builder = new InvalidRequestException.Builder();

            final java.util.Iterator<java.lang.String> fieldsItr = objNode.fieldNames();
            while (fieldsItr.hasNext()) {
                final java.lang.String fieldName = fieldsItr.next();
                // The name comes from this node's own iterator, so valueNode is present; a JSON
                // null arrives as a null node, not as Java null, and isNull catches it.
                final com.fasterxml.jackson.databind.JsonNode valueNode = objNode.get(fieldName);

                try {
                    // Match the field name by hash first, then confirm with equals.
                    @java.lang.SuppressWarnings({"checkstyle:EqualsAvoidNull",
                                                 "checkstyle:NestedIfDepth"})
                    final int init = -1;
                    int jsonFieldNameSwitchTempIntVariable = init;

                    if (fieldName.hashCode() == "message".hashCode() && fieldName.equals("message")) {
                        jsonFieldNameSwitchTempIntVariable = 0; // message
                    }

                    switch (jsonFieldNameSwitchTempIntVariable) {
                        case 0:
                            builder.message = !valueNode.isNull() ? merrorMessageParser.parse(valueNode) : null;
                            break;
                        default:
                            // Unknown fields need no skipping here because the tree has already
                            // been read completely.
                            break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException exception) {
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(exception, fieldName + " failed to parse when parsing InvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new InvalidRequestException(builder);
        }
    }


    /**
     * Mutable builder for generating {@link InvalidRequestException}
     */
    public static class Builder {
        /**
         * Public and mutable; stays null unless a parse path assigns it.
         */
        public java.lang.String message;
    }
}

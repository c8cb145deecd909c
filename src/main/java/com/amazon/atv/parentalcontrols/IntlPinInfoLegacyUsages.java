/*
 * Parses a JSON object holding two legacy PIN usage flags into an immutable
 * IntlPinInfoLegacyUsages with primitive boolean fields. The nested Parser reads either a Jackson
 * tree node or a streaming JsonParser. Both paths write a Builder directly and pass it to the
 * private constructor. A flag that is null or fails to parse is reported through the
 * ServiceTypesProxy singleton and stays false, so parsing continues with the other key.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/** Legacy PIN usage flags for Roku and web. */
public class IntlPinInfoLegacyUsages {

    /**
     * False when the key is missing, null or unparseable, because the builder field starts false
     * and failures are only reported.
     */
    public final boolean legacyRoku;
    /**
     * Follows the same default-to-false rule as legacyRoku.
     */
    public final boolean legacyWeb;

    /**
     * Copies both flags unchanged; no Optional is needed because primitives cannot be null.
     */
    private IntlPinInfoLegacyUsages(final Builder builder) {
        legacyRoku = builder.legacyRoku;
        legacyWeb = builder.legacyWeb;
    }

    /**
     * Equal when both flags match; Objects.equal compares the boxed booleans.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof IntlPinInfoLegacyUsages)) {
            return false;
        }

        final IntlPinInfoLegacyUsages rhs = (IntlPinInfoLegacyUsages) other;

        return Objects.equal(legacyRoku, rhs.legacyRoku)
                && Objects.equal(legacyWeb, rhs.legacyWeb)
                ;
    }

    /**
     * Hashes the same two flags that equals uses, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{legacyRoku, legacyWeb});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("legacyRoku", legacyRoku);
        toStringHelper.add("legacyWeb", legacyWeb);
        return toStringHelper.toString();
    }


    /**Builder for IntlPinInfoLegacyUsages. */
    public static class Builder {

        /**
         * Written directly by Parser with no setters; an absent key leaves the Java default false.
         */
        private boolean legacyRoku;
        private boolean legacyWeb;
    }

    /** Parser for IntlPinInfoLegacyUsages. */
    public static class Parser extends JacksonJsonParserBase<IntlPinInfoLegacyUsages> {


        /**Parser Constructor. */
        public Parser(final ObjectMapper objectMapper) {
            // The parser keeps no state of its own, because both fields are read with the static
            // SimpleParsers.parsePrimitiveBoolean.
            super(objectMapper);
        }

        /**
         * Tree entry point; the IntlPinInfoLegacyUsages:ParseTree trace is ended in finally
         * whether parsing succeeds or throws.
         */
        @Override
        public IntlPinInfoLegacyUsages parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object cookie = serviceTypesProxy.beginTrace("IntlPinInfoLegacyUsages:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(cookie);
            }
        }

        private IntlPinInfoLegacyUsages parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // A node that is not an object fails immediately; this check sits outside the
            // per-field try, so the exception propagates.
            JsonParsingUtils.throwIfNotObject(node, IntlPinInfoLegacyUsages.class.getSimpleName());

            final Builder builder = new Builder();

            // Iterates field names and fetches each value node with get.
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {

                        case "legacyRoku":
                            // A null flag raises a contract failure that the catch below reports,
                            // so the flag keeps false. Example: {"legacyRoku": null, "legacyWeb":
                            // true} gives legacyRoku false, legacyWeb true and one report naming
                            // legacyRoku.
                            if (fieldNode.isNull()) {
                                throw new com.amazon.avod.util.json.JsonContractException("primitive field legacyRoku can't be null");
                            }
                            builder.legacyRoku = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;

                        case "legacyWeb":
                            if (fieldNode.isNull()) {
                                throw new com.amazon.avod.util.json.JsonContractException("primitive field legacyWeb can't be null");
                            }
                            builder.legacyWeb = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;

                        // Tree mode ignores unknown keys without skipping anything, since the node
                        // already holds their whole value.
                        default:

                            // ignoring unknown fields
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Only contract failures are reported and swallowed here; an IOException from
                    // parsing still aborts the whole call.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing IntlPinInfoLegacyUsages so we may drop this from the response (if field was required). Will try "
                                    + "to continue parsing."
                    );
                }
            }


            // The result is returned even when both flags failed, in which case both stay false.
            return new IntlPinInfoLegacyUsages(builder);
        }


        /**
         * Streaming entry point, traced under IntlPinInfoLegacyUsages:Parse and closed in finally.
         */
        @Override
        public IntlPinInfoLegacyUsages parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object cookie = serviceTypesProxy.beginTrace("IntlPinInfoLegacyUsages:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(cookie);
            }
        }

        private IntlPinInfoLegacyUsages parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must leave the parser on this object's START_OBJECT token; otherwise this
            // check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Advances one token per pass until JsonValidator reports the token is no longer
            // inside this object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken currentToken = parser.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name to its value so that the null check tests the
                    // value token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        // Repeated keys are applied in order, so the last occurrence that parses
                        // decides the flag.
                        switch (fieldName) {

                            case "legacyRoku":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new com.amazon.avod.util.json.JsonContractException("primitive field legacyRoku can't be null");
                                }
                                // The flag is read from the parser's current token, which the
                                // earlier nextToken call placed on the value.
                                builder.legacyRoku = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;

                            case "legacyWeb":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new com.amazon.avod.util.json.JsonContractException("primitive field legacyWeb can't be null");
                                }
                                builder.legacyWeb = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;

                            // An unknown key's nested object or array is jumped over with
                            // skipChildren, and a scalar needs no skip, so the loop's next token
                            // is the following field name.
                            default:

                                // ignoring unknown fields
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                ex,
                                fieldName + " failed to parse when parsing IntlPinInfoLegacyUsages so we may drop this from the response (if field was required). Will try "
                                        + "to continue parsing."
                        );
                    }
                }
            }


            // Builds from whatever flags were parsed; any flag that failed or was missing is
            // false.
            return new IntlPinInfoLegacyUsages(builder);
        }
    }
}

/*
 * Wraps a single required string, refMarker, and reads it from JSON either through a streaming
 * JsonParser or from a JsonNode tree. Both Parser paths fill a Builder and log and swallow a
 * JsonContractException for the field. They then check that refMarker was set and call the private
 * constructor, which checks again with Guava Preconditions. The public parse methods bracket the
 * work with a trace begun and ended on the ServiceTypesProxy singleton.
 */
package com.amazon.avod.xray.clickstream;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class RefMarker {
        
    /**
     * Cannot be null after construction, because the constructor rejects null.
     */
    public final String refMarker;

    
        /**
         * Holds the value during parsing; it stays null until a non-null string has been parsed.
         */
        public static class Builder {
        public String refMarker;
    }

    /**
     * Private, so only Parser can create instances; a null refMarker throws NullPointerException
     * with the given message.
     */
    private RefMarker(final RefMarker.Builder builder) {
        refMarker = Preconditions.checkNotNull(builder.refMarker, "Unexpected null field: refMarker");
        }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof RefMarker)) {
            return false;
        }

        final RefMarker rhs = (RefMarker)o;
        return Objects.equal(refMarker, rhs.refMarker);
    }

    /**
     * Example: for refMarker "a", whose hash is 97, Arrays.hashCode gives 31 * 1 + 97 = 128; this
     * matches equals, which compares only this field.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            refMarker });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("refMarker", refMarker);
        return helper.toString();
    }

    
        /**
         * Holds no per-call state apart from the shared string parser, so one instance can serve
         * repeated parses.
         */
        public static class Parser extends JacksonJsonParserBase<RefMarker> {
                private final SimpleParsers.StringParser mStringParser =
                        SimpleParsers.StringParser.INSTANCE;
                public Parser(final ObjectMapper objectMapper) {
                        super(objectMapper);
                        }

                /**
                 * Tree path: a non-object root is rejected first, and then each key of the object
                 * is visited in order.
                 */
                private RefMarker parseInternal(final JsonNode root) throws IOException,
                        JsonContractException {
                        JsonParsingUtils.throwIfNotObject(root, "RefMarker");

                        final RefMarker.Builder builder = new Builder();

                        // Check fields in RefMarker
                        final Iterator<String> fieldNameIterator = root.fieldNames();
                        while (fieldNameIterator.hasNext()) {
                                final String currentFieldName = fieldNameIterator.next();
                                final JsonNode currentNode = root.get(currentFieldName);

                                // A JsonContractException here is reported and swallowed, so
                                // refMarker stays null and the required check after the loop
                                // decides the outcome.
                                try {
                                        switch (currentFieldName) {
                                        case "refMarker":
                                                        // An explicit JSON null leaves the field null
                                                        // instead of being parsed.
                                                        builder.refMarker = currentNode.isNull() ? null : mStringParser.parse(
                                                                currentNode);
                                                break;
                                        // Any other key is ignored; no skipping is needed because
                                        // the tree is already fully read.
                                        default:
                                        }
                                } catch (final JsonContractException e) {
                                        // Field can be dropped if it's not required. Try to parse other fields.
                                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing RefMarker so we may drop this from the response (if field was required). Will try to continue parsing.");
                                }
                        }

                        // Check required fields
                        JsonParsingUtils.checkNotNull(builder.refMarker, this, "refMarker");

                        // Create the RefMarker
                        return new RefMarker(builder);
                }

                /**
                 * The trace is ended in finally, so it is closed even when parsing throws.
                 */
                @Override
                public RefMarker parse(final JsonParser parser) throws IOException,
                        JsonParseException, JsonContractException {
                                ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                                Object token = proxy.beginTrace("RefMarker:Parse");
                                try {
                                        return parseInternal(parser);
                                }
                                finally {
                                    proxy.endTrace(token);
                                }
                }

                /**
                 * Tree entry point, traced under its own label, separate from the streaming one.
                 */
                @Override
                public RefMarker parse(final JsonNode root) throws IOException,
                        JsonContractException {
                                ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                                Object token = proxy.beginTrace("RefMarker:ParseTree");
                                try {
                                        return parseInternal(root);
                                }
                                finally {
                                    proxy.endTrace(token);
                                }
                }

                /**
                 * Expects the parser to be on this value's START_OBJECT, which checkEqual verifies
                 * before reading further.
                 */
                private RefMarker parseInternal(final JsonParser parser) throws IOException,
                        JsonParseException, JsonContractException {
                        final RefMarker.Builder builder = new Builder();

                        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                        JsonToken currentToken;
                        // Iterate all child tokens, except for skipped children in unknown fields.
                        while ((JsonValidator.isInsideObject(currentToken = parser.nextToken()))) {

                                // Tokens other than FIELD_NAME do not start a field and are passed
                                // over.
                                if (currentToken != JsonToken.FIELD_NAME) {
                                        continue;
                                }

                                // Check fields in RefMarker
                                final String currentFieldName = parser.getCurrentName();
                                // Steps from the key to its value; if refMarker appears twice, the
                                // later value replaces the earlier one.
                                parser.nextToken();
                                currentToken = parser.getCurrentToken();

                                try {
                                        switch (currentFieldName) {
                                        case "refMarker":
                                                        builder.refMarker = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                                break;
                                        default:
                                                // Skips a nested object or array under an unknown
                                                // key so its inner keys are never matched against
                                                // refMarker; for a scalar value this does nothing.
                                                parser.skipChildren();
                                        }
                                } catch (final JsonContractException e) {
                                        // Field can be dropped if it's not required. Try to parse other fields.
                                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing RefMarker so we may drop this from the response (if field was required). Will try to continue parsing.");
                                }
                        }
                        // Check required fields
                        JsonParsingUtils.checkNotNull(builder.refMarker, this, "refMarker");

                        // Create the RefMarker
                        return new RefMarker(builder);
                }
        }
        }

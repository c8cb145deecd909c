/*
 * Holds an optional error code and message read from a JSON object, plus a nested Parser that
 * builds it from either a streaming Jackson JsonParser or a JsonNode tree. Both parse paths fill a
 * mutable Builder field by field and pass it to the constructor, which wraps each value in a Guava
 * Optional, so a missing or null JSON field becomes absent. Each public parse call opens a trace
 * first and closes it in a finally block. A field whose value throws JsonContractException is
 * reported and left unset, and parsing goes on with the other fields.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UxObservation {

    /**
     * Mutable holder that the parser fills. A field left null ends up absent in the built object,
     * and the constructor reads each field only once, so changing the builder later does not
     * change an object already built.
     */
    public static class Builder {
        public String errorCode;
        public String message;

    }

    public final Optional<String> errorCode;
    public final Optional<String> message;

    public UxObservation(@Nonnull final Builder builder) {
        this.errorCode = Optional.fromNullable(builder.errorCode);
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(@Nullable java.lang.Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof UxObservation)) {
            return false;
        }

        final UxObservation otherUxObservation = (UxObservation) other;
        // Equal only when both the error code and message Optionals match. Two absent values count
        // as equal, so an object built from {} equals one built from {"errorCode":null}.
        return !(!com.google.common.base.Objects.equal(this.errorCode, otherUxObservation.errorCode) ||
                !com.google.common.base.Objects.equal(this.message, otherUxObservation.message));
    }

    @Override
    public int hashCode() {
        // Hashes the same two Optionals that equals compares, so equal objects get equal hash
        // codes.
        return java.util.Arrays.hashCode(new java.lang.Object[]{
                this.errorCode,
                this.message
        });
    }

    @Override
    public String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper toStringHelper = com.google.common.base.MoreObjects.toStringHelper(this);
        toStringHelper.add("errorCode", this.errorCode);
        toStringHelper.add("message", this.message);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<com.amazon.pvsonaractionservice.UxObservation> {

        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

@Nonnull

@Override
        public com.amazon.pvsonaractionservice.UxObservation parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The handle returned here goes back to endTrace in the finally block, so the trace
            // ends even when parseInternal throws.
            final Object debugFeature = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UxObservation:Parse");
            try {
                return parseInternal(parser);
            } finally {
                com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(debugFeature);
            }
        }

@Nonnull

@Override
        public com.amazon.pvsonaractionservice.UxObservation parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final Object debugFeature = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UxObservation:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(debugFeature);
            }
        }

@Nonnull
        private UxObservation parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node, "UxObservation");
            final UxObservation.Builder builder = new UxObservation.Builder();
            // An object node holds each key once, so each field name is visited once; keys other
            // than errorCode and message are ignored.
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String name = iterator.next();
                final JsonNode field = node.get(name);
                try {
                    switch (name) {
                        case "errorCode":
                            // A JSON null becomes null here instead of reaching the string parser,
                            // so it leaves the field absent.
                            builder.errorCode =
                                    (field.isNull() ? null : mStringParser.parse(field));
                            break;
                        case "message":
                            builder.message =
                                    (field.isNull() ? null : mStringParser.parse(field));
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Catching per field keeps one bad value from failing the whole object. The
                    // field keeps whatever the builder already held, which is null on first sight,
                    // and the loop moves on to the next name.
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            name + " failed to parse when parsing UxObservation so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new UxObservation(builder);
        }

@Nonnull
        private UxObservation parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final UxObservation.Builder builder = new UxObservation.Builder();
            // The parser must already sit on START_OBJECT, so callers advance to the opening brace
            // before calling parse.
            com.amazon.avod.util.json.JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // Each pass reads one token and acts only on FIELD_NAME tokens; the loop ends when
                // isInsideObject rejects the token.
                if (!com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token == JsonToken.FIELD_NAME) {
                    final String name = parser.getCurrentName();
                    // Moves from the field name onto its value, which currentToken then describes.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (name) {
                            case "errorCode":
                                // Unlike the tree path, a key repeated in the stream is assigned
                                // again, so the last occurrence wins: errorCode "A" followed by
                                // errorCode null leaves the field absent.
                                builder.errorCode =
                                        (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "message":
                                builder.message =
                                        (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            default:
                                // skipChildren passes over a whole nested object or array and does
                                // nothing for a scalar, so the next nextToken lands on the
                                // following field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                ex,
                                name + " failed to parse when parsing UxObservation so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new UxObservation(builder);
        }
    }
}

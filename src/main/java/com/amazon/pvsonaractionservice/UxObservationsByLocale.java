/*
 * Pairs an optional locale string with an optional immutable list of UxObservation values, and
 * provides a Parser that reads both from a streaming Jackson JsonParser or a JsonNode tree. A
 * ListParser wrapping a UxObservation.Parser on the same ObjectMapper parses the list, so each
 * element goes through that class's own parse and per-field error handling. Both paths fill a
 * Builder, skip unknown keys, map JSON null to absent, and report a field that throws
 * JsonContractException without stopping the rest. The constructor wraps each builder value in a
 * Guava Optional.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UxObservationsByLocale {

    /**
     * Filled by the parser; any field left null becomes absent in the built object.
     */
    public static class Builder {
        public String locale;
        public com.google.common.collect.ImmutableList<com.amazon.pvsonaractionservice.UxObservation> uxObservationsList;

    }

    public final Optional<String> locale;
    /**
     * Absent when the key was missing, was JSON null, or its list failed with
     * JsonContractException.
     */
    public final Optional<ImmutableList<com.amazon.pvsonaractionservice.UxObservation>> uxObservationsList;

    public UxObservationsByLocale(@Nonnull final Builder builder) {
        this.locale = Optional.fromNullable(builder.locale);
        this.uxObservationsList = Optional.fromNullable(builder.uxObservationsList);
    }

    @Override
    public boolean equals(@Nullable java.lang.Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof UxObservationsByLocale)) {
            return false;
        }

        final UxObservationsByLocale otherUxObservationsByLocale = (UxObservationsByLocale) other;
        // For present values, Objects.equal falls through to ImmutableList equality, and so to
        // UxObservation.equals element by element, in order.
        return !(!com.google.common.base.Objects.equal(this.locale, otherUxObservationsByLocale.locale) ||
                !com.google.common.base.Objects.equal(this.uxObservationsList, otherUxObservationsByLocale.uxObservationsList));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, which keeps hashCode consistent with it.
        return java.util.Arrays.hashCode(new java.lang.Object[]{
                this.locale,
                this.uxObservationsList
        });
    }

    @Override
    public String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper toStringHelper = com.google.common.base.MoreObjects.toStringHelper(this);
        toStringHelper.add("locale", this.locale);
        toStringHelper.add("uxObservationsList", this.uxObservationsList);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<com.amazon.pvsonaractionservice.UxObservationsByLocale> {

        private final ListParser<com.amazon.pvsonaractionservice.UxObservation> muxObservationsListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Built once per Parser and reused for every list field; it shares this parser's
            // ObjectMapper.
            muxObservationsListParser = ListParser.newParser(new UxObservation.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

@Nonnull

@Override
        public com.amazon.pvsonaractionservice.UxObservationsByLocale parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace handle must reach endTrace, and the finally block ensures it does even
            // when parsing throws.
            final Object debugFeature = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UxObservationsByLocale:Parse");
            try {
                return parseInternal(parser);
            } finally {
                com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(debugFeature);
            }
        }

@Nonnull

@Override
        public com.amazon.pvsonaractionservice.UxObservationsByLocale parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Same tracing as the streaming path but under its own label, so tree parses and
            // stream parses can be told apart.
            final Object debugFeature = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UxObservationsByLocale:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(debugFeature);
            }
        }

@Nonnull
        private UxObservationsByLocale parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node, "UxObservationsByLocale");
            final UxObservationsByLocale.Builder builder = new UxObservationsByLocale.Builder();
            // Tree object keys are unique, so each known field is set at most once; other keys are
            // ignored.
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String name = iterator.next();
                final JsonNode field = node.get(name);
                try {
                    switch (name) {
                        case "locale":
                            builder.locale =
                                    (field.isNull() ? null : mStringParser.parse(field));
                            break;
                        case "uxObservationsList":
                            builder.uxObservationsList =
                                    (field.isNull() ? null : muxObservationsListParser.parse(field));
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // If the list parser throws JsonContractException, the list stays unset, but
                    // locale and any later fields are still read.
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            name + " failed to parse when parsing UxObservationsByLocale so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new UxObservationsByLocale(builder);
        }

@Nonnull
        private UxObservationsByLocale parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final UxObservationsByLocale.Builder builder = new UxObservationsByLocale.Builder();
            // The streaming parser must already be on START_OBJECT when parse is called.
            com.amazon.avod.util.json.JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                if (!com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only field names start work; the loop ends when isInsideObject rejects the next
                // token.
                if (token == JsonToken.FIELD_NAME) {
                    final String name = parser.getCurrentName();
                    // Advances to the value so currentToken can be tested for VALUE_NULL before
                    // any parser runs.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (name) {
                            case "locale":
                                builder.locale =
                                        (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "uxObservationsList":
                                // A repeated uxObservationsList key in the stream replaces the
                                // earlier list, so the last occurrence wins.
                                builder.uxObservationsList =
                                        (currentToken == JsonToken.VALUE_NULL ? null : muxObservationsListParser.parse(parser));
                                break;
                            default:
                                // Skips an unknown key's nested object or array in full, so the
                                // loop resumes at the next field name; for a scalar it does
                                // nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                ex,
                                name + " failed to parse when parsing UxObservationsByLocale so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new UxObservationsByLocale(builder);
        }
    }
}

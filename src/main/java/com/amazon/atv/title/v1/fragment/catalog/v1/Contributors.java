/*
 * Holds four optional lists of names (starring cast, producers, supporting cast and directors) and
 * parses them from a JSON object, either token by token from a Jackson JsonParser or from an
 * already built JsonNode tree. Both parse paths fill a mutable Builder, one field per recognised
 * key. The private constructor then wraps each Builder field in Optional, so a missing key and an
 * explicit JSON null both end up absent. A field whose value fails with JsonContractException is
 * reported through ServiceTypesProxy and left unset, and parsing continues with the next key
 * instead of failing the whole object; unrecognised keys are skipped.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Contributors {

    public final Optional<ImmutableList<String>> starringCast;
    public final Optional<ImmutableList<String>> producers;
    public final Optional<ImmutableList<String>> supportingCast;
    public final Optional<ImmutableList<String>> directors;

    /**
     * Instantiates a new Contributors
     *
     * @param builder the builder
     */
    private Contributors(final Builder builder) {
        // Each null Builder field becomes Optional.absent(), whether the key was never seen, was
        // JSON null or failed to parse; the Builder itself is only read here and is not stored.
        starringCast = Optional.fromNullable(builder.starringCast);
        producers = Optional.fromNullable(builder.producers);
        supportingCast = Optional.fromNullable(builder.supportingCast);
        directors = Optional.fromNullable(builder.directors);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof Contributors)) {
            return false;
        }
        final Contributors thatObj = (Contributors)that;
        // Optionals compare by presence and then by list contents, so an object parsed from
        // {"directors": null} equals one parsed from {}.
        return Objects.equal(starringCast, thatObj.starringCast) &&
               Objects.equal(producers, thatObj.producers) &&
               Objects.equal(supportingCast, thatObj.supportingCast) &&
               Objects.equal(directors, thatObj.directors);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes.
        return Arrays.hashCode(new Object[] {
            starringCast,
            producers,
            supportingCast,
            directors,
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("starringCast", starringCast)
            .add("producers", producers)
            .add("supportingCast", supportingCast)
            .add("directors", directors)
            .toString();
    }

    /**
     * A builder class for the {@link Contributors} class
     */
    public static class Builder {

        /**
         * Null means not set; in the streaming path a key that appears twice overwrites the
         * earlier value, and a later JSON null resets it to null.
         */
        public ImmutableList<String> starringCast;
        public ImmutableList<String> producers;
        public ImmutableList<String> supportingCast;
        public ImmutableList<String> directors;
    }

    /**
     * JSON parser for the Contributors class.
     */
    public static class Parser extends JacksonJsonParserBase<Contributors> {

        /**
         * One list parser built around the string element parser serves all four list fields and
         * every call on this Parser instance.
         */
        private final ListParser<String> mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public Contributors parse(final JsonParser rootParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even when parseInternal throws; the
            // ":Parse" label marks the streaming path and ":ParseTree" marks the tree path.
            final Object traceContext = serviceTypesProxy.beginTrace("Contributors:Parse");
            try {
                return parseInternal(rootParser);
            } finally {
                serviceTypesProxy.endTrace(traceContext);
            }
        }

        @Override
        public Contributors parse(final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = serviceTypesProxy.beginTrace("Contributors:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypesProxy.endTrace(traceContext);
            }
        }

        private Contributors parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already sit on the object's START_OBJECT token,
            // because this method reads the first key with nextToken and does not advance to the
            // object on its own.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken parserToken = parser.nextToken();
                // The loop ends on the first token that JsonValidator.isInsideObject rejects; any
                // token that is not a field name is passed over.
                if (!JsonValidator.isInsideObject(parserToken)) {
                    break;
                }
                if (parserToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentFieldName = parser.getCurrentName();
                // Moves from the key to its value so the value's token type can be tested for null
                // before any list parse is tried; fieldNameToken holds that value token.
                parser.nextToken();
                final JsonToken fieldNameToken = parser.getCurrentToken();
                try {
                    switch (currentFieldName) {
                        case "starringCast":
                            builder.starringCast = fieldNameToken == JsonToken.VALUE_NULL ? null : mStringListParser.parse(parser);
                            break;
                        case "producers":
                            builder.producers = fieldNameToken == JsonToken.VALUE_NULL ? null : mStringListParser.parse(parser);
                            break;
                        case "supportingCast":
                            builder.supportingCast = fieldNameToken == JsonToken.VALUE_NULL ? null : mStringListParser.parse(parser);
                            break;
                        case "directors":
                            builder.directors = fieldNameToken == JsonToken.VALUE_NULL ? null : mStringListParser.parse(parser);
                            break;
                        default:
                            // skipChildren jumps past the nested object or array of an unknown key
                            // and does nothing for a scalar, so the next nextToken lands on the
                            // following key or on the end of this object.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught here; the field keeps what the Builder
                    // already held, usually null, and the loop goes on, while IOException and
                    // JsonParseException still escape.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing Contributors so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Contributors(builder);
        }

        private Contributors parseInternal(final JsonNode parser) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(parser, "Contributors");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNameItr = parser.fieldNames(); fieldNameItr.hasNext(); ) {
                String currentFieldName = fieldNameItr.next();
                // Each value here is a complete subtree, so unknown keys need no skipping as they
                // do in the streaming path.
                JsonNode currentFieldValue = parser.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "starringCast":
                            // isNull is true only for an explicit JSON null, which stores null and
                            // later yields absent, the same result the streaming path gives.
                            builder.starringCast = currentFieldValue.isNull() ? null : mStringListParser.parse(currentFieldValue);
                            break;
                        case "producers":
                            builder.producers = currentFieldValue.isNull() ? null : mStringListParser.parse(currentFieldValue);
                            break;
                        case "supportingCast":
                            builder.supportingCast = currentFieldValue.isNull() ? null : mStringListParser.parse(currentFieldValue);
                            break;
                        case "directors":
                            builder.directors = currentFieldValue.isNull() ? null : mStringListParser.parse(currentFieldValue);
                            break;
                        default:
                            // Ignore unknown fields.
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing Contributors so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Contributors(builder);
        }
    }
}

/*
 * Turns a JSON object into an immutable CuepointAsset with four optional fields: two strings
 * (cardType, contentId), a Long duration and an Integer playhead. Parser accepts either a
 * streaming JsonParser or a JsonNode tree. Each public parse traces the call and delegates to a
 * parseInternal that routes every known key to the simple parser for that field's Java type, fills
 * a Builder and builds the result. Keys are independent: for
 * {"cardType":"x","duration":null,"playhead":5} the result has cardType "x" and playhead 5, with
 * duration and contentId absent.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class CuepointAsset {
    public final Optional<String> cardType;
    public final Optional<Long> duration;
    public final Optional<String> contentId;
    /**
     * Read through the Integer parser, unlike duration, which goes through the Long parser.
     */
    public final Optional<Integer> playhead;

    private CuepointAsset(final Builder builder) {
        this.cardType = Optional.fromNullable(builder.cardType);
        this.duration = Optional.fromNullable(builder.duration);
        this.contentId = Optional.fromNullable(builder.contentId);
        this.playhead = Optional.fromNullable(builder.playhead);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CuepointAsset)) {
            return false;
        }
        final CuepointAsset other = (CuepointAsset) obj;
        // Compares all four fields in order, stopping at the first mismatch; Optional equality
        // makes an absent field equal only to another absent one.
        return Objects.equal(cardType, other.cardType) &&
                Objects.equal(duration, other.duration) &&
                Objects.equal(contentId, other.contentId) &&
                Objects.equal(playhead, other.playhead);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances share a hash code.
        return Arrays.hashCode(new Object[] {cardType, duration, contentId, playhead});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("cardType", cardType);
        helper.add("duration", duration);
        helper.add("contentId", contentId);
        helper.add("playhead", playhead);
        return helper.toString();
    }

    /**
     * Each field stays null until its key is read, so a missing key becomes Optional.absent() in
     * the constructor.
     */
    public static class Builder {
        public String cardType;
        public Long duration;
        public String contentId;
        public Integer playhead;
    }

    public static class Parser extends JacksonJsonParserBase<CuepointAsset> {
        /**
         * One simple parser per Java type, shared by fields of that type: the string parser serves
         * both cardType and contentId.
         */
        private final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public CuepointAsset parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Streaming calls are traced as "CuepointAsset:Parse" and tree calls as
            // "CuepointAsset:ParseTree", so the two input paths can be told apart.
            Object traceSection = serviceTypesProxy.beginTrace("CuepointAsset:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceSection);
            }
        }

        @Override
        public CuepointAsset parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceSection = serviceTypesProxy.beginTrace("CuepointAsset:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceSection);
            }
        }

        private CuepointAsset parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // The node is checked by throwIfNotObject before the builder is created or any field
            // is read.
            JsonParsingUtils.throwIfNotObject(node, "CuepointAsset");
            final Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The child is looked up by a name just taken from this node's own iterator, so it
                // is present inside this loop.
                final JsonNode child = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "cardType":
                            builder.cardType = child.isNull() ? null : mStringParser.parse(child);
                            break;
                        case "duration":
                            // JSON null short-circuits to null; any other value goes to the long
                            // parser, and if that throws JsonContractException only duration is
                            // lost.
                            builder.duration = child.isNull() ? null : mLongParser.parse(child);
                            break;
                        case "contentId":
                            builder.contentId = child.isNull() ? null : mStringParser.parse(child);
                            break;
                        case "playhead":
                            builder.playhead = child.isNull() ? null : mIntegerParser.parse(child);
                            break;
                        // Keys this class does not know are ignored; in the tree nothing has to be
                        // consumed to move past them.
                        default:
                    }
                } catch (final JsonContractException ex) {
                    // deserialize field as null instead of failing entire response
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CuepointAsset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new CuepointAsset(builder);
        }

        private CuepointAsset parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // checkEqual compares against START_OBJECT, so the caller must have advanced onto the
            // object before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                // Captured before parsing so a VALUE_NULL can be recognised without handing it to
                // a simple parser.
                final JsonToken firstToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "cardType":
                            builder.cardType = firstToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "duration":
                            builder.duration = firstToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(parser);
                            break;
                        case "contentId":
                            builder.contentId = firstToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "playhead":
                            builder.playhead = firstToken == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(parser);
                            break;
                        default:
                            // Skips any nested object or array under an unknown key so its inner
                            // tokens are not read as this object's fields; for a scalar value it
                            // leaves the parser where it is.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // The failed field stays at its previous builder value, and the loop carries
                    // on with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CuepointAsset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new CuepointAsset(builder);
        }
    }
}

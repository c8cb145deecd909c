/*
 * Holds the title actions that add a playable flag, a required title summary and an optional
 * playback summary to the fields of TitleActions, and reads them from JSON. The nested Parser
 * fills a mutable Builder from either a Jackson tree node or a streaming JsonParser. It then hands
 * the Builder to the private constructor, which copies each value once and wraps the nullable
 * summary in Optional. Both parse paths map each field name to a small index. A field that breaks
 * its contract is logged through ServiceTypesProxy and parsing goes on, and version and
 * titleSummary are checked only after every field has been read.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Built only by the nested Parser through Builder, because the constructor is private.
 */
public class TitleActionsV1 extends TitleActions {
    /**
     * Primitive, so a document that omits isPlayable, or whose isPlayable value fails to parse,
     * ends up false from the Builder default.
     */
    public final boolean isPlayable;
    public final String titleSummary;
    /**
     * Absent when the JSON omits playbackSummary or gives it as null.
     */
    public final Optional<String> playbackSummary;

    private TitleActionsV1(Builder builder) {
        super(builder);
        this.isPlayable = builder.isPlayable;
        // Guava throws NullPointerException with this message if the Builder arrives without a
        // summary; both parse paths run JsonParsingUtils.checkNotNull on it before getting here.
        this.titleSummary = Preconditions.checkNotNull(builder.titleSummary, "Unexpected null field: titleSummary");
        this.playbackSummary = Optional.fromNullable(builder.playbackSummary);
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof TitleActionsV1)) {
            return false;
        } else {
            TitleActionsV1 _other = (TitleActionsV1)other;
            // super.equals compares the fields inherited from TitleActions. The instanceof test
            // rejects any object that is not a TitleActionsV1 before the cast.
            return super.equals(other) && Objects.equal(this.isPlayable, _other.isPlayable) && Objects.equal(this.titleSummary, _other.titleSummary) && Objects.equal(this.playbackSummary, _other.playbackSummary);
        }
    }

    public int hashCode() {
        // super.hashCode is mixed in so that objects which equals accepts, inherited fields
        // included, hash alike.
        return Arrays.hashCode(new Object[]{super.hashCode(), this.isPlayable, this.titleSummary, this.playbackSummary});
    }

    public String toString() {
        // Lists only the three fields declared here, so inherited fields don't appear in the
        // output.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("isPlayable", this.isPlayable);
        toStringHelper.add("titleSummary", this.titleSummary);
        toStringHelper.add("playbackSummary", this.playbackSummary);
        return toStringHelper.toString();
    }

    /**
     * Public mutable fields filled one at a time by Parser; anything never set keeps the Java
     * default (false or null) when the constructor reads it.
     */
    public static class Builder extends TitleActions.Builder {
        public boolean isPlayable;
        public String titleSummary;
        public String playbackSummary;
    }

    public static class Parser extends JacksonJsonParserBase<TitleActionsV1> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming entry point: the parser must already sit on the object's START_OBJECT. The
         * trace ends in finally, so it closes even when parsing throws.
         */
        public TitleActionsV1 parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = proxy.beginTrace("TitleActionsV1:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Tree entry point, traced under its own name so the two paths can be told apart.
         */
        public TitleActionsV1 parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = proxy.beginTrace("TitleActionsV1:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private TitleActionsV1 parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects anything but a JSON object before a Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "TitleActionsV1");
            Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();

            while(fieldNames.hasNext()) {
                String name = fieldNames.next();
                JsonNode jsonNode = node.get(name);

                try {
                    // Stays -1 for unknown names, which then match no case below and are ignored;
                    // the tree already holds their values, so nothing has to be skipped.
                    byte fieldIndex = -1;
                    switch(name) {
                    case "titleSummary":
                        fieldIndex = 2;
                        break;
                    case "playbackSummary":
                        fieldIndex = 3;
                        break;
                    case "version":
                        fieldIndex = 1;
                        break;
                    case "isPlayable":
                        fieldIndex = 0;
                        break;
                    default:
                        break;
                    }

                    switch(fieldIndex) {
                    case 0:
                        // Throwing here lands in the catch below, so a null isPlayable is logged
                        // and isPlayable stays false.
                        if (jsonNode.isNull()) {
                            throw new JsonContractException("primitive field isPlayable can't be null");
                        }

                        builder.isPlayable = SimpleParsers.parsePrimitiveBoolean(jsonNode);
                        break;
                    case 1:
                        if (jsonNode.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }

                        builder.version = SimpleParsers.parsePrimitiveInt(jsonNode);
                        break;
                    case 2:
                        // An explicit null leaves titleSummary null, which the required check
                        // after the loop then catches.
                        builder.titleSummary = jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode);
                        break;
                    case 3:
                        builder.playbackSummary = jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode);
                    }
                } catch (JsonContractException e) {
                    // One bad field is logged with its name and the loop moves on rather than
                    // failing the object. For example,
                    // {"isPlayable":null,"version":1,"titleSummary":"x"} still builds, with
                    // isPlayable false.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing TitleActionsV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only once the loop ends, because JSON may list them in
            // any order.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.titleSummary, this, "titleSummary");
            return new TitleActionsV1(builder);
        }

        private TitleActionsV1 parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the current token must be START_OBJECT; the loop below reads from the
            // next token onward.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while(true) {
                JsonToken currentToken;
                do {
                    // Steps token by token until a FIELD_NAME. Once JsonValidator reports a token
                    // outside the object, the required fields are checked and the result is built.
                    if (!JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                        JsonParsingUtils.checkNotNull(builder.version, this, "version");
                        JsonParsingUtils.checkNotNull(builder.titleSummary, this, "titleSummary");
                        return new TitleActionsV1(builder);
                    }
                } while(currentToken != JsonToken.FIELD_NAME);

                String parsedFieldName = parser.getCurrentName();
                // Moves onto the field's value. valueToken is taken before any sub-parser consumes
                // it, so a JSON null can be spotted first.
                parser.nextToken();
                JsonToken valueToken = parser.getCurrentToken();

                try {
                    byte fieldIndex = -1;
                    switch(parsedFieldName) {
                    case "titleSummary":
                        fieldIndex = 2;
                        break;
                    case "playbackSummary":
                        fieldIndex = 3;
                        break;
                    case "version":
                        fieldIndex = 1;
                        break;
                    case "isPlayable":
                        fieldIndex = 0;
                        break;
                    default:
                        break;
                    }

                    switch(fieldIndex) {
                    case 0:
                        if (valueToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field isPlayable can't be null");
                        }

                        // Reads the boolean from the value token the parser is now on.
                        builder.isPlayable = SimpleParsers.parsePrimitiveBoolean(parser);
                        break;
                    case 1:
                        if (valueToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }

                        builder.version = SimpleParsers.parsePrimitiveInt(parser);
                        break;
                    case 2:
                        // With a repeated key, the later value overwrites the earlier one, and a
                        // later null clears it.
                        builder.titleSummary = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                        break;
                    case 3:
                        builder.playbackSummary = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                        break;
                    default:
                        // For an unknown field, skipChildren jumps past a whole object or array
                        // value and does nothing on a scalar. The next nextToken then lands on the
                        // following field name rather than inside the skipped value.
                        parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Same log-and-continue rule as the tree path: the failing field keeps
                    // whatever the Builder already held.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, parsedFieldName + " failed to parse when parsing TitleActionsV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }
    }
}

/*
 * Builds an immutable Channel holding one optional channelID from JSON, taken either from a
 * JsonNode tree or from a streaming JsonParser. The Parser's two public parse methods each call a
 * private parseInternal counterpart inside a proxy trace that is begun first and ended in finally,
 * so the trace closes even when parsing throws. Each parseInternal fills a mutable Builder field
 * by field and then passes it to the constructor, which turns null into an absent Optional. A
 * field that fails its contract is reported to the proxy and left at its default, and unknown keys
 * are ignored, so partial input still yields a Channel.
 */
package com.amazon.atv.schedule;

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

/**
 * Channel
 */
public class Channel {

    /**
     * Absent when the JSON had no channelID key, gave it as null, or its string parse failed.
     */
    public final Optional<String> channelID;

    public Channel(final Builder builder) {
        // Optional.fromNullable maps the Builder's default null to Optional.absent(), so callers
        // test isPresent() instead of checking for null.
        this.channelID = Optional.fromNullable(builder.channelID);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Channel)) {
            return false;
        }
        
        Channel rhs = (Channel) obj;
        
        // Guava Optional compares its contents, so two Channels with the same ID string are equal,
        // and two with absent IDs are equal as well.
        return Objects.equal(this.channelID, rhs.channelID);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal Channels always get equal
        // hash codes.
        return Arrays.hashCode(new Object[] {
            channelID
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper ret = MoreObjects.toStringHelper(this);

        ret.add("channelID", channelID);
        return ret.toString();
    }

    public static class Builder {
        /**
         * Stays null unless a parser assigns a string, and null becomes absent in the built
         * Channel.
         */
        public String channelID = null;

        public Builder() { }
    }

    public static class Parser extends JacksonJsonParserBase<Channel> {

        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @SuppressWarnings("javadoc")
        public Channel parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path traces as ParseTree and the streaming path as Parse, so the two entry
            // points can be told apart in the trace.
            final Object trace = proxy.beginTrace("Channel:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private Channel parseInternal(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Builder builder = new Builder();

            // This check sits outside the per-field try, so a node that is not an object ends the
            // call instead of being reported and skipped.
            JsonParsingUtils.throwIfNotObject(node, "Channel");
            for(Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode value = node.get(fieldName);
                // A JsonContractException from one field is caught below, reported with the field
                // name, and the loop moves on with that Builder field unchanged.
                try {
                    switch (fieldName) {
                        case "channelID":
                            // A JSON null is stored as null without calling the string parser; any
                            // other value goes to StringParser, and a contract failure there lands
                            // in the catch.
                            builder.channelID = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // if the field is not required, maybe we can ignore the error
                    proxy.exception(ex, String.format("%s failed to parse when parsing Channel so we may drop this from the response (if field was required). Will try to continue parsing.", fieldName));
                }
            }

            return new Channel(builder);
        }

        @Override
        @SuppressWarnings("javadoc")
        public Channel parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("Channel:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private Channel parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Builder builder = new Builder();

            // The caller must leave the parser on the object's START_OBJECT token; the loop below
            // then walks the tokens after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                final JsonToken token = parser.nextToken();
                // Once a token falls outside the object the loop ends, leaving the parser on that
                // token for the caller.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only a field name starts a field, so any other token inside the object is
                // stepped over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the name to its value, so the switch tests the value token and the
                // value parser starts on it.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "channelID":
                            // Each occurrence of channelID is assigned in turn, so a later
                            // duplicate key overwrites an earlier one.
                            builder.channelID = (value == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // For an unknown key, Jackson's skipChildren jumps past a nested
                            // object or array to its closing token and does nothing for a scalar,
                            // so the next nextToken lands on the following field.
                            parser.skipChildren();
                            continue;
                    }
                } catch (JsonContractException ex) {
                    // if the field is not required, maybe we can ignore the error
                    proxy.exception(ex, String.format("%s failed to parse when parsing Channel so we may drop this from the response (if field was required). Will try to continue parsing.", fieldName));
                }
            }

            // Reached once the object ends; an empty object yields a Channel whose channelID is
            // absent.
            return new Channel(builder);
        }
    }
}

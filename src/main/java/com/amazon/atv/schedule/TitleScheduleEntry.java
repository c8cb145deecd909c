/*
 * Turns one JSON schedule entry, with a nested time object, a nested channel object and a
 * channelId string, into an immutable TitleScheduleEntry. Its Parser holds one ScheduleTime.Parser
 * and one Channel.Parser, both built with the same ObjectMapper, and hands each nested value to
 * the matching child parser at the current position. Both entry points run inside a trace, fill a
 * Builder, report and step past fields that fail with JsonContractException, and then build the
 * result.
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

public class TitleScheduleEntry {
    /**
     * Absent when time was missing, null or failed; a present ScheduleTime may still have all of
     * its own fields absent.
     */
    public final Optional<ScheduleTime> time;
    public final Optional<Channel> channel;
    /**
     * Filled independently of channel; nothing here checks that the two agree.
     */
    public final Optional<String> channelId;

    private TitleScheduleEntry(Builder builder) {
        this.time = Optional.fromNullable(builder.time);
        // Each field is wrapped separately, so any mix of present and absent values can occur.
        this.channel = Optional.fromNullable(builder.channel);
        this.channelId = Optional.fromNullable(builder.channelId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleScheduleEntry)) {
            return false;
        }
        final TitleScheduleEntry that = (TitleScheduleEntry) obj;
        // Delegates to ScheduleTime.equals and Channel.equals through the Optional wrappers.
        return Objects.equal(this.time, that.time)
            && Objects.equal(this.channel, that.channel)
            && Objects.equal(this.channelId, that.channelId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Arrays.hashCode(new Object[]{ this.time, this.channel, this.channelId });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("time", this.time)
            .add("channel", this.channel)
            .add("channelId", this.channelId)
            .toString();
    }

    /**
     * {@link TitleScheduleEntry} Builder
     */
    public static class Builder {
        /**
         * The parser fills this; unset fields stay null and end up absent.
         */
        public ScheduleTime time;
        public Channel channel;
        public String channelId;
    }

    public static class Parser extends JacksonJsonParserBase<TitleScheduleEntry> {
        private final ScheduleTime.Parser mScheduleTimeParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Channel.Parser mChannelParser;

        public Parser(final ObjectMapper behavior) {
            super(behavior);
            // The child parsers are built once per Parser with the same ObjectMapper and reused
            // for every entry.
            this.mScheduleTimeParser = new ScheduleTime.Parser(behavior);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mChannelParser = new Channel.Parser(behavior);
        }

        private TitleScheduleEntry parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already be on the entry's opening token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // Ends the loop once JsonValidator reports that the token is outside this object.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Advances to the value, which is the token the nested parsers start from.
                parser.nextToken();
                final JsonToken node = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "time": {
                        // Hands the parser to ScheduleTime.Parser while it sits on the nested
                        // value; that parser checks that the value opens an object.
                        builder.time = (node == JsonToken.VALUE_NULL) ?
                                null :
                                this.mScheduleTimeParser.parse(parser);
                        break;
                    }
                    case "channel": {
                        // A JSON null channel becomes absent without calling the channel parser.
                        builder.channel = (node == JsonToken.VALUE_NULL) ?
                                null :
                                this.mChannelParser.parse(parser);
                        break;
                    }
                    case "channelId": {
                        builder.channelId = (node == JsonToken.VALUE_NULL) ?
                                null :
                                this.mStringParser.parse(parser);
                        break;
                    }
                    default: {
                        // skipChildren passes over an unknown nested object or array whole, so the
                        // next token read is the following field name.
                        parser.skipChildren();
                        break;
                    }
                    }
                }
                catch (final JsonContractException jce) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    // A failure inside the time or channel parser is reported and swallowed here.
                    // The entry keeps that field's earlier value and goes on with the next member.
                    proxy.exception(jce, fieldName + " failed to parse when parsing TitleScheduleEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Built even when no field was set.
            final TitleScheduleEntry result = new TitleScheduleEntry(builder);
            return result;
        }

        @Override
        public TitleScheduleEntry parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace tag must be passed back to endTrace, which the finally block always does.
            final Object tag = proxy.beginTrace("TitleScheduleEntry:Parse");

            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(tag);
            }
        }

        private TitleScheduleEntry parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // The tree form checks that the node is an object before reading its fields.
            JsonParsingUtils.throwIfNotObject(node, "TitleScheduleEntry");

            final Builder builder = new Builder();
            final Iterator<String> iter1 = node.fieldNames();
            while (iter1.hasNext()) {
                final String fieldName = iter1.next();
                // A JSON null arrives as a null node, which isNull below detects.
                final JsonNode nodeField = node.get(fieldName);

                try {
                    switch (fieldName) {
                    case "time": {
                        builder.time = (nodeField.isNull()) ?
                                null :
                                this.mScheduleTimeParser.parse(nodeField);
                        break;
                    }
                    case "channel": {
                        builder.channel = (nodeField.isNull()) ?
                                null :
                                this.mChannelParser.parse(nodeField);
                        break;
                    }
                    case "channelId": {
                        builder.channelId = (nodeField.isNull()) ?
                                null :
                                this.mStringParser.parse(nodeField);
                        break;
                    }
                    default: {
                        // Unknown names are ignored; the tree needs no skipping.
                        break;
                    }
                    }
                }
                catch (final JsonContractException jce) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(jce, fieldName + " failed to parse when parsing TitleScheduleEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            final TitleScheduleEntry result = new TitleScheduleEntry(builder);
            return result;
        }

        @Override
        public TitleScheduleEntry parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a separate trace name from the streaming path.
            final Object tag = proxy.beginTrace("TitleScheduleEntry:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tag);
            }
        }
    }
}

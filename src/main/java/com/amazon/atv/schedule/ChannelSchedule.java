/*
 * Reads one channel's schedule from JSON into an immutable object with four optional parts: a
 * name, an ID, a list of schedule entries and a nested ChannelMetadata. The Parser builds the
 * entry-list parser and the metadata parser once in its constructor from the same ObjectMapper,
 * and each parse call passes those fields to them while strings go to the shared StringParser. The
 * tree and streaming paths both wrap a private parseInternal in a proxy trace, fill a Builder, and
 * turn every null into Optional.absent() in the constructor. A JsonContractException that escapes
 * a field's parser is reported and that field left absent, so the rest of the schedule is kept.
 */
package com.amazon.atv.schedule;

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

/**
 * Channel Schedule
 */
public class ChannelSchedule {

    /**
     * Name. Optional
     */
    public final Optional<String> channelName;

    /**
     * Scheduled
     */
    public final Optional<ImmutableList<ChannelScheduleEntry>> scheduled;

    /**
     * Channel ID
     */
    public final Optional<String> channelID;

    /**
     * Metadata Object 
     */
    public final Optional<ChannelMetadata> channelMetadata;

    public ChannelSchedule(final Builder builder) {
        // Each fromNullable here maps a Builder null, whether from a missing key, a JSON null or a
        // failed parse, to Optional.absent().
        this.channelName = Optional.fromNullable(builder.channelName);
        this.scheduled = Optional.fromNullable(builder.scheduled);
        this.channelID = Optional.fromNullable(builder.channelID);
        this.channelMetadata = Optional.fromNullable(builder.channelMetadata);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ChannelSchedule)) {
            return false;
        }
        
        ChannelSchedule rhs = (ChannelSchedule) obj;
        
        // All four Optionals must match; the scheduled list is compared through ImmutableList
        // equality, which checks entries in order and so relies on ChannelScheduleEntry's own
        // equals.
        return Objects.equal(this.channelName, rhs.channelName) &&
         Objects.equal(this.scheduled, rhs.scheduled) &&
         Objects.equal(this.channelID, rhs.channelID) &&
         Objects.equal(this.channelMetadata, rhs.channelMetadata);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal schedules always get equal
        // hash codes.
        return Arrays.hashCode(new Object[] {
            channelName,
            scheduled,
            channelID,
            channelMetadata
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper ret = MoreObjects.toStringHelper(this);

        ret.add("channelName", channelName);
        ret.add("scheduled", scheduled);
        ret.add("channelID", channelID);
        ret.add("channelMetadata", channelMetadata);
        return ret.toString();
    }

    /**
     * Each field starts null, and the parsers set it to the parsed value, or to null for a JSON
     * null, before the constructor wraps it.
     */
    public static class Builder {
        public String channelName = null;

        public ImmutableList<ChannelScheduleEntry> scheduled = null;

        public String channelID = null;

        public ChannelMetadata channelMetadata = null;

        public Builder() { }
    }

    public static class Parser extends JacksonJsonParserBase<ChannelSchedule> {

        /**
         * Turns the scheduled array into the ImmutableList the Builder holds, using a
         * ChannelScheduleEntry parser built from the same mapper.
         */
        private final ListParser<ChannelScheduleEntry> mChannelScheduleEntryListParser;
        private final ChannelMetadata.Parser mChannelMetadataParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // Child parsers are created once here, so repeated parse calls reuse them instead of
            // building one per field.
            mChannelScheduleEntryListParser = ListParser.newParser(new ChannelScheduleEntry.Parser(mapper));
            mChannelMetadataParser = new ChannelMetadata.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @SuppressWarnings("javadoc")
        public ChannelSchedule parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path traces as ParseTree and the streaming path as Parse, so the two entry
            // points are recorded apart.
            final Object trace = proxy.beginTrace("ChannelSchedule:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private ChannelSchedule parseInternal(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Builder builder = new Builder();

            // This check is outside the per-field try, so a node that is not an object ends the
            // call rather than being reported and skipped.
            JsonParsingUtils.throwIfNotObject(node, "ChannelSchedule");
            for(Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode value = node.get(fieldName);
                // A JsonContractException from any field's parser is caught below and reported
                // with the field name, and the loop continues with that Builder field unchanged.
                try {
                    switch (fieldName) {
                        case "channelName":
                            builder.channelName = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "scheduled":
                            // If the list parser throws a JsonContractException, the whole
                            // scheduled field stays absent, not just the entry that failed.
                            builder.scheduled = value.isNull() ? null : mChannelScheduleEntryListParser.parse(value);
                            break;
                        case "channelID":
                            builder.channelID = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "channelMetadata":
                            // ChannelMetadata.Parser reports its own field errors internally, so a
                            // metadata object with a bad enableDVR still comes back present with
                            // enableDVR false.
                            builder.channelMetadata = value.isNull() ? null : mChannelMetadataParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // if the field is not required, maybe we can ignore the error
                    proxy.exception(ex, String.format("%s failed to parse when parsing ChannelSchedule so we may drop this from the response (if field was required). Will try to continue parsing.", fieldName));
                }
            }

            return new ChannelSchedule(builder);
        }

        @Override
        @SuppressWarnings("javadoc")
        public ChannelSchedule parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("ChannelSchedule:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private ChannelSchedule parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Builder builder = new Builder();

            // The caller must leave the parser on this object's START_OBJECT token before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                final JsonToken token = parser.nextToken();
                // A token outside the object ends the loop, leaving the parser on it.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only FIELD_NAME tokens start a field; any other token is stepped over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves to the value so the null test and the child parsers start on the value's
                // first token.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "channelName":
                            builder.channelName = (value == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "scheduled":
                            // The list parser starts on the array's opening token and must consume
                            // it through its end, or the next nextToken here would land inside the
                            // array.
                            builder.scheduled = (value == JsonToken.VALUE_NULL) ? null : mChannelScheduleEntryListParser.parse(parser);
                            break;
                        case "channelID":
                            builder.channelID = (value == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "channelMetadata":
                            // The nested streaming parse runs its own loop until a token outside
                            // the metadata object, so this loop resumes with the schedule's next
                            // field.
                            builder.channelMetadata = (value == JsonToken.VALUE_NULL) ? null : mChannelMetadataParser.parse(parser);
                            break;
                        default:
                            // Jackson's skipChildren jumps over a nested object or array of an
                            // unknown key and does nothing for a scalar, so unknown fields never
                            // desynchronise the loop.
                            parser.skipChildren();
                            continue;
                    }
                } catch (JsonContractException ex) {
                    // if the field is not required, maybe we can ignore the error
                    proxy.exception(ex, String.format("%s failed to parse when parsing ChannelSchedule so we may drop this from the response (if field was required). Will try to continue parsing.", fieldName));
                }
            }

            // An empty object yields a ChannelSchedule with all four fields absent.
            return new ChannelSchedule(builder);
        }
    }
}

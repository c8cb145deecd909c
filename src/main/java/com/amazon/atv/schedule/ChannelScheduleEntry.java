/*
 * Models one channel schedule entry as six optional values and reads it from JSON in two ways: by
 * streaming tokens from a JsonParser, or by walking a JsonNode tree that is already built. Both
 * Parser paths fill a mutable Builder one field at a time and then pass it to the private
 * constructor. The constructor turns every null into an absent Optional, so an entry can only be
 * created through a Builder. Parsing is lenient: a JsonContractException in one field is reported
 * through ServiceTypesProxy, that field stays unset, and parsing goes on. Unknown fields are
 * ignored. Each public parse call runs inside a trace that is begun and ended on the shared
 * ServiceTypesProxy instance.
 */
package com.amazon.atv.schedule;

import com.amazon.atv.title.Title;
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
 * Represents information about title and schedule on a given channel
 */
public class ChannelScheduleEntry {

    /**
     * Absent when the JSON lacked the field, gave it a null value, or its value threw a
     * JsonContractException while being parsed; the same holds for every other Optional field
     * here.
     */
    public final Optional<String> titleRetrievalErrorMessage;

    public final Optional<ScheduleTime> time;

    public final Optional<Title> title;

    /**
     * Filled by a ListParser built over the string parser, so the JSON array's elements end up as
     * strings.
     */
    public final Optional<ImmutableList<String>> scheduleAttributes;

    public final Optional<String> titleId;

    public final Optional<String> titleAvailabilityStatus;

    /**
     * Optional.fromNullable maps each unset (null) builder field to Optional.absent(), so callers
     * test isPresent() rather than checking for null.
     */
    private ChannelScheduleEntry(Builder builder) {
        this.titleRetrievalErrorMessage = Optional.fromNullable(builder.titleRetrievalErrorMessage);
        this.time = Optional.fromNullable(builder.time);
        this.title = Optional.fromNullable(builder.title);
        this.scheduleAttributes = Optional.fromNullable(builder.scheduleAttributes);
        this.titleId = Optional.fromNullable(builder.titleId);
        this.titleAvailabilityStatus = Optional.fromNullable(builder.titleAvailabilityStatus);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ChannelScheduleEntry)) {
            return false;
        }

        final ChannelScheduleEntry rhs = (ChannelScheduleEntry)obj;
        // Two entries are equal only when all six Optionals are equal; two absent values compare
        // equal, and a present value never equals an absent one.
        return (Objects.equal(titleRetrievalErrorMessage, rhs.titleRetrievalErrorMessage) &&
                Objects.equal(time, rhs.time) &&
                Objects.equal(title, rhs.title) &&
                Objects.equal(scheduleAttributes, rhs.scheduleAttributes) &&
                Objects.equal(titleId, rhs.titleId) &&
                Objects.equal(titleAvailabilityStatus, rhs.titleAvailabilityStatus));
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, in a fixed order, so entries that are
        // equal always get the same hash code.
        return Arrays.hashCode(new Object[] { titleRetrievalErrorMessage, time, title, scheduleAttributes, titleId, titleAvailabilityStatus });
    }

    @Override
    public String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper thisObj = MoreObjects.toStringHelper(this);
        thisObj.add("titleRetrievalErrorMessage", titleRetrievalErrorMessage);
        thisObj.add("time", time);
        thisObj.add("title", title);
        thisObj.add("scheduleAttributes", scheduleAttributes);
        thisObj.add("titleId", titleId);
        thisObj.add("titleAvailabilityStatus", titleAvailabilityStatus);
        return thisObj.toString();
    }

    /**
     * Jackson parser for {@link ChannelScheduleEntry}.
     */
    public static class Parser extends JacksonJsonParserBase<ChannelScheduleEntry> {

        private final ListParser<String> mScheduleAttributeListParser;

        private final com.amazon.atv.schedule.ScheduleTime.Parser mScheduleTimeParser;

        private final com.amazon.atv.title.Title.Parser mTitleParser;

        private final SimpleParsers.StringParser mStringParser;

        /**
         * Holds the same shared StringParser instance as mStringParser (see the constructor), so
         * titleAvailabilityStatus is parsed exactly like the other string fields.
         */
        private final SimpleParsers.StringParser mTitleAvailabilityStatusParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mScheduleTimeParser = new com.amazon.atv.schedule.ScheduleTime.Parser(objectMapper);
            // The element parser is the shared StringParser, so each array element is read as a
            // string.
            mScheduleAttributeListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mTitleParser = new com.amazon.atv.title.Title.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mTitleAvailabilityStatusParser = mStringParser;
        }

        @Override
        public ChannelScheduleEntry parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is named after this type so that streaming parse time can be told apart
            // from the tree path, which uses the ":ParseTree" name.
            final Object traceToken = proxy.beginTrace("ChannelScheduleEntry:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Runs in finally so the trace is closed even when parsing throws an IOException
                // or JsonParseException, neither of which is caught inside the loop.
                proxy.endTrace(traceToken);
            }
        }

        private ChannelScheduleEntry parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must leave the parser on the object's START_OBJECT token;
            // on any other token the check rejects the input before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (true) {
                final com.fasterxml.jackson.core.JsonToken jt = jp.nextToken();
                // Ends the loop as soon as JsonValidator.isInsideObject rejects the token just
                // read, and the entry is then built from whatever fields were set so far.
                if (!JsonValidator.isInsideObject(jt)) {
                    break;
                }

                // Only field names start a field; any other token reached here is passed over.
                if (jt != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String s = jp.getCurrentName();

                // Moves onto the field's value, so each sub-parser and skipChildren start on the
                // value token itself.
                jp.nextToken();
                final JsonToken eventType = jp.getCurrentToken();

                try {
                    switch (s) {
                        case "scheduleAttributes":
                            // A JSON null stores null, which the constructor turns into absent.
                            // For example, {"titleId":"a","time":null} gives titleId present as
                            // "a" and time absent. A repeated key simply overwrites the earlier
                            // value.
                            builder.scheduleAttributes = eventType != JsonToken.VALUE_NULL ? mScheduleAttributeListParser.parse(jp) : null;
                            break;
                        case "time":
                            builder.time = eventType != JsonToken.VALUE_NULL ? mScheduleTimeParser.parse(jp) : null;
                            break;
                        case "titleRetrievalErrorMessage":
                            builder.titleRetrievalErrorMessage = eventType != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case "titleId":
                            builder.titleId = eventType != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case "titleAvailabilityStatus":
                            builder.titleAvailabilityStatus = eventType != JsonToken.VALUE_NULL ? mTitleAvailabilityStatusParser.parse(jp) : null;
                            break;
                        case "title":
                            builder.title = eventType != JsonToken.VALUE_NULL ? mTitleParser.parse(jp) : null;
                            break;
                        default:
                            // Unknown field: if the value is an object or array, Jackson's
                            // skipChildren jumps to its matching end token; if it is a scalar,
                            // nothing more is consumed. Either way, the next nextToken call lands
                            // on the following field.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Only JsonContractException is absorbed; the failing field keeps its earlier
                    // builder value, usually null, and the loop reads the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, s + " failed to parse when parsing ChannelScheduleEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new ChannelScheduleEntry(builder);
        }

        @Override
        public ChannelScheduleEntry parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("ChannelScheduleEntry:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private ChannelScheduleEntry parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ChannelScheduleEntry");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = node.fieldNames();

            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                // The field name comes straight from the node's own iterator, so get never misses
                // here.
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "scheduleAttributes":
                            builder.scheduleAttributes = !fieldNode.isNull() ? mScheduleAttributeListParser.parse(fieldNode) : null;
                            break;
                        case "time":
                            builder.time = !fieldNode.isNull() ? mScheduleTimeParser.parse(fieldNode) : null;
                            break;
                        case "titleRetrievalErrorMessage":
                            builder.titleRetrievalErrorMessage = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "titleId":
                            builder.titleId = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "titleAvailabilityStatus":
                            builder.titleAvailabilityStatus = !fieldNode.isNull() ? mTitleAvailabilityStatusParser.parse(fieldNode) : null;
                            break;
                        case "title":
                            builder.title = !fieldNode.isNull() ? mTitleParser.parse(fieldNode) : null;
                            break;
                        default:
                            // Unknown fields need no skipping in the tree path because the whole
                            // tree is already in memory.
                            break;
                    }
                 } catch (final JsonContractException ex) {
                    // As in the streaming path, the failed field stays unset and the rest of the
                    // fields are still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing ChannelScheduleEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // If the object is empty or no field is recognized, every Optional in the result is
            // absent.
            return new ChannelScheduleEntry(builder);
        }
    }

    /**
     * Builds {@link ChannelScheduleEntry}.
     */
    public static class Builder {

        /**
         * Public and mutable so the parsers can assign fields directly; any field left null
         * becomes absent in the built entry.
         */
        public String titleRetrievalErrorMessage;

        public com.amazon.atv.schedule.ScheduleTime time;

        public com.amazon.atv.title.Title title;

        public ImmutableList<String> scheduleAttributes;

        public String titleId;

        public String titleAvailabilityStatus;
    }
}

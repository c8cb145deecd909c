/*
 * Reads one JSON object into an immutable bundle of item changes, the time range they cover and an
 * optional list of starting item ids. Its Parser hands each field to a sub-parser built in its
 * constructor from the same ObjectMapper: a list parser over TimedItemChange.Parser, a list parser
 * of strings and a TimeRange.Parser. The tree and streaming paths both fill a fresh Builder and
 * log and skip fields that fail to parse. They then require changesCollection and timeRange before
 * the private constructor builds the result.
 */
package com.amazon.avod.xray;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A collection of timedItemChanges along with the time range that they are about.
 */
public class TimedItemChanges {
    /**
     * Never null once built; it holds whatever list the change list parser returned.
     */
    public final ImmutableList<TimedItemChange> changesCollection;
    public final TimeRange timeRange;
    /**
     * Absent when the key was missing, explicitly null or failed to parse; the parser never
     * requires it.
     */
    public final Optional<ImmutableList<String>> initialItemIds;

    /**
     * changesCollection and timeRange must be set, or Guava's checkNotNull throws
     * NullPointerException; Optional.fromNullable turns a null initialItemIds into an absent value
     * instead.
     */
    private TimedItemChanges(Builder builder) {
        changesCollection = Preconditions.checkNotNull(builder.changesCollection, "Unexpected null field: changesCollection");
        timeRange = Preconditions.checkNotNull(builder.timeRange, "Unexpected null field: timeRange");
        initialItemIds = Optional.fromNullable(builder.initialItemIds);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof TimedItemChanges)) {
            return false;
        }

        final TimedItemChanges that = (TimedItemChanges) other;

        // Optional compares the wrapped lists, so two objects that both lack initialItemIds still
        // compare equal when their other fields match.
        return Objects.equal(changesCollection, that.changesCollection) &&
               Objects.equal(timeRange, that.timeRange) &&
               Objects.equal(initialItemIds, that.initialItemIds);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {changesCollection, timeRange, initialItemIds});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("changesCollection", changesCollection);
        stringHelper.add("timeRange", timeRange);
        stringHelper.add("initialItemIds", initialItemIds);
        return stringHelper.toString();
    }

    /**
     * initialItemIds is a plain nullable list here; only the constructor turns it into an
     * Optional.
     */
    public static class Builder {
        public ImmutableList<TimedItemChange> changesCollection;
        public TimeRange timeRange;
        public ImmutableList<String> initialItemIds;
    }

    public static class Parser extends JacksonJsonParserBase<TimedItemChanges> {
        private final ListParser<TimedItemChange> mTimedItemChangeListParser;
        private final ListParser<String> mInitialItemIdListParser;
        private final TimeRange.Parser mTimeRangeParser;

        /**
         * The three sub-parsers are built once per Parser and share its mapper. Each
         * changesCollection element is read by a TimedItemChange.Parser, so that class's own
         * required-field rules apply inside the list.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mTimedItemChangeListParser = ListParser.newParser(new TimedItemChange.Parser(mapper));
            mInitialItemIdListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mTimeRangeParser = new TimeRange.Parser(mapper);
        }

        private TimedItemChanges parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "TimedItemChanges");

            final Builder builder = new Builder();

            for (final Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                final String field = iter.next();
                final JsonNode childNode = node.get(field);
                try {
                    switch(field) {
                    case "changesCollection":
                        // If the list parser throws a JsonContractException, the catch below logs
                        // it and changesCollection stays null, so the required check after the
                        // loop reports it.
                        builder.changesCollection = childNode.isNull() ? null : mTimedItemChangeListParser.parse(childNode);
                        break;
                    case "timeRange":
                        builder.timeRange = childNode.isNull() ? null : mTimeRangeParser.parse(childNode);
                        break;
                    case "initialItemIds":
                        // A null here is allowed and becomes an absent Optional in the
                        // constructor.
                        builder.initialItemIds = childNode.isNull() ? null : mInitialItemIdListParser.parse(childNode);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing TimedItemChanges so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // initialItemIds has no check because it is optional; the constructor wraps whatever
            // value is left.
            JsonParsingUtils.checkNotNull(builder.changesCollection, this, "changesCollection");
            JsonParsingUtils.checkNotNull(builder.timeRange, this, "timeRange");

            return new TimedItemChanges(builder);
        }

        @Override
        public TimedItemChanges parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in the finally block, so the trace is closed even when parsing throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TimedItemChanges:Parse");

            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Override
        public TimedItemChanges parse(final JsonNode node) throws IOException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TimedItemChanges:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        private TimedItemChanges parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must already have moved the parser onto the object's START_OBJECT token,
            // which checkEqual below tests.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken currentToken = parser.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken innerToken = parser.getCurrentToken();

                    try {
                        switch (currentName) {
                        case "changesCollection":
                            // The sub-parser is handed the parser on the value's first token
                            // (START_ARRAY for a list) and must consume the whole value, so the
                            // loop's next token is the following field name.
                            builder.changesCollection = innerToken == JsonToken.VALUE_NULL ? null : mTimedItemChangeListParser.parse(parser);
                            break;
                        case "timeRange":
                            builder.timeRange = innerToken == JsonToken.VALUE_NULL ? null : mTimeRangeParser.parse(parser);
                            break;
                        case "initialItemIds":
                            builder.initialItemIds = innerToken == JsonToken.VALUE_NULL ? null : mInitialItemIdListParser.parse(parser);
                            break;
                        default:
                            // skipChildren passes over an unknown nested object or array in one
                            // step and does nothing for a scalar, keeping the loop aligned on
                            // field names.
                            parser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException ex) {
                        // Same recovery as the tree path: the field is logged and left as it was,
                        // and parsing moves on to the next key.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing TimedItemChanges so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.changesCollection, this, "changesCollection");
            JsonParsingUtils.checkNotNull(builder.timeRange, this, "timeRange");

            return new TimedItemChanges(builder);
        }
    }
}

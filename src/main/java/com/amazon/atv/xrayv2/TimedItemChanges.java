/*
 * Holds a batch of timed changes: a required list of TimedItemChange, an optional list of initial
 * item id strings and a required TimeRange. The Parser hands list elements to ListParser instances
 * wrapping a string parser or TimedItemChange.Parser, and the range to TimeRange.Parser, and both
 * element parser and range parser are given this Parser's ObjectMapper. The tree route and the
 * streaming route both fill a Builder, log and skip fields that break the contract, then check
 * changesCollection and timeRange before building; initialItemIds alone may be missing. Each
 * public parse call is wrapped in a trace on ServiceTypesProxy that is closed in a finally.
 */
package com.amazon.atv.xrayv2;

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

public class TimedItemChanges {
    /**
     * The items with timed metadata changes
     */
    public final ImmutableList<TimedItemChange> changesCollection;
    /**
     * The initial item identifiers; absent if not sent.
     */
    public final Optional<ImmutableList<String>> initialItemIds;
    /**
     * The time range of the changes
     */
    public final TimeRange timeRange;

    private TimedItemChanges(Builder builder) {
        // A null initialItemIds becomes Optional.absent, so a missing list and an explicit JSON
        // null end up identical; a null changesCollection or timeRange throws NullPointerException
        // naming the field.
        changesCollection = Preconditions.checkNotNull(builder.changesCollection, "Unexpected null field: %s", "changesCollection");
        initialItemIds = Optional.fromNullable(builder.initialItemIds);
        timeRange = Preconditions.checkNotNull(builder.timeRange, "Unexpected null field: %s", "timeRange");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TimedItemChanges)) {
            return false;
        }
        final TimedItemChanges other = (TimedItemChanges) obj;
        // The lists compare element by element in order, using TimedItemChange.equals for the
        // changes, so the same changes in a different order are not equal.
        if (Objects.equal(changesCollection, other.changesCollection) && Objects.equal(initialItemIds, other.initialItemIds) && Objects.equal(timeRange, other.timeRange)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { changesCollection, initialItemIds, timeRange });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("changesCollection", changesCollection);
        helper.add("initialItemIds", initialItemIds);
        helper.add("timeRange", timeRange);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<TimedItemChanges> {
        /**
         * These nested parsers are built once in the constructor and reused for every parse call.
         */
        private final ListParser<String> mInitialItemIdListParser;
        private final ListParser<TimedItemChange> mTimedItemChangeListParser;
        private final TimeRange.Parser mTimeRangeParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mInitialItemIdListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mTimedItemChangeListParser = ListParser.newParser(new TimedItemChange.Parser(objectMapper));
            mTimeRangeParser = new TimeRange.Parser(objectMapper);
        }

        @Override
        public TimedItemChanges parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token must reach endTrace, which the finally ensures even when a nested parser
            // throws.
            final Object token = proxy.beginTrace("TimedItemChanges:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }

        private TimedItemChanges parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Anything but a JSON object is rejected before the Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "TimedItemChanges");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "changesCollection":
                            // An explicit null stores null, the same state as a missing field,
                            // which is then left to the required-field check after the loop.
                            builder.changesCollection = fieldValue.isNull() ? null : mTimedItemChangeListParser.parse(fieldValue);
                            break;
                        case "initialItemIds":
                            // The one optional field here: an explicit null, or a value whose
                            // parse fails with a JsonContractException, leaves it null and the
                            // object still builds with it absent.
                            builder.initialItemIds = fieldValue.isNull() ? null : mInitialItemIdListParser.parse(fieldValue);
                            break;
                        case "timeRange":
                            // Unknown field names fall through to the default case and are ignored
                            // in the tree route.
                            builder.timeRange = fieldValue.isNull() ? null : mTimeRangeParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing TimedItemChanges so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Only the two required fields are checked; initialItemIds is not, because the
            // constructor wraps it in Optional.
            JsonParsingUtils.checkNotNull(builder.changesCollection, this, "changesCollection");
            JsonParsingUtils.checkNotNull(builder.timeRange, this, "timeRange");
            return new TimedItemChanges(builder);
        }

        @Override
        public TimedItemChanges parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("TimedItemChanges:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        private TimedItemChanges parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must be positioned on this object's START_OBJECT token; the loop then
            // runs while JsonValidator reports the token is still inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final JsonToken firstFieldToken = parser.nextToken();

            for (JsonToken token = firstFieldToken; JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Tokens other than field names are skipped without being read.
                if (JsonToken.FIELD_NAME != token) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps onto the value token, so the null test and each nested parser see the
                // value, not the name.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "changesCollection":
                            builder.changesCollection = (JsonToken.VALUE_NULL == fieldToken) ? null : mTimedItemChangeListParser.parse(parser);
                            break;
                        case "initialItemIds":
                            builder.initialItemIds = (JsonToken.VALUE_NULL == fieldToken) ? null : mInitialItemIdListParser.parse(parser);
                            break;
                        case "timeRange":
                            builder.timeRange = (JsonToken.VALUE_NULL == fieldToken) ? null : mTimeRangeParser.parse(parser);
                            break;
                        default:
                            // Consumes an unknown value, including any nested object or array, so
                            // the next token read is the following field rather than something
                            // inside the skipped value.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing TimedItemChanges so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // If changesCollection or timeRange was missing, null or failed to parse, it is still
            // null when these checks run.
            JsonParsingUtils.checkNotNull(builder.changesCollection, this, "changesCollection");
            JsonParsingUtils.checkNotNull(builder.timeRange, this, "timeRange");
            return new TimedItemChanges(builder);
        }
    }

    public static class Builder {
        public ImmutableList<TimedItemChange> changesCollection;
        public ImmutableList<String> initialItemIds;
        public TimeRange timeRange;
    }
}

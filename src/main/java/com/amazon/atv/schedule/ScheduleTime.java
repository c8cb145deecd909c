/*
 * Turns a JSON object with optional timezone, startTime and endTime members into an immutable
 * ScheduleTime value. The nested Parser has two entry points. One reads a streaming JsonParser
 * token by token, and the other walks an already-built JsonNode tree. Each public parse opens a
 * trace, delegates to its matching parseInternal and closes the trace. Both parseInternal methods
 * fill a fresh Builder field by field, report and step past a field that fails with
 * JsonContractException, and pass the Builder to the private constructor, which wraps each field
 * in an Optional.
 */
package com.amazon.atv.schedule;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import java.util.Date;
import java.util.Iterator;

/**
 * A JSON null, a missing key and a field whose parsing failed all end up as absent here, so
 * callers cannot tell these three cases apart.
 */
public class ScheduleTime {
    public final Optional<TimeZone> timezone;
    public final Optional<Date> endTime;
    public final Optional<Date> startTime;

    private ScheduleTime(Builder builder) {
        // Optional.fromNullable maps a null Builder field to absent instead of throwing, which is
        // why a partly filled Builder is acceptable.
        this.timezone = Optional.fromNullable(builder.timezone);
        this.endTime = Optional.fromNullable(builder.endTime);
        this.startTime = Optional.fromNullable(builder.startTime);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ScheduleTime)) {
            return false;
        }
        final ScheduleTime that = (ScheduleTime) obj;
        // Compares the Optional wrappers, so two absent fields are equal and two present Dates
        // compare by Date.equals.
        return Objects.equal(this.timezone, that.timezone)
            && Objects.equal(this.endTime, that.endTime)
            && Objects.equal(this.startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal values get equal hash codes.
        return Arrays.hashCode(new Object[]{ this.timezone, this.endTime, this.startTime });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("timezone", this.timezone)
            .add("endTime", this.endTime)
            .add("startTime", this.startTime)
            .toString();
    }

    /**
     * {@link ScheduleTime} Builder
     */
    public static class Builder {
        /**
         * A field the parser never sets stays null and becomes absent. There is no build method;
         * only the nested Parser turns a Builder into a value, through the private constructor.
         */
        public TimeZone timezone;
        public Date endTime;
        public Date startTime;
    }

    public static class Parser extends JacksonJsonParserBase<ScheduleTime> {
        private final EnumParser<TimeZone> mTimeZoneParser;
        private final SimpleParsers.DateParser mTimestampParser;

        public Parser(final ObjectMapper behavior) {
            super(behavior);
            this.mTimeZoneParser = new EnumParser<>(TimeZone.class);
            // One shared DateParser serves both endTime and startTime.
            this.mTimestampParser = SimpleParsers.DateParser.INSTANCE;
        }

        private ScheduleTime parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must already have the parser positioned on the object's
            // opening token, and the loop reads from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // Stops once JsonValidator reports that the token is no longer inside this object.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only a field name starts a member, so any other token at this point is passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps onto the member's value, because the null check and the value parsers
                // below read the current token.
                parser.nextToken();
                final JsonToken node = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "timezone": {
                        // A literal JSON null yields null here, and so an absent Optional, without
                        // calling the enum parser.
                        builder.timezone = (node == JsonToken.VALUE_NULL) ?
                                null :
                                this.mTimeZoneParser.parse(parser);
                        break;
                    }
                    case "endTime": {
                        // If a key repeats, the later value overwrites the earlier one.
                        builder.endTime = (node == JsonToken.VALUE_NULL) ?
                                null :
                                this.mTimestampParser.parse(parser);
                        break;
                    }
                    case "startTime": {
                        builder.startTime = (node == JsonToken.VALUE_NULL) ?
                                null :
                                this.mTimestampParser.parse(parser);
                        break;
                    }
                    default: {
                        // Skips unknown members whole: for an object or array, skipChildren moves
                        // past the entire value so the next nextToken reaches the following
                        // member, and for a scalar it does nothing.
                        parser.skipChildren();
                        break;
                    }
                    }
                }
                catch (final JsonContractException jce) {
                    // A failure in one field is reported to the proxy and swallowed. That field
                    // keeps its earlier value (null unless set before), and the remaining members
                    // are still read.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(jce, fieldName + " failed to parse when parsing ScheduleTime so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Built even when every field was missing or failed, which gives a ScheduleTime with
            // three absent fields.
            final ScheduleTime result = new ScheduleTime(builder);
            return result;
        }

        @Override
        public ScheduleTime parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tag returned here must go back to endTrace; the finally block does this even
            // when parsing throws.
            final Object tag = proxy.beginTrace("ScheduleTime:Parse");

            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(tag);
            }
        }

        private ScheduleTime parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // The tree form checks that the node is an object before reading its field names.
            JsonParsingUtils.throwIfNotObject(node, "ScheduleTime");

            final Builder builder = new Builder();
            final Iterator<String> iter1 = node.fieldNames();
            while (iter1.hasNext()) {
                final String fieldName = iter1.next();
                // The name comes from the node's own iterator, so get finds a value for it. A JSON
                // null arrives as a null node, which isNull detects.
                final JsonNode nodeField = node.get(fieldName);

                try {
                    switch (fieldName) {
                    case "timezone": {
                        builder.timezone = (nodeField.isNull()) ?
                                null :
                                this.mTimeZoneParser.parse(nodeField);
                        break;
                    }
                    case "endTime": {
                        builder.endTime = (nodeField.isNull()) ?
                                null :
                                this.mTimestampParser.parse(nodeField);
                        break;
                    }
                    case "startTime": {
                        builder.startTime = (nodeField.isNull()) ?
                                null :
                                this.mTimestampParser.parse(nodeField);
                        break;
                    }
                    default: {
                        // No skipping is needed for unknown names, because the tree has already
                        // been read in full.
                        break;
                    }
                    }
                }
                catch (final JsonContractException jce) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(jce, fieldName + " failed to parse when parsing ScheduleTime so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            final ScheduleTime result = new ScheduleTime(builder);
            return result;
        }

        @Override
        public ScheduleTime parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a different trace name from the streaming path, so the two entry points can be
            // told apart.
            final Object tag = proxy.beginTrace("ScheduleTime:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tag);
            }
        }
    }
}

/*
 * Turns a JSON object holding a titleId string and a schedule array into an immutable
 * TitleSchedule. Its Parser wraps a TitleScheduleEntry.Parser in a ListParser built with the same
 * ObjectMapper, so each array element goes to the entry parser, which in turn parses its time and
 * channel. Both the streaming and tree entry points run inside a trace, fill a Builder, report and
 * step past fields that fail with JsonContractException, and build the result from whatever was
 * set.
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

public class TitleSchedule {
    /**
     * Absent when the key was missing, held JSON null, or failed to parse.
     */
    public final Optional<ImmutableList<TitleScheduleEntry>> schedule;
    public final Optional<String> titleId;

    private TitleSchedule(Builder builder) {
        // Null Builder fields become absent rather than causing an error.
        this.schedule = Optional.fromNullable(builder.schedule);
        this.titleId = Optional.fromNullable(builder.titleId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleSchedule)) {
            return false;
        }
        final TitleSchedule that = (TitleSchedule) obj;
        // ImmutableList equality compares entries in order using TitleScheduleEntry.equals, so the
        // same entries in a different order are not equal.
        return Objects.equal(this.schedule, that.schedule)
            && Objects.equal(this.titleId, that.titleId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Arrays.hashCode(new Object[]{ this.schedule, this.titleId });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("schedule", this.schedule)
            .add("titleId", this.titleId)
            .toString();
    }

    /**
     * {@link TitleSchedule} Builder
     */
    public static class Builder {
        /**
         * The parser fills this; a field it never sets stays null and becomes absent.
         */
        public ImmutableList<TitleScheduleEntry> schedule;
        public String titleId;
    }

    public static class Parser extends JacksonJsonParserBase<TitleSchedule> {
        private final ListParser<TitleScheduleEntry> mTitleScheduleEntryListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper behavior) {
            super(behavior);
            // The entry parser is created once here and reused for every element and every call.
            this.mTitleScheduleEntryListParser = ListParser.newParser(new TitleScheduleEntry.Parser(behavior));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private TitleSchedule parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already sit on the object's opening token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // Leaves the loop once JsonValidator reports that the token is outside this
                // object.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value so the null check and the list parser see it as the current
                // token.
                parser.nextToken();
                final JsonToken node = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "schedule": {
                        // A null schedule becomes absent. Otherwise the list parser reads the
                        // whole array, including each entry's nested objects, before the loop
                        // reads the next name.
                        builder.schedule = (node == JsonToken.VALUE_NULL) ?
                                null :
                                this.mTitleScheduleEntryListParser.parse(parser);
                        break;
                    }
                    case "titleId": {
                        builder.titleId = (node == JsonToken.VALUE_NULL) ?
                                null :
                                this.mStringParser.parse(parser);
                        break;
                    }
                    default: {
                        // Skips an unknown member's whole value, nested parts included, so the
                        // loop resumes at the next field name.
                        parser.skipChildren();
                        break;
                    }
                    }
                }
                catch (final JsonContractException jce) {
                    // A contract failure, including one raised while parsing the schedule list, is
                    // reported and swallowed. The field keeps its earlier value, and the remaining
                    // fields are still read.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(jce, fieldName + " failed to parse when parsing TitleSchedule so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Built even when no field was set, which gives two absent fields.
            final TitleSchedule result = new TitleSchedule(builder);
            return result;
        }

        @Override
        public TitleSchedule parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in the finally block, so the trace is closed on both success and
            // failure.
            final Object tag = proxy.beginTrace("TitleSchedule:Parse");

            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(tag);
            }
        }

        private TitleSchedule parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // The tree form checks that the node is an object before iterating.
            JsonParsingUtils.throwIfNotObject(node, "TitleSchedule");

            final Builder builder = new Builder();
            final Iterator<String> iter1 = node.fieldNames();
            while (iter1.hasNext()) {
                final String fieldName = iter1.next();
                // A repeated key is not seen twice here, because the tree iterator yields each
                // field name once.
                final JsonNode nodeField = node.get(fieldName);

                try {
                    switch (fieldName) {
                    case "schedule": {
                        builder.schedule = (nodeField.isNull()) ?
                                null :
                                this.mTitleScheduleEntryListParser.parse(nodeField);
                        break;
                    }
                    case "titleId": {
                        builder.titleId = (nodeField.isNull()) ?
                                null :
                                this.mStringParser.parse(nodeField);
                        break;
                    }
                    default: {
                        // Unknown names need no skipping, since the tree is already fully built.
                        break;
                    }
                    }
                }
                catch (final JsonContractException jce) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(jce, fieldName + " failed to parse when parsing TitleSchedule so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            final TitleSchedule result = new TitleSchedule(builder);
            return result;
        }

        @Override
        public TitleSchedule parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Has its own trace name, separate from the streaming path.
            final Object tag = proxy.beginTrace("TitleSchedule:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tag);
            }
        }
    }
}

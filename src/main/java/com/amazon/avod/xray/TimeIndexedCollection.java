/*
 * Holds a collection of id-based items together with its timing model and its timed item changes,
 * on top of the fields that CollectionBase keeps, and reads it from JSON. The Parser builds its
 * sub-parsers once, then reads a streaming JsonParser or a JsonNode tree. It sends each known key
 * to the matching sub-parser and puts the base-class keys into the inherited builder fields. A
 * field that fails to parse is reported and skipped. Once the whole object is read, five fields
 * are checked as required before the private constructor runs.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.CollectionBase;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Collection holding X-Ray items together with their timing model and the partitioned list of
 * time-dependent item changes.
 */
public class TimeIndexedCollection extends CollectionBase {

    /**
     * Parsed from the JSON items array by a ListParser over IdBasedItem.Parser; never null after
     * construction.
     */
    public final ImmutableList<IdBasedItem> items;

    /**
     * Parsed by TimingModel.Parser; required.
     */
    public final TimingModel timingModel;

    /**
     * Parsed from the partitionedChangeList array by a ListParser over TimedItemChanges.Parser;
     * required.
     */
    public final ImmutableList<TimedItemChanges> partitionedChangeList;

    /**
     * @param builder the builder
     */
    private TimeIndexedCollection(final Builder builder) {
        // Java requires super(builder) to run first, so the base class takes its own fields from
        // the same builder. The three fields declared here are then checked with Preconditions,
        // which throws NullPointerException naming the field.
        super(builder);
        this.items = Preconditions.checkNotNull(builder.items, "Unexpected null field: items");
        this.timingModel = Preconditions.checkNotNull(builder.timingModel, "Unexpected null field: timingModel");
        this.partitionedChangeList = Preconditions.checkNotNull(builder.partitionedChangeList, "Unexpected null field: partitionedChangeList");
    }

    /**
     * Both the base-class comparison and the three local fields must agree; the list fields
     * compare element by element through ImmutableList equality.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TimeIndexedCollection)) {
            return false;
        }
        final TimeIndexedCollection other = (TimeIndexedCollection) o;
        return super.equals(o)
                && Objects.equal(this.items, other.items)
                && Objects.equal(this.timingModel, other.timingModel)
                && Objects.equal(this.partitionedChangeList, other.partitionedChangeList);
    }

    /**
     * Folds super.hashCode() in with the three local fields, mirroring equals, so equal
     * collections hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                items,
                timingModel,
                partitionedChangeList
        });
    }

    /**
     * Prints only the three fields declared here; base-class fields such as id, type and version
     * do not appear.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("items", items)
                .add("timingModel", timingModel)
                .add("partitionedChangeList", partitionedChangeList)
                .toString();
    }

    /**
     * Builder used to create a {@link TimeIndexedCollection}.
     */
    public static class Builder extends CollectionBase.Builder {
        /**
         * Filled in by the Parser alongside the inherited base fields; all three must be non-null
         * when the collection is built.
         */
        public ImmutableList<IdBasedItem> items;
        public TimingModel timingModel;
        public ImmutableList<TimedItemChanges> partitionedChangeList;
    }

    /**
     * Parser used to create a {@link TimeIndexedCollection}.
     */
    public static class Parser extends JacksonJsonParserBase<TimeIndexedCollection> {
        /**
         * The sub-parsers are created once in the constructor and reused for every parse call on
         * this instance.
         */
        private final ListParser<IdBasedItem> mIdBasedItemListParser;
        private final TimingModel.Parser mTimingModelParser;
        private final ListParser<TimedItemChanges> mPartitionedChangeListParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;

        /**
         * @param codec an ObjectMapper
         */
        public Parser(final ObjectMapper codec) {
            // Every sub-parser gets the same codec; items and partitionedChangeList wrap their
            // element parsers in ListParser, so a JSON array yields the ImmutableList that the
            // builder fields expect.
            super(codec);

            this.mTimingModelParser = new TimingModel.Parser(codec);
            this.mIdBasedItemListParser = ListParser.newParser(new IdBasedItem.Parser(codec));
            this.mPartitionedChangeListParser = ListParser.newParser(new TimedItemChanges.Parser(codec));
            this.mAnalyticsParser = new Analytics.Parser(codec);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mBlueprintParser = new Blueprint.Parser(codec);
        }

        /**
         * Tree route: the node must be a JSON object. Each field name is matched: a JSON null
         * stores null, any other value goes to the sub-parser for that key, and unknown names are
         * ignored. Keys for base-class fields fill the inherited builder fields, so one loop reads
         * both levels.
         */
        private TimeIndexedCollection parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {

            JsonParsingUtils.throwIfNotObject(tree, "TimeIndexedCollection");

            Builder builder = new Builder();
            Iterator<String> iter = tree.fieldNames();
            while (iter.hasNext()) {
                final String field = iter.next();
                JsonNode value = tree.get(field);

                try {
                    switch(field) {
                        case "items":
                            builder.items =
                                    value.isNull() ?
                                            null
                                            :
                                            mIdBasedItemListParser.parse(value)
                            ;
                            break;
                        case "timingModel":
                            builder.timingModel =
                                    value.isNull() ?
                                            null
                                            :
                                            mTimingModelParser.parse(value)
                            ;
                            break;
                        case "version":
                            // version is read with parsePrimitiveInt, so a JSON null cannot be
                            // stored and is turned into a JsonContractException. The catch below
                            // handles it like any other field failure, leaving version as it
                            // already was in the builder.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "partitionedChangeList":
                            builder.partitionedChangeList =
                                    value.isNull() ?
                                            null
                                            :
                                            mPartitionedChangeListParser.parse(value)
                            ;
                            break;
                        case "blueprint":
                            builder.blueprint =
                                    value.isNull() ?
                                            null
                                            :
                                            mBlueprintParser.parse(value)
                            ;
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                    value.isNull() ?
                                            null
                                            :
                                            mStringParser.parse(value)
                            ;
                            break;
                        case "id":
                            builder.id =
                                    value.isNull() ?
                                            null
                                            :
                                            mStringParser.parse(value)
                            ;
                            break;
                        case "analytics":
                            builder.analytics =
                                    value.isNull() ?
                                            null
                                            :
                                            mAnalyticsParser.parse(value)
                                    ;
                            break;
                        case "type":
                            builder.type =
                                    value.isNull() ?
                                            null
                                            :
                                            mStringParser.parse(value)
                            ;
                            break;
                        // Unknown keys are ignored; the tree already holds their full value, so
                        // nothing has to be skipped.
                        default:
                            break;
                    }
                }
                catch (final JsonContractException ex) {
                    // Logs the failure with the field name and moves on to the next key; the
                    // failed field keeps its earlier builder value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            field + " failed to parse when parsing TimeIndexedCollection so we may drop this from the response (if field was required). Will try to continue parsing."
                            );
                }
            }

            // Five fields are required: the three declared here plus version and type from the
            // base builder, while blueprint, debugAttributes, id and analytics may stay null. The
            // checks run only after every key has been read, so key order does not matter.
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            JsonParsingUtils.checkNotNull(builder.timingModel, this, "timingModel");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.partitionedChangeList, this, "partitionedChangeList");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return new TimeIndexedCollection(builder);
        }

        /**
         * Streaming entry: the trace opened here is ended in the finally block whether parsing
         * returns or throws.
         */
        @Override
        public TimeIndexedCollection parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseToken = proxy.beginTrace("TimeIndexedCollection:Parse");

            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(parseToken);
            }
        }

        /**
         * Tree entry, traced under a separate name from the streaming route.
         */
        @Override
        public TimeIndexedCollection parse(final JsonNode tree)
                throws IOException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseToken = proxy.beginTrace("TimeIndexedCollection:ParseTree");

            try {
                return parseInternal(tree);
            }
            finally {
                proxy.endTrace(parseToken);
            }
        }

        /**
         * Streaming route: the parser must sit on START_OBJECT. Each FIELD_NAME token is read, the
         * parser is moved onto the value token, and the key is handled as in the tree route; the
         * loop stops when JsonValidator.isInsideObject reports that the object has closed.
         */
        private TimeIndexedCollection parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {

            Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String field = jsonParser.getCurrentName();

                    jsonParser.nextToken(); // Move to value token
                    final JsonToken token = jsonParser.getCurrentToken();

                    try {
                        switch(field) {
                            // Each sub-parser starts on the value token and must leave the stream
                            // on that value's last token, because the loop's next nextToken
                            // expects to reach the following field name.
                            case "items":
                                builder.items =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mIdBasedItemListParser.parse(jsonParser)
                                        ;
                                break;
                            case "timingModel":
                                builder.timingModel =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mTimingModelParser.parse(jsonParser)
                                ;
                                break;
                            case "version":
                                // The token is tested before parsePrimitiveInt reads it. A null is
                                // a single scalar token, so after this throw the loop's next
                                // nextToken still moves on to the following field.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            case "partitionedChangeList":
                                builder.partitionedChangeList =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mPartitionedChangeListParser.parse(jsonParser)
                                        ;
                                break;
                            case "blueprint":
                                builder.blueprint =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mBlueprintParser.parse(jsonParser)
                                ;
                                break;
                            case "debugAttributes":
                                builder.debugAttributes =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mStringParser.parse(jsonParser)
                                        ;
                                break;
                            case "id":
                                builder.id =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mStringParser.parse(jsonParser)
                                ;
                                break;
                            case "analytics":
                                builder.analytics =
                                    (token == JsonToken.VALUE_NULL)  ?
                                            null
                                            :
                                            mAnalyticsParser.parse(jsonParser)
                                    ;
                                break;
                            case "type":
                                builder.type =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mStringParser.parse(jsonParser)
                                        ;
                                break;
                            default:
                                // skipChildren passes over a nested object or array of an unknown
                                // key; for a scalar it does nothing, and the loop's next nextToken
                                // steps past it.
                                jsonParser.skipChildren();
                                break;
                        }
                    }
                    catch (final JsonContractException ex) {
                        // Same reporting as the tree route; the loop then resumes with the
                        // stream's next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                ex,
                                field + " failed to parse when parsing TimeIndexedCollection so we may drop this from the response (if field was required). Will try to continue parsing."
                                );
                    }
                }
            }

            // The same five required-field checks as the tree route, run once the object has
            // closed.
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            JsonParsingUtils.checkNotNull(builder.timingModel, this, "timingModel");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.partitionedChangeList, this, "partitionedChangeList");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return new TimeIndexedCollection(builder);
        }
    }
}

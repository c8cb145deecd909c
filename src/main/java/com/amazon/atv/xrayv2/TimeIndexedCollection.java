/*
 * Models a collection that pairs a list of items with a timing model and a list of timed item
 * changes, and builds it from JSON read either as a token stream or as an already parsed tree.
 * Both parse paths fill a Builder one field at a time, then check the required fields and pass the
 * builder to the constructor. Fields shared with other collections (id, type, version, analytics,
 * blueprint, debugAttributes) go to the inherited part of the builder. The constructor rejects a
 * null in any of the three fields declared here, so a built instance always holds all three.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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
 * Immutable value type: its three public fields are final and set once, from the builder, in the
 * constructor.
 */
public class TimeIndexedCollection extends CollectionBase {
    public final ImmutableList<IdBasedItem> items;
    public final ImmutableList<TimedItemChanges> partitionedChangeList;
    public final TimingModel timingModel;

    /**
     * The base class constructor runs first and takes its shared fields from the same builder.
     * Guava's checkNotNull throws NullPointerException with the given message, so a builder
     * missing any of the three fields fails here rather than yielding a partial object.
     */
    public TimeIndexedCollection(final Builder builder) {
        super(builder);
        TimingModel timingModel = builder.timingModel;
        Preconditions.checkNotNull(timingModel, "Unexpected null field: timingModel");
        this.timingModel = timingModel;
        ImmutableList<IdBasedItem> itemList = builder.items;
        Preconditions.checkNotNull(itemList, "Unexpected null field: items");
        this.items = itemList;
        ImmutableList<TimedItemChanges> partitionedChangeList = builder.partitionedChangeList;
        Preconditions.checkNotNull(partitionedChangeList, "Unexpected null field: partitionedChangeList");
        this.partitionedChangeList = partitionedChangeList;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TimeIndexedCollection)) {
            return false;
        }
        TimeIndexedCollection timeIndexedCollection = (TimeIndexedCollection) obj;
        // super.equals is checked as well, so two collections with equal timing, items and changes
        // still differ if their base-class fields differ.
        return super.equals(obj) && Objects.equal(this.timingModel, timeIndexedCollection.timingModel) && Objects.equal(this.items, timeIndexedCollection.items) && Objects.equal(this.partitionedChangeList, timeIndexedCollection.partitionedChangeList);
    }

    public int hashCode() {
        // Mixes the base-class hash with the three local fields, so objects that are equal under
        // equals get the same hash.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.timingModel, this.items, this.partitionedChangeList});
    }

    /**
     * Only the three fields declared in this class appear in the output; base-class fields are not
     * added here.
     */
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("timingModel", this.timingModel);
        stringHelper.add("items", this.items);
        stringHelper.add("partitionedChangeList", this.partitionedChangeList);
        return stringHelper.toString();
    }

    /**
     * Turns JSON into a TimeIndexedCollection. The sub-parsers are built once in the constructor
     * and reused for every field and every call.
     */
    public static class Parser extends JacksonJsonParserBase<TimeIndexedCollection> {
        private final TimingModel.Parser mTimingModelParser;
        /**
         * Each ListParser wraps a parser for a single element, so one call reads a whole JSON
         * array into an ImmutableList.
         */
        private final ListParser<IdBasedItem> mIdBasedItemListParser;
        private final ListParser<TimedItemChanges> mPartitionedChangeListParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mTimingModelParser = new TimingModel.Parser(objectMapper);
            this.mIdBasedItemListParser = ListParser.newParser(new IdBasedItem.Parser(objectMapper));
            this.mPartitionedChangeListParser = ListParser.newParser(new TimedItemChanges.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mBlueprintParser = new Blueprint.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming entry point: it expects the parser to be positioned on the object's
         * START_OBJECT token.
         */
        public TimeIndexedCollection parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it is closed even when parsing throws.
            Object beginTrace = instance.beginTrace("TimeIndexedCollection:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                instance.endTrace(beginTrace);
            }
        }

        /**
         * Reads name/value pairs until the token is no longer inside the object, which should be
         * the matching END_OBJECT.
         */
        private TimeIndexedCollection parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Fails at once if the current token is not the opening brace of an object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                } else if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    // Moves onto the value, so every sub-parser below starts on the first token of
                    // its own value.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        // The first switch turns the field name into a small code; 65535 marks a
                        // name that matches no case, and the second switch then falls to its
                        // default.
                        char c = 65535;
                        switch (currentName) {
                            case "analytics":
                                c = 0;
                                break;
                            case "partitionedChangeList":
                                c = 7;
                                break;
                            case "timingModel":
                                c = 2;
                                break;
                            case "id":
                                c = 8;
                                break;
                            case "type":
                                c = 6;
                                break;
                            case "items":
                                c = 5;
                                break;
                            case "version":
                                c = 4;
                                break;
                            case "blueprint":
                                c = 1;
                                break;
                            case "debugAttributes":
                                c = 3;
                                break;
                            default:
                                break;
                        }
                        switch (c) {
                            case 0:
                                // A JSON null leaves the field null without calling a sub-parser;
                                // the same pattern holds for every field except version.
                                builder.analytics = currentToken != JsonToken.VALUE_NULL ? this.mAnalyticsParser.parse(jsonParser) : null;
                                break;
                            case 1:
                                builder.blueprint = currentToken != JsonToken.VALUE_NULL ? this.mBlueprintParser.parse(jsonParser) : null;
                                break;
                            case 2:
                                builder.timingModel = currentToken != JsonToken.VALUE_NULL ? this.mTimingModelParser.parse(jsonParser) : null;
                                break;
                            case 3:
                                builder.debugAttributes = currentToken != JsonToken.VALUE_NULL ? this.mStringParser.parse(jsonParser) : null;
                                break;
                            case 4:
                                // version is read as a primitive int, so an explicit null is a
                                // contract error and not a null value. That error is caught below,
                                // the name is reported, and parsing goes on with the next field.
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                    break;
                                } else {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                            case 5:
                                builder.items = currentToken != JsonToken.VALUE_NULL ? this.mIdBasedItemListParser.parse(jsonParser) : null;
                                break;
                            case 6:
                                builder.type = currentToken != JsonToken.VALUE_NULL ? this.mStringParser.parse(jsonParser) : null;
                                break;
                            case 7:
                                builder.partitionedChangeList = currentToken != JsonToken.VALUE_NULL ? this.mPartitionedChangeListParser.parse(jsonParser) : null;
                                break;
                            case 8:
                                builder.id = currentToken != JsonToken.VALUE_NULL ? this.mStringParser.parse(jsonParser) : null;
                                break;
                            default:
                                // Unknown fields are skipped whole: skipChildren jumps past a
                                // nested object or array, and for a scalar the current token
                                // already is the whole value. For example, "extra": {"a": [1, 2]}
                                // is passed over in one call.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing TimeIndexedCollection so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Required fields are checked only after the loop, because JSON fields may arrive in
            // any order; a field that was absent, null or failed to parse reaches these checks
            // unset. id, analytics, blueprint and debugAttributes are not checked and may stay
            // null.
            JsonParsingUtils.checkNotNull(builder.timingModel, this, "timingModel");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.partitionedChangeList, this, "partitionedChangeList");
            // Even when the checks pass, the constructor adds its own null check on timingModel,
            // items and partitionedChangeList.
            return new TimeIndexedCollection(builder);
        }

        /**
         * Tree entry point for a JsonNode that has already been read, traced under its own name so
         * the two paths can be told apart.
         */
        public TimeIndexedCollection parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = instance.beginTrace("TimeIndexedCollection:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                instance.endTrace(beginTrace);
            }
        }

        private TimeIndexedCollection parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TimeIndexedCollection");
            Builder builder = new Builder();
            // Iterates the object's field names; each value is then looked up by name, so no token
            // position has to be managed as in the streaming path.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    // The same name-to-code mapping as the streaming path; the two must be changed
                    // together to keep both paths accepting the same fields.
                    char c = 65535;
                    switch (fieldName) {
                        case "analytics":
                            c = 0;
                            break;
                        case "partitionedChangeList":
                            c = 7;
                            break;
                        case "timingModel":
                            c = 2;
                            break;
                        case "id":
                            c = 8;
                            break;
                        case "type":
                            c = 6;
                            break;
                        case "items":
                            c = 5;
                            break;
                        case "version":
                            c = 4;
                            break;
                        case "blueprint":
                            c = 1;
                            break;
                        case "debugAttributes":
                            c = 3;
                            break;
                        default:
                            break;
                    }
                    // This switch has no default, so an unknown name (code 65535) simply matches
                    // no case and is ignored. Nothing needs skipping, because the tree is already
                    // fully read.
                    switch (c) {
                        case 0:
                            builder.analytics = !fieldNode.isNull() ? this.mAnalyticsParser.parse(fieldNode) : null;
                            break;
                        case 1:
                            builder.blueprint = !fieldNode.isNull() ? this.mBlueprintParser.parse(fieldNode) : null;
                            break;
                        case 2:
                            builder.timingModel = !fieldNode.isNull() ? this.mTimingModelParser.parse(fieldNode) : null;
                            break;
                        case 3:
                            builder.debugAttributes = !fieldNode.isNull() ? this.mStringParser.parse(fieldNode) : null;
                            break;
                        case 4:
                            // As in the streaming path, a null version throws a contract error,
                            // which the catch below reports before moving on to the next field.
                            if (!fieldNode.isNull()) {
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                                break;
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                        case 5:
                            builder.items = !fieldNode.isNull() ? this.mIdBasedItemListParser.parse(fieldNode) : null;
                            break;
                        case 6:
                            builder.type = !fieldNode.isNull() ? this.mStringParser.parse(fieldNode) : null;
                            break;
                        case 7:
                            builder.partitionedChangeList = !fieldNode.isNull() ? this.mPartitionedChangeListParser.parse(fieldNode) : null;
                            break;
                        case 8:
                            builder.id = !fieldNode.isNull() ? this.mStringParser.parse(fieldNode) : null;
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TimeIndexedCollection so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same required-field checks as the streaming path, for the same reason: fields
            // may come in any order or be missing.
            JsonParsingUtils.checkNotNull(builder.timingModel, this, "timingModel");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.partitionedChangeList, this, "partitionedChangeList");
            return new TimeIndexedCollection(builder);
        }
    }

    /**
     * Mutable holder filled by the parsers; the three fields here join the ones inherited from the
     * base builder and are left null until set.
     */
    public static class Builder extends CollectionBase.Builder {
        public ImmutableList<IdBasedItem> items;
        public ImmutableList<TimedItemChanges> partitionedChangeList;
        public TimingModel timingModel;
    }
}

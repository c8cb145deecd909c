/*
 * Holds an immutable group of widgets together with a timing model and a list of timed item
 * changes, alongside the shared fields that come through CollectionBase, and builds it from JSON.
 * The nested Parser accepts either a streaming JsonParser that sits on an object's opening token
 * or a JsonNode tree that is already built. Both paths fill a mutable Builder one key at a time.
 * If a key's sub-parser throws JsonContractException, the error is reported through
 * ServiceTypesProxy and parsing carries on with the next key; unknown keys are ignored. When the
 * object ends, the five required fields are passed to JsonParsingUtils.checkNotNull, and then the
 * private constructor runs. Each Parser creates its child parsers once and reuses them on every
 * call.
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

public class TimeIndexedWidgetGroup extends CollectionBase {

    /**
     * These three fields belong to this class; the constructor rejects null for each, so a built
     * instance always has all three set.
     */
    public final Widgets widgets;
    public final TimingModel timingModel;
    public final ImmutableList<TimedItemChanges> partitionedChangeList;

    /**
     * This constructor is only reached through Parser. super(builder) takes the base fields first.
     * Then Preconditions.checkNotNull throws NullPointerException, with the message shown, if any
     * of the three builder fields is still null.
     */
    private TimeIndexedWidgetGroup(Builder builder) {
        super(builder);
        this.widgets = Preconditions.checkNotNull(builder.widgets, "Unexpected null field: widgets");
        this.timingModel = Preconditions.checkNotNull(builder.timingModel, "Unexpected null field: timingModel");
        this.partitionedChangeList = Preconditions.checkNotNull(builder.partitionedChangeList, "Unexpected null field: partitionedChangeList");
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (that instanceof TimeIndexedWidgetGroup) {
            TimeIndexedWidgetGroup other = (TimeIndexedWidgetGroup) that;

            // Two objects are equal only if the base-class comparison passes and all three fields
            // here match. Objects.equal compares them in a null-safe way.
            return (super.equals(that) && Objects.equal(this.widgets, other.widgets) && Objects.equal(this.timingModel, other.timingModel) && Objects.equal(this.partitionedChangeList, other.partitionedChangeList));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The base hash is combined with the three fields here, so objects that equals treats as
        // equal, base fields included, also get the same hash.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.widgets, this.timingModel, this.partitionedChangeList});
    }

    /**
     * Only the three fields of this class are printed; fields that are set through
     * CollectionBase.Builder, such as id or type, do not appear.
     */
    public String toString() {
        MoreObjects.ToStringHelper buck = MoreObjects.toStringHelper(this);
        buck.add("widgets", this.widgets);
        buck.add("timingModel", this.timingModel);
        buck.add("partitionedChangeList", this.partitionedChangeList);
        return buck.toString();
    }

    /**
     * Parser fills this mutable holder. Assignments such as analytics, blueprint, debugAttributes,
     * version, type and id go to fields inherited from CollectionBase.Builder. The three fields
     * declared here start as null.
     */
    public static class Builder extends CollectionBase.Builder {
        public ImmutableList<TimedItemChanges> partitionedChangeList;
        public TimingModel timingModel;
        public Widgets widgets;
    }

    public static class Parser extends JacksonJsonParserBase<TimeIndexedWidgetGroup> {

        /**
         * This wraps a TimedItemChanges.Parser so that a JSON array becomes the list stored in
         * partitionedChangeList.
         */
        private final ListParser<TimedItemChanges> mPartitionedChangeListParser;
        private final SimpleParsers.StringParser mStringParser;
        private final TimingModel.Parser mTimingModelParser;
        private final Widgets.Parser mWidgetsParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;

        /**
         * Each child parser is built once here, using the same ObjectMapper. The string parser is
         * the shared SimpleParsers instance rather than a new object.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mTimingModelParser = new TimingModel.Parser(objectMapper);
            this.mWidgetsParser = new Widgets.Parser(objectMapper);
            this.mPartitionedChangeListParser = ListParser.newParser(new TimedItemChanges.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mBlueprintParser = new Blueprint.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * This runs parseInternal inside a trace section. The finally block ends the section even
         * when parsing throws, so every beginTrace call has a matching endTrace.
         */
        public TimeIndexedWidgetGroup parse(JsonParser startNode) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceSection = proxy.beginTrace("TimeIndexedWidgetGroup:Parse");
            try {
                return parseInternal(startNode);
            } finally {
                proxy.endTrace(traceSection);
            }
        }

        private TimeIndexedWidgetGroup parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must have moved the stream onto START_OBJECT already. The loop below then
            // reads tokens until JsonValidator.isInsideObject reports that the object has closed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // This step moves from the key onto its value. Each sub-parser then starts on
                    // the value's first token, and a JSON null can be detected before any
                    // sub-parser runs.
                    jp.nextToken();
                    JsonToken nextToken = jp.getCurrentToken();
                    try {
                        // If a key appears twice, the later value overwrites the earlier one in
                        // the builder.
                        switch (fieldName) {
                            case "analytics":
                                // An explicit JSON null leaves the builder field null and does not
                                // call the sub-parser; the same pattern is used for each object
                                // and string field below.
                                builder.analytics = nextToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(jp);
                                break;
                            case "widgets":
                                builder.widgets = nextToken == JsonToken.VALUE_NULL ? null : this.mWidgetsParser.parse(jp);
                                break;
                            case "blueprint":
                                builder.blueprint = nextToken == JsonToken.VALUE_NULL ? null : this.mBlueprintParser.parse(jp);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = nextToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            case "version":
                                // version is read as a primitive int, so a null value is turned
                                // into a contract error. The catch block below reports that error,
                                // and version keeps whatever the builder already held.
                                if (nextToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "timingModel":
                                builder.timingModel = nextToken == JsonToken.VALUE_NULL ? null : this.mTimingModelParser.parse(jp);
                                break;
                            case "type":
                                builder.type = nextToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            case "partitionedChangeList":
                                builder.partitionedChangeList = nextToken == JsonToken.VALUE_NULL ? null : this.mPartitionedChangeListParser.parse(jp);
                                break;
                            case "id":
                                builder.id = nextToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            default:
                                // skipChildren skips a nested object or array as a whole, so
                                // unknown keys of any shape do not break the token stream.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TimeIndexedWidgetGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Only these five fields are checked. analytics, blueprint, debugAttributes and id can
            // reach the constructor as null.
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.timingModel, this, "timingModel");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.partitionedChangeList, this, "partitionedChangeList");
            return new TimeIndexedWidgetGroup(builder);
        }

        /**
         * This is the tree-based counterpart of the streaming parse, with its own trace name.
         */
        public TimeIndexedWidgetGroup parse(JsonNode startNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceSection = proxy.beginTrace("TimeIndexedWidgetGroup:ParseTree");
            try {
                return parseInternal(startNode);
            } finally {
                proxy.endTrace(traceSection);
            }
        }

        private TimeIndexedWidgetGroup parseInternal(JsonNode tree) throws IOException, JsonContractException {
            // A node that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "TimeIndexedWidgetGroup");
            Builder builder = new Builder();
            Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                // Each name comes from the same node's fieldNames, so tree.get finds a value for
                // every name in this loop.
                JsonNode rawField = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "analytics":
                            // isNull is true only for an explicit JSON null. A key that is absent
                            // never reaches this loop, so its builder field stays null.
                            builder.analytics = rawField.isNull() ? null : this.mAnalyticsParser.parse(rawField);
                            break;
                        case "widgets":
                            builder.widgets = rawField.isNull() ? null : this.mWidgetsParser.parse(rawField);
                            break;
                        case "blueprint":
                            builder.blueprint = rawField.isNull() ? null : this.mBlueprintParser.parse(rawField);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = rawField.isNull() ? null : this.mStringParser.parse(rawField);
                            break;
                        case "version":
                            if (rawField.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(rawField);
                            break;
                        case "timingModel":
                            builder.timingModel = rawField.isNull() ? null : this.mTimingModelParser.parse(rawField);
                            break;
                        case "type":
                            builder.type = rawField.isNull() ? null : this.mStringParser.parse(rawField);
                            break;
                        case "partitionedChangeList":
                            builder.partitionedChangeList = rawField.isNull() ? null : this.mPartitionedChangeListParser.parse(rawField);
                            break;
                        case "id":
                            builder.id = rawField.isNull() ? null : this.mStringParser.parse(rawField);
                            break;
                        default:
                            // Unknown keys need no skipping here, because the tree has already
                            // been read in full.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TimeIndexedWidgetGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These are the same required-field checks as in the streaming path, so both inputs
            // reject the same incomplete objects.
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.timingModel, this, "timingModel");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.partitionedChangeList, this, "partitionedChangeList");
            return new TimeIndexedWidgetGroup(builder);
        }
    }
}

/*
 * Holds one timestamped metric reading as an immutable value and converts it to and from JSON. A
 * mutable Builder collects the two fields, and build() hands it to the private constructor, which
 * rejects a null value, so every finished instance has a non-null value. Generator writes an
 * instance out as a two-field JSON object. Parser reads one either from a Jackson tree node or
 * from a streaming parser; both paths open and close a trace on the shared ServiceTypesProxy
 * singleton, log per-field contract failures and keep going, then build through the same Builder.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

@SuppressWarnings({ "all" })
public class MetricHistoryEntry {

    // Mutable staging area filled field by field by Parser. timeRecordedUTC starts at 0 because it
    // is a primitive long, so input that lacks that field leaves the timestamp at 0 rather than
    // null.
    public static class Builder {

        public long timeRecordedUTC;
        public String value;

        /**
         * Throws NullPointerException from the constructor's Preconditions check when value was
         * never set or was set to null; the constructor only reads the builder's fields and keeps
         * no reference to it.
         */
        public MetricHistoryEntry build() {
            return new MetricHistoryEntry(this);
        }
    }

    /**
     * Time this metric snapshot was taken
     *
     */
    public final long timeRecordedUTC;

    /**
     * value of the metric
     *
     */
    public final String value;

    /**
     * Constructs a new MetricHistoryEntry
     *
     * @param builder
     */
    private MetricHistoryEntry(final Builder builder) {
        timeRecordedUTC = builder.timeRecordedUTC;
        value = Preconditions.checkNotNull(builder.value,
                                           "Unexpected null field: value");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof MetricHistoryEntry)) {
            return false;
        }

        final MetricHistoryEntry other = (MetricHistoryEntry) obj;
        // Objects.equal autoboxes the long, so the timestamps are compared by numeric value.
        // equals and hashCode use the same two fields, which keeps them consistent for use in
        // hash-based sets and maps.
        return Objects.equal(timeRecordedUTC, other.timeRecordedUTC)
               && Objects.equal(value, other.value);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode combines the element hashes in array order, with timeRecordedUTC boxed
        // to a Long, so equal entries always hash alike.
        return Arrays.hashCode(new Object[] { timeRecordedUTC, value });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("timeRecordedUTC", timeRecordedUTC);
        helper.add("value", value);
        return helper.toString();
    }

    // Writes the fields in a fixed order, timeRecordedUTC and then value, as one JSON object.
    public static class Generator implements JacksonJsonGenerator {

        public final SimpleGenerators.StringGenerator mStringGenerator;

        public Generator() {
            mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        @Override
        public void generate(final Object obj,
                             final JsonGenerator jsonGenerator) throws IOException {
            // The unchecked cast means passing any object that is not a MetricHistoryEntry throws
            // ClassCastException before anything is written.
            final MetricHistoryEntry objMetricHistoryEntry = (MetricHistoryEntry) obj;
            jsonGenerator.writeStartObject();
            jsonGenerator.writeFieldName("timeRecordedUTC");
            SimpleGenerators.generatePrimitiveLong(objMetricHistoryEntry.timeRecordedUTC,
                                                   jsonGenerator);
            jsonGenerator.writeFieldName("value");
            mStringGenerator.generate(objMetricHistoryEntry.value, jsonGenerator);
            jsonGenerator.writeEndObject();
        }
    }

    public static class Parser extends JacksonJsonParserBase<MetricHistoryEntry> {

        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public MetricHistoryEntry parse(final JsonNode value) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The handle returned by beginTrace is passed back to endTrace in the finally block,
            // so the trace is closed even when parsing throws.
            final Object toExclude = typesProxy.beginTrace("MetricHistoryEntry:ParseTree");
            try {
                return parseInternal(value);
            } finally {
                typesProxy.endTrace(toExclude);
            }
        }

        private MetricHistoryEntry parseInternal(final JsonNode value) throws IOException, JsonContractException {
            // Input that is not a JSON object is rejected here, before any field is read or any
            // builder is filled.
            JsonParsingUtils.throwIfNotObject(value, "MetricHistoryEntry");

            final Builder builderObj = new MetricHistoryEntry.Builder();
            final Iterator<String> value2 = value.fieldNames();
            while (value2.hasNext()) {
                final String fieldName = value2.next();
                final JsonNode fieldValue = value.get(fieldName);
                try {
                    // Field names other than the two known ones fall through the switch and are
                    // ignored; the tree is already fully read, so nothing has to be skipped,
                    // unlike the streaming path.
                    switch (fieldName) {
                        case "timeRecordedUTC":
                            // An explicit JSON null is refused for the primitive timestamp; the
                            // exception is caught below, so the builder keeps its default of 0 and
                            // the loop moves on to the next field.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field timeRecordedUTC can't be null");
                            }
                            builderObj.timeRecordedUTC = SimpleParsers.parsePrimitiveLong(fieldValue);
                            break;
                        case "value":
                            // A JSON null leaves value null here, and the checks after the loop
                            // and in build() then deal with it.
                            builderObj.value = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                    }
                } catch (JsonContractException x) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(x,
                                       fieldName + " failed to parse when parsing MetricHistoryEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builderObj.timeRecordedUTC, this, "timeRecordedUTC");
            // The checks run only after every field is read, because fields can arrive in any
            // order. If value is still null at this point, build() throws from the constructor's
            // Preconditions check.
            JsonParsingUtils.checkNotNull(builderObj.value, this, "value");
            return builderObj.build();
        }

        @Override
        public MetricHistoryEntry parse(final JsonParser parser) throws IOException,
                                                                        JsonParseException,
                                                                        JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object toExclude = typesProxy.beginTrace("MetricHistoryEntry:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(toExclude);
            }
        }

        /**
         * The parser must already sit on the object's START_OBJECT token, or checkEqual fails;
         * tokens are then read until isInsideObject reports that the object has ended.
         */
        private MetricHistoryEntry parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builderObj = new MetricHistoryEntry.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                String fieldName;
                JsonToken fieldToken;
                if (token != JsonToken.FIELD_NAME) {
                    // not a field name, move on to the next token
                } else {
                    fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value token, so that the null checks and
                    // the value parsers see the value and not the name.
                    parser.nextToken();
                    fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "timeRecordedUTC":
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field timeRecordedUTC can't be null");
                                }
                                builderObj.timeRecordedUTC = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            case "value":
                                builderObj.value = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // skipChildren jumps past a nested object or array as a whole and
                                // does nothing for a scalar, so an unknown field of any shape is
                                // consumed and the loop resumes at the next token.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException x) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE
                                .exception(x,
                                           fieldName + " failed to parse when parsing MetricHistoryEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builderObj.timeRecordedUTC, this, "timeRecordedUTC");
            JsonParsingUtils.checkNotNull(builderObj.value, this, "value");
            return builderObj.build();
        }
    }
}

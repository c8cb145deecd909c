/*
 * Holds one device metric (a metricType id, a cadence in milliseconds and a history size) as an
 * immutable value made from a mutable Builder. The nested Parser fills a Builder from JSON, either
 * by streaming tokens or by walking a JsonNode tree. Each run is wrapped in a trace begun and
 * ended on ServiceTypesProxy. A field that fails to parse is reported to the proxy and skipped, so
 * parsing goes on. Only after every key is read does the Parser check id and historySize and hand
 * the Builder to the constructor, which rejects a null id.
 */
package com.amazon.pvsonaractionservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Represents a device metric
 */
public class DeviceMetric {

    public final metricType id;

    /**
     * Stays 0 when the JSON omits cadenceMs or its value fails to parse, because the builder's
     * primitive default is kept.
     */
    public final long cadenceMs;

    public final long historySize;

    /**
     * Create a new DeviceMetric from its builder
     *
     * @param builder        DeviceMetric builder
     */
    public DeviceMetric(final Builder builder) {
        // Guava's checkNotNull throws a NullPointerException with this message, so no DeviceMetric
        // exists without an id; the two longs are copied as given.
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        this.cadenceMs = builder.cadenceMs;
        this.historySize = builder.historySize;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof DeviceMetric)) {
            return false;
        }
        final DeviceMetric that = (DeviceMetric) other;
        // Objects.equal boxes the longs and compares them with Long.equals, so values are
        // compared, not references.
        return  Objects.equal(id, that.id)                          &&
                Objects.equal(cadenceMs, that.cadenceMs)            &&
                Objects.equal(historySize, that.historySize);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal metrics always share a hash,
        // e.g. two metrics with one id, cadenceMs 1000 and historySize 10.
        return Arrays.hashCode(new Object[] { id, cadenceMs, historySize });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        helper.add("id", this.id);
        helper.add("cadenceMs", this.cadenceMs);
        helper.add("historySize", this.historySize);

        return helper.toString();
    }

    /*
     * Parser class for this type.
     */
    public static class Parser extends JacksonJsonParserBase<DeviceMetric> {

        /**
         * Turns the JSON value of id into a metricType constant; both parse paths share it.
         */
        private final EnumParser<metricType> metricTypeParser = new EnumParser<>(metricType.class);

        /**
         * Constructor.
         * @param objectMapper ObjectMapper used to parse the objects.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private DeviceMetric parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new DeviceMetric.Builder();
            // The streaming path needs the caller to leave the parser on the object's START_OBJECT
            // token before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;

            // Reads tokens while JsonValidator.isInsideObject accepts them; any token that is not
            // a field name is passed over, so only keys begin a field.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String key = jp.getCurrentName();

                // Steps from the field name to its value token, which each case below then reads.
                token = jp.nextToken();

                final JsonToken fieldToken = jp.getCurrentToken();

                try {
                    switch (key) {
                        case "id":
                            // A JSON null leaves id null here, and the check after the loop and
                            // the constructor deal with it.
                            builder.id = fieldToken == JsonToken.VALUE_NULL ? null : metricTypeParser.parse(jp);
                            break;
                        case "cadenceMs":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                // A null cannot be held in a long, so it is raised as a contract
                                // error; the catch below only reports it, and cadenceMs keeps its
                                // earlier value, 0 if it was never set.
                                throw new JsonContractException("primitive field cadenceMs can't be null");
                            }
                            builder.cadenceMs = SimpleParsers.parsePrimitiveLong(jp);
                            break;
                        case "historySize":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field historySize can't be null");
                            }
                            builder.historySize = SimpleParsers.parsePrimitiveLong(jp);
                            break;
                        default:
                            // An unknown key has its value skipped, nested object or array
                            // included, so the next token read is the following key or the end of
                            // the object.
                            jp.skipChildren();
                    }
                } catch (final JsonContractException e){
                    // Reports the failed key and carries on with the next one instead of aborting
                    // the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing DeviceMetric so we may drop this from the response (if field was required). " +
                                                          "Will try to continue parsing.");
                }
            }

            // Runs after all keys are read, so a key that appears twice in the stream is judged by
            // its last value.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.historySize, this, "historySize");

            return builder.build();
        }

        @Override
        public DeviceMetric parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace whether parseInternal returns or throws.
            Object traceToken = proxy.beginTrace("DeviceMetric:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Override
        public DeviceMetric parse(final JsonNode tree)
                throws IOException, JsonContractException {

            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = proxy.beginTrace("DeviceMetric:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private DeviceMetric parseInternal(JsonNode tree) throws IOException, JsonContractException {
            // Rejects a tree that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "DeviceMetric");

            final Builder builder = new DeviceMetric.Builder();

            for (final Iterator<String> i = tree.fieldNames(); i.hasNext(); ) {
                final String key = i.next();
                final JsonNode value = tree.get(key);

                try {
                    // Handles fields as the streaming path does, except that unknown keys need no
                    // skipping and simply fall through.
                    switch (key) {
                        case "id":
                            builder.id = value.isNull() ? null : metricTypeParser.parse(value);
                            break;
                        case "cadenceMs":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field cadenceMs can't be null");
                            }
                            builder.cadenceMs = SimpleParsers.parsePrimitiveLong(value);
                            break;
                        case "historySize":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field historySize can't be null");
                            }
                            builder.historySize = SimpleParsers.parsePrimitiveLong(value);
                            break;
                    }
                } catch (final JsonContractException e){
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing DeviceMetric so we may drop this from the response (if field was required). " +
                                                          "Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.historySize, this, "historySize");

            return builder.build();
        }
    }

    /**
     * The parser writes these public fields one by one; build hands them to the constructor, where
     * the id check is made.
     */
    public static class Builder {

        public metricType id;

        public long cadenceMs;

        public long historySize;

        public DeviceMetric build() {
            return new DeviceMetric(this);
        }
    }

}

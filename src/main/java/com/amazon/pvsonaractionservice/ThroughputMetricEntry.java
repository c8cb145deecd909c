/*
 * Represents one throughput sample, a pair of long counts for elapsed milliseconds and bytes
 * received, and converts it to and from JSON. Generator writes the pair as a JSON object. Parser
 * reads it back from either a streaming JsonParser or a JsonNode tree, wrapping each entry point
 * in a trace on the shared ServiceTypesProxy. Parsed values collect in a mutable Builder whose
 * build method calls the private constructor. A null or unparsable field is reported and skipped
 * rather than stopping the parse, and the builder's default of 0 remains for it. Equality, hashing
 * and toString cover both fields.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ThroughputMetricEntry {
    public static class Generator implements JacksonJsonGenerator {
        @Override
        public void generate(Object value, JsonGenerator generator) throws IOException {
            // The cast throws ClassCastException for any other type. A null value gets past the
            // cast but fails with NullPointerException on the first field read.
            ThroughputMetricEntry cast = (ThroughputMetricEntry) value;
            // Writes one object with elapsedTimeMs first and bytesReceived second, each value
            // emitted by generatePrimitiveLong.
            generator.writeStartObject();
            generator.writeFieldName("elapsedTimeMs");
            SimpleGenerators.generatePrimitiveLong(cast.elapsedTimeMs, generator);
            generator.writeFieldName("bytesReceived");
            SimpleGenerators.generatePrimitiveLong(cast.bytesReceived, generator);
            generator.writeEndObject();
        }
}

    /**
     * Holds no state of its own, and each parse call uses a fresh Builder, so one instance can be
     * reused.
     */
    public static class Parser extends JacksonJsonParserBase<ThroughputMetricEntry> {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public ThroughputMetricEntry parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object trace = proxy.beginTrace("ThroughputMetricEntry:Parse");
            try {
                return this.parseInternal(jp);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        private ThroughputMetricEntry parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: jp is already positioned on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;
            while (true) {
                token = jp.nextToken();
                // The loop finishes at the first token isInsideObject rejects.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only field names are acted on. Other tokens are passed over until the next name
                // appears.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves from the name onto its value, so the null test and parsePrimitiveLong both
                // see the value.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    // Maps the name to 0 or 1, or leaves -1 for an unknown name, and the second
                    // switch acts on that index.
                    int hash = -1;
                    switch (fieldName) {
                        case "elapsedTimeMs":
                            hash = 0;
                            break;
                        case "bytesReceived":
                            hash = 1;
                            break;
                    }
                    switch (hash) {
                        case 0: {
                            // A long cannot hold null, so an explicit null is treated as a
                            // contract violation. It is thrown here and caught below, leaving the
                            // field as it was.
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field elapsedTimeMs can't be null");
                            }
                            // For a repeated key, the last successfully parsed value is the one
                            // kept.
                            builder.elapsedTimeMs = SimpleParsers.parsePrimitiveLong(jp);
                            break;
                        }
                        case 1: {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field bytesReceived can't be null");
                            }
                            builder.bytesReceived = SimpleParsers.parsePrimitiveLong(jp);
                            break;
                        }
                        default: {
                            // Unknown fields are skipped including any nested objects or arrays,
                            // and the loop continues with the next token.
                            jp.skipChildren();
                            continue;
                        }
                    }
                }
                catch (JsonContractException jcex) {
                    // The failure is logged with the field name and swallowed. For
                    // {"elapsedTimeMs":null,"bytesReceived":2048}, the elapsedTimeMs failure is
                    // logged and the builder ends with 0 and 2048.
                    final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    final JsonContractException ex = jcex;
                    final StringBuilder sb = new StringBuilder();
                    sb.append(fieldName);
                    sb.append(" failed to parse when parsing ThroughputMetricEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                    instance.exception(ex, sb.toString());
                }
            }
            // The longs are boxed for these checks. A field that never arrived, or was skipped
            // after a failure, still holds the builder's default 0.
            JsonParsingUtils.checkNotNull(builder.elapsedTimeMs, this, "elapsedTimeMs");
            JsonParsingUtils.checkNotNull(builder.bytesReceived, this, "bytesReceived");
            return builder.build();
        }

        @Override
        public ThroughputMetricEntry parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("ThroughputMetricEntry:ParseTree");
            try {
                return this.parseInternal(node);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        private ThroughputMetricEntry parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // The node must be a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ThroughputMetricEntry");
            final Builder builder = new Builder();
            Iterator<String> fieldNames;
            String fieldName;
            JsonNode fieldNode;
            // Iterates the object's field names and fetches each value by name.
            for (fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                fieldName = fieldNames.next();
                fieldNode = node.get(fieldName);
                try {
                    int hash = -1;
                    // Matches on fieldName.hashCode() first and then confirms with equals. A
                    // different name that shares a case value keeps index -1 and is ignored.
                    switch (fieldName.hashCode()) {
                        case 2034372079:
                            if (fieldName.equals("elapsedTimeMs")) {
                                hash = 0;
                            }
                            break;
                        case 941519724:
                            if (fieldName.equals("bytesReceived")) {
                                hash = 1;
                            }
                            break;
                    }
                    // There is no default case: unknown names need no skipping in a tree, so they
                    // simply fall through.
                    switch (hash) {
                        case 0: {
                            // Same rule as the stream path: null for a primitive throws, is caught
                            // below, and leaves the builder value untouched.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field elapsedTimeMs can't be null");
                            }
                            builder.elapsedTimeMs = SimpleParsers.parsePrimitiveLong(fieldNode);
                            break;
                        }
                        case 1: {
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field bytesReceived can't be null");
                            }
                            builder.bytesReceived = SimpleParsers.parsePrimitiveLong(fieldNode);
                            break;
                        }
                    }
                }
                catch (JsonContractException jcex) {
                    final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    final JsonContractException ex = jcex;
                    final StringBuilder sb = new StringBuilder();
                    sb.append(fieldName);
                    sb.append(" failed to parse when parsing ThroughputMetricEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                    instance.exception(ex, sb.toString());
                }
            }
            JsonParsingUtils.checkNotNull(builder.elapsedTimeMs, this, "elapsedTimeMs");
            JsonParsingUtils.checkNotNull(builder.bytesReceived, this, "bytesReceived");
            return builder.build();
        }
    }

    /**
     * Both fields start at 0. build copies whatever they hold, since nothing here checks ranges or
     * signs.
     */
    public static class Builder
    {
        public long elapsedTimeMs;
        public long bytesReceived;


        public ThroughputMetricEntry build() {
            return new ThroughputMetricEntry(this);
        }
    }

    public final long elapsedTimeMs;
    public final long bytesReceived;
    /**
     * Copies both values. Unlike the string-based types in this package, no null check is possible
     * or needed for primitives.
     */
    private ThroughputMetricEntry(final Builder builder) {
        this.elapsedTimeMs = builder.elapsedTimeMs;
        this.bytesReceived = builder.bytesReceived;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ThroughputMetricEntry)) {
            return false;
        }
        final ThroughputMetricEntry throughputMetricEntry = (ThroughputMetricEntry)obj;
        // Objects.equal boxes each long and compares by value, so two entries with the same pair
        // of numbers are equal.
        return Objects.equal(this.elapsedTimeMs, throughputMetricEntry.elapsedTimeMs) && Objects.equal(this.bytesReceived, throughputMetricEntry.bytesReceived);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper info = MoreObjects.toStringHelper(this);
        info.add("elapsedTimeMs", this.elapsedTimeMs);
        info.add("bytesReceived", this.bytesReceived);
        // Produces ThroughputMetricEntry{elapsedTimeMs=..., bytesReceived=...} in field order.
        return info.toString();
    }

    @Override
    public int hashCode() {
        // Field order matters. For elapsedTimeMs 1 and bytesReceived 2 the result is 31*(31*1+1)+2
        // = 994, while swapping the values gives 31*(31*1+2)+1 = 1024.
        return Arrays.hashCode(new Object[] { this.elapsedTimeMs, this.bytesReceived });
    }

}

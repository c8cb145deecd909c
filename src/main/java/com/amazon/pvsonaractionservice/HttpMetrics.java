/*
 * Holds one set of HTTP transfer measurements as an immutable value and converts it to and from
 * JSON: bytes acquired, the times to the first and last byte in milliseconds, and an optional
 * throughput history. Callers fill the public fields of Builder and call build, and the
 * constructor wraps a null history as an absent Optional. Generator writes the object, using a
 * list generator for the history entries. Parser reads it either from a streaming JsonParser or
 * from a JsonNode tree, inside a trace span. When a single field breaks the JSON contract, Parser
 * logs the failure through ServiceTypesProxy and keeps reading instead of stopping.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListGenerator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class HttpMetrics {

    public final long bytesAcquired;

    /**
     * Absent when the builder's list was null: the JSON left the key out, gave it as null, or its
     * list failed to parse.
     */
    public final Optional<ImmutableList<ThroughputMetricEntry>> throughputHistory;

    /**
     * Millisecond timings, like bytesAcquired, are plain longs that stay zero when the builder
     * never set them, for example when the JSON lacked the key.
     */
    public final long timeToFirstByteMs;

    public final long timeToLastByteMs;

    public HttpMetrics(Builder builder) {
        // Optional.fromNullable turns a null list into absent, so equals, hashCode and the
        // generator test for presence rather than for null.
        this.throughputHistory = Optional.fromNullable(builder.throughputHistory);

        this.timeToFirstByteMs = builder.timeToFirstByteMs;

        this.timeToLastByteMs = builder.timeToLastByteMs;

        this.bytesAcquired = builder.bytesAcquired;
    }

    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof HttpMetrics)) {
            return false;
        }

        final HttpMetrics that = (HttpMetrics) other;

        // Objects.equal boxes the longs and compares them by value, so two instances match when
        // all four fields match; two absent histories count as equal.
        return
            Objects.equal(this.throughputHistory, that.throughputHistory) &&
            Objects.equal(this.timeToFirstByteMs, that.timeToFirstByteMs) &&
            Objects.equal(this.timeToLastByteMs, that.timeToLastByteMs) &&
            Objects.equal(this.bytesAcquired, that.bytesAcquired);
    }

    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances always get equal
        // hash codes.
        return Arrays.hashCode(new Object[] {
            this.throughputHistory,
            this.timeToFirstByteMs,
            this.timeToLastByteMs,
            this.bytesAcquired});
    }

    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);

        stringHelper.add("throughputHistory", this.throughputHistory);
        stringHelper.add("timeToFirstByteMs", this.timeToFirstByteMs);
        stringHelper.add("timeToLastByteMs", this.timeToLastByteMs);
        stringHelper.add("bytesAcquired", this.bytesAcquired);

        return stringHelper.toString();
    }

    public static class Generator implements JacksonJsonGenerator<HttpMetrics> {
        /**
         * Built once per Generator by wrapping an entry generator, so the history is written as a
         * JSON array of entry objects.
         */
        public final ListGenerator<ThroughputMetricEntry> mthroughputMetricEntryListGenerator;

        public Generator() {
            final ThroughputMetricEntry.Generator mthroughputMetricEntryGenerator = new ThroughputMetricEntry.Generator();
            mthroughputMetricEntryListGenerator = new ListGenerator<ThroughputMetricEntry>(mthroughputMetricEntryGenerator);
        }

        @Override
        public void generate(final HttpMetrics objectToSerialize, final JsonGenerator generator) throws IOException {
            generator.writeStartObject();

            // An absent history writes no key at all rather than a JSON null. The three longs that
            // follow are always written, in this fixed order.
            if (objectToSerialize.throughputHistory.isPresent()) {
                generator.writeFieldName("throughputHistory");
                mthroughputMetricEntryListGenerator.generate(objectToSerialize.throughputHistory.get(), generator);
            }

            generator.writeFieldName("timeToFirstByteMs");
            SimpleGenerators.generatePrimitiveLong(objectToSerialize.timeToFirstByteMs, generator);

            generator.writeFieldName("timeToLastByteMs");
            SimpleGenerators.generatePrimitiveLong(objectToSerialize.timeToLastByteMs, generator);

            generator.writeFieldName("bytesAcquired");
            SimpleGenerators.generatePrimitiveLong(objectToSerialize.bytesAcquired, generator);

            generator.writeEndObject();
        }
    }

    public static class Parser extends JacksonJsonParserBase<HttpMetrics> {

        /**
         * Built in the constructor from an entry parser that shares this parser's ObjectMapper.
         */
        private final ListParser<ThroughputMetricEntry> mthroughputMetricEntryListParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);

            final ThroughputMetricEntry.Parser mthroughputMetricEntryParser = new ThroughputMetricEntry.Parser(objectMapper);
            mthroughputMetricEntryListParser = ListParser.newParser(mthroughputMetricEntryParser);
        }

        @Override
        public HttpMetrics parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The span is ended in finally, so it closes whether parsing returns or throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object span = proxy.beginTrace("HttpMetrics:Parse");
            try  {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(span);
            }
        }

        @Override
        public HttpMetrics parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object span = proxy.beginTrace("HttpMetrics:ParseTree");
            try  {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(span);
            }
        }

        private HttpMetrics parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any builder is made.
            JsonParsingUtils.throwIfNotObject(tree, "HttpMetrics");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
            	final String fieldName = fieldNames.next();
            	final JsonNode subtree = tree.get(fieldName);
            	try {
	                switch (fieldName) {
		                case "throughputHistory": {
		                    builder.throughputHistory = subtree.isNull() ? null : mthroughputMetricEntryListParser.parse(subtree);
		                    break;
		                }

		                case "timeToFirstByteMs": {
		                    // The null throws, but the catch below logs it and moves on, so the
		                    // field keeps its earlier value, or zero if it was never set. For
		                    // example, {"timeToFirstByteMs":null,"bytesAcquired":5} yields a
		                    // first-byte time of 0 and 5 bytes.
		                    if (subtree.isNull()) {
		                        throw new JsonContractException("primitive field timeToFirstByteMs can't be null");
		                    }
		                    builder.timeToFirstByteMs = SimpleParsers.parsePrimitiveLong(subtree);
		                    break;
		                }

		                case "timeToLastByteMs": {
		                    if (subtree.isNull()) {
		                        throw new JsonContractException("primitive field timeToLastByteMs can't be null");
		                    }
		                    builder.timeToLastByteMs = SimpleParsers.parsePrimitiveLong(subtree);
		                    break;
		                }

		                case "bytesAcquired": {
		                    if (subtree.isNull()) {
		                        throw new JsonContractException("primitive field bytesAcquired can't be null");
		                    }
		                    builder.bytesAcquired = SimpleParsers.parsePrimitiveLong(subtree);
		                    break;
		                }

		                // Keys not named above are ignored; the tree already holds their values,
		                // so nothing needs consuming.
		                default: {
		                    break;
		                }
	                }
	            } catch (final JsonContractException e) {
	                // Logging and continuing lets one bad field fail while the rest of the object
	                // is still read; the failed field keeps the value it had before this key.
	                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing HttpMetrics so we may drop this from the response (if field was required). Will try to continue parsing.");
	            }
            }

            JsonParsingUtils.checkNotNull(builder.timeToFirstByteMs, this, "timeToFirstByteMs");
            JsonParsingUtils.checkNotNull(builder.timeToLastByteMs, this, "timeToLastByteMs");
            JsonParsingUtils.checkNotNull(builder.bytesAcquired, this, "bytesAcquired");
            return builder.build();
        }

        private HttpMetrics parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on the object's START_OBJECT token; the loop then moves
            // forward one token at a time until the object ends.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                JsonToken token = jp.getCurrentToken();
                // Only field names start a case; other tokens met inside the object are passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so token holds the value's type for
                // the null checks, and the value parsers read from that position.
                jp.nextToken();
                token = jp.getCurrentToken();
                try {
	                switch (fieldName) {
		                case "throughputHistory": {
			                // If a key repeats, the later value overwrites the earlier one,
			                // because each case simply assigns the builder field.
			                builder.throughputHistory = token == JsonToken.VALUE_NULL ? null : mthroughputMetricEntryListParser.parse(jp);
			                break;
		                }

		                case "timeToFirstByteMs": {
			                if (token == JsonToken.VALUE_NULL) {
			                    throw new JsonContractException("primitive field timeToFirstByteMs can't be null");
			                }
		                    builder.timeToFirstByteMs = SimpleParsers.parsePrimitiveLong(jp);
		                    break;
		                }

		                case "timeToLastByteMs": {
			                if (token == JsonToken.VALUE_NULL) {
			                    throw new JsonContractException("primitive field timeToLastByteMs can't be null");
			                }
		                    builder.timeToLastByteMs = SimpleParsers.parsePrimitiveLong(jp);
		                    break;
		                }

		                case "bytesAcquired": {
			                if (token == JsonToken.VALUE_NULL) {
			                    throw new JsonContractException("primitive field bytesAcquired can't be null");
			                }
		                    builder.bytesAcquired = SimpleParsers.parsePrimitiveLong(jp);
		                    break;
		                }

		                default: {
		                    // Skips the whole nested object or array under an unknown key, so the
		                    // next loop step lands on the following field name; for a scalar value
		                    // skipChildren does nothing.
		                    jp.skipChildren();
		                    break;
		                }
	                }
	            } catch (final JsonContractException e) {
	                // Only JsonContractException is caught here, so an IOException or
	                // JsonParseException still ends the whole parse.
	                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing HttpMetrics so we may drop this from the response (if field was required). Will try to continue parsing.");
	            }
            }

            JsonParsingUtils.checkNotNull(builder.timeToFirstByteMs, this, "timeToFirstByteMs");

            JsonParsingUtils.checkNotNull(builder.timeToLastByteMs, this, "timeToLastByteMs");

            JsonParsingUtils.checkNotNull(builder.bytesAcquired, this, "bytesAcquired");

            return builder.build();
        }
    }

    /**
     * A mutable holder that checks nothing. Its longs start at zero and its list at null, which is
     * how missing JSON keys become zero timings and an absent history.
     */
    public static class Builder {

        public ImmutableList<ThroughputMetricEntry> throughputHistory;

        public long timeToFirstByteMs;

        public long timeToLastByteMs;

        public long bytesAcquired;

        /**
         * Each call builds a new instance from the current field values, so one Builder can yield
         * several objects.
         */
        public HttpMetrics build() {
            return new HttpMetrics(this);
        }
    }
}

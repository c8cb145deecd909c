/*
 * Holds a list of MetricHistoryEntry values, a cadenceMs count and a metricType id, and converts
 * them to and from JSON. A Builder collects the fields, and the private constructor rejects a null
 * history or id while cadenceMs defaults to 0. The Parser fills the Builder from either a Jackson
 * tree node or a streaming JsonParser, using a list parser built on MetricHistoryEntry.Parser and
 * an enum parser for id. Both paths report per-field contract errors to the ServiceTypesProxy
 * singleton and keep going. The Generator writes the three fields back with the matching entry and
 * enum generators.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class MetricHistory {

    /**
     * Each element is a MetricHistoryEntry. Because the list is immutable, its contents cannot
     * change after construction. The list is never null, and an empty list is allowed.
     */
    public final ImmutableList<MetricHistoryEntry> history;
    
    /**
     * A primitive, so it is 0 when the JSON omits it. No range check is applied.
     */
    public final long cadenceMs;
    
    /**
     * Never null after construction.
     */
    public final metricType id;
    
    /**
     * @param builder Builder which contains all parameters for this constructor.
     */
    private MetricHistory(Builder builder) {
        // Both reference fields go through Preconditions.checkNotNull, which throws
        // NullPointerException with the field name in its message. cadenceMs needs no such check
        // because it is a primitive.
        ImmutableList<MetricHistoryEntry> history = builder.history;
        Preconditions.checkNotNull(history, "Unexpected null field: history");
        this.history = history;
        this.cadenceMs = builder.cadenceMs;
        metricType id = builder.id;
        Preconditions.checkNotNull(id, "Unexpected null field: id");
        this.id = id;
    }

    /**
     * Builder for {@link MetricHistory}.
     */
    public static class Builder {
        public long cadenceMs;
        /**
         * These must be set before build(). A null history or id makes build() throw, while an
         * unset cadenceMs becomes 0.
         */
        public ImmutableList<MetricHistoryEntry> history;
        public metricType id;

        /**
         * Creates a new instance of the object this builds.
         */
        public MetricHistory build() {
            return new MetricHistory(this);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) { return true; }
        if (!(o instanceof MetricHistory)) { return false; }

        final MetricHistory other = (MetricHistory)o;
        // All three fields must match. history is compared element by element in order, as the
        // List contract requires, so the same entries in a different order are not equal.
        return
            true &&
                Objects.equal(history, other.history) &&
                Objects.equal(cadenceMs, other.cadenceMs) &&
                Objects.equal(id, other.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, with cadenceMs boxed, which keeps
        // hashCode consistent with equals.
        return Arrays.hashCode(new Object[]{
            history,
            Long.valueOf(cadenceMs),
            id});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("history", history)
            .add("cadenceMs", cadenceMs)
            .add("id", id)
            .toString();
    }

    
    
    public static class Parser extends JacksonJsonParserBase<MetricHistory> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // The list parser wraps a MetricHistoryEntry.Parser that shares this ObjectMapper, so
            // each element of history is parsed the way a standalone entry would be.
            mMetricHistoryHistoryListParser = ListParser.newParser(new MetricHistoryEntry.Parser(objectMapper));
        }

        private final ListParser<MetricHistoryEntry> mMetricHistoryHistoryListParser;
        
        /**
         * Turns the id value into a metricType constant. Both parse paths use it.
         */
        private final EnumParser<metricType> mmetricTypeParser = new EnumParser<>(metricType.class);
        

        @Override
        public MetricHistory parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ended in the finally block even when parsing throws, so every trace begun here is
            // closed.
            Object trace = proxy.beginTrace("MetricHistory:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public MetricHistory parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("MetricHistory:Parse");

            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private MetricHistory parseInternal(final JsonNode node)
            throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "MetricHistory");

            final Builder builder = new Builder();

            for (Iterator<String> iter = node.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                final JsonNode fieldNode = node.get(fieldName);

                // switch statement
                //     -- allows us to encapsulate common per-case logic in the wrapping try/catch
                //     -- field names that are not listed here are ignored
                try {
                    switch (fieldName) {

                        // ------ COMPLEX --------
                        case "history":
                            // A JSON null history leaves the field null, and the checks after the
                            // loop and the constructor then reject it.
                            builder.history = fieldNode.isNull() ? null :
                                mMetricHistoryHistoryListParser.parse(fieldNode);
                            break;

                        // ---------- SIMPLE ---------
                        case "cadenceMs":
                            // A null cadence throws here and is caught below. Parsing goes on, and
                            // cadenceMs keeps its prior value, which is 0 if nothing set it.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field cadenceMs can't be null");
                            } else {
                                builder.cadenceMs = SimpleParsers.parsePrimitiveLong(fieldNode);
                            }
                            break;

                        // ------ ENUM ---------
                        case "id":
                            // A null id leaves the field null, so the build after the loop fails
                            // on it.
                            builder.id = fieldNode.isNull() ? null : mmetricTypeParser.parse(fieldNode);
                            break;

                    }
                } catch (JsonContractException ex) {
                    // Reports the failing field and continues with the next one, leaving that
                    // builder field as it was.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        fieldName +
                            " failed to parse when parsing MetricHistory so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // ------ COMPLEX ---------
            JsonParsingUtils.checkNotNull(builder.history, this, "history");

            // ---------- SIMPLE ---------
            JsonParsingUtils.checkNotNull(builder.cadenceMs, this, "cadenceMs");

            // ------ ENUM ---------
            JsonParsingUtils.checkNotNull(builder.id, this, "id");

            // If history or id is still null here, build() throws NullPointerException. With both
            // missing, history is checked first in the constructor, so its message is the one
            // seen.
            return builder.build();
        }
        
        /**
         * Streaming path. The parser must be on the object's START_OBJECT on entry, and the loop
         * consumes tokens up to that object's end.
         */
        private MetricHistory parseInternal(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            String fieldName;
            JsonToken currentToken;

            // and check that it's not getting here by an unexpected token
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // now on START_OBJECT
            // move to next token, assumed to be FIELD_NAME or END_OBJECT
            // due to previous validation, we will end when currentToken is END_OBJECT
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {

                // first time, should be on first FIELD_NAME
                currentToken = jsonParser.getCurrentToken();

                // if not a field-name, move along
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                fieldName = jsonParser.getCurrentName();
                // Steps from the key onto its value token, which each case tests for VALUE_NULL
                // before parsing.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();

                // switch statement
                //     -- allows us to encapsulate common per-case logic in the wrapping try/catch
                //     -- for field names that are not listed here, we will skip them in the default case
                try {
                    switch (fieldName) {

                        // ------ COMPLEX ---------
                        case "history":
                            // The list parser starts reading at the current token, which is the
                            // start of the history value.
                            builder.history = currentToken == JsonToken.VALUE_NULL ?
                                null : mMetricHistoryHistoryListParser.parse(jsonParser);
                            break;

                        // ---------- SIMPLE ---------
                        case "cadenceMs":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field cadenceMs can't be null");
                            } else {
                                builder.cadenceMs = SimpleParsers.parsePrimitiveLong(jsonParser);
                            }
                            break;

                        // ------ ENUM ---------
                        case "id":
                            // A null id stays null and is rejected when the object is built after
                            // the loop.
                            builder.id = currentToken == JsonToken.VALUE_NULL ?
                                null : mmetricTypeParser.parse(jsonParser);
                            break;

                        // skipChildren consumes a nested object or array so the next nextToken
                        // reaches the following key. For a scalar value it does nothing.
                        default:
                            // skip the value of an unknown field
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        fieldName +
                            " failed to parse when parsing MetricHistory so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // ------ COMPLEX ---------
            JsonParsingUtils.checkNotNull(builder.history, this, "history");

            // ---------- SIMPLE ---------
            JsonParsingUtils.checkNotNull(builder.cadenceMs, this, "cadenceMs");

            // ------ ENUM ---------
            JsonParsingUtils.checkNotNull(builder.id, this, "id");

            // Runs the same constructor checks as the tree path, so a missing history or id throws
            // here.
            return builder.build();
        }
    }

    // ---------- GENERATORS ------------

    public static class Generator implements JacksonJsonGenerator {
        /**
         * Writes each entry with MetricHistoryEntry.Generator, mirroring the list parser used on
         * input. This field and the enum generator are created once for each Generator instance.
         */
        public final ListGenerator<MetricHistoryEntry>
            mMetricHistoryHistoryListGenerator = new ListGenerator<>(new MetricHistoryEntry.Generator());
            
        public final EnumGenerator<metricType> mmetricTypeGenerator = EnumGenerator.newGenerator();

        /** Default constructor for the generator. */
        public Generator() { }

        @Override
        public void generate(Object object, JsonGenerator jsonGenerator) throws IOException {
            // Any argument that is not a MetricHistory makes this cast throw ClassCastException.
            final MetricHistory obj = (MetricHistory)object;

            // Fields are written in the fixed order history, cadenceMs, id. The Parser matches by
            // name, so it accepts them in any order.
            jsonGenerator.writeStartObject();

            // ------ COMPLEX ----------
            jsonGenerator.writeFieldName("history");
            // Any MetricHistory has passed the constructor's null checks, so both reference
            // generators here receive non-null values.
            mMetricHistoryHistoryListGenerator.generate(obj.history, jsonGenerator);

            // ---------- SIMPLE ----------
            jsonGenerator.writeFieldName("cadenceMs");
            // Written under the same key the Parser matches. A value of 0 is written like any
            // other number, so an unset cadence cannot be told apart from an explicit 0.
            SimpleGenerators.generatePrimitiveLong(obj.cadenceMs, jsonGenerator);

            // ------ ENUM ----------
            jsonGenerator.writeFieldName("id");
            mmetricTypeGenerator.generate(obj.id, jsonGenerator);

            jsonGenerator.writeEndObject();
        }
    }
    
}

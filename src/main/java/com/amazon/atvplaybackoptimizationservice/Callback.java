/*
 * Holds an optional URL and a delay in milliseconds, both read from a JSON object. The nested
 * Parser builds it either from a streaming JsonParser or from an already-read JsonNode tree. Both
 * paths fill a mutable Builder one field at a time and then pass it to the constructor. If a field
 * throws JsonContractException, the error is reported to the ServiceTypesProxy singleton and
 * parsing continues with the remaining fields. equals, hashCode and toString all cover the same
 * two fields.
 */
package com.amazon.atvplaybackoptimizationservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import java.util.Iterator;

public class Callback {
    public final Optional<String> url;
    /**
     * Primitive, so a missing or unparseable delayMillis still yields a value: whatever the
     * builder holds, which is 0 unless an earlier occurrence of the field set it.
     */
    public final long delayMillis; // required long
    
    public Callback(final Builder builder) {
        this.delayMillis = builder.delayMillis;
        // A null url in the builder becomes Optional.absent(), so readers of this field get an
        // Optional rather than null.
        this.url = Optional.fromNullable(builder.url);
    }
    
    /**
     * Mutable holder filled by the parser. Fields left unset stay null or 0, and the constructor
     * decides how to store them.
     */
    public static class Builder {
        public String url;
        public long delayMillis; // required long
    }
    
    public static class Parser extends JacksonJsonParserBase<Callback> {
        /**
         * One shared string parser, reused for every url value this Parser reads.
         */
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
        
        public Parser(final ObjectMapper mapper) {
            super(mapper); 
        }
        
        /**
         * Streaming entry point. endTrace is in finally, so the trace closes even when parsing
         * throws.
         */
        @Override
        public Callback parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timer = proxy.beginTrace("Callback:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(timer);
            }
        }
        
        /**
         * Tree entry point. It is traced like the streaming overload but under its own name, so
         * the two paths can be told apart.
         */
        @Override 
        public Callback parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timer = proxy.beginTrace("Callback:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(timer);
            }
        }
        
        private Callback parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node first, so the loop below only walks object fields.
            JsonParsingUtils.throwIfNotObject(node, "Callback");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Values are looked up by name. An unknown field falls to the default case, and
                // nothing has to be skipped as it does on the streaming path.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "url":
                        builder.url = fieldValue.isNull() ? null : stringParser.parse(fieldValue);
                        break;
                    case "delayMillis":
                        // A JSON null cannot be stored in a long, so it becomes a contract error.
                        // The catch below reports it and delayMillis keeps its current value.
                        if (fieldValue.isNull()) {
                            throw new JsonContractException("primitive field delayMillis can't be null");
                        }
                        builder.delayMillis = SimpleParsers.parsePrimitiveLong(fieldValue);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is absorbed here; IOException still propagates.
                    // For example, {"delayMillis": null, "url": "x"} yields a Callback with url
                    // present and delayMillis 0.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Callback so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new Callback(builder);
        }
        
        private Callback parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already sit on START_OBJECT. Each nextToken below then moves forward
            // through this object's tokens.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            while (true) {
                final JsonToken token = parser.nextToken();
                // The loop ends at the first token that isInsideObject rejects.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                
                // Only a field name begins a field; any other token at this level is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();
                // Moves from the field name to its value, so curToken and the value parsers see
                // the value itself.
                parser.nextToken();
                try {
                    final JsonToken curToken = parser.getCurrentToken();
                    switch (fieldName) {
                    case "url":
                        builder.url = curToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                        break;
                    case "delayMillis":
                        if (curToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field delayMillis can't be null");
                        }
                        // If delayMillis appears twice in the stream, the later value overwrites
                        // the earlier one.
                        builder.delayMillis = SimpleParsers.parsePrimitiveLong(parser);
                        break;
                    default:
                        // For an unknown field, skips a nested object or array as a whole, so its
                        // inner field names are not read as this object's fields. For a scalar
                        // value it does nothing.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Callback so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new Callback(builder);
        }
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Callback)) {
            return false;
        }
        
        final Callback other = (Callback) obj;
        // Objects.equal boxes delayMillis to Long, so equal numbers compare equal. The url fields
        // are compared as Optionals.
        return Objects.equal(this.delayMillis, other.delayMillis)
                && Objects.equal(this.url, other.url);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two methods consistent.
        return Arrays.hashCode(new Object[] {
                this.delayMillis,
                this.url
        });
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("delayMillis", this.delayMillis);
        helper.add("url", this.url);
        return helper.toString();
    }
}

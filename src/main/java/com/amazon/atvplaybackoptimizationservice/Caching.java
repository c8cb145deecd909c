/*
 * Holds a single cache lifetime, timeToLiveMillis, read from a JSON object either as a Jackson
 * tree or from a streaming JsonParser. Both parse paths match the field name, reject a JSON null
 * because the value is a primitive long, and fill a Builder that the private constructor copies.
 * Nothing is checked at the end, so a missing or failed timeToLiveMillis leaves the Java default
 * 0. Parse failures are logged and skipped. Each public parse is traced, and the trace is closed
 * in finally.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Caching {
    /**
     * Holds 0 when the JSON lacked the key or its value failed to parse, since the Builder's long
     * starts at 0 and no required check exists.
     */
    public final long timeToLiveMillis;
    
    private Caching(Caching.Builder builder) {
        this.timeToLiveMillis = builder.timeToLiveMillis;
    }
    
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Caching)) {
            return false;
        }
        Caching other = (Caching)obj;
        // Objects.equal boxes both longs and compares them by value, so 5000 equals 5000.
        return Objects.equal(this.timeToLiveMillis, other.timeToLiveMillis);
    }
    
    public int hashCode() {
        // Boxes the long into a one-element array, so two Caching objects that equals treats as
        // equal get the same hash.
        return Arrays.hashCode(new Object[] { this.timeToLiveMillis });
    }
    
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("timeToLiveMillis", this.timeToLiveMillis);
        return helper.toString();
    }
    
    public static class Builder {
        /**
         * A primitive with default 0, so unlike a String field it cannot record that the value was
         * absent.
         */
        public long timeToLiveMillis;
    }
    
    public static class Parser extends JacksonJsonParserBase<Caching> {
        
        public Parser(ObjectMapper mapper) {
            super(mapper);
        }
        
        /**
         * Tree path: the node must be a JSON object, and keys other than timeToLiveMillis are
         * ignored.
         */
        private Caching parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Caching");
            Caching.Builder builder = new Caching.Builder();
            Iterator fields = node.fieldNames();
            
            while (fields.hasNext()) {
                String fieldName = (String)fields.next();
                JsonNode field = node.get(fieldName);
                
                try {
                    byte fieldIndex = -1;
                    // The hash switch narrows the candidates and the equals test confirms the
                    // exact name. Only "timeToLiveMillis" gets index 0; any other key stays at -1.
                    switch (fieldName.hashCode()) {
                        case 193592986:
                            if (fieldName.equals("timeToLiveMillis")) {
                                fieldIndex = 0;
                            }
                    }
                    
                    switch (fieldIndex) {
                        case 0:
                            // A long cannot hold null, so a JSON null becomes an exception, which
                            // the catch below logs while the builder keeps 0. For example,
                            // {"timeToLiveMillis": null} yields a Caching with timeToLiveMillis 0.
                            if (field.isNull()) {
                                throw new JsonContractException(
                                        "primitive field timeToLiveMillis can\'t be null");
                            }
                            
                            builder.timeToLiveMillis = SimpleParsers.parsePrimitiveLong(field);
                            break;
                        // An unknown key needs nothing skipped in a tree, so the loop simply moves
                        // to the next key.
                        default:
                            continue;
                    }
                } catch (JsonContractException e) {
                    // Failures are logged rather than thrown, so a Caching is still built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "" + fieldName +
                                                                               " failed to parse when parsing Caching so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new Caching(builder);
        }
        
        public Caching parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object timerToken = tracer.beginTrace("Caching:Parse");
            
            try {
                return this.parseInternal(parser);
            } finally {
                tracer.endTrace(timerToken);
            }
        }
        
        public Caching parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object timerToken = tracer.beginTrace("Caching:ParseTree");
            
            try {
                return this.parseInternal(node);
            } finally {
                tracer.endTrace(timerToken);
            }
        }
        
        /**
         * Streaming path: the parser must be on START_OBJECT. It returns as soon as the tokens
         * leave the object, with no required-field check.
         */
        private Caching parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Caching.Builder builder = new Caching.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            while (true) {
                JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    return new Caching(builder);
                }
                
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Steps onto the value so token1 can be tested for VALUE_NULL before the long
                    // is read.
                    parser.nextToken();
                    JsonToken token1 = parser.getCurrentToken();
                    
                    try {
                        byte fieldIndex = -1;
                        switch (fieldName.hashCode()) {
                            case 193592986:
                                if (fieldName.equals("timeToLiveMillis")) {
                                    fieldIndex = 0;
                                }
                        }
                        
                        switch (fieldIndex) {
                            case 0:
                                if (token1 == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException(
                                            "primitive field timeToLiveMillis can\'t be null");
                                }
                                
                                builder.timeToLiveMillis = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            // For an unknown name, skipChildren consumes a nested object or array,
                            // so the next token read is the following field name or the end of the
                            // object.
                            default:
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A failed field is only logged, and reading continues with the next
                        // token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "" + fieldName +
                                                                                   " failed to parse when parsing Caching so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }
    }
}

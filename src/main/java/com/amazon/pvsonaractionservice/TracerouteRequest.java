/*
 * Holds the settings for one traceroute as an immutable value and converts it to and from JSON.
 * The settings are the protocol, target host, IP-version preference, two timeout values, a hop
 * limit and a retry count. Parser reads either a streaming JsonParser or a JsonNode tree, fills a
 * mutable Builder field by field, and hands it to the private constructor, which rejects a null
 * protocol, host or ipVersionPreference. Generator writes the same seven keys that Parser's switch
 * recognises, so its output parses back into an equal object. equals, hashCode and toString all
 * cover the same seven fields.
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

/**
 * Instances are made only through the private constructor, so protocol, host and
 * ipVersionPreference are never null in any instance. The numeric fields get no range check and
 * may be zero or negative.
 */
public class TracerouteRequest {

    public final tracerouteProtocols protocol;
    public final long globalTimeoutMs;
    public final int maximumHop;
    public final long hopTimeoutMs;
    public final String host;
    public final int retries;
    public final tracerouteIpVersions ipVersionPreference;

    /**
     * Copies the Builder's fields. Guava's Preconditions.checkNotNull throws NullPointerException
     * with the given message when a reference field is null, so a Builder missing any of the three
     * reference fields cannot produce an instance. The numeric fields are copied as they are, and
     * are 0 if they were never set.
     */
    private TracerouteRequest(Builder builder) {
        protocol = Preconditions.checkNotNull(builder.protocol, "Unexpected null field: protocol");
        globalTimeoutMs = builder.globalTimeoutMs;
        maximumHop = builder.maximumHop;
        hopTimeoutMs = builder.hopTimeoutMs;
        host = Preconditions.checkNotNull(builder.host, "Unexpected null field: host");
        retries = builder.retries;
        ipVersionPreference = Preconditions.checkNotNull(builder.ipVersionPreference, "Unexpected null field: ipVersionPreference");
    }


    // ==== Methods from java.lang.Object ====
    
    /**
     * @return {@code true} if the other object is a instance of {@link TracerouteRequest}
     *     and all fields have the same value; {@code false} otherwise.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TracerouteRequest)) {
            return false;
        }

        final TracerouteRequest rhs = (TracerouteRequest) other;
        // Primitive fields are boxed for Objects.equal, which compares them by value. The enum
        // fields compare through their equals.
        return
            Objects.equal(this.protocol, rhs.protocol) && 
            Objects.equal(this.globalTimeoutMs, rhs.globalTimeoutMs) && 
            Objects.equal(this.maximumHop, rhs.maximumHop) && 
            Objects.equal(this.hopTimeoutMs, rhs.hopTimeoutMs) && 
            Objects.equal(this.host, rhs.host) && 
            Objects.equal(this.retries, rhs.retries) && 
            Objects.equal(this.ipVersionPreference, rhs.ipVersionPreference);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal requests give equal hash
        // codes. When adding a field, keep this list, equals, toString, Generator and both Parser
        // switches in step.
        return Arrays.hashCode(new Object[] {
            this.protocol,
            this.globalTimeoutMs,
            this.maximumHop,
            this.hopTimeoutMs,
            this.host,
            this.retries,
            this.ipVersionPreference});
    }

    /**
     * @return A string of the form:
     *     {@code ClassName{fieldName1=value1, fieldName2=value2, ...}}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = 
            MoreObjects.toStringHelper(this)
            .add("protocol", this.protocol)
            .add("globalTimeoutMs", this.globalTimeoutMs)
            .add("maximumHop", this.maximumHop)
            .add("hopTimeoutMs", this.hopTimeoutMs)
            .add("host", this.host)
            .add("retries", this.retries)
            .add("ipVersionPreference", this.ipVersionPreference);
        return toStringHelper.toString();
    }

    /**
     * Writes one JSON object containing all seven keys in declaration order. No key is skipped,
     * because the constructor guarantees the reference fields are non-null.
     */
    public static class Generator implements JacksonJsonGenerator<TracerouteRequest> {

        public final EnumGenerator<tracerouteProtocols> mtracerouteProtocolsGenerator = 
            EnumGenerator.newGenerator();
        public final EnumGenerator<tracerouteIpVersions> mtracerouteIpVersionsGenerator = 
            EnumGenerator.newGenerator();
        public final SimpleGenerators.StringGenerator mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        @Override
        public void generate(TracerouteRequest valueObj, JsonGenerator out) throws IOException {
            
            // The key strings below must match Parser's case labels. An unmatched key falls into
            // Parser's default branch, which makes a reference field null (rejected by the
            // constructor) or leaves a numeric field at 0.
            out.writeStartObject();
            
                out.writeFieldName("protocol");
                mtracerouteProtocolsGenerator.generate(valueObj.protocol, out);
            
                out.writeFieldName("globalTimeoutMs");
                SimpleGenerators.generatePrimitiveLong(valueObj.globalTimeoutMs, out);
            
                out.writeFieldName("maximumHop");
                SimpleGenerators.generatePrimitiveInt(valueObj.maximumHop, out);
            
                out.writeFieldName("hopTimeoutMs");
                SimpleGenerators.generatePrimitiveLong(valueObj.hopTimeoutMs, out);
            
                out.writeFieldName("host");
                mStringGenerator.generate(valueObj.host, out);
            
                out.writeFieldName("retries");
                SimpleGenerators.generatePrimitiveInt(valueObj.retries, out);
            
                out.writeFieldName("ipVersionPreference");
                mtracerouteIpVersionsGenerator.generate(valueObj.ipVersionPreference, out);
            
            out.writeEndObject();

        }
    }
    
    /**
     * Both entry points, parse(JsonParser) and parse(JsonNode), wrap a matching parseInternal in a
     * ServiceTypesProxy trace. Both treat a JSON null for a reference field as unset and reject a
     * JSON null for a numeric field with JsonContractException. Both log, rather than rethrow, any
     * JsonContractException raised while reading one field, so parsing continues with the next
     * key.
     */
    public static class Parser extends JacksonJsonParserBase<TracerouteRequest> {

        private final EnumParser<tracerouteProtocols> mtracerouteProtocolsParser = 
            new EnumParser<>(tracerouteProtocols.class);
        private final EnumParser<tracerouteIpVersions> mtracerouteIpVersionsParser = 
            new EnumParser<>(tracerouteIpVersions.class);
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

    public Parser(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    /**
     * Expects the parser to sit on the object's START_OBJECT token, and advances it through the
     * whole object. Keys may come in any order, and a repeated key overwrites the earlier value.
     * An absent key leaves the Builder default: null for protocol, host and ipVersionPreference,
     * and 0 for the numeric fields.
     */
    private TracerouteRequest parseInternal(JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
        
        TracerouteRequest.Builder builder = new TracerouteRequest.Builder();
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        JsonToken token = null;
        // Only FIELD_NAME tokens are acted on. After the name is read, nextToken moves onto the
        // value so that the chosen per-field parser starts there.
        while (JsonValidator.isInsideObject(token = parser.nextToken())) {
            if (token != JsonToken.FIELD_NAME) {
                continue;
            }
            String currentFieldName = parser.getCurrentName();
            parser.nextToken();
            final JsonToken currentToken = parser.getCurrentToken();
            // The try covers a single field. For example, {"maximumHop": null, "retries": 3}
            // throws at maximumHop; the catch logs it, maximumHop stays 0, and the loop goes on to
            // set retries to 3.
            try {
                switch (currentFieldName) {
                    case "protocol": {

                        if (currentToken != JsonToken.VALUE_NULL) {
                            builder.protocol = mtracerouteProtocolsParser.parse(parser);
                        } else {
                            // An explicit JSON null resets the field, so a later null overrides an
                            // earlier value for the same key, and the constructor then rejects the
                            // object.
                            builder.protocol = null;
                        }
                    
                        break;
                    }
                    case "globalTimeoutMs": {

                        if (currentToken != JsonToken.VALUE_NULL) {
                            builder.globalTimeoutMs = SimpleParsers.parsePrimitiveLong(parser);
                        } else {
                            // A primitive cannot hold null, so the code throws here. The catch
                            // below logs the field and moves on, leaving globalTimeoutMs at 0 or
                            // at the value from an earlier key of the same name.
                            throw new JsonContractException("primitive field globalTimeoutMs can't be null");
                        }
                    
                        break;
                    }
                    case "maximumHop": {

                        if (currentToken != JsonToken.VALUE_NULL) {
                            builder.maximumHop = SimpleParsers.parsePrimitiveInt(parser);
                        } else {
                            throw new JsonContractException("primitive field maximumHop can't be null");
                        }
                    
                        break;
                    }
                    case "hopTimeoutMs": {

                        if (currentToken != JsonToken.VALUE_NULL) {
                            builder.hopTimeoutMs = SimpleParsers.parsePrimitiveLong(parser);
                        } else {
                            throw new JsonContractException("primitive field hopTimeoutMs can't be null");
                        }
                    
                        break;
                    }
                    case "host": {

                        if (currentToken != JsonToken.VALUE_NULL) {
                            builder.host = mStringParser.parse(parser);
                        } else {
                            builder.host = null;
                        }
                    
                        break;
                    }
                    case "retries": {

                        if (currentToken != JsonToken.VALUE_NULL) {
                            builder.retries = SimpleParsers.parsePrimitiveInt(parser);
                        } else {
                            throw new JsonContractException("primitive field retries can't be null");
                        }
                    
                        break;
                    }
                    case "ipVersionPreference": {

                        if (currentToken != JsonToken.VALUE_NULL) {
                            builder.ipVersionPreference = mtracerouteIpVersionsParser.parse(parser);
                        } else {
                            builder.ipVersionPreference = null;
                        }
                    
                        break;
                    }
                    default: {
                        // For an unknown key, skipChildren moves past a nested object or array so
                        // that the next nextToken lands on the following key; for a scalar value
                        // it does nothing. For example, {"extra":{"a":1},"host":"h"} skips the
                        // inner object and still reads host.
                        parser.skipChildren();
                        break;
                    }
                }
            } catch (JsonContractException parsingException) {
                // Errors for a single field are reported to ServiceTypesProxy instead of
                // propagating. IOException and any other exception type are not caught and end the
                // parse.
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parsingException, 
                        currentFieldName + " failed to parse when parsing TracerouteRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
        }
        // These checks are applied to all seven fields only after the whole object has been read.
        // A null reference field is in any case rejected by the constructor's Preconditions check.
        JsonParsingUtils.checkNotNull(builder.protocol, this, "protocol");
        JsonParsingUtils.checkNotNull(builder.globalTimeoutMs, this, "globalTimeoutMs");
        JsonParsingUtils.checkNotNull(builder.maximumHop, this, "maximumHop");
        JsonParsingUtils.checkNotNull(builder.hopTimeoutMs, this, "hopTimeoutMs");
        JsonParsingUtils.checkNotNull(builder.host, this, "host");
        JsonParsingUtils.checkNotNull(builder.retries, this, "retries");
        JsonParsingUtils.checkNotNull(builder.ipVersionPreference, this, "ipVersionPreference");
                
        return new TracerouteRequest(builder);
    }
    
    @Override
    public TracerouteRequest parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        // Starts a trace before parsing and ends it in finally, so the trace is closed even when
        // parseInternal throws.
        Object methodTracer = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TracerouteRequest:Parse");
        try {
            
            return parseInternal(parser);
        } finally {
            ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTracer);
        }
    }
    
    /**
     * Tree variant. The whole object is already in memory, so no token positioning or skipping is
     * needed, and unknown keys are simply ignored. throwIfNotObject rejects a non-object node
     * before any field is read. Null handling and error logging match the streaming variant.
     */
    private TracerouteRequest parseInternal(JsonNode tree) throws IOException, JsonContractException {
        
        JsonParsingUtils.throwIfNotObject(tree, "TracerouteRequest");
        
                
        TracerouteRequest.Builder builder = new TracerouteRequest.Builder();
        // Visits each key the node holds. tree.get returns that key's value node, which exists
        // because the name came from the same node.
        for (Iterator<String> itr = tree.fieldNames(); itr.hasNext(); ) {
            String currentFieldName = itr.next();
            JsonNode currentTree = tree.get(currentFieldName);
            try {
                switch (currentFieldName) {
                    case "protocol": {

                        if (!currentTree.isNull()) {
                            builder.protocol = mtracerouteProtocolsParser.parse(currentTree);
                        } else {
                            builder.protocol = null;
                        }
                    
                        break;
                    }
                    case "globalTimeoutMs": {

                        // The null check comes before the parse, so a JSON null numeric value
                        // raises JsonContractException; the catch logs it and the field keeps 0.
                        if (currentTree.isNull()) {
                            throw new JsonContractException("primitive field globalTimeoutMs can't be null");
                        }

                        builder.globalTimeoutMs = SimpleParsers.parsePrimitiveLong(currentTree);    
                    
                        break;
                    }
                    case "maximumHop": {

                        if (currentTree.isNull()) {
                            throw new JsonContractException("primitive field maximumHop can't be null");
                        }

                        builder.maximumHop = SimpleParsers.parsePrimitiveInt(currentTree);    
                    
                        break;
                    }
                    case "hopTimeoutMs": {

                        if (currentTree.isNull()) {
                            throw new JsonContractException("primitive field hopTimeoutMs can't be null");
                        }

                        builder.hopTimeoutMs = SimpleParsers.parsePrimitiveLong(currentTree);    
                    
                        break;
                    }
                    case "host": {

                        if (!currentTree.isNull()) {
                            builder.host = mStringParser.parse(currentTree);
                        } else {
                            builder.host = null;
                        }
                    
                        break;
                    }
                    case "retries": {

                        if (currentTree.isNull()) {
                            throw new JsonContractException("primitive field retries can't be null");
                        }

                        builder.retries = SimpleParsers.parsePrimitiveInt(currentTree);    
                    
                        break;
                    }
                    case "ipVersionPreference": {

                        if (!currentTree.isNull()) {
                            builder.ipVersionPreference = mtracerouteIpVersionsParser.parse(currentTree);
                        } else {
                            builder.ipVersionPreference = null;
                        }
                    
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } catch (JsonContractException parsingException) {
                // As in the streaming path, one bad field is logged and the remaining keys are
                // still read.
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parsingException, 
                        currentFieldName + " failed to parse when parsing TracerouteRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
            } 
        }
        
        JsonParsingUtils.checkNotNull(builder.protocol, this, "protocol");
        JsonParsingUtils.checkNotNull(builder.globalTimeoutMs, this, "globalTimeoutMs");
        JsonParsingUtils.checkNotNull(builder.maximumHop, this, "maximumHop");
        JsonParsingUtils.checkNotNull(builder.hopTimeoutMs, this, "hopTimeoutMs");
        JsonParsingUtils.checkNotNull(builder.host, this, "host");
        JsonParsingUtils.checkNotNull(builder.retries, this, "retries");
        JsonParsingUtils.checkNotNull(builder.ipVersionPreference, this, "ipVersionPreference");
                
        return new TracerouteRequest(builder);
    }

    @Override
    public TracerouteRequest parse(JsonNode tree) throws IOException, JsonContractException {
        // The trace name differs from the streaming path, so the two entry points can be told
        // apart in traces.
        Object methodTracer = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TracerouteRequest:ParseTree");
        try {
            
            return parseInternal(tree);
        } finally {
            ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTracer);
        }
    }
    }
    
    /**
     * Mutable holder that Parser fills and the private constructor reads once. Its fields are
     * public and unvalidated, so checks happen only at construction. A fresh Builder has null
     * reference fields and 0 numeric fields.
     */
    public static class Builder  {

        public tracerouteProtocols protocol;
        public long globalTimeoutMs;
        public int maximumHop;
        public long hopTimeoutMs;
        public String host;
        public int retries;
        public tracerouteIpVersions ipVersionPreference;

        public Builder() {
            
        }
    }

}

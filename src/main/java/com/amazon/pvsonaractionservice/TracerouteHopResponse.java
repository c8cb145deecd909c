/*
 * Models one traceroute hop as six values and converts it to and from JSON. The values are ipTtl
 * and hopCountFromLastReachableHop (int), elapsedMsFromLastReachableHop and elapsedMs (long),
 * isReachable (Boolean) and hostIp (String). Parser fills a mutable Builder either from a
 * streaming JsonParser or from a JsonNode tree. Any field whose value breaks the contract is
 * reported and left unset, then the Builder is checked and handed to the private constructor.
 * Generator writes all six fields back out in a fixed order. equals and hashCode cover the same
 * six fields, so they agree with each other.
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

public class TracerouteHopResponse {
    /**
     * The int and long fields cannot hold null, so a hop whose JSON omits them is built with 0.
     * Only isReachable and hostIp are objects, and only those two are null-checked by the
     * constructor.
     */
    public final int ipTtl;
    public final Boolean isReachable;
    public final int hopCountFromLastReachableHop;
    public final long elapsedMsFromLastReachableHop;
    public final String hostIp;
    public final long elapsedMs;

    /**
     * Copies the four numeric fields as they are, including 0 defaults. It throws
     * NullPointerException naming the field if isReachable or hostIp is null; isReachable is
     * checked first.
     */
    private TracerouteHopResponse(final Builder builder) {
        this.ipTtl = builder.ipTtl;
        this.isReachable = (Boolean)Preconditions.checkNotNull(builder.isReachable, "Unexpected null field: isReachable");
        this.hopCountFromLastReachableHop = builder.hopCountFromLastReachableHop;
        this.elapsedMsFromLastReachableHop = builder.elapsedMsFromLastReachableHop;
        this.hostIp = (String)Preconditions.checkNotNull(builder.hostIp, "Unexpected null field: hostIp");
        this.elapsedMs = builder.elapsedMs;
    }

    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof TracerouteHopResponse)) {
            return false;
        } else {
            TracerouteHopResponse other = (TracerouteHopResponse)o;
            // Compares fields in declaration order and returns false at the first mismatch.
            // Primitives are boxed so that Objects.equal can compare them, and isReachable and
            // hostIp are compared by value.
            return !Objects.equal(Integer.valueOf(this.ipTtl), Integer.valueOf(other.ipTtl))?false:(!Objects.equal(this.isReachable, other.isReachable)?false:(!Objects.equal(Integer.valueOf(this.hopCountFromLastReachableHop), Integer.valueOf(other.hopCountFromLastReachableHop))?false:(!Objects.equal(Long.valueOf(this.elapsedMsFromLastReachableHop), Long.valueOf(other.elapsedMsFromLastReachableHop))?false:(!Objects.equal(this.hostIp, other.hostIp)?false:Objects.equal(Long.valueOf(this.elapsedMs), Long.valueOf(other.elapsedMs))))));
        }
    }

    public int hashCode() {
        // Combines the same six values, in the same order as equals, so equal hops always share a
        // hash code.
        return Arrays.hashCode(new Object[]{Integer.valueOf(this.ipTtl), this.isReachable, Integer.valueOf(this.hopCountFromLastReachableHop), Long.valueOf(this.elapsedMsFromLastReachableHop), this.hostIp, Long.valueOf(this.elapsedMs)});
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("ipTtl", this.ipTtl);
        helper.add("isReachable", this.isReachable);
        helper.add("hopCountFromLastReachableHop", this.hopCountFromLastReachableHop);
        helper.add("elapsedMsFromLastReachableHop", this.elapsedMsFromLastReachableHop);
        helper.add("hostIp", this.hostIp);
        helper.add("elapsedMs", this.elapsedMs);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<TracerouteHopResponse> {
        private final SimpleParsers.BooleanParser mBooleanParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public TracerouteHopResponse parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Each parse runs inside a named trace scope. endTrace sits in finally so the scope is
            // closed even when parsing throws.
            Object scopeObj = serviceTypesProxy.beginTrace("TracerouteHopResponse:Parse");

            try {
                return this.parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(scopeObj);
            }

        }

        @Override
        public TracerouteHopResponse parse(JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object scopeObj = serviceTypesProxy.beginTrace("TracerouteHopResponse:ParseTree");

            try {
                return this.parseInternal(rootNode);
            } finally {
                serviceTypesProxy.endTrace(scopeObj);
            }

        }

        private TracerouteHopResponse parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            TracerouteHopResponse.Builder builder = new TracerouteHopResponse.Builder();
            // Precondition: the parser must already be on the object's START_OBJECT token. Each
            // loop pass advances one token from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while(true) {
                JsonToken token = parser.nextToken();
                // At the end of the object the builder is checked and built. Numeric fields absent
                // from the JSON still hold 0 from the Builder's defaults. An absent or null
                // isReachable or hostIp reaches the constructor's Preconditions checks if these
                // checks let it through.
                if(!JsonValidator.isInsideObject(token)) {
                    JsonParsingUtils.checkNotNull(Integer.valueOf(builder.ipTtl), this, "ipTtl");
                    JsonParsingUtils.checkNotNull(builder.isReachable, this, "isReachable");
                    JsonParsingUtils.checkNotNull(Integer.valueOf(builder.hopCountFromLastReachableHop), this, "hopCountFromLastReachableHop");
                    JsonParsingUtils.checkNotNull(Long.valueOf(builder.elapsedMsFromLastReachableHop), this, "elapsedMsFromLastReachableHop");
                    JsonParsingUtils.checkNotNull(builder.hostIp, this, "hostIp");
                    JsonParsingUtils.checkNotNull(Long.valueOf(builder.elapsedMs), this, "elapsedMs");
                    return new TracerouteHopResponse(builder);
                }

                if(token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves onto the value so a JSON null can be detected before any parser
                    // consumes it. After a scalar is parsed, the next nextToken call lands on the
                    // following field name or on the end of the object.
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();

                    try {
                        // Dispatches on the exact field name; any name not listed goes to default.
                        // A name that appears twice keeps its later value, because each case just
                        // overwrites the builder field.
                        switch(fieldName) {
                            case "ipTtl":
                                // A JSON null for a primitive field throws here and is caught
                                // below, so the builder keeps its earlier value (0 unless the
                                // field already appeared). For example, {"ipTtl": null,
                                // "isReachable": true, "hostIp": "h", "elapsedMs": 12} builds a
                                // hop with ipTtl 0, both hop-relative fields 0, and elapsedMs 12.
                                if(valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field ipTtl can\'t be null");
                                }

                                builder.ipTtl = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "isReachable":
                                // Object-typed fields accept JSON null and store null. Rejecting
                                // that null is left to the final checks and the constructor.
                                Boolean isReachableValue = null;
                                if(valueToken != JsonToken.VALUE_NULL) {
                                    isReachableValue = this.mBooleanParser.parse(parser);
                                }

                                builder.isReachable = isReachableValue;
                                break;
                            case "hopCountFromLastReachableHop":
                                if(valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field hopCountFromLastReachableHop can\'t be null");
                                }

                                builder.hopCountFromLastReachableHop = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "elapsedMsFromLastReachableHop":
                                if(valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field elapsedMsFromLastReachableHop can\'t be null");
                                }

                                builder.elapsedMsFromLastReachableHop = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            case "hostIp":
                                String hostIpValue = null;
                                if(valueToken != JsonToken.VALUE_NULL) {
                                    hostIpValue = this.mStringParser.parse(parser);
                                }

                                builder.hostIp = hostIpValue;
                                break;
                            case "elapsedMs":
                                if(valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field elapsedMs can\'t be null");
                                }

                                builder.elapsedMs = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            default:
                                // For an unknown field holding an object or array, skipChildren
                                // jumps past it so its nested names are not taken for this hop's
                                // fields.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A failing field is reported and parsing goes on. As a result, a
                        // malformed numeric field becomes 0 or its earlier value, rather than
                        // aborting the whole hop.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TracerouteHopResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }

        private TracerouteHopResponse parseInternal(JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "TracerouteHopResponse");
            // The tree path visits each field name the root object holds; field order in the JSON
            // does not matter.
            Iterator i = rootNode.fieldNames();

                TracerouteHopResponse.Builder builder = new TracerouteHopResponse.Builder();
            // Declared outside the loop so that the catch block can name the failing field in its
            // report.
            String fieldName;
            while (i.hasNext()) {
                fieldName = (String) i.next();
                JsonNode value = rootNode.get(fieldName);

                try {
                    // There is no default case: unlisted names are ignored, and nothing needs
                    // skipping because the tree already holds each whole value.
                    switch (fieldName) {
                        case "ipTtl":
                            // As on the streaming path, a null primitive throws into the catch
                            // below and the builder field keeps 0 or its earlier value.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field ipTtl can\'t be null");
                            }

                            builder.ipTtl = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "isReachable":
                            Boolean isReachableValue = null;
                            if (!value.isNull()) {
                                isReachableValue = this.mBooleanParser.parse(value);
                            }

                            builder.isReachable = isReachableValue;
                            break;
                        case "hopCountFromLastReachableHop":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field hopCountFromLastReachableHop can\'t be null");
                            }

                            builder.hopCountFromLastReachableHop = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "elapsedMsFromLastReachableHop":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field elapsedMsFromLastReachableHop can\'t be null");
                            }

                            builder.elapsedMsFromLastReachableHop = SimpleParsers.parsePrimitiveLong(value);
                            break;
                        case "hostIp":
                            String hostIpValue = null;
                            if (!value.isNull()) {
                                hostIpValue = this.mStringParser.parse(value);
                            }

                            builder.hostIp = hostIpValue;
                            break;
                        case "elapsedMs":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field elapsedMs can\'t be null");
                            }

                            builder.elapsedMs = SimpleParsers.parsePrimitiveLong(value);
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TracerouteHopResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs once every field name has been visited, using the same checks in the same order
            // as the streaming path.
            JsonParsingUtils.checkNotNull(Integer.valueOf(builder.ipTtl), this, "ipTtl");
            JsonParsingUtils.checkNotNull(builder.isReachable, this, "isReachable");
            JsonParsingUtils.checkNotNull(Integer.valueOf(builder.hopCountFromLastReachableHop), this, "hopCountFromLastReachableHop");
            JsonParsingUtils.checkNotNull(Long.valueOf(builder.elapsedMsFromLastReachableHop), this, "elapsedMsFromLastReachableHop");
            JsonParsingUtils.checkNotNull(builder.hostIp, this, "hostIp");
            JsonParsingUtils.checkNotNull(Long.valueOf(builder.elapsedMs), this, "elapsedMs");
            return new TracerouteHopResponse(builder);
        }
    }

    public static class Generator implements JacksonJsonGenerator {
        public final SimpleGenerators.BooleanGenerator mBooleanGenerator;
        public final SimpleGenerators.StringGenerator mStringGenerator;

        public Generator() {
            this.mBooleanGenerator = SimpleGenerators.BooleanGenerator.INSTANCE;
            this.mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        public void generate(Object t, JsonGenerator generator) throws IOException {
            // The Object argument is cast without a check, so anything other than a
            // TracerouteHopResponse fails with ClassCastException before any output is written.
            TracerouteHopResponse tracerouteHopResponse = (TracerouteHopResponse)t;
            generator.writeStartObject();
            generator.writeFieldName("ipTtl");
            // Every field is written on every call, with the numbers written as primitives. The
            // written order does not need to match any parser order, because both parsers dispatch
            // by name and accept fields in any order.
            SimpleGenerators.generatePrimitiveInt(tracerouteHopResponse.ipTtl, generator);
            generator.writeFieldName("isReachable");
            this.mBooleanGenerator.generate(tracerouteHopResponse.isReachable, generator);
            generator.writeFieldName("hopCountFromLastReachableHop");
            SimpleGenerators.generatePrimitiveInt(tracerouteHopResponse.hopCountFromLastReachableHop, generator);
            generator.writeFieldName("elapsedMsFromLastReachableHop");
            SimpleGenerators.generatePrimitiveLong(tracerouteHopResponse.elapsedMsFromLastReachableHop, generator);
            generator.writeFieldName("hostIp");
            this.mStringGenerator.generate(tracerouteHopResponse.hostIp, generator);
            generator.writeFieldName("elapsedMs");
            SimpleGenerators.generatePrimitiveLong(tracerouteHopResponse.elapsedMs, generator);
            generator.writeEndObject();
        }
    }

    /**
     * Mutable holder whose numeric fields start at 0 and object fields at null. The parsers
     * overwrite a field only when its JSON value parses.
     */
    public static class Builder {
        public int ipTtl;
        public Boolean isReachable;
        public int hopCountFromLastReachableHop;
        public long elapsedMsFromLastReachableHop;
        public String hostIp;
        public long elapsedMs;
    }
}

/*
 * Holds the outcome of one ping (host, result, id and timeout in milliseconds) and converts it to
 * and from JSON. Generator writes an object with all four fields, handing host to an enum
 * generator and pingResult to PingResult's generator. Parser reads the same field names back,
 * either from a JsonNode tree or from a streaming JsonParser, filling a Builder and tracing each
 * call. Fields that fail with JsonContractException are reported and skipped; the required fields
 * are then checked, and the private constructor rejects a null host, pingResult or id. Unlike
 * PingAction, host here is required rather than Optional.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

public class PingActionReport
{

    public static class Generator
        implements JacksonJsonGenerator<PingActionReport>
    {
        public final PingResult.Generator mPingResultGenerator = new PingResult.Generator(); 

        public final EnumGenerator<pingHosts> mpingHostsGenerator = EnumGenerator.newGenerator();

        public final SimpleGenerators.StringGenerator mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE; 

        public Generator() {
            super();
        }

        /**
         * Writes host, pingResult, id and timeoutMs in that order, each under the name the Parser
         * matches, so output can be read back by this file's Parser. No null handling is needed
         * because the constructor already refuses null host, pingResult or id.
         */
        @Override()
        public void generate(final PingActionReport obj, final JsonGenerator gen) throws IOException {
            gen.writeStartObject();
            gen.writeFieldName("host");
            mpingHostsGenerator.generate(obj.host,gen);
            gen.writeFieldName("pingResult");
            mPingResultGenerator.generate(obj.pingResult,gen);
            gen.writeFieldName("id");
            mStringGenerator.generate(obj.id,gen);
            gen.writeFieldName("timeoutMs");
            // TimeoutMs is written as a plain number, even when it is 0 because it was never set.
            SimpleGenerators.generatePrimitiveInt(obj.timeoutMs,gen);
            gen.writeEndObject();
        }

    }
    /**
     * Builds its sub-parsers in the constructor, and the PingResult parser receives the same
     * ObjectMapper this parser was given.
     */
    public static class Parser
        extends JacksonJsonParserBase<PingActionReport>
    {
        private final PingResult.Parser mPingResultParser; 

        private final EnumParser<pingHosts> mpingHostsParser; 

        private final SimpleParsers.StringParser mStringParser; 

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPingResultParser = new PingResult.Parser(objectMapper);
            this.mpingHostsParser = new EnumParser(pingHosts.class);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Iterates the object's field names. Unknown names are ignored, and absent fields keep the
         * builder defaults; for example, a report without timeoutMs gets 0 and one without host
         * stays null until the checks below.
         */
        private PingActionReport parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node,"PingActionReport");
            final PingActionReport.Builder builder = new PingActionReport.Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            String fieldName; 
            JsonNode fieldNode; 
            while (fieldNameIterator.hasNext()) {
                fieldName = fieldNameIterator.next();
                fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "host":
                        {
                            builder.host = fieldNode.isNull() ? null : mpingHostsParser.parse(fieldNode);
                            break;
                        }
                        case "pingResult":
                        {
                            // The nested parser reads pingResult from its subtree. If it throws
                            // JsonContractException, the catch below reports it and pingResult
                            // stays null for the required-field check to meet.
                            builder.pingResult = fieldNode.isNull() ? null : mPingResultParser.parse(fieldNode);
                            break;
                        }
                        case "id":
                        {
                            builder.id = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        }
                        case "timeoutMs":
                        {
                            // A JSON null cannot go into an int, so it becomes a contract error.
                            // The catch reports it and leaves timeoutMs at its previous value, 0
                            // if unset.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException(String.format("primitive field %s can\'t be null","timeoutMs"));
                            }
                            builder.timeoutMs = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // The message names the failing field. Parsing continues with the next field,
                    // and only the checks after the loop decide whether a missing value is fatal.
                    final String msg = new StringBuilder().append(fieldName).append(" failed to parse when parsing PingActionReport so we may drop ").append("this from the response (if field was required). Will try to continue parsing.").toString();
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,msg);
                }
            }
            // Runs after the loop because fields may arrive in any order. All four fields are
            // required here, so a null host, pingResult or id is met by these checks and, if build
            // is reached, by the constructor.
            JsonParsingUtils.checkNotNull(builder.host,this,"host");
            JsonParsingUtils.checkNotNull(builder.pingResult,this,"pingResult");
            JsonParsingUtils.checkNotNull(builder.id,this,"id");
            JsonParsingUtils.checkNotNull(builder.timeoutMs,this,"timeoutMs");
            return builder.build();
        }

        /**
         * Traces the tree parse, and the finally closes the trace even when parsing throws.
         */
        @Override()
        public PingActionReport parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = proxy.beginTrace("PingActionReport:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(traceId);
            }
        }

        /**
         * Traces the streaming parse under its own name, with the same finally guarantee.
         */
        @Override()
        public PingActionReport parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = proxy.beginTrace("PingActionReport:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(traceId);
            }
        }

        /**
         * The parser must be positioned on START_OBJECT. Each field name is followed by one
         * nextToken so the value token is current; a repeated name overwrites the earlier value.
         */
        private PingActionReport parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final PingActionReport.Builder builder = new PingActionReport.Builder();
            JsonToken jt = parser.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT,jt,parser);
            while (JsonValidator.isInsideObject(jt = parser.nextToken())) {
                if (jt != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Steps from the field name onto its value, so jt holds the value token and each
                // sub-parser starts there.
                parser.nextToken();
                jt = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "host":
                        {
                            builder.host = jt == JsonToken.VALUE_NULL ? null : mpingHostsParser.parse(parser);
                            break;
                        }
                        case "pingResult":
                        {
                            // The nested parser starts on pingResult's value token. The loop
                            // relies on it to leave the stream at the end of that value, so the
                            // following nextToken reaches the next field.
                            builder.pingResult = jt == JsonToken.VALUE_NULL ? null : mPingResultParser.parse(parser);
                            break;
                        }
                        case "id":
                        {
                            builder.id = jt == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        }
                        case "timeoutMs":
                        {
                            if (jt == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(String.format("primitive field %s can\'t be null","timeoutMs"));
                            }
                            builder.timeoutMs = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        }
                        default:
                        {
                            // Skips an unknown field's value whole: an object or array is skipped
                            // to its matching end, and a scalar needs no skipping. This keeps the
                            // loop at this object's level.
                            parser.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    final String msg = new StringBuilder().append(fieldName).append(" failed to parse when parsing PingActionReport so we may drop ").append("this from the response (if field was required). Will try to continue parsing.").toString();
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,msg);
                }
            }
            JsonParsingUtils.checkNotNull(builder.host,this,"host");
            JsonParsingUtils.checkNotNull(builder.pingResult,this,"pingResult");
            JsonParsingUtils.checkNotNull(builder.id,this,"id");
            JsonParsingUtils.checkNotNull(builder.timeoutMs,this,"timeoutMs");
            return builder.build();
        }

    }
    /**
     * A public, mutable staging area; each build call copies the current values into a new report.
     */
    public static class Builder
    {
        public pingHosts host; 

        public PingResult pingResult; 

        public String id; 

        public int timeoutMs; 

        public PingActionReport build() {
            return new PingActionReport(this);
        }

    }
    public final pingHosts host;

    public final PingResult pingResult;

    public final String id;

    public final int timeoutMs;

    /**
     * Only Builder.build reaches this constructor. Null host, pingResult or id throws
     * NullPointerException with the field named, while timeoutMs is copied as it is.
     */
    private PingActionReport(final PingActionReport.Builder builder) {
        super();
        this.host = Preconditions.checkNotNull(builder.host,"Unexpected null field: %s","host");
        this.pingResult = Preconditions.checkNotNull(builder.pingResult,"Unexpected null field: %s","pingResult");
        this.id = Preconditions.checkNotNull(builder.id,"Unexpected null field: %s","id");
        this.timeoutMs = builder.timeoutMs;
    }

    @Override()
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof PingActionReport)) return false;
        PingActionReport other = (PingActionReport)obj;
        // Compares all four fields; timeoutMs is boxed for Objects.equal, and pingResult uses its
        // own equals.
        return (((com.google.common.base.Objects.equal(host,other.host)) && (com.google.common.base.Objects.equal(pingResult,other.pingResult))) && (com.google.common.base.Objects.equal(id,other.id))) && (com.google.common.base.Objects.equal(timeoutMs,other.timeoutMs));
    }

    @Override()
    public int hashCode() {
        // Hashes the same four fields in a fixed order, matching equals.
        return java.util.Arrays.hashCode(new Object[]{host, pingResult, id, timeoutMs});
    }

    @Override()
    public String toString() {
        // Lists the fields in declaration order, and pingResult appears through its own toString.
        MoreObjects.ToStringHelper helper = com.google.common.base.MoreObjects.toStringHelper(this);
        helper.add("host",host);
        helper.add("pingResult",pingResult);
        helper.add("id",id);
        helper.add("timeoutMs",timeoutMs);
        return helper.toString();
    }

}

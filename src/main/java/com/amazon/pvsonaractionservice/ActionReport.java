/*
 * Holds the result of one action as up to three optional sub-reports, one each for HTTP,
 * traceroute and ping, and converts it to and from JSON. Nothing in the shown code requires
 * exactly one to be set: all three, or none, may be present. Generator writes only the present
 * sub-reports, each through its own type's generator, so absent ones are left out rather than
 * written as null. Parser reads a JsonNode tree or a streaming JsonParser into a Builder and
 * reports and skips per-field contract failures. Builder.build then wraps unset fields as absent,
 * and each public parse is traced on the ServiceTypesProxy singleton.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonGenerator;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ActionReport {

    /**
     * Absent when the field was missing, null or unparseable in the input JSON, or never set on
     * the Builder.
     */
    public final Optional<HttpActionReport> http;
    public final Optional<TracerouteActionReport> traceroute;
    public final Optional<PingActionReport> ping;

    private ActionReport(@Nonnull Builder builder) {
        // Optional.fromNullable turns each null builder field into absent, so these fields are
        // never null themselves.
        this.http = Optional.fromNullable(builder.http);
        this.traceroute = Optional.fromNullable(builder.traceroute);
        this.ping = Optional.fromNullable(builder.ping);
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this) {
            return true;
        }

        if (!(other instanceof ActionReport)) {
            return false;
        }

        ActionReport that = (ActionReport) other;
        // Optional compares by content, so two reports are equal only when the same sub-reports
        // are present and those sub-reports are equal.
        return Objects.equal(this.http, that.http)
            && Objects.equal(this.traceroute, that.traceroute)
            && Objects.equal(this.ping, that.ping);
    }
    
    @Override
    public int hashCode()
    {
         // Hashes the same three fields equals compares, keeping equal objects at equal hash
         // codes.
         return Arrays.hashCode(new Object[] {
             http, 
             traceroute, 
             ping, 
        });
    }

    @Override
    @Nonnull public String toString()
    {
         final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
         stringHelper.add("http", this.http);
         stringHelper.add("traceroute", this.traceroute);
         stringHelper.add("ping", this.ping);
        return stringHelper.toString();
    }

    public static class Generator implements JacksonJsonGenerator {
        /**
         * Sub-generators are created once with this Generator and reused for every report it
         * writes.
         */
        public final HttpActionReport.Generator mHttpActionReportGenerator;
        public final TracerouteActionReport.Generator mTracerouteActionReportGenerator;
        public final PingActionReport.Generator mPingActionReportGenerator;

        public Generator() {
            this.mHttpActionReportGenerator = new HttpActionReport.Generator();
            this.mTracerouteActionReportGenerator = new TracerouteActionReport.Generator();
            this.mPingActionReportGenerator = new PingActionReport.Generator();
        }

        @Override
        public void generate(@Nonnull Object toSerialize, @Nonnull JsonGenerator jsonGenerator) throws IOException
        {
            // The cast throws ClassCastException for any other type, so callers must pass an
            // ActionReport.
            ActionReport actionReport = (ActionReport) toSerialize;
            jsonGenerator.writeStartObject();
            // Example: a report with only ping set is written as {"ping":{...}}. Parsing that back
            // gives http and traceroute absent again, so absent fields round-trip unchanged.
            if (actionReport.http.isPresent()) {
                jsonGenerator.writeFieldName("http");
                mHttpActionReportGenerator.generate(actionReport.http.get(), jsonGenerator);
            }
            if (actionReport.traceroute.isPresent()) {
                jsonGenerator.writeFieldName("traceroute");
                mTracerouteActionReportGenerator.generate(actionReport.traceroute.get(), jsonGenerator);
            }
            if (actionReport.ping.isPresent()) {
                jsonGenerator.writeFieldName("ping");
                mPingActionReportGenerator.generate(actionReport.ping.get(), jsonGenerator);
            }
            // The object is always closed even when nothing was written inside it, so a report
            // with no sub-reports becomes {}.
            jsonGenerator.writeEndObject();
        }
    }

    public static class Parser extends JacksonJsonParserBase<ActionReport> {
        private final HttpActionReport.Parser mHttpActionReportParser;
        private final TracerouteActionReport.Parser mTracerouteActionReportParser;
        private final PingActionReport.Parser mPingActionReportParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // Each nested parser is built once and shares this parser's ObjectMapper.
            mHttpActionReportParser = new HttpActionReport.Parser(objectMapper);
            mTracerouteActionReportParser = new TracerouteActionReport.Parser(objectMapper);
            mPingActionReportParser = new PingActionReport.Parser(objectMapper);
        }

        @Nonnull
        private ActionReport parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ActionReport");
            final Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while(fieldNames.hasNext()) {
               String fieldName = fieldNames.next();
               JsonNode childJsonNode = jsonNode.get(fieldName);
                try {
                    // Each sub-report goes to its own type's parser on the child node. A JSON null
                    // yields an absent field, the same as a missing one, and unknown names are
                    // ignored.
                    switch (fieldName) {
                    case "http":
                        builder.http = childJsonNode.isNull() ? null : mHttpActionReportParser.parse(childJsonNode);
                        break;
                    case "traceroute":
                        builder.traceroute = childJsonNode.isNull() ? null : mTracerouteActionReportParser.parse(childJsonNode);
                        break;
                    case "ping":
                        builder.ping = childJsonNode.isNull() ? null : mPingActionReportParser.parse(childJsonNode);
                        break;
                        default: 
                            break;
                    }
                } catch (JsonContractException e) {
                    // Swallowing the exception lets the other sub-reports still parse; the failed
                    // field stays null, or keeps an earlier duplicate's value, and becomes absent
                    // or that value when built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ActionReport so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public ActionReport parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing throws, so each beginTrace has a
            // matching endTrace.
            Object traceInternal = proxy.beginTrace("ActionReport:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceInternal);
            }
        }

        @Nonnull
        @Override
        public ActionReport parse(@Nonnull JsonParser p) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing pattern as the tree parse, under its own trace name.
            Object traceInternal = proxy.beginTrace("ActionReport:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(traceInternal);
            }
        }

        @Nonnull
        private ActionReport parseInternal(@Nonnull JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token; the next call
            // steps past it to the first field.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
        
            p.nextToken();
            // Walks tokens while JsonValidator.isInsideObject accepts them, acting only on
            // FIELD_NAME tokens.
            for (JsonToken t = p.getCurrentToken(); JsonValidator.isInsideObject(t); t = p.nextToken()) {
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
        
                String fieldName = p.getCurrentName();
        
                // Advances from the name to its value, so the VALUE_NULL test and the sub-report
                // parsers start on the value token.
                p.nextToken();
                t = p.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "http":
                        builder.http = t == JsonToken.VALUE_NULL ? null : mHttpActionReportParser.parse(p);
                        break;
                    case "traceroute":
                        builder.traceroute = t == JsonToken.VALUE_NULL ? null : mTracerouteActionReportParser.parse(p);
                        break;
                    case "ping":
                        // A repeated field name overwrites the earlier value, so the last
                        // occurrence wins.
                        builder.ping = t == JsonToken.VALUE_NULL ? null : mPingActionReportParser.parse(p);
                        break;
                        default: 
                            // Unknown values must still be consumed: skipChildren passes over a
                            // nested object or array, and on a scalar it does nothing, so the loop
                            // resumes at the next field name.
                            p.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ActionReport so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
    }

    /**
     * Mutable, unchecked holder filled by the parsers; any mix of the three fields may be left
     * null, and each null becomes absent in the built report.
     */
    public static class Builder {
        @Nullable public HttpActionReport http;
        @Nullable public TracerouteActionReport traceroute;
        @Nullable public PingActionReport ping;

        @Nonnull
        public ActionReport build() {
            return new ActionReport(this);
        }
    }
}

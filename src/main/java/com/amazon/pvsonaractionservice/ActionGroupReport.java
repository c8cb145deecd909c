/*
 * Represents a report for one action group whose id and list of action reports are both required,
 * and converts it to and from JSON. Generator writes both fields unconditionally and uses
 * ActionReport.Generator for each list element. Parser reads either a JsonNode tree or a streaming
 * JsonParser into a Builder, reporting and skipping per-field contract failures. It then checks
 * both fields for null before building. The private constructor repeats that null check, so an
 * instance never holds a null field. Each public parse call is wrapped in a trace on the
 * ServiceTypesProxy singleton.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ActionGroupReport {

    public final String id;
    public final ImmutableList<ActionReport> actionReports;

    private ActionGroupReport(@Nonnull Builder builder) {
        // Guava's checkNotNull throws NullPointerException with this message, so a Builder missing
        // either field cannot produce an instance, even when used directly without the parser.
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        this.actionReports = Preconditions.checkNotNull(builder.actionReports, "Unexpected null field: actionReports");
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this) {
            return true;
        }

        if (!(other instanceof ActionGroupReport)) {
            return false;
        }

        ActionGroupReport that = (ActionGroupReport) other;
        // ImmutableList equality is element-wise and order-sensitive, so the same action reports
        // in a different order make the two reports unequal.
        return Objects.equal(this.id, that.id)
            && Objects.equal(this.actionReports, that.actionReports);
    }
    
    @Override
    public int hashCode()
    {
         // Hashes the same two fields equals compares, keeping equal objects at equal hash codes.
         return Arrays.hashCode(new Object[] {
             id, 
             actionReports, 
        });
    }

    @Override
    @Nonnull public String toString()
    {
         final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
         stringHelper.add("id", this.id);
         stringHelper.add("actionReports", this.actionReports);
        return stringHelper.toString();
    }

    public static class Generator implements JacksonJsonGenerator {
        /**
         * Writes each ActionReport of the list, in list order, through one shared
         * ActionReport.Generator.
         */
        public final ListGenerator<ActionReport> mActionGroupReportActionReportsListGenerator;
        public final SimpleGenerators.StringGenerator mStringGenerator;

        public Generator() {
            this.mActionGroupReportActionReportsListGenerator = new ListGenerator<>(new ActionReport.Generator());
            this.mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        @Override
        public void generate(@Nonnull Object toSerialize, @Nonnull JsonGenerator jsonGenerator) throws IOException
        {
            // The cast throws ClassCastException for any other type, so callers must pass an
            // ActionGroupReport.
            ActionGroupReport actionGroupReport = (ActionGroupReport) toSerialize;
            jsonGenerator.writeStartObject();
            jsonGenerator.writeFieldName("id");
            // Both fields are written without a presence check because the constructor guarantees
            // neither is null; the output has the shape {"id":...,"actionReports":[...]}.
            mStringGenerator.generate(actionGroupReport.id, jsonGenerator);
            jsonGenerator.writeFieldName("actionReports");
            mActionGroupReportActionReportsListGenerator.generate(actionGroupReport.actionReports, jsonGenerator);
            jsonGenerator.writeEndObject();
        }
    }

    public static class Parser extends JacksonJsonParserBase<ActionGroupReport> {
        private final ListParser<ActionReport> mActionGroupReportActionReportsListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mActionGroupReportActionReportsListParser = ListParser.newParser(new ActionReport.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private ActionGroupReport parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ActionGroupReport");
            final Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while(fieldNames.hasNext()) {
               String fieldName = fieldNames.next();
               JsonNode childJsonNode = jsonNode.get(fieldName);
                try {
                    // Unknown names are ignored and a JSON null leaves the builder field null.
                    // Whether a null field is acceptable is decided by the required-field checks
                    // after the loop, not here.
                    switch (fieldName) {
                    case "id":
                        builder.id = childJsonNode.isNull() ? null : mStringParser.parse(childJsonNode);
                        break;
                    case "actionReports":
                        builder.actionReports = childJsonNode.isNull() ? null : mActionGroupReportActionReportsListParser.parse(childJsonNode);
                        break;
                        default: 
                            break;
                    }
                } catch (JsonContractException e) {
                    // A field that fails here stays null, or keeps an earlier duplicate's value,
                    // and parsing moves on to the next field instead of aborting the report.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ActionGroupReport so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs only after the whole object has been read, so a missing id is caught whether it
            // was absent from the JSON, null there, or failed to parse in the loop.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.actionReports, this, "actionReports");

            return builder.build();
        }

        @Nonnull
        @Override
        public ActionGroupReport parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing or a required-field check throws.
            Object traceInternal = proxy.beginTrace("ActionGroupReport:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceInternal);
            }
        }

        @Nonnull
        @Override
        public ActionGroupReport parse(@Nonnull JsonParser p) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing pattern as the tree parse, under its own trace name.
            Object traceInternal = proxy.beginTrace("ActionGroupReport:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(traceInternal);
            }
        }

        @Nonnull
        private ActionGroupReport parseInternal(@Nonnull JsonParser p) throws IOException, JsonParseException, JsonContractException {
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
        
                // Advances from the name to its value, so the VALUE_NULL test and the sub-parsers
                // read the value token.
                p.nextToken();
                t = p.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "id":
                        builder.id = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "actionReports":
                        // A repeated field name overwrites the earlier value, so the last
                        // occurrence wins.
                        builder.actionReports = t == JsonToken.VALUE_NULL ? null : mActionGroupReportActionReportsListParser.parse(p);
                        break;
                        default: 
                            // Consumes unknown values in full: skipChildren passes over a nested
                            // object or array, and on a scalar it does nothing, keeping the loop
                            // aligned on the next field name.
                            p.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ActionGroupReport so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field checks as the tree parse, applied once all of the object's
            // tokens have been read.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.actionReports, this, "actionReports");

            return builder.build();
        }
    }

    /**
     * Both fields start null and must be set before build, or the constructor's null checks throw.
     */
    public static class Builder {
        @Nullable public String id;
        @Nullable public ImmutableList<ActionReport> actionReports;

        @Nonnull
        public ActionGroupReport build() {
            return new ActionGroupReport(this);
        }
    }
}

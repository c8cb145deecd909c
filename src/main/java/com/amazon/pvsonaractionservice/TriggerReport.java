/*
 * Holds an immutable report for one trigger: a string id, start and end times as longs, a list of
 * MetricHistory entries and a list of ActionGroupReport entries. The Parser builds it from JSON
 * through either a streaming parser or a tree node, and it hands each list to a ListParser wrapped
 * around the element type's own Parser. The Generator writes a report back out with ListGenerators
 * wrapped around the element Generators. Both parse paths log and skip fields that break their
 * contract, and the private constructor then rejects a null id or list. Public parse calls run
 * inside a ServiceTypesProxy trace.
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

public class TriggerReport
{
    @Nonnull
    public final String id;

    public final long endTimeUTC;

    @Nonnull
    public final ImmutableList<MetricHistory> metricHistories;

    @Nonnull
    public final ImmutableList<ActionGroupReport> actionGroupReports;

    public final long startTimeUTC;

    /**
     * Copies the builder's values. The two longs need no check, while id and both lists throw
     * NullPointerException through Preconditions when null.
     */
    private TriggerReport(@Nonnull final Builder builder) {
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        endTimeUTC = builder.endTimeUTC;
        metricHistories = Preconditions.checkNotNull(builder.metricHistories, "Unexpected null field: metricHistories");
        actionGroupReports = Preconditions.checkNotNull(builder.actionGroupReports, "Unexpected null field: actionGroupReports");
        startTimeUTC = builder.startTimeUTC;
    }

    @Override public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TriggerReport)) {
            return false;
        }
        final TriggerReport o = (TriggerReport)other;
        // True only when all five fields match. The long fields are boxed for Objects.equal, and
        // the lists compare element by element, in order, through List equality.
        return !(!Objects.equal(this.id, o.id) || !Objects.equal(this.endTimeUTC, o.endTimeUTC) || !Objects.equal(this.metricHistories, o.metricHistories) || !Objects.equal(this.actionGroupReports, o.actionGroupReports) || !Objects.equal(this.startTimeUTC, o.startTimeUTC));
    }

    /**
     * Uses the same five fields as equals, in a fixed order, so equal reports hash alike.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{id,
                                            endTimeUTC,
                                            metricHistories,
                                            actionGroupReports,
                                            startTimeUTC});
    }

    @Override public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("id", id);
        toStringHelper.add("endTimeUTC", endTimeUTC);
        toStringHelper.add("metricHistories", metricHistories);
        toStringHelper.add("actionGroupReports", actionGroupReports);
        toStringHelper.add("startTimeUTC", startTimeUTC);
        return toStringHelper.toString();
    }

    /**
     * Mutable staging object. A long left unset stays 0, so a report whose JSON lacks endTimeUTC
     * or startTimeUTC gets 0 for that time rather than an error, while an unset id or list stays
     * null until build() rejects it.
     */
    public static class Builder
    {
        @Nonnull
        public String id;

        public long endTimeUTC;

        @Nonnull
        public ImmutableList<MetricHistory> metricHistories;

        @Nonnull
        public ImmutableList<ActionGroupReport> actionGroupReports;

        public long startTimeUTC;

        @Nonnull
        public TriggerReport build() {
            return new TriggerReport(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TriggerReport>
    {
        private final ListParser<MetricHistory> mTriggerReportMetricHistoriesListParser;

        private final ListParser<ActionGroupReport> mTriggerReportActionGroupReportsListParser;

        private final SimpleParsers.StringParser mStringParser;

        /**
         * Element parsers are created once per Parser with the same ObjectMapper and wrapped in
         * ListParsers, so both read paths share them.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTriggerReportMetricHistoriesListParser = ListParser.newParser(new MetricHistory.Parser(objectMapper));
            mTriggerReportActionGroupReportsListParser = ListParser.newParser(new ActionGroupReport.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Must be called with the parser on the report's START_OBJECT. After each field name, one
         * nextToken moves to the value, whose token is checked for JSON null before any value
         * parser reads it.
         */
        @Nonnull private TriggerReport parseInternal(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final TriggerReport.Builder builder = new TriggerReport.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            while (JsonValidator.isInsideObject(p.nextToken())) {
                if (p.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String jsonField = p.getCurrentName();
                p.nextToken();
                JsonToken jsonValueToken = p.getCurrentToken();
                try {
                    switch(jsonField) {
                        case "id": {
                            builder.id = ((jsonValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(p));
                            break;
                        }
                        case "endTimeUTC": {
                            // A JSON null cannot be stored in a long, so it becomes a
                            // JsonContractException, which the catch below logs. endTimeUTC then
                            // keeps its earlier value, which is 0 if it was never set.
                            if (jsonValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field endTimeUTC can't be null");
                            }
                            builder.endTimeUTC = SimpleParsers.parsePrimitiveLong(p);
                            break;
                        }
                        case "metricHistories": {
                            // A JSON null list leaves metricHistories null, the same as an absent
                            // field, so the report is not built.
                            builder.metricHistories = ((jsonValueToken == JsonToken.VALUE_NULL) ? null : this.mTriggerReportMetricHistoriesListParser.parse(p));
                            break;
                        }
                        case "actionGroupReports": {
                            builder.actionGroupReports = ((jsonValueToken == JsonToken.VALUE_NULL) ? null : this.mTriggerReportActionGroupReportsListParser.parse(p));
                            break;
                        }
                        case "startTimeUTC": {
                            if (jsonValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field startTimeUTC can't be null");
                            }
                            builder.startTimeUTC = SimpleParsers.parsePrimitiveLong(p);
                            break;
                        }
                        default: {
                            // Unknown fields are skipped. For an array or object, skipChildren
                            // passes its whole subtree, so nested values of unknown fields are
                            // never read as report fields.
                            p.skipChildren();
                        }
                    }
                } catch (final JsonContractException jce) {
                    // Logs the failure and goes on with the next field. A failed id or list stays
                    // null and is rejected below or by the constructor, whereas a failed time
                    // keeps its earlier value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, jsonField + " failed to parse when parsing TriggerReport so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Worked case: input with id and both lists but no endTimeUTC is accepted with
            // endTimeUTC 0, while input missing actionGroupReports leaves that list null and no
            // report is built.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.endTimeUTC, this, "endTimeUTC");
            JsonParsingUtils.checkNotNull(builder.metricHistories, this, "metricHistories");
            JsonParsingUtils.checkNotNull(builder.actionGroupReports, this, "actionGroupReports");
            JsonParsingUtils.checkNotNull(builder.startTimeUTC, this, "startTimeUTC");
            return builder.build();
        }

        @Nonnull public TriggerReport parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = serviceTypesProxy.beginTrace("TriggerReport:Parse");
            try {
                return parseInternal(p);
            } finally {
                serviceTypesProxy.endTrace(traceContext);
            }
        }

        /**
         * Tree form of the same read. The node must be an object, fields are read in the node's
         * order, and null and failure handling match the streaming path, while unknown names fall
         * through the empty default with nothing to skip.
         */
        @Nonnull private TriggerReport parseInternal(@Nonnull final JsonNode n) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(n, "TriggerReport");
            final TriggerReport.Builder builder = new TriggerReport.Builder();
            Iterator<String> fields = n.fieldNames();
            while (fields.hasNext()) {
                String jsonField = fields.next();
                JsonNode jsonValueToken = n.get(jsonField);
                try {
                    switch(jsonField) {
                        case "id": {
                            builder.id = (jsonValueToken.isNull() ? null : this.mStringParser.parse(jsonValueToken));
                            break;
                        }
                        case "endTimeUTC": {
                            if (jsonValueToken.isNull()) {
                                throw new JsonContractException("primitive field endTimeUTC can't be null");
                            }
                            builder.endTimeUTC = SimpleParsers.parsePrimitiveLong(jsonValueToken);
                            break;
                        }
                        case "metricHistories": {
                            builder.metricHistories = (jsonValueToken.isNull() ? null : this.mTriggerReportMetricHistoriesListParser.parse(jsonValueToken));
                            break;
                        }
                        case "actionGroupReports": {
                            builder.actionGroupReports = (jsonValueToken.isNull() ? null : this.mTriggerReportActionGroupReportsListParser.parse(jsonValueToken));
                            break;
                        }
                        case "startTimeUTC": {
                            if (jsonValueToken.isNull()) {
                                throw new JsonContractException("primitive field startTimeUTC can't be null");
                            }
                            builder.startTimeUTC = SimpleParsers.parsePrimitiveLong(jsonValueToken);
                            break;
                        }
                        default:
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, jsonField + " failed to parse when parsing TriggerReport so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.endTimeUTC, this, "endTimeUTC");
            JsonParsingUtils.checkNotNull(builder.metricHistories, this, "metricHistories");
            JsonParsingUtils.checkNotNull(builder.actionGroupReports, this, "actionGroupReports");
            JsonParsingUtils.checkNotNull(builder.startTimeUTC, this, "startTimeUTC");
            return builder.build();
        }

        /**
         * Same tracing as the streaming parse but under the ParseTree label, so the two read paths
         * can be told apart in traces.
         */
        @Nonnull public TriggerReport parse(@Nonnull final JsonNode n) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = serviceTypesProxy.beginTrace("TriggerReport:ParseTree");
            try {
                return parseInternal(n);
            } finally {
                serviceTypesProxy.endTrace(traceContext);
            }
        }
    }

    /**
     * Writes a report as one JSON object, using the same five field names that the Parser reads.
     */
    public static class Generator implements JacksonJsonGenerator
    {
        public final ListGenerator<MetricHistory> mTriggerReportMetricHistoriesListGenerator;

        public final ListGenerator<ActionGroupReport> mTriggerReportActionGroupReportsListGenerator;

        public final SimpleGenerators.StringGenerator mStringGenerator;

        /**
         * Element generators are built once here and wrapped in ListGenerators, which are reused
         * for every report written.
         */
        public Generator() {
            final MetricHistory.Generator mTriggerReportMetricHistoriesGenerator = new MetricHistory.Generator();
            mTriggerReportMetricHistoriesListGenerator = new ListGenerator<>(mTriggerReportMetricHistoriesGenerator);
            final ActionGroupReport.Generator mTriggerReportActionGroupReportsGenerator = new ActionGroupReport.Generator();
            mTriggerReportActionGroupReportsListGenerator = new ListGenerator<>(mTriggerReportActionGroupReportsGenerator);
            mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        /**
         * Casts the given object to TriggerReport, so passing any other type throws
         * ClassCastException. Fields are written in the fixed order id, endTimeUTC,
         * metricHistories, actionGroupReports, startTimeUTC, and none needs a null check because
         * the constructor forbids nulls.
         */
        @Override public void generate(@Nonnull final Object instance, @Nonnull final JsonGenerator g) throws IOException {
            final TriggerReport data = (TriggerReport)instance;
            g.writeStartObject();
            g.writeFieldName("id");
            mStringGenerator.generate(data.id, g);
            g.writeFieldName("endTimeUTC");
            SimpleGenerators.generatePrimitiveLong(data.endTimeUTC, g);
            g.writeFieldName("metricHistories");
            mTriggerReportMetricHistoriesListGenerator.generate(data.metricHistories, g);
            g.writeFieldName("actionGroupReports");
            mTriggerReportActionGroupReportsListGenerator.generate(data.actionGroupReports, g);
            g.writeFieldName("startTimeUTC");
            SimpleGenerators.generatePrimitiveLong(data.startTimeUTC, g);
            g.writeEndObject();
        }
    }
}

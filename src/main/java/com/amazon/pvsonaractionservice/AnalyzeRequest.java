/*
 * Defines an immutable request record with seven required fields and four optional ones, plus a
 * JSON reader and writer for it. Incoming JSON is read either as a token stream or as a parsed
 * tree into a mutable Builder, then checked for required values and frozen by build(). Optional
 * values are stored as Guava Optional, so a missing or JSON-null optional field becomes absent
 * rather than null. Generator writes a record back to JSON, omitting absent optionals, in a form
 * Parser can read again.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Value type whose fields are all final and public. The constructor is private, so instances come
 * only from Builder.build() or from the Parser, which uses Builder itself.
 */
public class AnalyzeRequest
{
    /**
     * The four Optional fields (reportId, deviceId, appVersionName, titleId) are never null
     * themselves; a null builder value becomes Optional.absent().
     */
    public final Optional<String> reportId;
    public final Optional<String> deviceId;
    public final String sessionId;
    public final Optional<String> appVersionName;
    /**
     * Primitive, so it cannot be null; if a builder never sets it, it stays at the long default of
     * 0.
     */
    public final long currentTimeUTC;
    public final String sdkVersion;
    public final Optional<String> titleId;
    public final String deviceTypeId;
    public final ImmutableList<TriggerReport> triggerReports;
    public final String playerType;
    public final String instructionSetId;

    /**
     * Null builder values are handled in two ways. Optional fields are wrapped with fromNullable.
     * Required fields go through Guava's checkNotNull, which throws NullPointerException naming
     * the field. So build() fails fast on any missing required value.
     */
    private AnalyzeRequest(final Builder builder) {
        super();
        this.reportId = Optional.fromNullable(builder.reportId);
        this.deviceId = Optional.fromNullable(builder.deviceId);
        // The casts are no-ops on values already typed String; only the null check matters here.
        this.sessionId = Preconditions.checkNotNull((String)builder.sessionId, (Object)"Unexpected null field: sessionId");
        this.appVersionName = Optional.fromNullable(builder.appVersionName);
        this.currentTimeUTC = builder.currentTimeUTC;
        this.sdkVersion = Preconditions.checkNotNull((String)builder.sdkVersion, (Object)"Unexpected null field: sdkVersion");
        this.titleId = Optional.fromNullable(builder.titleId);
        this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, (Object)"Unexpected null field: deviceTypeId");
        // The list is stored as given, without copying; it is already an ImmutableList in the
        // builder's field type.
        this.triggerReports = Preconditions.checkNotNull(builder.triggerReports, (Object)"Unexpected null field: triggerReports");
        this.playerType = Preconditions.checkNotNull(builder.playerType, (Object)"Unexpected null field: playerType");
        this.instructionSetId = Preconditions.checkNotNull(builder.instructionSetId, (Object)"Unexpected null field: instructionSetId");
    }

    /**
     * Compares all eleven fields. Optionals compare by presence and content, and currentTimeUTC is
     * boxed for Objects.equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AnalyzeRequest)) {
            return false;
        }
        final AnalyzeRequest cmp = (AnalyzeRequest)obj;
        return Objects.equal(this.reportId, cmp.reportId) && Objects.equal(this.deviceId, cmp.deviceId) && Objects.equal(this.sessionId, cmp.sessionId) && Objects.equal(this.appVersionName, cmp.appVersionName) && Objects.equal(this.currentTimeUTC, cmp.currentTimeUTC) && Objects.equal(this.sdkVersion, cmp.sdkVersion) && Objects.equal(this.titleId, cmp.titleId) && Objects.equal(this.deviceTypeId, cmp.deviceTypeId) && Objects.equal(this.triggerReports, cmp.triggerReports) && Objects.equal(this.playerType, cmp.playerType) && Objects.equal(this.instructionSetId, cmp.instructionSetId);
    }

    /**
     * Hashes the same eleven fields that equals compares, in the same order, so equal requests
     * always hash equally.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.reportId, this.deviceId, this.sessionId, this.appVersionName, this.currentTimeUTC, this.sdkVersion, this.titleId, this.deviceTypeId, this.triggerReports, this.playerType, this.instructionSetId });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("reportId", (Object)this.reportId).add("deviceId", (Object)this.deviceId).add("sessionId", (Object)this.sessionId).add("appVersionName", (Object)this.appVersionName).add("currentTimeUTC", this.currentTimeUTC).add("sdkVersion", (Object)this.sdkVersion).add("titleId", (Object)this.titleId).add("deviceTypeId", (Object)this.deviceTypeId).add("triggerReports", (Object)this.triggerReports).add("playerType", (Object)this.playerType).add("instructionSetId", (Object)this.instructionSetId).toString();
    }

    /**
     * Mutable holder with public fields and no validation of its own. Callers may set fields in
     * any order and may set a field more than once; the last assignment wins. Nothing is checked
     * until build().
     */
    public static class Builder
    {
        public String reportId;
        public String deviceId;
        public String sessionId;
        public String appVersionName;
        public long currentTimeUTC;
        public String sdkVersion;
        public String titleId;
        public String deviceTypeId;
        public ImmutableList<TriggerReport> triggerReports;
        public String playerType;
        public String instructionSetId;

        public Builder() {
            super();
        }

        /**
         * Throws NullPointerException if sessionId, sdkVersion, deviceTypeId, triggerReports,
         * playerType or instructionSetId is still null.
         */
        public AnalyzeRequest build() {
            return new AnalyzeRequest(this);
        }
    }

    /**
     * Reads an AnalyzeRequest from either a streaming JsonParser or a JsonNode tree. Both paths
     * apply the same per-field rules, and both log a field that breaks its contract instead of
     * aborting the whole parse.
     */
    public static class Parser extends JacksonJsonParserBase<AnalyzeRequest>
    {
        /**
         * Built once per Parser from the same ObjectMapper, and reused for every triggerReports
         * array this Parser reads.
         */
        private final ListParser<TriggerReport> mAnalyzeRequestTriggerReportsListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mAnalyzeRequestTriggerReportsListParser = ListParser.newParser(new TriggerReport.Parser(mapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Wraps the streaming parse in a trace. The end call sits in finally, so the trace is
         * closed even when parseInternal throws.
         */
        @Override
        public AnalyzeRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("AnalyzeRequest:Parse");
            try {
                return this.parseInternal(parser);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree variant of parse, traced under its own label so the two input paths can be told
         * apart.
         */
        @Override
        public AnalyzeRequest parse(final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("AnalyzeRequest:ParseTree");
            try {
                return this.parseInternal(rootNode);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Precondition: the parser must already sit on the START_OBJECT of this record; the check
         * just below enforces it. On return the parser has consumed the object's fields, so the
         * caller can go on reading the enclosing document.
         */
        private AnalyzeRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                // Each pass advances one token. The loop ends once JsonValidator.isInsideObject
                // rejects the token, which ends this object's fields.
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only field names start an entry. Any other token met at this level is passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the field's value so that valueToken and the sub-parsers below see
                // the value rather than the name.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                // A JsonContractException from any single field is caught below, so the loop keeps
                // reading the remaining fields. If the failing field was required, it stays null
                // and is caught by the checks after the loop.
                try {
                    switch (fieldName) {
                        case "reportId": {
                            // JSON null is mapped to a Java null without calling the string
                            // parser. For an optional field that later becomes Optional.absent().
                            builder.reportId = ((valueToken != JsonToken.VALUE_NULL) ? ((String)this.mStringParser.parse(parser)) : null);
                            continue;
                        }
                        case "deviceId": {
                            builder.deviceId = ((valueToken != JsonToken.VALUE_NULL) ? ((String)this.mStringParser.parse(parser)) : null);
                            continue;
                        }
                        case "sessionId": {
                            builder.sessionId = ((valueToken != JsonToken.VALUE_NULL) ? ((String)this.mStringParser.parse(parser)) : null);
                            continue;
                        }
                        case "appVersionName": {
                            builder.appVersionName = ((valueToken != JsonToken.VALUE_NULL) ? ((String)this.mStringParser.parse(parser)) : null);
                            continue;
                        }
                        case "currentTimeUTC": {
                            // This exception is thrown inside the try, so the catch below logs it
                            // and parsing continues. For example, {"currentTimeUTC": null} leaves
                            // the builder's value at 0, or at whatever an earlier duplicate key
                            // set.
                            if (valueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field currentTimeUTC can't be null");
                            }
                            builder.currentTimeUTC = SimpleParsers.parsePrimitiveLong(parser);
                            continue;
                        }
                        case "sdkVersion": {
                            builder.sdkVersion = ((valueToken != JsonToken.VALUE_NULL) ? ((String)this.mStringParser.parse(parser)) : null);
                            continue;
                        }
                        case "titleId": {
                            builder.titleId = ((valueToken != JsonToken.VALUE_NULL) ? ((String)this.mStringParser.parse(parser)) : null);
                            continue;
                        }
                        case "deviceTypeId": {
                            builder.deviceTypeId = ((valueToken != JsonToken.VALUE_NULL) ? ((String)this.mStringParser.parse(parser)) : null);
                            continue;
                        }
                        case "triggerReports": {
                            // Delegates the whole array to the list parser, which reads each
                            // element with TriggerReport.Parser.
                            builder.triggerReports = ((valueToken != JsonToken.VALUE_NULL) ? this.mAnalyzeRequestTriggerReportsListParser.parse(parser) : null);
                            continue;
                        }
                        case "playerType": {
                            builder.playerType = ((valueToken != JsonToken.VALUE_NULL) ? ((String)this.mStringParser.parse(parser)) : null);
                            continue;
                        }
                        case "instructionSetId": {
                            builder.instructionSetId = ((valueToken != JsonToken.VALUE_NULL) ? ((String)this.mStringParser.parse(parser)) : null);
                            continue;
                        }
                        default: {
                            // Unknown fields are skipped. For an object or array value,
                            // skipChildren consumes it whole so the next nextToken lands on the
                            // following field name.
                            parser.skipChildren();
                            continue;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // The message carries the field name so a logged failure points at the
                    // offending key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AnalyzeRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required-field checks run only after every field has been read, so key order in the
            // input does not matter.
            JsonParsingUtils.checkNotNull(builder.sessionId, this, "sessionId");
            JsonParsingUtils.checkNotNull(builder.currentTimeUTC, this, "currentTimeUTC");
            JsonParsingUtils.checkNotNull(builder.sdkVersion, this, "sdkVersion");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(builder.triggerReports, this, "triggerReports");
            JsonParsingUtils.checkNotNull(builder.playerType, this, "playerType");
            JsonParsingUtils.checkNotNull(builder.instructionSetId, this, "instructionSetId");
            return builder.build();
        }

        /**
         * Same per-field rules as the streaming path, but applied to a fully parsed tree. There is
         * no cursor to manage, and no value needs skipping.
         */
        private AnalyzeRequest parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            // Rejects non-object input up front, before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "AnalyzeRequest");
            final Builder builder = new Builder();
            // Visits the fields in the tree's own order. If a key was repeated in the source, the
            // tree has already resolved it to a single entry.
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Never null here, because the name comes from the tree's own field list; a JSON
                // null arrives as a NullNode, which isNull detects.
                final JsonNode jsonNode = tree.get(fieldName);
                try {
                    // There is no default branch. An unknown name matches no case, falls out of
                    // the switch, and the loop moves on, which ignores the field.
                    switch (fieldName) {
                        case "reportId": {
                            builder.reportId = (jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode));
                            continue;
                        }
                        case "deviceId": {
                            builder.deviceId = (jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode));
                            continue;
                        }
                        case "sessionId": {
                            builder.sessionId = (jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode));
                            continue;
                        }
                        case "appVersionName": {
                            builder.appVersionName = (jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode));
                            continue;
                        }
                        // As in the streaming path, this throw is caught just below, so a null
                        // timestamp is logged and the builder keeps 0.
                        case "currentTimeUTC": {
                            if (jsonNode.isNull()) {
                                throw new JsonContractException("primitive field currentTimeUTC can't be null");
                            }
                            builder.currentTimeUTC = SimpleParsers.parsePrimitiveLong(jsonNode);
                            continue;
                        }
                        case "sdkVersion": {
                            builder.sdkVersion = (jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode));
                            continue;
                        }
                        case "titleId": {
                            builder.titleId = (jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode));
                            continue;
                        }
                        case "deviceTypeId": {
                            builder.deviceTypeId = (jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode));
                            continue;
                        }
                        case "triggerReports": {
                            builder.triggerReports = (jsonNode.isNull() ? null : this.mAnalyzeRequestTriggerReportsListParser.parse(jsonNode));
                            continue;
                        }
                        case "playerType": {
                            builder.playerType = (jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode));
                            continue;
                        }
                        case "instructionSetId": {
                            builder.instructionSetId = (jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode));
                            continue;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AnalyzeRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Mirrors the streaming path. Any required field that was absent, null, or failed to
            // parse is reported here, before build() would otherwise throw NullPointerException.
            JsonParsingUtils.checkNotNull(builder.sessionId, this, "sessionId");
            JsonParsingUtils.checkNotNull(builder.currentTimeUTC, this, "currentTimeUTC");
            JsonParsingUtils.checkNotNull(builder.sdkVersion, this, "sdkVersion");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(builder.triggerReports, this, "triggerReports");
            JsonParsingUtils.checkNotNull(builder.playerType, this, "playerType");
            JsonParsingUtils.checkNotNull(builder.instructionSetId, this, "instructionSetId");
            return builder.build();
        }
    }

    /**
     * Writes a request as one JSON object. It uses field names identical to those the Parser
     * reads, so its output parses back to an equal AnalyzeRequest.
     */
    public static class Generator implements JacksonJsonGenerator<AnalyzeRequest>
    {
        /**
         * Created once per Generator and reused for every triggerReports list, writing each
         * element through TriggerReport.Generator.
         */
        public final ListGenerator<TriggerReport> mAnalyzeRequestTriggerReportsListGenerator;
        public final SimpleGenerators.StringGenerator mStringGenerator;

        public Generator() {
            super();
            this.mAnalyzeRequestTriggerReportsListGenerator = new ListGenerator<TriggerReport>(new TriggerReport.Generator());
            this.mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        @Override
        public void generate(final AnalyzeRequest payload, final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            // An absent optional produces no key at all, not a JSON null. On reading, a missing
            // key and a null both yield absent, so the round trip is preserved.
            if (payload.reportId.isPresent()) {
                generator.writeFieldName("reportId");
                this.mStringGenerator.generate((String)payload.reportId.get(), generator);
            }
            if (payload.deviceId.isPresent()) {
                generator.writeFieldName("deviceId");
                this.mStringGenerator.generate((String)payload.deviceId.get(), generator);
            }
            generator.writeFieldName("sessionId");
            this.mStringGenerator.generate(payload.sessionId, generator);
            if (payload.appVersionName.isPresent()) {
                generator.writeFieldName("appVersionName");
                this.mStringGenerator.generate((String)payload.appVersionName.get(), generator);
            }
            generator.writeFieldName("currentTimeUTC");
            // Written as a JSON number. A record built without a timestamp therefore emits 0 here.
            SimpleGenerators.generatePrimitiveLong(payload.currentTimeUTC, generator);
            generator.writeFieldName("sdkVersion");
            this.mStringGenerator.generate(payload.sdkVersion, generator);
            if (payload.titleId.isPresent()) {
                generator.writeFieldName("titleId");
                this.mStringGenerator.generate((String)payload.titleId.get(), generator);
            }
            generator.writeFieldName("deviceTypeId");
            this.mStringGenerator.generate(payload.deviceTypeId, generator);
            generator.writeFieldName("triggerReports");
            // Writes the list as a JSON array; an empty list gives [] rather than omitting the
            // key, since this field is required on read.
            this.mAnalyzeRequestTriggerReportsListGenerator.generate(payload.triggerReports, generator);
            generator.writeFieldName("playerType");
            this.mStringGenerator.generate(payload.playerType, generator);
            generator.writeFieldName("instructionSetId");
            this.mStringGenerator.generate(payload.instructionSetId, generator);
            // Closes the object opened at the start, leaving the generator ready for whatever
            // follows in the enclosing output.
            generator.writeEndObject();
        }
    }
}

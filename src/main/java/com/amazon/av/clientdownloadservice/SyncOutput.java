/*
 * Turns a sync response JSON object into an immutable SyncOutput. The result holds the suggested
 * minutes until the next sync, a list of on-device download actions and two nested status objects.
 * Parser accepts either a Jackson tree or a streaming JsonParser. Both paths fill a mutable
 * Builder field by field, give each value to a child parser for its type, and then pass the
 * Builder to the private constructor, which wraps every field in a Guava Optional. A field that is
 * missing, JSON null or fails its child parser's contract check ends up absent instead of aborting
 * the whole parse, and each such failure is reported through ServiceTypesProxy.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

/**
 * Data for SyncOutput response
 */
public class SyncOutput {

    public static class Parser extends JacksonJsonParserBase<SyncOutput> {
        /**
         * The child parsers are built once here and reused by every parse call on this instance.
         */
        public Parser(ObjectMapper om) {
            super(om);
            mresponseStatusParser = new responseStatus.Parser(om);
            // The list parser for results wraps an OnDeviceDownloadAction parser built on the same
            // ObjectMapper.
            mOnDeviceDownloadActionListTypeParser = ListParser.newParser(new OnDeviceDownloadAction.Parser((om)));
            mautodownloadsResponseStatusParser = new autodownloadsResponseStatus.Parser(om);
            mintTypeParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        private final responseStatus.Parser mresponseStatusParser;
        private final ListParser<OnDeviceDownloadAction> mOnDeviceDownloadActionListTypeParser;
        private final autodownloadsResponseStatus.Parser mautodownloadsResponseStatusParser;
        private final SimpleParsers.IntegerParser mintTypeParser;


        /**
         * Tree entry point; the trace opened here is closed in the finally block, so it ends even
         * when parseInternal throws.
         */
        @Override
        public SyncOutput parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy tracing = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = tracing.beginTrace("SyncOutput:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                tracing.endTrace(token);
            }
        }

        /**
         * Streaming entry point, traced under a separate label from the tree path.
         */
        @Override
        public SyncOutput parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tracing = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = tracing.beginTrace("SyncOutput:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                tracing.endTrace(token);
            }
        }

        /**
         * Parse SyncOutput from a tree.
         */
        private SyncOutput parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "SyncOutput");
            SyncOutput.Builder result = new SyncOutput.Builder();

            // Walks every key of the object; a key not named in the switch matches no case and is
            // ignored, so extra fields do not break parsing.
            Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldData = root.get(fieldName);

                try {
            switch (fieldName) {
                case "minutesToNextSync":
                    // An explicit JSON null is stored as null, which the constructor turns into an
                    // absent Optional; {"minutesToNextSync": null} and {} both yield
                    // minutesToNextSync absent.
                    result.minutesToNextSync = fieldData.isNull() ? null : mintTypeParser.parse(fieldData);
                    break;
                case "results":
                    result.results = fieldData.isNull() ? null : mOnDeviceDownloadActionListTypeParser.parse(fieldData);
                    break;
                case "autodownloadsResponseStatus":
                    result.autodownloadsResponseStatus = fieldData.isNull() ? null : mautodownloadsResponseStatusParser.parse(fieldData);
                    break;
                case "responseStatus":
                    result.responseStatus = fieldData.isNull() ? null : mresponseStatusParser.parse(fieldData);
                    break;
            }
            } catch (JsonContractException e) {
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SyncOutput so we may drop this from the " +
                "response (if field was required). Will try to continue parsing.");
            }
            }
            return new SyncOutput(result);
        }

        /**
         * The parser must already sit on the object's START_OBJECT token; fields are consumed in
         * document order.
         */
        private SyncOutput parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            SyncOutput.Builder result = new SyncOutput.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            // Reads one token per pass while isInsideObject accepts it; only FIELD_NAME tokens
            // start a field.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so fieldToken is the value's first
                    // token and the child parsers start there.
                    jp.nextToken();
                    JsonToken fieldToken = jp.getCurrentToken();

            try {
                        switch (fieldName) {
                            case "minutesToNextSync":
                                // If a key repeats in the stream, the later value overwrites the
                                // earlier one in the Builder.
                                result.minutesToNextSync = fieldToken == JsonToken.VALUE_NULL ? null : mintTypeParser.parse(jp);
                                break;
                            case "results":
                                result.results = fieldToken == JsonToken.VALUE_NULL ? null : mOnDeviceDownloadActionListTypeParser.parse(jp);
                                break;
                            case "autodownloadsResponseStatus":
                                result.autodownloadsResponseStatus = fieldToken == JsonToken.VALUE_NULL ? null : mautodownloadsResponseStatusParser.parse(jp);
                                break;
                            case "responseStatus":
                                result.responseStatus = fieldToken == JsonToken.VALUE_NULL ? null : mresponseStatusParser.parse(jp);
                                break;
                            default:
                                // skipChildren jumps past a nested object or array to its closing
                                // token and leaves a scalar as is, so the next nextToken call
                                // lands on the following field name.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SyncOutput so we may drop this from the " +
                                "response (if field was required). Will try to continue parsing.");
                    }
                }
            }

        // Any field never set above is still null in the Builder and becomes absent here.
        return new SyncOutput(result);
        }
    }
    /**
     * Server recommended period of time in minutes, the wait period from the 
     * update request to the next update request.
     */

    public final Optional<Integer> minutesToNextSync;
    /**
     * List of on-device download action objects.  
     */

    public final Optional<ImmutableList<OnDeviceDownloadAction>> results;

    public final Optional<autodownloadsResponseStatus> autodownloadsResponseStatus;

    public final Optional<responseStatus> responseStatus;
    /**
     * Populates fields with the values collected in the builder.
     */
    private SyncOutput(final Builder builder) {
        // fromNullable maps a null Builder field to absent and anything else to present, so these
        // Optional fields are never null themselves.
        minutesToNextSync = Optional.fromNullable(builder.minutesToNextSync);
        results = Optional.fromNullable(builder.results);
        autodownloadsResponseStatus = Optional.fromNullable(builder.autodownloadsResponseStatus);
        responseStatus = Optional.fromNullable(builder.responseStatus);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SyncOutput)) {
            return false;
        }
        SyncOutput other = (SyncOutput) obj;
        // Value equality over all four fields; Optional compares its contents, so two absent
        // fields match and two present ones match when their values are equal.
        return Objects.equal(minutesToNextSync, other.minutesToNextSync)
            && Objects.equal(results, other.results)
            && Objects.equal(autodownloadsResponseStatus, other.autodownloadsResponseStatus)
            && Objects.equal(responseStatus, other.responseStatus);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hash codes.
        return Objects.hashCode(minutesToNextSync, results, autodownloadsResponseStatus,
                responseStatus);
    }
    

    @Override
    public String toString() {
        // Each Optional prints as-is, e.g. minutesToNextSync=Optional.of(30) when present or
        // Optional.absent() when not.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("minutesToNextSync", minutesToNextSync);
        helper.add("results", results);
        helper.add("autodownloadsResponseStatus", autodownloadsResponseStatus);
        helper.add("responseStatus", responseStatus);
        return helper.toString();
    }

    /**
     * Mutable holder of the field values collected while parsing.
     */
    public static class Builder {
        /**
         * Written directly by the parser; null here means the key was missing, was null or failed
         * to parse.
         */
        public autodownloadsResponseStatus autodownloadsResponseStatus; 
        public Integer minutesToNextSync; 
        public responseStatus responseStatus; 
        public ImmutableList<OnDeviceDownloadAction> results; 
    }
}

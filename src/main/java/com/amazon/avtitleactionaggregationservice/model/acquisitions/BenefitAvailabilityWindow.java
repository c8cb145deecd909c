/*
 * Holds a time window given by start and end dates, together with a video quality, and reads it
 * from JSON. The parsers fill a mutable Builder, and the private constructor wraps each field in
 * an Optional, so any value that is missing, null or failed to parse ends up absent. The nested
 * Parser accepts either a streaming JsonParser or a JsonNode tree. Both paths open a trace and
 * dispatch on the field name. Dates go to a shared date parser and the quality goes to an enum
 * parser.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.VideoQuality;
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
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BenefitAvailabilityWindow {

    @Nonnull
    public final Optional<Date> windowEnd;

    @Nonnull
    public final Optional<VideoQuality> videoQuality;

    @Nonnull
    public final Optional<Date> windowStart;

    /**
     * Mutable holder filled field by field during parsing; null fields become absent in the built
     * window.
     */
    public static class Builder {

        public Date windowEnd;

        public VideoQuality videoQuality;

        public Date windowStart;

    }

    /**
     * After this step the public fields are never null; a missing date or quality is represented
     * only by an absent Optional.
     */
    private BenefitAvailabilityWindow(@Nonnull final Builder builder) {
        this.windowEnd = Optional.fromNullable(builder.windowEnd);
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.windowStart = Optional.fromNullable(builder.windowStart);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality compares all three Optionals; Date equality goes by the exact instant, so
        // windows that differ by a millisecond are not equal.
        if (obj == this) return true;
        if (!(obj instanceof BenefitAvailabilityWindow)) { return false;
}
        final BenefitAvailabilityWindow other = (BenefitAvailabilityWindow) obj;
        return Objects.equal(windowEnd, other.windowEnd)
                && Objects.equal(videoQuality, other.videoQuality)
                && Objects.equal(windowStart, other.windowStart);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, in the same order, so equal windows always
        // hash alike.
        return Arrays.hashCode(new Object[] { windowEnd, videoQuality, windowStart });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("windowEnd", windowEnd);
        result.add("videoQuality", videoQuality);
        result.add("windowStart", windowStart);
        return result.toString();
    } 

    public static class Parser extends JacksonJsonParserBase<BenefitAvailabilityWindow> {

        /**
         * The date parser is a shared singleton instance, and this one field is used for both
         * windowStart and windowEnd.
         */
        private final SimpleParsers.DateParser mDateTimeParser = SimpleParsers.DateParser.INSTANCE;

        /**
         * Converts the videoQuality value into VideoQuality; if it raises a JsonContractException,
         * the catch below leaves videoQuality absent.
         */
        private final EnumParser<VideoQuality> mVideoQualityParser
                = new EnumParser<>(VideoQuality.class);

        public Parser(@Nonnull final ObjectMapper json) {
            super(json);
        }

        @Nonnull
        @Override
        public BenefitAvailabilityWindow parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so it ends even when parsing throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("BenefitAvailabilityWindow:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Nonnull
        private BenefitAvailabilityWindow parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builderObj = new Builder();
            // Validate JSON start of object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Loops until JsonValidator.isInsideObject rejects a token; tokens other than
            // FIELD_NAME are passed over without work.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                  final String fieldName = jp.getCurrentName();
                  // Steps from the field name onto its value token, so each case below sees the
                  // value as the current token.
                  jp.nextToken();
                  JsonToken fieldValue = jp.getCurrentToken();
                  try {
                      switch (fieldName) {
                        case "windowEnd":
                        {
                            // An explicit JSON null leaves windowEnd null, and it becomes absent;
                            // any other token goes to the date parser.
                            final Date parsedValue = (fieldValue != JsonToken.VALUE_NULL) 
                                ? mDateTimeParser.parse(jp) 
                                : null;
                            builderObj.windowEnd = parsedValue;
                            break;
                        }
                        case "videoQuality":
                        {
                            final VideoQuality parsedValue = (fieldValue != JsonToken.VALUE_NULL) 
                                ? mVideoQualityParser.parse(jp) 
                                : null;
                            builderObj.videoQuality = parsedValue;
                            break;
                        }
                        case "windowStart":
                        {
                            // windowStart is parsed the same way as windowEnd; the two dates are
                            // parsed independently, and nothing here orders or compares them.
                            final Date parsedValue = (fieldValue != JsonToken.VALUE_NULL) 
                                ? mDateTimeParser.parse(jp) 
                                : null;
                            // When the key repeats, the last value that parses is the one kept.
                            builderObj.windowStart = parsedValue;
                            break;
                        }
                        default:
                            // Fields outside the three known names are skipped as a whole,
                            // including any nested object or array.
                            jp.skipChildren();
                      }
                  } catch (final JsonContractException e) {
                      // A contract failure in one field is logged and parsing carries on, so that
                      // field stays at its earlier value or absent; I/O and syntax errors still
                      // propagate.
                      ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing BenefitAvailabilityWindow so we may drop this from the response (if field was required). Will try to continue parsing.");
                  }
                }
            }
            return new BenefitAvailabilityWindow(builderObj);
        }

        @Nonnull
        @Override
        public BenefitAvailabilityWindow parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("BenefitAvailabilityWindow:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Nonnull
        private BenefitAvailabilityWindow parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException { 
            // Fails at once if the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "BenefitAvailabilityWindow");
            Builder builderObj = new Builder();
            
            Iterator<String> fieldsIter = node.fieldNames();
            while(fieldsIter.hasNext()) {
                final String fieldName = fieldsIter.next();
                final JsonNode fieldAsNode = node.get(fieldName);
                try {
                    // Unlike the streaming path there is no default branch; unknown fields in the
                    // tree are just not visited.
                    switch (fieldName) {
                        
                        case "windowEnd":
                        {
                            // The name comes from the node's own field list, so the field is
                            // always present and isNull only detects an explicit JSON null.
                            final Date parsedValue = (fieldAsNode.isNull())
                                ?null
                                : mDateTimeParser.parse(fieldAsNode);
                            builderObj.windowEnd = parsedValue;
                            break;
                        }
                        case "videoQuality":
                        {
                            final VideoQuality parsedValue = (fieldAsNode.isNull())
                                ?null
                                : mVideoQualityParser.parse(fieldAsNode);
                            builderObj.videoQuality = parsedValue;
                            break;
                        }
                        case "windowStart":
                        {
                            final Date parsedValue = (fieldAsNode.isNull())
                                ?null
                                : mDateTimeParser.parse(fieldAsNode);
                            builderObj.windowStart = parsedValue;
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing BenefitAvailabilityWindow so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new BenefitAvailabilityWindow(builderObj);
        }
    }
}

/*
 * Reads a JSON object holding a benefit's start date, end date and video quality into an immutable
 * value, either from a streaming Jackson parser or from a tree node. Each parse path fills a
 * mutable Builder, handing dates to a shared date parser and the quality to an enum parser. It
 * then builds the result through the private constructor, which wraps every field in an Optional.
 * A key that is missing or null leaves its field absent, and a value that breaks its parser's
 * contract is reported and skipped so the remaining keys are still read. equals, hashCode and
 * toString cover the same three fields.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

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

/**
 * The three key constants below are used both as the JSON keys matched in the parse switches and
 * as labels in toString, so renaming one changes what input is accepted as well as the printed
 * form.
 */
public class BenefitAvailabilityWindow {
    /**
      * Window Start Date of a particular benefit.
      */
    private static final String WINDOW_START = "windowStart";
    /**
      * Window End Date of a particular benefit.
      */
    private static final String WINDOW_END = "windowEnd";
    /**
     * Video Quality of a particular action.
     */
    private static final String VIDEO_QUALITY = "videoQuality";

    /**
     * Absent when the key is missing, its value is null, or the first occurrence of the key failed
     * to parse as a date.
     */
    @Nonnull
    public final Optional<Date> windowStart;
    @Nonnull
    public final Optional<Date> windowEnd;
    @Nonnull
    public final Optional<VideoQuality> videoQuality;

    /**
     * fromNullable maps each unset Builder field to Optional.absent(), so none of the public
     * fields is ever null.
     */
    private BenefitAvailabilityWindow(@Nonnull final Builder builder) {
        windowStart = Optional.<Date>fromNullable(builder.windowStart);
        windowEnd = Optional.<Date>fromNullable(builder.windowEnd);
        videoQuality = Optional.<VideoQuality>fromNullable(builder.videoQuality);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BenefitAvailabilityWindow)) return false;
        final BenefitAvailabilityWindow other = (BenefitAvailabilityWindow) o;
        // True only when all three Optionals are equal; for example, two windows with the same
        // dates but one with no video quality are not equal.
        return !(!Objects.equal(windowStart, other.windowStart) || !Objects.equal(windowEnd, other.windowEnd) 
                || !Objects.equal(videoQuality, other.videoQuality));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal windows always hash alike.
        return Arrays.hashCode(new Object[] { windowStart, windowEnd, videoQuality});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add(WINDOW_START, windowStart);
        helper.add(WINDOW_END, windowEnd);
        helper.add(VIDEO_QUALITY, videoQuality);
        return helper.toString();
    }

    public static class Parser
            extends JacksonJsonParserBase<BenefitAvailabilityWindow> {
        /**
         * The date parser is a shared singleton and the enum parser is built once per Parser;
         * neither depends on the ObjectMapper passed to the constructor.
         */
        private final SimpleParsers.DateParser mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
        /**
         * Converts the value into a VideoQuality constant; a value it cannot map surfaces as a
         * JsonContractException and is caught by the per-key handler below.
         */
        private final EnumParser<VideoQuality> mVideoQualityParser = new EnumParser<>(VideoQuality.class);

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        private BenefitAvailabilityWindow parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token, otherwise the
            // validator fails before any key is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (true) {
                final JsonToken token = jp.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Tokens other than field names are passed over, so only key/value pairs reach the
                // switch.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String key = jp.getCurrentName();
                // Advances from the key to its value, so the null check and the nested parsers
                // below see the value's own token.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    // CHECKSTYLE:OFF CyclomaticComplexity
                    switch (key) {
                        case WINDOW_START:
                            // Both date keys share one parser; a JSON null skips it and leaves the
                            // field null, and a repeated key overwrites the earlier date.
                            builder.windowStart = currentToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(jp);
                            break;
                        case WINDOW_END:
                            builder.windowEnd = currentToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(jp);
                            break;
                        case VIDEO_QUALITY:
                            // A null quality is stored without calling the enum parser, which
                            // leaves videoQuality absent in the built window.
                            builder.videoQuality = currentToken == JsonToken.VALUE_NULL ? null : mVideoQualityParser.parse(jp);
                            break;

                        // For an unknown key holding an object or array, skipChildren moves past
                        // its matching end token so its contents are not read as keys of this
                        // window; a scalar value needs no skipping.
                        default:
                            // Don't know about this field so skip it
                            jp.skipChildren();
                    }
                    // CHECKSTYLE:ON
                } catch (JsonContractException jce) {
                    // Reports the failing key through the proxy and continues; the builder keeps
                    // that key's earlier value, which is null if this was its first occurrence.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, key + " failed to parse when parsing BenefitAvailabilityWindow so we may " +
                            "drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new BenefitAvailabilityWindow(builder);
        }

        @Nonnull
        @Override
        public BenefitAvailabilityWindow parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Each entry point opens its own trace and closes it in finally, so the trace ends
            // even when parseInternal throws.
            final Object timer = proxy.beginTrace("BenefitAvailabilityWindow:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(timer);
            }
        }

        @Nonnull
        @Override
        public BenefitAvailabilityWindow parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timer = proxy.beginTrace("BenefitAvailabilityWindow:ParseTree");
            // The tree entry point is traced under a separate name from the streaming one, so the
            // two parse paths can be told apart.
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(timer);
            }
        }

        private BenefitAvailabilityWindow parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // The node must be a JSON object; any other node type is rejected with the
            // "BenefitAvailabilityWindow" label before the builder is created.
            JsonParsingUtils.throwIfNotObject(node, "BenefitAvailabilityWindow");
            final Builder builder = new Builder();
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String key = it.next();
                final JsonNode currentNode = node.get(key);
                try {
                    // CHECKSTYLE:OFF CyclomaticComplexity
                    switch (key) {
                        case WINDOW_START:
                            // Tree nodes go through the same date parser, and a null node leaves
                            // the date absent exactly as VALUE_NULL does on the streaming path.
                            builder.windowStart = currentNode.isNull() ? null : mDateTimeParser.parse(currentNode);
                            break;
                        case WINDOW_END:
                            builder.windowEnd = currentNode.isNull() ? null : mDateTimeParser.parse(currentNode);
                            break;
                        case VIDEO_QUALITY:
                            // As with the dates, a null quality node bypasses the enum parser and
                            // leaves the field absent.
                            builder.videoQuality = currentNode.isNull() ? null : mVideoQualityParser.parse(currentNode);
                            break;

                        // The tree has already been fully read, so an unknown key needs no
                        // skipping and is simply ignored.
                        default:
                            // ignore unknown fields
                    }
                    // CHECKSTYLE:ON
                } catch (JsonContractException jce) {
                    // Same recovery as the streaming path: the error is reported under the key
                    // name, that key keeps its earlier value and the remaining keys are still
                    // parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, key + " failed to parse when parsing BenefitAvailabilityWindow so we may " +
                            "drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new BenefitAvailabilityWindow(builder);
        }

    }

    /**
     * Mutable fields shared by both parse paths; any field still null when the constructor runs
     * becomes an absent Optional.
     */
    public static class Builder {
        @Nullable public Date windowStart;
        @Nullable public Date windowEnd;
        @Nullable public VideoQuality videoQuality;
    }
}

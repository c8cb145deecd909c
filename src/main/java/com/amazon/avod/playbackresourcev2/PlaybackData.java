/*
 * Reads a playback resources response into a PlaybackData holding an optional content id, maximum
 * live lookback period and lookback metadata. Both parser entry points fill a mutable Builder
 * field by field and then hand it to the constructor. The constructor wraps each value in an
 * Optional, so a field that is absent or given as JSON null becomes Optional.absent(). When a
 * field's nested parse throws JsonContractException, the error is reported to ServiceTypesProxy
 * and that field is left unset while parsing continues with the next one. The streaming path also
 * descends into a "result" object and writes its fields into the same Builder.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import org.joda.time.Period;

/**
 * Content id and live lookback data parsed from a playback resources response.
 */
public class PlaybackData {
    /**
     * Absent when the response has no contentId or gives it as null.
     */
    public final Optional<String> mContentId;

    /**
     * Parsed from ISO-8601 period text, so "PT2H" becomes a two-hour Period.
     */
    public final Optional<Period> mMaxLiveLookback;

    public final Optional<LiveLookbackMetadataResponse> mLiveLookbackMetadata;

    /** Builder for PlaybackData. */
    public static class Builder {
        /**
         * Each field stays null unless its JSON field appears with a non-null value. If a field
         * name appears twice, the later value overwrites the earlier one.
         */
        public String mContentId;
        public Period mMaxLiveLookback;
        public LiveLookbackMetadataResponse mLiveLookbackMetadataResponse;
        public Prsv2Error mError;
    }

    /**
     * Each null in the builder becomes Optional.absent(). The builder is read here and not kept.
     */
    public PlaybackData(final Builder builder) {
        Preconditions.checkNotNull(builder, "builder");
        mContentId = Optional.fromNullable(builder.mContentId);
        mMaxLiveLookback = Optional.fromNullable(builder.mMaxLiveLookback);
        mLiveLookbackMetadata = Optional.fromNullable(builder.mLiveLookbackMetadataResponse);
        Optional.fromNullable(builder.mError);
    }

    @Override
    public String toString() {
        // Prints the Optionals themselves, so absent values show as absent rather than as null.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("contentId", mContentId);
        toStringHelper.add("maxLiveLookback", mMaxLiveLookback);
        toStringHelper.add("liveLookbackMetadata", mLiveLookbackMetadata);
        return toStringHelper.toString();
    }

    /**
     * Json parser implementation for playback data object.
     */
    public static class Parser extends PlaybackResourcesParserBase<PlaybackData> {

        /**
         * Only the streaming parser looks for this name; the tree parser treats it like any other
         * unknown field.
         */
        private static final String RESULT_FIELD_NAME = "result";
        private static final String CONTENT_ID_FIELD_NAME = "contentId";
        private static final String MAX_LIVE_LOOKBACK_FIELD_NAME = "maxLiveLookback";
        private static final String LIVE_LOOKBACK_METADATA_FIELD_NAME = "liveLookbackMetadata";
        private static final String ERROR_FIELD_NAME = "error";

        /**
         * One shared instance is reused for every string field.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final LiveLookbackMetadataResponse.Parser mLiveLookbackMetadataParser;
        private final Prsv2Error.Parser mErrorParser;

        /**
         * The nested parsers use the same ObjectMapper that the caller passes in.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, PlaybackData.class);
            mLiveLookbackMetadataParser = new LiveLookbackMetadataResponse.Parser(objectMapper);
            mErrorParser = new Prsv2Error.Parser(objectMapper);
        }

        @Override
        public PlaybackData parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // A root that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "playbackData");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = rootNode.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String currFieldName = fieldNamesIterator.next();
                // Fields are visited in the JSON object's order, and names that match no case fall
                // to the default branch and are ignored.
                final JsonNode currFieldValue = rootNode.get(currFieldName);
                try {
                    switch(currFieldName) {
                        case CONTENT_ID_FIELD_NAME:
                            // An explicit JSON null clears the value, so "contentId": null leaves
                            // it absent.
                            builder.mContentId = currFieldValue.isNull() ? null : mStringParser.parse(currFieldValue);
                            break;
                        case MAX_LIVE_LOOKBACK_FIELD_NAME:
                            // Period.parse throws IllegalArgumentException on bad text. Only
                            // JsonContractException is caught below, so that exception leaves the
                            // method.
                            builder.mMaxLiveLookback = currFieldValue.isNull() ? null : Period.parse(mStringParser.parse(currFieldValue));
                            break;
                        case LIVE_LOOKBACK_METADATA_FIELD_NAME:
                            builder.mLiveLookbackMetadataResponse =
                                    currFieldValue.isNull() ? null : mLiveLookbackMetadataParser.parse(currFieldValue);
                            break;
                        case ERROR_FIELD_NAME:
                            builder.mError = currFieldValue.isNull() ? null : mErrorParser.parse(currFieldValue);
                            break;
                        default:
                            //do nothing
                    }
                } catch (final JsonContractException exception) {
                    // Logs the failure and moves on, so one bad field costs only that field.
                    // Values already set in the builder are kept.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, currFieldName + " failed to parse when parsing PlaybackData "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Built only after every field has been visited.
            return new PlaybackData(builder);
        }

        @Override
        public PlaybackData parseInternal(final JsonParser parser) throws IOException {
            final Builder builder = new Builder();
            return parseInternal(parser, builder);
        }

        private PlaybackData parseInternal(final JsonParser parser, final Builder builder) throws IOException {
            // The parser must already sit on START_OBJECT, not on the token before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken jsonToken = parser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String currFieldName = parser.getCurrentName();
                    // Moves to the value so its token type decides between a null and a nested
                    // parse.
                    parser.nextToken();
                    final JsonToken fieldValueType = parser.getCurrentToken();
                    try {
                        switch (currFieldName) {
                            case RESULT_FIELD_NAME:
                                // Recurses into the nested object using the same builder. For
                                // example, {"result":{"contentId":"x"}} sets mContentId exactly as
                                // a top-level field would. The object returned by the inner call
                                // is discarded.
                                parseInternal(parser, builder);
                                break;
                            case CONTENT_ID_FIELD_NAME:
                                builder.mContentId = fieldValueType == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case MAX_LIVE_LOOKBACK_FIELD_NAME:
                                builder.mMaxLiveLookback =
                                    fieldValueType == JsonToken.VALUE_NULL ? null : Period.parse(mStringParser.parse(parser));
                                break;
                            case LIVE_LOOKBACK_METADATA_FIELD_NAME:
                                builder.mLiveLookbackMetadataResponse =
                                    fieldValueType == JsonToken.VALUE_NULL ? null : mLiveLookbackMetadataParser.parse(parser);
                                break;
                            case ERROR_FIELD_NAME:
                                builder.mError = fieldValueType == JsonToken.VALUE_NULL ? null : mErrorParser.parse(parser);
                                break;
                            default:
                                // skipChildren passes over an unknown object or array as a whole.
                                // On a scalar it does nothing, since the scalar is already the
                                // current token.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException exception) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, currFieldName
                            + " failed to parse when parsing PlaybackData so we may drop this from the response (if field was required). Will try to"
                            + " continue parsing.");
                    }
                }
                // The loop ends when JsonValidator.isInsideObject reports this object's closing
                // token.
                jsonToken = parser.nextToken();
            }

            // With the "result" recursion, only this outermost return value reaches the caller.
            return new PlaybackData(builder);
        }
    }
}

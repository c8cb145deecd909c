/*
 * Models a set of Rapid Recap resources (live playback URLs, playback settings, slates and an
 * error) and parses them from JSON as a tree or a token stream. Each value goes to its own nested
 * parser, the slates through a ListParser over SlateModel, and the results are collected in a
 * Builder and frozen into Optional fields. A "result" object is read recursively on both paths:
 * the tree path parses it into a separate instance and copies across its present fields, while the
 * streaming path writes into the same builder. Fields that throw JsonContractException are
 * reported through ServiceTypesProxy and skipped.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

/**
 * A RapidRecapResources holds information about the set of Rapid Recap resources (playback URLs, playback settings,
 * slates) and any error returned with them.
 */
public class RapidRecapResources {
    /**
     * Each is absent when its key was missing, JSON null, or failed to parse with no earlier
     * value.
     */
    public final Optional<PlaybackSettings> mPlaybackSettings;
    public final Optional<LivePlaybackUrls> mPlaybackUrls;
    public final Optional<ImmutableList<SlateModel>> mSlates;
    public final Optional<Prsv2Error> mError;

    /**
     * Fails fast on a null builder; null builder fields become Optional.absent().
     */
    public RapidRecapResources(final Builder builder) {
        Preconditions.checkNotNull(builder, "builder");
        mPlaybackUrls = Optional.fromNullable(builder.mPlaybackUrls);
        mPlaybackSettings  = Optional.fromNullable(builder.mPlaybackSettings);
        mSlates  = Optional.fromNullable(builder.mSlates);
        mError  = Optional.fromNullable(builder.mError);
    }

    /**
     * Prints the Optional wrappers, so absent fields show as absent.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("playbackUrls", mPlaybackUrls)
                .add("playbackSettings", mPlaybackSettings)
                .add("slates", mSlates)
                .add("error", mError)
                .toString();
    }

    /**
     * Helper class that transiently stores rapid recap resources settings and other attributes for the purpose of
     * incrementally constructing a rapid recap resources instance.
     */
    public static class Builder {
        /**
         * Null means absent; a later write for the same key, including one merged from "result",
         * replaces an earlier one.
         */
        public PlaybackSettings  mPlaybackSettings;
        public LivePlaybackUrls mPlaybackUrls;
        public ImmutableList<SlateModel> mSlates;
        public Prsv2Error mError;
    }

    /**
     * Parses data from a JSON string into an instance of RapidRecapResources.
     */
    public static class Parser extends PlaybackResourcesParserBase<RapidRecapResources> {
        @Nonnull
        private final LivePlaybackUrls.Parser mLivePlaybackUrlsParser;
        @Nonnull
        private final PlaybackSettings.Parser mPlaybackSettingsParser;
        /**
         * ListParser.newParser wraps the single-slate parser so the "slates" value is read as a
         * list of SlateModel.
         */
        @Nonnull
        private final ListParser<SlateModel> mSlateListParser;
        /**
         * Nested parsers are built once per Parser from the same mapper and reused across calls.
         */
        @Nonnull
        private final Prsv2Error.Parser mErrorParser;

        /**
         * Creates a new instance that will parse data from JSON strings into rapid recap resources instances.
         *
         * @param objectMapper - the object mapper to use to parse inner nested types from
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The mapper and target class go to the base parser.
            super(objectMapper, RapidRecapResources.class);
            mLivePlaybackUrlsParser = new LivePlaybackUrls.Parser(objectMapper);
            mPlaybackSettingsParser = new PlaybackSettings.Parser(objectMapper);
            mSlateListParser = ListParser.newParser(new SlateModel.Parser(objectMapper));
            mErrorParser = new Prsv2Error.Parser(objectMapper);
        }

        @Override
        public RapidRecapResources parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a non-object node before reading fields; the label passed here also appears
            // in the error reports below.
            JsonParsingUtils.throwIfNotObject(jsonNode, "LivePlaybackResourcesResponse");
            final Builder builder = new Builder();

            // Fields are handled in the node's order, and that order decides which value wins when
            // "result" and a top-level key clash.
            for (final Iterator<String> fieldNamesIter = jsonNode.fieldNames(); fieldNamesIter.hasNext(); ) {
                final String fieldName = fieldNamesIter.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case PLAYBACK_URLS_RESPONSE_KEY:
                            // JSON null stores null, so the field ends up absent rather than
                            // reaching the nested parser.
                            builder.mPlaybackUrls = fieldValue.isNull() ? null : mLivePlaybackUrlsParser.parse(fieldValue);
                            break;
                        case PLAYBACK_SETTINGS_RESPONSE_KEY:
                            builder.mPlaybackSettings = fieldValue.isNull() ? null : mPlaybackSettingsParser.parse(fieldValue);
                            break;
                        case SLATES_RESPONSE_KEY:
                            // The whole array goes to the list parser, which yields an immutable
                            // list of slates.
                            builder.mSlates = fieldValue.isNull() ? null : mSlateListParser.parse(fieldValue);
                            break;
                        case ERROR_RESPONSE_KEY:
                            builder.mError = fieldValue.isNull() ? null : mErrorParser.parse(fieldValue);
                            break;
                        // Recurses on the nested node, so "result" objects nested at any depth are
                        // read. Only present nested fields replace the builder's: with
                        // {"slates":[...],"result":{"error":{...}}} the slates stay and the error
                        // is added, while a later top-level key still overwrites what was merged.
                        case RESULT_FIELD_NAME:
                            final RapidRecapResources nested = parseInternal(fieldValue);
                            builder.mPlaybackUrls = nested.mPlaybackUrls.isPresent() ? nested.mPlaybackUrls.get() : builder.mPlaybackUrls;
                            builder.mPlaybackSettings = nested.mPlaybackSettings.isPresent() ? nested.mPlaybackSettings.get() : builder.mPlaybackSettings;
                            builder.mSlates = nested.mSlates.isPresent() ? nested.mSlates.get() : builder.mSlates;
                            builder.mError = nested.mError.isPresent() ? nested.mError.get() : builder.mError;
                            break;
                        // Unknown keys are ignored.
                        default:
                            break;
                    }
                } catch (final JsonContractException jsonx) {
                    // Per-field recovery: the failing field keeps its earlier value and the loop
                    // continues; IOException propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonx, fieldName + " failed to parse when parsing LivePlaybackResourcesResponse so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }
            return new RapidRecapResources(builder);
        }

        @Override
        public RapidRecapResources parseInternal(@Nonnull final JsonParser jsonParser) throws IOException {
            // Starts with an empty builder and delegates to the overload that can share it.
            final Builder builder = new Builder();
            return parseInternal(jsonParser, builder);
        }

        /**
         * Public, so a caller may pass in a builder that already holds values; parsed fields
         * overwrite them and unparsed ones stay.
         */
        public RapidRecapResources parseInternal(@Nonnull final JsonParser jsonParser,
                                                 @Nonnull final Builder builder) throws IOException {
            // The parser must already be on this object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            for (JsonToken nextToken = jsonParser.nextToken(); JsonValidator.isInsideObject(nextToken);
                 nextToken = jsonParser.nextToken()) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves onto the value token so the null test and nested parsers start at the
                    // value.
                    jsonParser.nextToken();
                    final JsonToken fieldValueToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case PLAYBACK_URLS_RESPONSE_KEY:
                                builder.mPlaybackUrls = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mLivePlaybackUrlsParser.parse(jsonParser);
                                break;
                            case PLAYBACK_SETTINGS_RESPONSE_KEY:
                                builder.mPlaybackSettings = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mPlaybackSettingsParser.parse(jsonParser);
                                break;
                            case SLATES_RESPONSE_KEY:
                                // The list parser consumes the whole array, leaving the loop to
                                // advance to the next field.
                                builder.mSlates = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mSlateListParser.parse(jsonParser);
                                break;
                            case ERROR_RESPONSE_KEY:
                                builder.mError =  (fieldValueToken == JsonToken.VALUE_NULL) ? null : mErrorParser.parse(jsonParser);
                                break;
                            // Unlike the tree path, the nested call writes straight into this
                            // builder, so nested and top-level values for the same key follow
                            // stream order and a nested value can be replaced by a later top-level
                            // one.
                            case RESULT_FIELD_NAME:
                                // Fields nested in the result object are merged into the same builder.
                                parseInternal(jsonParser, builder);
                                break;
                            default:
                                // Skips an unknown object or array whole; scalars were already
                                // consumed.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jsonx) {
                        // Same per-field recovery as the tree path.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonx, fieldName + " failed to parse when parsing RapidRecapResources so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }
            // The null check guards against a null builder passed through the public overload.
            return new RapidRecapResources(Objects.requireNonNull(builder));
        }

        /**
         * Case-sensitive JSON keys used as switch labels on both parser paths.
         */
        private static final String RESULT_FIELD_NAME = "result";
        private static final String PLAYBACK_URLS_RESPONSE_KEY = "playbackUrls";
        private static final String PLAYBACK_SETTINGS_RESPONSE_KEY = "playbackSettings";
        private static final String SLATES_RESPONSE_KEY = "slates";
        private static final String ERROR_RESPONSE_KEY = "error";
    }
}

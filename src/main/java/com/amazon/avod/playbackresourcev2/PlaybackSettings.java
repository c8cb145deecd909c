/*
 * Models playback settings data (a blob, settings id, format version, callback, caching and error)
 * and parses it from JSON, either from a Jackson tree or from a token stream. Both parser paths
 * fill a mutable Builder field by field, hand each value to a nested parser, and then turn it into
 * an immutable PlaybackSettings whose fields are Optionals. A field that throws
 * JsonContractException is reported through ServiceTypesProxy and skipped, so one bad field does
 * not stop the rest. Only the streaming path reads a "result" object, merging its fields into the
 * same builder.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.atvplaybackresource.Caching;
import com.amazon.atvplaybackresource.Callback;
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

import javax.annotation.Nonnull;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * A PlaybackSettings holds the playback settings blob together with its settings id, format version and related attributes.
 */
public class PlaybackSettings {
    /**
     * Each field is absent when its key was missing, was JSON null, or failed to parse with no
     * earlier value in the builder.
     */
    public final Optional<ByteBuffer> mPlaybackSettings;
    public final Optional<String> mSettingsId;
    public final Optional<String> mFormatVersion;
    public final Optional<Callback> mCallback;
    public final Optional<Caching> mCaching;
    public final Optional<Prsv2Error> mError;

    /**
     * Private, so only the nested Parser creates instances; null builder fields become
     * Optional.absent().
     */
    private PlaybackSettings(final Builder builder) {
        mCallback = Optional.fromNullable(builder.mCallback);
        mPlaybackSettings = Optional.fromNullable(builder.mPlaybackSettings);
        mSettingsId = Optional.fromNullable(builder.mSettingsId);
        mCaching = Optional.fromNullable(builder.mCaching);
        mFormatVersion = Optional.fromNullable(builder.mFormatVersion);
        mError = Optional.fromNullable(builder.mError);
    }

    /**
     * The blob is printed through ByteBuffer's own toString, which shows position, limit and
     * capacity rather than the bytes.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("callback", mCallback)
                .add("playbackSettings", mPlaybackSettings)
                .add("settingsId", mSettingsId)
                .add("caching", mCaching)
                .add("formatVersion", mFormatVersion)
                .add("error", mError)
                .toString();
    }

    /**
     * Helper class that transiently stores the playback settings and other attributes for the purpose of
     * incrementally constructing a PlaybackSettings instance.
     */
    public static class Builder {
        /**
         * Null in any of these fields means absent; parsers write them directly, and a later write
         * for the same key replaces an earlier one.
         */
        public String mSettingsId;
        public String mFormatVersion;
        public Callback mCallback;
        public Caching mCaching;
        public Prsv2Error mError;
        public ByteBuffer mPlaybackSettings;
    }

    /**
     * Parses data from a JSON string into a PlaybackSettings.
     */
    public static class Parser extends PlaybackResourcesParserBase<PlaybackSettings> {
        @Nonnull
        private final Caching.Parser mCachingParser;
        @Nonnull
        private final Callback.Parser mCallbackParser;
        /**
         * The blob and string parsers are shared singletons, while the caching, callback and error
         * parsers are built per instance from the mapper.
         */
        @Nonnull
        private final SimpleParsers.BlobParser mblobTargetParser;
        @Nonnull
        private final SimpleParsers.StringParser mStringTargetParser;
        @Nonnull
        private final Prsv2Error.Parser mErrorParser;

        /**
         * Creates a new instance that will parse data from JSON strings into PlaybackSettings instances.
         *
         * @param objectMapper - the object mapper to use to parse inner nested types from
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The mapper and target class go to the base parser, and the same mapper is handed to
            // each nested parser below.
            super(objectMapper, PlaybackSettings.class);
            mCachingParser = new Caching.Parser(objectMapper);
            mCallbackParser = new Callback.Parser(objectMapper);
            mblobTargetParser = SimpleParsers.BlobParser.INSTANCE;
            mStringTargetParser = SimpleParsers.StringParser.INSTANCE;
            mErrorParser = new Prsv2Error.Parser(objectMapper);
        }

        @Override
        public PlaybackSettings parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PlaybackSettings");
            final Builder builder = new Builder();
            // Fields are handled in the node's own order, and each key is looked up again by name.
            for (final Iterator<String> fieldNamesIter = jsonNode.fieldNames(); fieldNamesIter.hasNext();) {
                final String fieldName = fieldNamesIter.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case CALLBACK_FIELD_NAME:
                            // An explicit JSON null stores null, so the field ends up absent
                            // instead of reaching the nested parser.
                            builder.mCallback = fieldValue.isNull() ? null : mCallbackParser.parse(fieldValue);
                            break;
                        case PLAYBACK_SETTINGS_FIELD_NAME:
                            builder.mPlaybackSettings = fieldValue.isNull() ? null : mblobTargetParser.parse(fieldValue);
                            break;
                        case SETTINGS_ID_FIELD_NAME:
                            builder.mSettingsId = fieldValue.isNull() ? null : mStringTargetParser.parse(fieldValue);
                            break;
                        case CACHING_FIELD_NAME:
                            builder.mCaching = fieldValue.isNull() ? null : mCachingParser.parse(fieldValue);
                            break;
                        case FORMAT_VERSION_FIELD_NAME:
                            builder.mFormatVersion = fieldValue.isNull() ? null : mStringTargetParser.parse(fieldValue);
                            break;
                        case ERROR_FIELD_NAME:
                            builder.mError = fieldValue.isNull() ? null : mErrorParser.parse(fieldValue);
                            break;
                        // Unknown keys are ignored; this tree path has no "result" case, so fields
                        // nested under "result" are not read here.
                        default:
                            break;
                    }
                } catch (final JsonContractException jsonx) {
                    // Only JsonContractException is caught, and it is caught per field: the
                    // failing field keeps whatever the builder already held and the loop moves on;
                    // IOException still propagates to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonx, fieldName + " failed to parse when parsing PlaybackSettings so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            return new PlaybackSettings(builder);
        }

        @Override
        public PlaybackSettings parseInternal(@Nonnull final JsonParser jsonParser) throws IOException {
            // Starts with an empty builder; the private overload is what lets "result" recursion
            // share one builder.
            return parseInternal(jsonParser, new Builder());
        }

        private PlaybackSettings parseInternal(@Nonnull final JsonParser jsonParser,
                                               @Nonnull final Builder builder) throws IOException {
            // Precondition: the parser must already be positioned on the START_OBJECT of this
            // object, not before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Walks tokens until JsonValidator.isInsideObject reports the object is over; a nested
            // call for "result" consumes its own object, so the outer loop resumes after it.
            for (JsonToken nextToken = jsonParser.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = jsonParser.nextToken()) {
                // Any token that is not a field name is passed over; values are consumed inside
                // the switch.
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves onto the value so the null test and the nested parsers start at the
                    // value token.
                    jsonParser.nextToken();
                    final JsonToken fieldValueToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case CALLBACK_FIELD_NAME:
                                builder.mCallback = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mCallbackParser.parse(jsonParser);
                                break;
                            case PLAYBACK_SETTINGS_FIELD_NAME:
                                builder.mPlaybackSettings = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mblobTargetParser.parse(jsonParser);
                                break;
                            case SETTINGS_ID_FIELD_NAME:
                                builder.mSettingsId = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringTargetParser.parse(jsonParser);
                                break;
                            case CACHING_FIELD_NAME:
                                builder.mCaching = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mCachingParser.parse(jsonParser);
                                break;
                            case FORMAT_VERSION_FIELD_NAME:
                                builder.mFormatVersion = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringTargetParser.parse(jsonParser);
                                break;
                            case ERROR_FIELD_NAME:
                                builder.mError = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mErrorParser.parse(jsonParser);
                                break;
                            // The nested call's return value is discarded, because its fields
                            // already sit in the shared builder. Order decides clashes: for
                            // {"settingsId":"a","result":{"settingsId":"b"}} the id is "b", and
                            // with the two keys swapped it is "a".
                            case RESULT_FIELD_NAME:
                                // Fields nested in the result object are merged into the same builder.
                                parseInternal(jsonParser, builder);
                                break;
                            default:
                                // Unknown objects or arrays are skipped whole so the next token is
                                // the next sibling field; a scalar value was already consumed by
                                // the earlier nextToken.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jsonx) {
                        // Same per-field recovery as the tree path; the stream position after a
                        // failed nested parse is whatever that parser left.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonx, fieldName + " failed to parse when parsing PlaybackSettings so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }
            // Built from the builder, which for a top-level call holds every field read, including
            // those from "result".
            return new PlaybackSettings(builder);
        }

        // PRS Field names for parser
        private static final String RESULT_FIELD_NAME = "result";
        /**
         * Case-sensitive JSON keys; as compile-time constants they can serve as switch labels.
         */
        private static final String SETTINGS_ID_FIELD_NAME = "settingsId";
        private static final String FORMAT_VERSION_FIELD_NAME = "formatVersion";
        private static final String CALLBACK_FIELD_NAME = "callback";
        private static final String ERROR_FIELD_NAME = "error";
        private static final String CACHING_FIELD_NAME = "caching";
        private static final String PLAYBACK_SETTINGS_FIELD_NAME = "playbackSettings";
    }
}

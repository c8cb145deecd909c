/*
 * Turns a live playback URLs JSON object, given either as a tree node or as a streaming token
 * parser, into an immutable LivePlaybackUrls. Both parse paths fill a mutable Builder field by
 * field and then hand it to the constructor, which wraps each value in an Optional, so a missing
 * or JSON-null field becomes Optional.absent(). A field whose value breaks the JSON contract is
 * reported through ServiceTypesProxy and left unset, and parsing goes on with the next field. The
 * streaming path also unwraps a nested result object into the same Builder.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.PlaybackUrlSet;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Live playback URLs as parsed from a playback resources response.
 */
public class LivePlaybackUrls {

    /**
     * Each of these is absent when its key was missing, held JSON null, or failed to parse.
     */
    public final Optional<PlaybackSettings> mPlaybackSettings;
    public final Optional<ImmutableList<PlaybackUrlSet>> mUrlSets;
    public final Optional<String> mDefaultUrlSetId;
    public final Optional<String> mCacheKey;
    public final Optional<Prsv2Error> mError;

    /**
     * Each builder field is read once here; a null builder throws a NullPointerException before
     * any field is set.
     */
    public LivePlaybackUrls(@Nonnull final Builder builder) {
        super();
        Preconditions.checkNotNull(builder, "builder");
        mCacheKey = Optional.fromNullable(builder.mCacheKey);
        mDefaultUrlSetId = Optional.fromNullable(builder.mDefaultUrlSetId);
        mPlaybackSettings = Optional.fromNullable(builder.mPlaybackSettings);
        mUrlSets = Optional.fromNullable(builder.mUrlSets);
        mError = Optional.fromNullable(builder.mError);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("cacheKey", mCacheKey);
        toStringHelper.add("urlSets", mUrlSets);
        toStringHelper.add("defaultUrlSetId", mDefaultUrlSetId);
        toStringHelper.add("playbackSettings", mPlaybackSettings);
        return toStringHelper.toString();
    }

    /**
     * Holds one sub-parser per field type, each built once from the shared ObjectMapper and reused
     * on every call.
     */
    public static class Parser extends PlaybackResourcesParserBase<LivePlaybackUrls> {

        private final PlaybackSettings.Parser mPlaybackSettingsParser;

        private final ListParser<PlaybackUrlSet> mPlaybackUrlSetListParser;

        private final SimpleParsers.StringParser mStringParser;
        private final Prsv2Error.Parser mErrorParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, LivePlaybackUrls.class);
            mPlaybackSettingsParser = new PlaybackSettings.Parser(objectMapper);
            mPlaybackUrlSetListParser =
                    ListParser.newParser(new PlaybackUrlSet.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mErrorParser = new Prsv2Error.Parser(objectMapper);
        }

        @Nonnull
        @Override
        public LivePlaybackUrls parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final Builder builder = new Builder();
            // Rejects a node that is not an object before any field is read, so an array or scalar
            // never yields a partial result.
            JsonParsingUtils.throwIfNotObject(node, LivePlaybackUrls.class.getSimpleName());
            // Fields are taken in document order; names other than the five cases fall to the
            // empty default and are ignored, including result, which only the streaming path
            // unwraps.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "cacheKey":
                            // A JSON null gives null, which the constructor turns into
                            // Optional.absent(); for example, {"cacheKey": null} yields an absent
                            // mCacheKey.
                            builder.mCacheKey = fieldNode.isNull() ? null : mStringParser.parse(
                                    fieldNode);
                            break;
                        case "urlSets":
                            builder.mUrlSets = fieldNode.isNull() ? null : mPlaybackUrlSetListParser.parse(
                                    fieldNode);
                            break;
                        case "defaultUrlSetId":
                            builder.mDefaultUrlSetId =
                                    fieldNode.isNull() ? null : mStringParser.parse(
                                            fieldNode);
                            break;
                        case "playbackSettings":
                            builder.mPlaybackSettings =
                                    fieldNode.isNull() ? null : mPlaybackSettingsParser.parse(
                                            fieldNode);
                            break;
                        case "error":
                            builder.mError = fieldNode.isNull() ? null : mErrorParser.parse(
                                    fieldNode);
                            break;
                        default:
                    }
                } catch (final JsonContractException jce) {
                    // The failure is reported and swallowed for this field only, so urlSets given
                    // as a string leaves just mUrlSets absent while the other fields still parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            fieldName + " failed to parse " + "when parsing LivePlaybackUrls so we " +
                                    "may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new LivePlaybackUrls(builder);
        }

        @Nonnull
        @Override
        public LivePlaybackUrls parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException {
            // Starts with a fresh Builder; the two-argument overload lets a nested result object
            // write into a builder already in use.
            return parseInternal(jsonParser, new Builder());
        }

        @Nonnull
        public LivePlaybackUrls parseInternal(@Nonnull final JsonParser jsonParser,
                                              @Nonnull final Builder builder)
                throws IOException {
            // The parser must sit on the object's START_OBJECT token when this is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each pass advances one token, and the loop stops once JsonValidator.isInsideObject
            // reports that the object has ended.
            for (@Nullable JsonToken currentToken = jsonParser.nextToken();
                    JsonValidator.isInsideObject(currentToken); currentToken = jsonParser.nextToken()) {
                // Only a field name starts a field; any other token met here is passed over.
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = jsonParser.getCurrentName();
                // Moves from the name onto its value, so the null check and the sub-parsers see
                // the value token rather than the name.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();
                try {
                    switch (currentName) {
                        case "cacheKey":
                            builder.mCacheKey = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(
                                    jsonParser);
                            break;
                        case "urlSets":
                            builder.mUrlSets = currentToken == JsonToken.VALUE_NULL ? null : mPlaybackUrlSetListParser.parse(
                                    jsonParser);
                            break;
                        case "defaultUrlSetId":
                            builder.mDefaultUrlSetId =
                                    currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(
                                            jsonParser);
                            break;
                        case "playbackSettings":
                            builder.mPlaybackSettings =
                                    currentToken == JsonToken.VALUE_NULL ? null : mPlaybackSettingsParser.parse(
                                            jsonParser);
                            break;
                        case "result":
                            // Recurses with the same builder, so keys inside result fill this
                            // object's fields; whichever copy of a key comes later in the stream
                            // wins, and the object the inner call returns is discarded.
                            parseInternal(jsonParser, builder);
                            break;
                        case "error":
                            builder.mError = currentToken == JsonToken.VALUE_NULL ? null : mErrorParser.parse(
                                    jsonParser);
                            break;
                        default:
                            // Skips a whole unknown object or array so that the next loop step
                            // lands on the following field; for a scalar value this does nothing.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // Same per-field recovery as the tree path: report the failure, keep the field
                    // unset, and move on.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            currentName + " failed to parse " + "when parsing LivePlaybackUrls so we " +
                                    "may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new LivePlaybackUrls(builder);
        }
    }

    /**
     * Mutable, unchecked holder filled by the Parser; any field left null becomes absent in the
     * built object.
     */
    public static class Builder {
        public String mCacheKey;
        public String mDefaultUrlSetId;
        public PlaybackSettings mPlaybackSettings;
        public ImmutableList<PlaybackUrlSet> mUrlSets;
        public Prsv2Error mError;
    }

}

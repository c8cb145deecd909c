/*
 * Holds title information for a live playback URL response: one list of LiveManifestType values
 * and eleven fields kept as plain strings, among them resolution, bitrate limits, an ISO 8601
 * duration and several identifiers. The nested Parser reads JSON, either from a Jackson token
 * stream or from a JsonNode tree, into a mutable Builder, and the constructor then wraps each
 * Builder field in a Guava Optional. Both paths match fields by exact key name, turn a JSON null
 * into an unset field, and log a field that throws JsonContractException instead of failing, then
 * keep parsing. equals, hashCode and toString each cover all twelve fields in the same order.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.LiveManifestType;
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
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All twelve fields are final Optionals set once in the constructor, so an instance does not
 * change after it is built.
 */
public class GetLivePlaybackUrlsTitleInfo {

    @Nonnull
    public final Optional<String> assetResolution;

    /**
     * The list holds enum values produced by an EnumParser; if the list as a whole throws
     * JsonContractException, this field is absent and the failure is logged.
     */
    @Nonnull
    public final Optional<ImmutableList<LiveManifestType>> liveManifestTypes;

    /**
     * Bitrate values are kept as the strings the string parser returns; converting them to numbers
     * is left to the caller.
     */
    @Nonnull
    public final Optional<String> assetMinBitrate;

    @Nonnull
    public final Optional<String> daiId;

    @Nonnull
    public final Optional<String> audioTrackId;

    /**
     * The duration is kept as raw text; nothing here checks that it follows ISO 8601.
     */
    @Nonnull
    public final Optional<String> iso8601DurationMaximum;

    @Nonnull
    public final Optional<String> playableVideoId;

    @Nonnull
    public final Optional<String> legacyOfferGroupId;

    @Nonnull
    public final Optional<String> assetMaxBitrate;

    @Nonnull
    public final Optional<String> subtitleFormat;

    @Nonnull
    public final Optional<String> languageFormat;

    @Nonnull
    public final Optional<String> contentId;

    /**
     * Optional.fromNullable turns each null Builder field into an absent Optional, so no field of
     * this object is null. The Builder is read only here, so changing it after construction has no
     * effect on this instance.
     */
    public GetLivePlaybackUrlsTitleInfo(@Nonnull final Builder builder) {
        assetResolution = Optional.fromNullable(builder.assetResolution);
        liveManifestTypes = Optional.fromNullable(builder.liveManifestTypes);
        assetMinBitrate = Optional.fromNullable(builder.assetMinBitrate);
        daiId = Optional.fromNullable(builder.daiId);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
        iso8601DurationMaximum = Optional.fromNullable(builder.iso8601DurationMaximum);
        playableVideoId = Optional.fromNullable(builder.playableVideoId);
        legacyOfferGroupId = Optional.fromNullable(builder.legacyOfferGroupId);
        assetMaxBitrate = Optional.fromNullable(builder.assetMaxBitrate);
        subtitleFormat = Optional.fromNullable(builder.subtitleFormat);
        languageFormat = Optional.fromNullable(builder.languageFormat);
        contentId = Optional.fromNullable(builder.contentId);
    }

    /**
     * Identity is checked first as a shortcut; after that, every one of the twelve fields has to
     * match.
     */
    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false without reaching the field
        // comparisons.
        if (!(other instanceof GetLivePlaybackUrlsTitleInfo)) {
            return false;
        }
        // Optionals compare by content, so a key sent as JSON null and a key left out both produce
        // absent and are equal. Two bitrate strings that mean the same number but are written
        // differently, such as "1000" and "1000.0", are not equal.
        final GetLivePlaybackUrlsTitleInfo otherBarbieResponseObject = (GetLivePlaybackUrlsTitleInfo) other;

        //compare every non-static field
        return (Objects.equal(assetResolution, otherBarbieResponseObject.assetResolution) &&
                Objects.equal(liveManifestTypes, otherBarbieResponseObject.liveManifestTypes) &&
                Objects.equal(assetMinBitrate, otherBarbieResponseObject.assetMinBitrate) &&
                Objects.equal(daiId, otherBarbieResponseObject.daiId) &&
                Objects.equal(audioTrackId, otherBarbieResponseObject.audioTrackId) &&
                Objects.equal(iso8601DurationMaximum, otherBarbieResponseObject.iso8601DurationMaximum) &&
                Objects.equal(playableVideoId, otherBarbieResponseObject.playableVideoId) &&
                Objects.equal(legacyOfferGroupId, otherBarbieResponseObject.legacyOfferGroupId) &&
                Objects.equal(assetMaxBitrate, otherBarbieResponseObject.assetMaxBitrate) &&
                Objects.equal(subtitleFormat, otherBarbieResponseObject.subtitleFormat) &&
                Objects.equal(languageFormat, otherBarbieResponseObject.languageFormat) &&
                Objects.equal(contentId, otherBarbieResponseObject.contentId));
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, in the same order, so equal objects get equal
        // hashes. A new field has to be added here, in equals, in toString, in the Builder, in the
        // constructor and in both parse switches.
        return Arrays.hashCode(new Object[] {
        assetResolution,
        liveManifestTypes,
        assetMinBitrate,
        daiId,
        audioTrackId,
        iso8601DurationMaximum,
        playableVideoId,
        legacyOfferGroupId,
        assetMaxBitrate,
        subtitleFormat,
        languageFormat,
        contentId});
    }

    @Override
    public String toString() {
        // Prints each Optional wrapper, so unset fields are shown as absent and not omitted.
        return MoreObjects.toStringHelper(this)
            .add("assetResolution", assetResolution)
            .add("liveManifestTypes", liveManifestTypes)
            .add("assetMinBitrate", assetMinBitrate)
            .add("daiId", daiId)
            .add("audioTrackId", audioTrackId)
            .add("iso8601DurationMaximum", iso8601DurationMaximum)
            .add("playableVideoId", playableVideoId)
            .add("legacyOfferGroupId", legacyOfferGroupId)
            .add("assetMaxBitrate", assetMaxBitrate)
            .add("subtitleFormat", subtitleFormat)
            .add("languageFormat", languageFormat)
            .add("contentId", contentId)
            .toString();
    }

    /**
     * Each field starts as null, meaning "not set"; the parse methods assign only the fields whose
     * keys appear in the JSON.
     */
    public static class Builder {

        @Nullable
        public String assetResolution;

        /**
         * Any list assigned here should not contain nulls if it is later used as a Guava
         * ImmutableList.
         */
        @Nullable
        public ImmutableList<LiveManifestType> liveManifestTypes;

        @Nullable
        public String assetMinBitrate;

        @Nullable
        public String daiId;

        @Nullable
        public String audioTrackId;

        @Nullable
        public String iso8601DurationMaximum;

        @Nullable
        public String playableVideoId;

        @Nullable
        public String legacyOfferGroupId;

        @Nullable
        public String assetMaxBitrate;

        @Nullable
        public String subtitleFormat;

        @Nullable
        public String languageFormat;

        @Nullable
        public String contentId;

    }

    /**
     * One Parser holds two sub-parsers that are reused for every call. Eleven fields go through
     * the single string parser, and only liveManifestTypes needs its own list parser.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsTitleInfo> {
        /**
         * Reads a JSON array element by element, turning each element into a LiveManifestType
         * through an EnumParser bound to that enum class.
         */
        public final ListParser<LiveManifestType> mGetLivePlaybackUrlsLiveManifestTypesParser;
        /**
         * The shared string parser instance; it is used for every string field on both parse
         * paths.
         */
        public final SimpleParsers.StringParser mStringParser;

        /**
         * The ObjectMapper goes only to the base class; unlike the response parser, no sub-parser
         * here needs it.
         */
        public Parser(@Nonnull final ObjectMapper jsonObjectMapper) {
            super(jsonObjectMapper);
            this.mGetLivePlaybackUrlsLiveManifestTypesParser = ListParser.newParser(new EnumParser<LiveManifestType>(LiveManifestType.class));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Parses a GetLivePlaybackUrlsTitleInfo from an active JSON token stream.
         * This method assumes that the current token of the input stream is the 
         * start of the GetLivePlaybackUrlsTitleInfo object, and this token will be consumed.
         *
         * @return The parsed GetLivePlaybackUrlsTitleInfo.
         */
        @Override
        public GetLivePlaybackUrlsTitleInfo parse(@Nonnull final JsonParser requestParser)
             throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it closes even when parseInternal throws an
            // IOException or a contract exception.
            final ServiceTypesProxy traceLogger = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = traceLogger.beginTrace("GetLivePlaybackUrlsTitleInfo:Parse");
            try {
                return parseInternal(requestParser);
            } finally {
                traceLogger.endTrace(beginTrace);
            }
        }

        /**
         * Parses a GetLivePlaybackUrlsTitleInfo from a Json node.
         *
         * @return The parsed GetLivePlaybackUrlsTitleInfo.
         */
        @Override
        public GetLivePlaybackUrlsTitleInfo parse(@Nonnull final JsonNode node)
             throws IOException, JsonContractException {
            // The tree path traces under its own name, so stream parsing and tree parsing can be
            // told apart in the traces.
            final ServiceTypesProxy traceLogger = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = traceLogger.beginTrace("GetLivePlaybackUrlsTitleInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                traceLogger.endTrace(beginTrace);
            }
        }

        /**
         * Tree path: the node must be a JSON object, or throwIfNotObject throws before the Builder
         * is touched. Each field of the tree is then looked up by name and sent to the matching
         * case.
         */
        private GetLivePlaybackUrlsTitleInfo parseInternal(@Nonnull final JsonNode requestNode)
             throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(requestNode, "GetLivePlaybackUrlsTitleInfo");
            final GetLivePlaybackUrlsTitleInfo.Builder builder = new GetLivePlaybackUrlsTitleInfo.Builder();
            // A JSON object tree has unique field names, so each case runs at most once on this
            // path, unlike the token path, where a repeated key overwrites the earlier value.
            final Iterator<String> fieldNameIterator = requestNode.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String currentFieldName = fieldNameIterator.next();
                final JsonNode currentNode = requestNode.get(currentFieldName);
                try {
                        
                        switch (currentFieldName) {
                        case "assetResolution":
                            
                            // isNull is checked before the sub-parser runs, so JSON null leaves
                            // the field null and it ends up absent; for example
                            // {"assetResolution": null} equals an empty object.
                            builder.assetResolution = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        case "liveManifestTypes":
                            
                            // The whole array goes to the list parser; if it throws
                            // JsonContractException, the catch below leaves liveManifestTypes null
                            // and the other fields are still parsed.
                            builder.liveManifestTypes = currentNode.isNull() ? null : mGetLivePlaybackUrlsLiveManifestTypesParser.parse(currentNode);
                            break;
                            
                        case "assetMinBitrate":
                            
                            builder.assetMinBitrate = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        case "daiId":
                            
                            builder.daiId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        case "audioTrackId":
                            
                            builder.audioTrackId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        case "iso8601DurationMaximum":
                            
                            // Stored exactly as received, with no check of the duration syntax.
                            builder.iso8601DurationMaximum = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        case "playableVideoId":
                            
                            builder.playableVideoId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        case "legacyOfferGroupId":
                            
                            builder.legacyOfferGroupId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        case "assetMaxBitrate":
                            
                            builder.assetMaxBitrate = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        case "subtitleFormat":
                            
                            builder.subtitleFormat = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        case "languageFormat":
                            
                            builder.languageFormat = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        case "contentId":
                            
                            builder.contentId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                            
                        // Keys that match none of the cases fall through to this empty default and
                        // are ignored without an error.
                        default:
                    }
                } catch (JsonContractException ex) {
                    // Only JsonContractException is caught; the failed field stays null while the
                    // remaining fields are still read. An IOException is not caught and aborts the
                    // whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex, currentFieldName + " failed to parse when parsing " +
                        "GetLivePlaybackUrlsTitleInfo so we may drop this from the response (if field was required). " +
                        "Will try to continue parsing.");
                }
            }
            // Builds the result even when every field failed or was missing, giving an instance
            // with all twelve fields absent.
            return new GetLivePlaybackUrlsTitleInfo(builder);
        }

        /**
         * Token path: the caller must leave the parser on the START_OBJECT token of this object;
         * checkEqual enforces that before anything is read.
         */
        private GetLivePlaybackUrlsTitleInfo parseInternal(@Nonnull final JsonParser requestParser)
             throws IOException, JsonParseException, JsonContractException {
            final GetLivePlaybackUrlsTitleInfo.Builder builder = new GetLivePlaybackUrlsTitleInfo.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, requestParser.getCurrentToken(), requestParser);
            JsonToken token;
            while (true) {
                // Each pass reads one token. Because the handlers below leave the parser on the
                // last token of their value, this call lands on the next field name or on the
                // closing token.
                token = requestParser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    //the current token is END_OBJECT meaning we've finished parsing this object.
                    break;
                }
                
                // Every object is composed of FIELD_NAME - VALUE pairs.
                // We can use this fact to groups each field of the object.
                if (token == JsonToken.FIELD_NAME) {
                    // The name is captured before the parser moves on to the value, because the
                    // value's first token is what each sub-parser and the null check need as the
                    // current token.
                    final String currentFieldName = requestParser.getCurrentName();
                    
                    //Advance the parser to skip the field name.
                    //Now, the parser's position is at the first token of the field's value.
                    requestParser.nextToken();
                    
                    // The value's first token decides the path: VALUE_NULL gives null, and
                    // anything else is passed to the sub-parser with the parser still positioned
                    // on it.
                    token = requestParser.getCurrentToken();
                    try {
                            
                            // Each case overwrites its Builder field, so if a key appears twice
                            // the later value wins, unless that later value throws, in which case
                            // the earlier value stays.
                            switch (currentFieldName) {
                            case "assetResolution":
                                
                                // A null value is one token, so nothing more needs consuming and
                                // the next nextToken call moves past it.
                                builder.assetResolution = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            case "liveManifestTypes":
                                
                                // The list parser starts from the array's first token, which is
                                // why the parser was advanced before this call.
                                builder.liveManifestTypes = (token == JsonToken.VALUE_NULL) ? null : mGetLivePlaybackUrlsLiveManifestTypesParser.parse(requestParser);
                                break;
                                
                            case "assetMinBitrate":
                                
                                builder.assetMinBitrate = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            case "daiId":
                                
                                builder.daiId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            case "audioTrackId":
                                
                                builder.audioTrackId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            case "iso8601DurationMaximum":
                                
                                // Kept as a raw string, the same as on the tree path.
                                builder.iso8601DurationMaximum = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            case "playableVideoId":
                                
                                builder.playableVideoId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            case "legacyOfferGroupId":
                                
                                builder.legacyOfferGroupId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            case "assetMaxBitrate":
                                
                                builder.assetMaxBitrate = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            case "subtitleFormat":
                                
                                builder.subtitleFormat = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            case "languageFormat":
                                
                                builder.languageFormat = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            case "contentId":
                                
                                builder.contentId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(requestParser);
                                break;
                                
                            // skipChildren consumes an unknown field's nested object or array so
                            // the loop resumes at the next field name. For a scalar it does
                            // nothing, since that value is already a single token.
                            default:
                                //Unknown field - skip it
                                requestParser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // Same handling as on the tree path: only JsonContractException is logged
                        // and skipped, and the field stays null or keeps a value set by an earlier
                        // duplicate key.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, currentFieldName + " failed to parse when parsing " +
                            "GetLivePlaybackUrlsTitleInfo so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                    }
                }
            }
            // Returns an instance built from whatever fields were set; fields that were missing,
            // null or failed end up absent.
            return new GetLivePlaybackUrlsTitleInfo(builder);
        }
    }
}

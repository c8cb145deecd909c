/*
 * Holds ten playback attributes of a title as an immutable value and builds it from JSON, either
 * from a parsed tree or from a streaming token parser. Both Parser entry points wrap their work in
 * a trace span, fill a mutable Builder field by field, and hand it to the constructor, which wraps
 * every builder value in a Guava Optional. A field whose delegate parser raises a contract error
 * is reported and left unset, so one bad field does not fail the whole object. equals, hashCode
 * and toString all cover the same ten fields.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.LinearData;
import com.amazon.avtitleactionaggregationservice.model.VideoMaterialType;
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
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Value object with public final fields; an absent Optional means the JSON field was missing, was
 * an explicit null, or failed to parse, and the three cases cannot be told apart afterwards.
 */
public class PlaybackMetadata {

    public final Optional<String> playbackConsumptionType;
    public final Optional<String> legacyOfferAsin;
    /**
     * Kept as the raw JSON string; no duration parsing or range check happens here.
     */
    public final Optional<String> maxAllowedLookbackDuration;
    public final Optional<LinearData> linearData;
    public final Optional<VideoQuality> videoQuality;
    public final Optional<VideoMaterialType> videoMaterialType;
    public final Optional<Boolean> isLinear;
    public final Optional<Boolean> dynamicAdEnabled;
    public final Optional<Boolean> rapidRecapWatchable;
    public final Optional<LiveLookbackMetadata> liveLookbackMetadata;

    /**
     * Each null builder field becomes Optional.absent() and each non-null one becomes present, so
     * no field is ever null; the builder is read only here and not kept.
     */
    public PlaybackMetadata(final Builder builder) {
        playbackConsumptionType = Optional.fromNullable(builder.playbackConsumptionType);
        legacyOfferAsin = Optional.fromNullable(builder.legacyOfferAsin);
        maxAllowedLookbackDuration = Optional.fromNullable(builder.maxAllowedLookbackDuration);
        linearData = Optional.fromNullable(builder.linearData);
        videoQuality = Optional.fromNullable(builder.videoQuality);
        videoMaterialType = Optional.fromNullable(builder.videoMaterialType);
        isLinear = Optional.fromNullable(builder.isLinear);
        dynamicAdEnabled = Optional.fromNullable(builder.dynamicAdEnabled);
        rapidRecapWatchable = Optional.fromNullable(builder.rapidRecapWatchable);
        liveLookbackMetadata = Optional.fromNullable(builder.liveLookbackMetadata);
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut before comparing the ten fields.
        if (obj == this) {

            return true;
        }
        // instanceof also returns false for a null argument, so no separate null check is needed.
        if (!(obj instanceof PlaybackMetadata)) {
            return false;
        }
        @Nonnull PlaybackMetadata rhs = (PlaybackMetadata) obj;
        // Guava Optional equality treats two absent values as equal and compares present values by
        // their own equals, e.g. absent vs Optional.of(false) for isLinear is unequal.
        return (
                Objects.equal(this.playbackConsumptionType, rhs.playbackConsumptionType)
                && Objects.equal(this.legacyOfferAsin, rhs.legacyOfferAsin)
                && Objects.equal(this.maxAllowedLookbackDuration, rhs.maxAllowedLookbackDuration)
                && Objects.equal(this.linearData, rhs.linearData)
                && Objects.equal(this.videoQuality, rhs.videoQuality)
                && Objects.equal(this.videoMaterialType, rhs.videoMaterialType)
                && Objects.equal(this.isLinear, rhs.isLinear)
                && Objects.equal(this.dynamicAdEnabled, rhs.dynamicAdEnabled)
                && Objects.equal(this.rapidRecapWatchable, rhs.rapidRecapWatchable)
                && Objects.equal(this.liveLookbackMetadata, rhs.liveLookbackMetadata)
        );
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal objects hash equally; the
        // trailing comma in the array initializer is legal Java and adds no element.
        return Arrays.hashCode(new Object[]{
                playbackConsumptionType,
                legacyOfferAsin,
                maxAllowedLookbackDuration,
                linearData,
                videoQuality,
                videoMaterialType,
                isLinear,
                dynamicAdEnabled,
                rapidRecapWatchable,
                liveLookbackMetadata,
        });
    }

    @Override
    @Nonnull
    public String toString() {
        // Values print in their Optional wrapper form, e.g. isLinear=Optional.of(true) or
        // linearData=Optional.absent().
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("playbackConsumptionType", playbackConsumptionType);
        helper.add("legacyOfferAsin", legacyOfferAsin);
        helper.add("maxAllowedLookbackDuration", maxAllowedLookbackDuration);
        helper.add("linearData", linearData);
        helper.add("videoQuality", videoQuality);
        helper.add("videoMaterialType", videoMaterialType);
        helper.add("isLinear", isLinear);
        helper.add("dynamicAdEnabled", dynamicAdEnabled);
        helper.add("rapidRecapWatchable", rapidRecapWatchable);
        helper.add("liveLookbackMetadata", liveLookbackMetadata);
        return helper.toString();
    }

    /**
     * Mutable holder filled by the parsers; a field left null ends up absent in the built object,
     * and nothing here validates combinations of fields.
     */
    public static class Builder {
        public String playbackConsumptionType;
        public String legacyOfferAsin;
        public String maxAllowedLookbackDuration;
        public LinearData linearData;
        public VideoQuality videoQuality;
        public VideoMaterialType videoMaterialType;
        public Boolean isLinear;
        public Boolean dynamicAdEnabled;
        public Boolean rapidRecapWatchable;
        public LiveLookbackMetadata liveLookbackMetadata;
    }

    /** Json parser class for {@link PlaybackMetadata}. */
    public static class Parser extends JacksonJsonParserBase<PlaybackMetadata> {

        /**
         * Delegate parsers are created once per Parser and reused across every parse call, one per
         * field type.
         */
        private final LinearData.Parser mLinearDataParser;
        private final EnumParser<VideoMaterialType> mVideoMaterialTypeParser;
        private final SimpleParsers.BooleanParser mBooleanParser;
        private final SimpleParsers.StringParser mStringParser;
        private final LiveLookbackMetadata.Parser mLiveLookbackMetadataParser;
        private final EnumParser<VideoQuality> mVideoQualityParser;

        /**
         * Basic constructor for object.
         *
         * @param objectMapper Object mapper instance.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mLinearDataParser = new LinearData.Parser(objectMapper);
            mVideoMaterialTypeParser = new EnumParser<>(VideoMaterialType.class);
            // String and Boolean parsing use shared singleton instances rather than new objects.
            mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mLiveLookbackMetadataParser = new LiveLookbackMetadata.Parser(objectMapper);
            mVideoQualityParser = new EnumParser<>(VideoQuality.class);
        }

        @Override
        @Nonnull
        public PlaybackMetadata parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Tree entry point; endTrace sits in finally so the span is closed even when
            // parseInternal throws.
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = serviceTypesProxy.beginTrace("PlaybackMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private PlaybackMetadata parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Runs outside the per-field try block, so a node that is not an object fails the
            // whole parse instead of being reported and skipped.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackMetadata");
            Builder builder = new Builder();
            // Walks the object's own field names; a name matching no case falls out of the switch
            // and is ignored, since the tree needs no skipping.
            Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                // A name taken from fieldNames always has a node, and a JSON null arrives as a
                // node whose isNull is true.
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        // An explicit null leaves the builder field null, e.g.
                        // "playbackConsumptionType": null yields Optional.absent() just as
                        // omitting the field does.
                        case "playbackConsumptionType":
                            builder.playbackConsumptionType =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "legacyOfferAsin":
                            builder.legacyOfferAsin =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "maxAllowedLookbackDuration":
                            builder.maxAllowedLookbackDuration =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "linearData":
                            builder.linearData =
                                    fieldNode.isNull() ? null : mLinearDataParser.parse(fieldNode);
                            break;
                        case "videoQuality":
                            builder.videoQuality =
                                    fieldNode.isNull() ? null : mVideoQualityParser.parse(fieldNode);
                            break;
                        case "videoMaterialType":
                            builder.videoMaterialType =
                                    fieldNode.isNull() ? null : mVideoMaterialTypeParser.parse(fieldNode);
                            break;
                        case "isLinear":
                            builder.isLinear = fieldNode.isNull() ? null : mBooleanParser.parse(fieldNode);
                            break;
                        case "dynamicAdEnabled":
                            builder.dynamicAdEnabled =
                                    fieldNode.isNull() ? null : mBooleanParser.parse(fieldNode);
                            break;
                        case "rapidRecapWatchable":
                            builder.rapidRecapWatchable =
                                    fieldNode.isNull() ? null : mBooleanParser.parse(fieldNode);
                            break;
                        case "liveLookbackMetadata":
                            builder.liveLookbackMetadata =
                                    fieldNode.isNull() ? null : mLiveLookbackMetadataParser.parse(fieldNode);
                            break;

                    }
                } catch (final JsonContractException jce) {
                     // Only JsonContractException is caught; the field stays as it was and the
                     // loop moves to the next name, while an IOException still aborts the parse.
                     ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            fieldName + " failed to parse when parsing PlaybackMetadata so we may drop this from "
                            + "the response (if field was required). Will try to continue parsing.");
                }

            }
            // Always returns an object once the input was an object, even if every field failed,
            // in which case all ten fields are absent.
            return new PlaybackMetadata(builder);
        }

        @Override
        @Nonnull
        public PlaybackMetadata parse(@Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Streaming entry point; mirrors the tree version, with its own trace name and the
            // span closed in finally.
            final Object traceToken = serviceTypesProxy.beginTrace("PlaybackMetadata:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private PlaybackMetadata parseInternal(@Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the caller must have advanced jp onto the object's START_OBJECT token;
            // this check is outside the try, so a mismatch fails the whole parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each delegate parser must leave jp on the last token of its own value, so that this
            // nextToken moves on to the following field name or the end of the object.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Tokens that are not field names, such as a value's closing token left current by
                // a delegate, are passed over until the next name.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                // The name is read before advancing, because after nextToken the current token is
                // the value.
                final String fieldName = jp.getCurrentName();
                // Advance from the field name.
                jp.nextToken();
                // The value's token is captured so an explicit JSON null can be recognised without
                // calling a delegate parser.
                final JsonToken jsonToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "playbackConsumptionType":
                            // A repeated field name overwrites the earlier value, e.g. two
                            // "legacyOfferAsin" entries keep the second one.
                            builder.playbackConsumptionType =
                                    jsonToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "legacyOfferAsin":
                            builder.legacyOfferAsin =
                                    jsonToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "maxAllowedLookbackDuration":
                            builder.maxAllowedLookbackDuration =
                                    jsonToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "linearData":
                            builder.linearData =
                                    jsonToken == JsonToken.VALUE_NULL ? null : mLinearDataParser.parse(jp);
                            break;
                        case "videoQuality":
                            builder.videoQuality =
                                    jsonToken == JsonToken.VALUE_NULL ? null : mVideoQualityParser.parse(jp);
                            break;
                        case "videoMaterialType":
                            builder.videoMaterialType =
                                    jsonToken == JsonToken.VALUE_NULL ? null : mVideoMaterialTypeParser.parse(jp);
                            break;
                        case "isLinear":
                            builder.isLinear = jsonToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(jp);
                            break;
                        case "dynamicAdEnabled":
                            builder.dynamicAdEnabled = jsonToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(jp);
                            break;
                        case "rapidRecapWatchable":
                            builder.rapidRecapWatchable = jsonToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(jp);
                            break;
                        case "liveLookbackMetadata":
                            builder.liveLookbackMetadata =
                                    jsonToken == JsonToken.VALUE_NULL ? null : mLiveLookbackMetadataParser.parse(jp);
                            break;

                        // For an unknown field, skipChildren jumps past a whole object or array
                        // value so its nested names are not read as fields of this object; for a
                        // scalar value it does nothing.
                        default:
                            jp.skipChildren();
                    }
                } catch (final JsonContractException jce) {
                    // After a contract failure the field keeps any value set by an earlier
                    // occurrence of the same name, and the loop continues from wherever the
                    // delegate left jp.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            fieldName + " failed to parse when parsing PlaybackMetadata so we may drop this from "
                                    + "the response (if field was required). Will try to continue parsing.");
                }
            }
            // Built from whatever fields succeeded; missing, null and failed fields all become
            // absent.
            return new PlaybackMetadata(builder);
        }
    }
}

/*
 * Carries the optional switches of a request that choose which data to return, and reads them from
 * JSON. The switches are nine Boolean flags, a map from offer category to allowed offer features,
 * and a list of video qualities. Parser has a streaming entry point and a JsonNode tree entry
 * point. Each opens a trace, runs a private parseInternal that fills a mutable Builder field by
 * field, and closes the trace. The constructor wraps each builder field in an Optional, so a key
 * that is missing, null or fails to parse ends up absent. Unknown keys are ignored, and a failing
 * key does not stop the remaining keys from being read.
 */
package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Control of data to return.
 */
public class Features {

    /**
     * Each Optional field is absent unless the JSON gave a non-null value that parsed; absent is
     * distinct from Optional.of(false), so callers must choose their own default for an absent
     * flag.
     */
    @Nonnull
    public final Optional<Boolean> consumptionDetails;

    @Nonnull
    public final Optional<Boolean> entitlementDetails;

    @Nonnull
    public final Optional<Boolean> download;

    @Nonnull
    public final Optional<Boolean> supportsLinearData;

    @Nonnull
    public final Optional<Boolean> customerBookmark;

    @Nonnull
    public final Optional<Boolean> availabilityChanges;

    @Nonnull
    public final Optional<Boolean> accessMessaging;

    /**
     * Maps each OfferCategory to a list of OfferFeature values, as read by the nested map and list
     * enum parsers; absent when not given.
     */
    @Nonnull
    public final Optional<ImmutableMap<OfferCategory, ImmutableList<OfferFeature>>> offerFilter;

    @Nonnull
    public final Optional<Boolean> supportsPlaybackEnvelope;

    /**
     * Still parsed, compared and printed like the other fields despite the deprecation mark.
     */
    @Nonnull
    @Deprecated
    public final Optional<ImmutableList<VideoQuality>> videoQualities;

    @Nonnull
    public final Optional<Boolean> languageProperties;


    /**
     * Converts each nullable builder field with Optional.fromNullable; for example
     * builder.download = true gives Optional.of(true), and an unset builder.offerFilter gives
     * Optional.absent().
     */
    public Features(final Builder builder) {
        this.consumptionDetails = Optional.fromNullable(builder.consumptionDetails);
        this.entitlementDetails = Optional.fromNullable(builder.entitlementDetails);
        this.download = Optional.fromNullable(builder.download);
        this.supportsLinearData = Optional.fromNullable(builder.supportsLinearData);
        this.customerBookmark = Optional.fromNullable(builder.customerBookmark);
        this.availabilityChanges = Optional.fromNullable(builder.availabilityChanges);
        this.accessMessaging = Optional.fromNullable(builder.accessMessaging);
        this.offerFilter = Optional.fromNullable(builder.offerFilter);
        this.supportsPlaybackEnvelope = Optional.fromNullable(builder.supportsPlaybackEnvelope);
        this.videoQualities = Optional.fromNullable(builder.videoQualities);
        this.languageProperties = Optional.fromNullable(builder.languageProperties);
    }

    /**
     * Identity is checked first; instanceof then rejects null and objects of other types.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Features)) {
            return false;
        }

        Features that = (Features) other;
        // Compares all eleven fields with Objects.equal. Because the fields are non-null Optionals
        // this is Optional equality, so absent equals absent but Optional.of(false) differs from
        // absent.
        return Objects.equal(this.consumptionDetails, that.consumptionDetails)
                && Objects.equal(this.entitlementDetails, that.entitlementDetails)
                && Objects.equal(this.download, that.download)
                && Objects.equal(this.supportsLinearData, that.supportsLinearData)
                && Objects.equal(this.customerBookmark, that.customerBookmark)
                && Objects.equal(this.availabilityChanges, that.availabilityChanges)
                && Objects.equal(this.accessMessaging, that.accessMessaging)
                && Objects.equal(this.offerFilter, that.offerFilter)
                && Objects.equal(this.supportsPlaybackEnvelope, that.supportsPlaybackEnvelope)
                && Objects.equal(this.videoQualities, that.videoQualities)
                && Objects.equal(this.languageProperties, that.languageProperties);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, in the same order, so equal
        // instances share a hash code; a new field has to be added to equals, hashCode and
        // toString together.
        return Arrays.hashCode(new Object[]{
                        this.consumptionDetails,
                        this.entitlementDetails,
                        this.download,
                        this.supportsLinearData,
                        this.customerBookmark,
                        this.availabilityChanges,
                        this.accessMessaging,
                        this.offerFilter,
                        this.supportsPlaybackEnvelope,
                        this.videoQualities,
                        this.languageProperties
                    });
     }

    @Override
    public String toString() {
        // Lists every field, absent ones included, e.g.
        // Features{consumptionDetails=Optional.absent(), entitlementDetails=Optional.absent(),
        // download=Optional.of(true), ...}.
        MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("consumptionDetails", this.consumptionDetails);
        result.add("entitlementDetails", this.entitlementDetails);
        result.add("download", this.download);
        result.add("supportsLinearData", this.supportsLinearData);
        result.add("customerBookmark", this.customerBookmark);
        result.add("availabilityChanges", this.availabilityChanges);
        result.add("accessMessaging", this.accessMessaging);
        result.add("offerFilter", this.offerFilter);
        result.add("supportsPlaybackEnvelope", this.supportsPlaybackEnvelope);
        result.add("videoQualities", this.videoQualities);
        result.add("languageProperties", this.languageProperties);
        return result.toString();
    }

    /**
     * Public mutable fields that the parsers or callers set directly; a null field means the value
     * was not supplied.
     */
    public static class Builder {
        public Boolean consumptionDetails;

        public Boolean entitlementDetails;

        public Boolean download;

        public Boolean supportsLinearData;

        public Boolean customerBookmark;

        public Boolean availabilityChanges;

        public Boolean accessMessaging;

        public ImmutableMap<OfferCategory, ImmutableList<OfferFeature>> offerFilter;

        public Boolean supportsPlaybackEnvelope;

        @Deprecated
        public ImmutableList<VideoQuality> videoQualities;

        public Boolean languageProperties;

    }

    /**
     * Parser to support parsing {@link Features}.
     */
    public static class Parser extends JacksonJsonParserBase<Features> {
        /**
         * Shared by every Boolean flag in both parse paths.
         */
        @Nonnull
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;

        /**
         * Built once per Parser. Keys go through an OfferCategory enum parser and each value
         * through a list parser of OfferFeature enums, which gives an ImmutableMap of
         * ImmutableLists.
         */
        @Nonnull
        private final MapParser<OfferCategory, ImmutableList<OfferFeature>> mOfferCategoryToOfferFeatureListMapParser = MapParser.newParser(new EnumParser<>(OfferCategory.class),
                ListParser.newParser(new EnumParser<>(OfferFeature.class))
            );

        /**
         * Reads a JSON array of VideoQuality enum values into the deprecated videoQualities field.
         */
        @Nonnull
        private final ListParser<VideoQuality> mVideoQualityListParser = ListParser.newParser(new EnumParser<>(VideoQuality.class));


        /**
         * The ObjectMapper is passed to the base class; this class adds only the field parsers
         * above.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Requires the parser to sit on the START_OBJECT token of the Features object; the loop
         * ends at the first token that isInsideObject rejects.
         */
        private Features parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Features.Builder builder = new Features.Builder();

            {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
                String fieldName;
                JsonToken jsonToken;
                // Each pass reads one token; only FIELD_NAME tokens begin a field, and any other
                // token is passed over by the check below.
                while (JsonValidator.isInsideObject(jsonToken = jsonParser.nextToken())) {
                    if (jsonToken != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    fieldName = jsonParser.getCurrentName();
                    // After this call the current token is the field's value, which both the null
                    // test and the value parsers start from.
                    jsonToken = jsonParser.nextToken();

                    try {
                        // This first switch whitelists the eleven known keys: they break out to
                        // the second switch, while any other key is skipped and the loop
                        // continues.
                        switch (fieldName) {
                        case "consumptionDetails":
                            {
                                break;
                            }
                        case "entitlementDetails":
                            {
                                break;
                            }
                        case "download":
                            {
                                break;
                            }
                        case "supportsLinearData":
                            {
                                break;
                            }
                        case "customerBookmark":
                            {
                                break;
                            }
                        case "availabilityChanges":
                            {
                                break;
                            }
                        case "accessMessaging":
                            {
                                break;
                            }
                        case "offerFilter":
                            {
                                break;
                            }
                        case "supportsPlaybackEnvelope":
                            {
                                break;
                            }
                        case "videoQualities":
                            {
                                break;
                            }
                        case "languageProperties":
                            {
                                break;
                            }
                        default:
                            {
                                // Skips a nested object or array as a whole. For example, "extra":
                                // {"a": 1} is passed over without its inner "a" being read as a
                                // Features key; a scalar value needs no skipping.
                                jsonParser.skipChildren();
                                continue;
                            }
                        }

                        // The second switch assigns the value: a VALUE_NULL token stores null, and
                        // any other token is handed to that field's parser.
                        switch (fieldName) {
                        case "consumptionDetails":
                            {
                                // Worked case: {"consumptionDetails": null} stores null here,
                                // which the constructor turns into absent, the same result as
                                // leaving the key out.
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.consumptionDetails = null;
                                } else {
                                    // A repeated key is parsed again and overwrites the earlier
                                    // value, so the last successful occurrence wins.
                                    builder.consumptionDetails = mBooleanParser.parse(jsonParser);
                                }
                                break;
                            }
                        case "entitlementDetails":
                            {
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.entitlementDetails = null;
                                } else {
                                    builder.entitlementDetails = mBooleanParser.parse(jsonParser);
                                }
                                break;
                            }
                        case "download":
                            {
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.download = null;
                                } else {
                                    builder.download = mBooleanParser.parse(jsonParser);
                                }
                                break;
                            }
                        case "supportsLinearData":
                            {
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.supportsLinearData = null;
                                } else {
                                    builder.supportsLinearData = mBooleanParser.parse(jsonParser);
                                }
                                break;
                            }
                        case "customerBookmark":
                            {
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.customerBookmark = null;
                                } else {
                                    builder.customerBookmark = mBooleanParser.parse(jsonParser);
                                }
                                break;
                            }
                        case "availabilityChanges":
                            {
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.availabilityChanges = null;
                                } else {
                                    builder.availabilityChanges = mBooleanParser.parse(jsonParser);
                                }
                                break;
                            }
                        case "accessMessaging":
                            {
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.accessMessaging = null;
                                } else {
                                    builder.accessMessaging = mBooleanParser.parse(jsonParser);
                                }
                                break;
                            }
                        case "offerFilter":
                            {
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.offerFilter = null;
                                } else {
                                    // Parses the whole nested object of category keys to feature
                                    // lists in one call; a failure inside it goes to the catch
                                    // below and leaves offerFilter as it was.
                                    builder.offerFilter = mOfferCategoryToOfferFeatureListMapParser.parse(jsonParser);
                                }
                                break;
                            }
                        case "supportsPlaybackEnvelope":
                            {
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.supportsPlaybackEnvelope = null;
                                } else {
                                    builder.supportsPlaybackEnvelope = mBooleanParser.parse(jsonParser);
                                }
                                break;
                            }
                        case "videoQualities":
                            {
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.videoQualities = null;
                                } else {
                                    // The deprecated list is still read whenever its key appears.
                                    builder.videoQualities = mVideoQualityListParser.parse(jsonParser);
                                }
                                break;
                            }
                        case "languageProperties":
                            {
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    builder.languageProperties = null;
                                } else {
                                    builder.languageProperties = mBooleanParser.parse(jsonParser);
                                }
                                break;
                            }
                        default:
                            {
                                continue;
                            }
                        }
                    } catch (final JsonContractException ex) {
                        // Reports the failing field name and keeps going, so one bad field drops
                        // only that field; {"download": true, "offerFilter": <bad>} still yields
                        // download present and offerFilter absent.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing Features so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Every field the loop did not set stays null in the builder and becomes absent,
                // so {} gives all eleven fields absent.
                return new Features(builder);
            }
        }

        @Override
        public Features parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // Begins a trace labelled Features:Parse; the finally block ends it with the same id
            // whether parsing returns or throws.
            Object traceId = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Features:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceId);
            }
        }

        private Features parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a tree node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Features");
            final Features.Builder builder = new Features.Builder();

            {
                // Walks the object's own keys; nested values are reached only through get, so
                // unknown keys need no skipping.
                final Iterator<String> elementKeys = jsonNode.fieldNames();
                while (elementKeys.hasNext()) {
                    String fieldName = elementKeys.next();
                    // element is never null here because the key came from the node's own field
                    // names; a JSON null arrives as a node whose isNull is true.
                    final JsonNode element = jsonNode.get(fieldName);

                    try {
                        // Same whitelist as the streaming path; an unknown key simply continues,
                        // since there is nothing to skip.
                        switch (fieldName) {
                        case "consumptionDetails":
                            {
                                break;
                            }
                        case "entitlementDetails":
                            {
                                break;
                            }
                        case "download":
                            {
                                break;
                            }
                        case "supportsLinearData":
                            {
                                break;
                            }
                        case "customerBookmark":
                            {
                                break;
                            }
                        case "availabilityChanges":
                            {
                                break;
                            }
                        case "accessMessaging":
                            {
                                break;
                            }
                        case "offerFilter":
                            {
                                break;
                            }
                        case "supportsPlaybackEnvelope":
                            {
                                break;
                            }
                        case "videoQualities":
                            {
                                break;
                            }
                        case "languageProperties":
                            {
                                break;
                            }
                        default:
                            {
                                continue;
                            }
                        }

                        // Assignments mirror the streaming path field for field, testing isNull
                        // instead of the VALUE_NULL token.
                        switch (fieldName) {
                        case "consumptionDetails":
                            {
                                // Example: {"consumptionDetails": false} sets Boolean.FALSE here,
                                // giving Optional.of(false), which differs from the absent result
                                // of {"consumptionDetails": null}.
                                if (element.isNull()) {
                                    builder.consumptionDetails = null;
                                } else {
                                    builder.consumptionDetails = mBooleanParser.parse(element);
                                }
                                break;
                            }
                        case "entitlementDetails":
                            {
                                if (element.isNull()) {
                                    builder.entitlementDetails = null;
                                } else {
                                    builder.entitlementDetails = mBooleanParser.parse(element);
                                }
                                break;
                            }
                        case "download":
                            {
                                if (element.isNull()) {
                                    builder.download = null;
                                } else {
                                    builder.download = mBooleanParser.parse(element);
                                }
                                break;
                            }
                        case "supportsLinearData":
                            {
                                if (element.isNull()) {
                                    builder.supportsLinearData = null;
                                } else {
                                    builder.supportsLinearData = mBooleanParser.parse(element);
                                }
                                break;
                            }
                        case "customerBookmark":
                            {
                                if (element.isNull()) {
                                    builder.customerBookmark = null;
                                } else {
                                    builder.customerBookmark = mBooleanParser.parse(element);
                                }
                                break;
                            }
                        case "availabilityChanges":
                            {
                                if (element.isNull()) {
                                    builder.availabilityChanges = null;
                                } else {
                                    builder.availabilityChanges = mBooleanParser.parse(element);
                                }
                                break;
                            }
                        case "accessMessaging":
                            {
                                if (element.isNull()) {
                                    builder.accessMessaging = null;
                                } else {
                                    builder.accessMessaging = mBooleanParser.parse(element);
                                }
                                break;
                            }
                        case "offerFilter":
                            {
                                if (element.isNull()) {
                                    builder.offerFilter = null;
                                } else {
                                    // The nested map parser reads the whole sub-tree at once.
                                    builder.offerFilter = mOfferCategoryToOfferFeatureListMapParser.parse(element);
                                }
                                break;
                            }
                        case "supportsPlaybackEnvelope":
                            {
                                if (element.isNull()) {
                                    builder.supportsPlaybackEnvelope = null;
                                } else {
                                    builder.supportsPlaybackEnvelope = mBooleanParser.parse(element);
                                }
                                break;
                            }
                        case "videoQualities":
                            {
                                if (element.isNull()) {
                                    builder.videoQualities = null;
                                } else {
                                    // The deprecated list is handled the same way as in the
                                    // streaming path.
                                    builder.videoQualities = mVideoQualityListParser.parse(element);
                                }
                                break;
                            }
                        case "languageProperties":
                            {
                                if (element.isNull()) {
                                    builder.languageProperties = null;
                                } else {
                                    builder.languageProperties = mBooleanParser.parse(element);
                                }
                                break;
                            }
                        default:
                            {
                                continue;
                            }
                        }
                    } catch (final JsonContractException ex) {
                        // A failure affects only this field: iteration continues with the next
                        // key, and the field keeps its earlier value, null if it was never set.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing Features so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Keys never seen leave their builder fields null, which the constructor maps to
                // absent.
                return new Features(builder);
            }
        }

        @Override
        public Features parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Labelled Features:ParseTree so tree parses are traced separately from streaming
            // parses; endTrace runs in the finally block.
            Object traceId = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Features:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceId);
            }
        }
    }

}

/*
 * Holds the streaming technology, DRM settings, video definitions, bitrate adaptations and related
 * values as nine Optional fields. These are produced by a nested Parser that fills a mutable
 * Builder from JSON and then calls the private constructor. The Parser combines enum parsers, list
 * parsers and a nested StreamingTechnologyVideoDefinitionInfoV2.Parser. It offers a tree-node
 * route and a streaming route that apply the same per-field rules. Both routes open a
 * ServiceTypesProxy trace, treat JSON null as absent, report a field that fails its contract and
 * keep going, so a partly bad object still yields an instance.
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
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.DRMKeyScheme;
import com.amazon.urlvending.types.Drm;
import com.amazon.urlvending.types.DrmStrength;
import com.amazon.urlvending.types.Resolution;
import com.amazon.urlvending.types.StreamingTechnology;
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
 * Contains streaming and drm type information.
 */
public class StreamingTechnologyInfoV2 {
    public final Optional<StreamingTechnology> streamingTechnology;
    public final Optional<ImmutableList<String>> fragmentRepresentations;
    public final Optional<ImmutableList<StreamingTechnologyVideoDefinitionInfoV2>> videoDefinitions;
    public final Optional<Drm> drmType;
    public final Optional<DrmStrength> drmStrength;
    public final Optional<DRMKeyScheme> drmKeyScheme;
    public final Optional<Resolution> maxResolutionHeight;
    public final Optional<ImmutableList<BitrateAdaptation>> bitrateAdaptations;
    public final Optional<String> contentProtectionDeviceFamily;

    /**
     * Every Builder reference goes through Optional.fromNullable, so a field that was missing,
     * explicitly null, or failed on its only occurrence ends up absent. No field is required for
     * construction to succeed.
     */
    private StreamingTechnologyInfoV2(final StreamingTechnologyInfoV2.Builder builder) {
        this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        this.fragmentRepresentations = Optional.fromNullable(builder.fragmentRepresentations);
        this.videoDefinitions = Optional.fromNullable(builder.videoDefinitions);
        this.drmType = Optional.fromNullable(builder.drmType);
        this.drmStrength = Optional.fromNullable(builder.drmStrength);
        this.drmKeyScheme = Optional.fromNullable(builder.drmKeyScheme);
        this.maxResolutionHeight = Optional.fromNullable(builder.maxResolutionHeight);
        this.bitrateAdaptations = Optional.fromNullable(builder.bitrateAdaptations);
        this.contentProtectionDeviceFamily = Optional.fromNullable(builder.contentProtectionDeviceFamily);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof StreamingTechnologyInfoV2)) {
            return false;
        }

        StreamingTechnologyInfoV2 that = (StreamingTechnologyInfoV2) other;
        // Equality covers all nine fields, the same values hashCode combines. The list Optionals
        // compare their elements in order, so the same entries in a different order make two
        // instances unequal.
        return Objects.equal(this.streamingTechnology, that.streamingTechnology) &&
            Objects.equal(this.fragmentRepresentations, that.fragmentRepresentations) &&
            Objects.equal(this.videoDefinitions, that.videoDefinitions) &&
            Objects.equal(this.drmType, that.drmType) &&
            Objects.equal(this.drmStrength, that.drmStrength) &&
            Objects.equal(this.drmKeyScheme, that.drmKeyScheme) &&
            Objects.equal(this.maxResolutionHeight, that.maxResolutionHeight) &&
            Objects.equal(this.bitrateAdaptations, that.bitrateAdaptations) &&
            Objects.equal(this.contentProtectionDeviceFamily, that.contentProtectionDeviceFamily);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.streamingTechnology, this.fragmentRepresentations, this.videoDefinitions, this.drmType, this.drmStrength, this.drmKeyScheme, this.maxResolutionHeight, this.bitrateAdaptations, this.contentProtectionDeviceFamily);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("streamingTechnology", this.streamingTechnology)
            .add("fragmentRepresentations", this.fragmentRepresentations)
            .add("videoDefinitions", this.videoDefinitions)
            .add("drmType", this.drmType)
            .add("drmStrength", this.drmStrength)
            .add("drmKeyScheme", this.drmKeyScheme)
            .add("maxResolutionHeight", this.maxResolutionHeight)
            .add("bitrateAdaptations", this.bitrateAdaptations)
            .add("contentProtectionDeviceFamily", this.contentProtectionDeviceFamily)
            .toString();
    }

    /**
     * Each parse call creates its own Builder and writes into it directly. The list fields are
     * typed ImmutableList because that is what the list parsers return.
     */
    public static class Builder {
        public StreamingTechnology streamingTechnology;
        public ImmutableList<String> fragmentRepresentations;
        public ImmutableList<StreamingTechnologyVideoDefinitionInfoV2> videoDefinitions;
        public Drm drmType;
        public DrmStrength drmStrength;
        public DRMKeyScheme drmKeyScheme;
        public Resolution maxResolutionHeight;
        public ImmutableList<BitrateAdaptation> bitrateAdaptations;
        public String contentProtectionDeviceFamily;
    }

    /**
     * Holds one parser per field type. All of them are built once per Parser instance and reused
     * for every object it parses.
     */
    public static class Parser extends JacksonJsonParserBase<StreamingTechnologyInfoV2> {
        private final EnumParser<StreamingTechnology> mStreamingTechnologyParser;
        private final ListParser<String> mFragmentRepresentationsParser;
        private final ListParser<StreamingTechnologyVideoDefinitionInfoV2> mStreamingTechnologyVideoDefinitionInfoV2ListParser;
        private final EnumParser<Drm> mDrmSupportedParser = new EnumParser<>(Drm.class);
        private final EnumParser<DrmStrength> mDrmStrengthParser;
        private final EnumParser<DRMKeyScheme> mDRMKeySchemeParser;
        private final EnumParser<Resolution> mResolutionParser = new EnumParser<>(Resolution.class);
        private final ListParser<BitrateAdaptation> mBitrateAdaptationsParser;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);

            this.mStreamingTechnologyParser = new EnumParser<>(StreamingTechnology.class);
            this.mFragmentRepresentationsParser = ListParser.newParser(mStringParser);
            // The nested definition parser receives the same ObjectMapper, and wrapping it in
            // ListParser lets videoDefinitions read an array of
            // StreamingTechnologyVideoDefinitionInfoV2 objects.
            this.mStreamingTechnologyVideoDefinitionInfoV2ListParser = ListParser.newParser(new StreamingTechnologyVideoDefinitionInfoV2.Parser(objectMapper));
            this.mDrmStrengthParser = new EnumParser<>(DrmStrength.class);
            this.mDRMKeySchemeParser = new EnumParser<>(DRMKeyScheme.class);
            // bitrateAdaptations is an array of enum values, so the enum parser is wrapped in a
            // ListParser rather than used directly.
            this.mBitrateAdaptationsParser = ListParser.newParser(new EnumParser<>(BitrateAdaptation.class));
        }

        @Override
        public StreamingTechnologyInfoV2 parse(final JsonNode json) throws IOException, JsonContractException {
            ServiceTypesProxy sdkProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree route traces under ParseTree and the streaming route under Parse, so the
            // two can be told apart. The finally block closes the trace even when parsing throws.
            Object trace = sdkProxy.beginTrace("StreamingTechnologyInfoV2:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                sdkProxy.endTrace(trace);
            }
        }

        private StreamingTechnologyInfoV2 parseInternal(final JsonNode json) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read, so fieldNames below walks an
            // object's keys.
            JsonParsingUtils.throwIfNotObject(json, "StreamingTechnologyInfoV2");

            StreamingTechnologyInfoV2.Builder builder = new StreamingTechnologyInfoV2.Builder();
            Iterator<String> iter = json.fieldNames();

            while (iter.hasNext()) {
                final String field = iter.next();
                // An explicit JSON null arrives as a null node, which each case tests with isNull
                // before calling a value parser.
                final JsonNode node = json.get(field);

                try {
                    // Keys other than the nine listed match no case and are ignored, leaving the
                    // Builder untouched.
                    switch (field) {
                        case "streamingTechnology":
                            builder.streamingTechnology = node.isNull() ? null : mStreamingTechnologyParser.parse(node);
                            break;
                        case "fragmentRepresentations":
                            builder.fragmentRepresentations = node.isNull() ? null : mFragmentRepresentationsParser.parse(node);
                            break;
                        case "videoDefinitions":
                            // If the list parser throws a JsonContractException, it reaches the
                            // catch below and videoDefinitions stays absent, while the other
                            // fields still parse.
                            builder.videoDefinitions = node.isNull() ? null : mStreamingTechnologyVideoDefinitionInfoV2ListParser.parse(node);
                            break;
                        case "drmType":
                            builder.drmType = node.isNull() ? null : mDrmSupportedParser.parse(node);
                            break;
                        case "drmStrength":
                            builder.drmStrength = node.isNull() ? null : mDrmStrengthParser.parse(node);
                            break;
                        case "drmKeyScheme":
                            builder.drmKeyScheme = node.isNull() ? null : mDRMKeySchemeParser.parse(node);
                            break;
                        case "maxResolutionHeight":
                            // maxResolutionHeight is read as a Resolution enum value, not as a
                            // number.
                            builder.maxResolutionHeight = node.isNull() ? null : mResolutionParser.parse(node);
                            break;
                        case "bitrateAdaptations":
                            builder.bitrateAdaptations = node.isNull() ? null : mBitrateAdaptationsParser.parse(node);
                            break;
                        case "contentProtectionDeviceFamily":
                            builder.contentProtectionDeviceFamily = node.isNull() ? null : mStringParser.parse(node);
                            break;
                    
                    }
                } catch (JsonContractException e) {
                    // Reports through the proxy instead of rethrowing. The loop then moves to the
                    // next key, so one malformed field costs only that field, while an IOException
                    // still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing StreamingTechnologyInfoV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Always returns an instance once the object check passed. For example, an object
            // holding only drmType null yields nine absent fields.
            return new StreamingTechnologyInfoV2(builder);
        }

        @Override
        public StreamingTechnologyInfoV2 parse(final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy sdkProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = sdkProxy.beginTrace("StreamingTechnologyInfoV2:Parse");
            try {
                return parseInternal(jParser);
            } finally {
                sdkProxy.endTrace(trace);
            }
        }

        private StreamingTechnologyInfoV2 parseInternal(final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
            StreamingTechnologyInfoV2.Builder builder = new StreamingTechnologyInfoV2.Builder();

            // Precondition: the parser must already sit on the object's START_OBJECT token when
            // parse is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);
            while (JsonValidator.isInsideObject(jParser.nextToken())) {
                // Only FIELD_NAME tokens start a field; any other token met inside the object is
                // passed over.
                if (jParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentTokenName = jParser.getCurrentName();
                // Moves from the name to its value, so the null checks and value parsers below
                // read the value token rather than the name.
                jParser.nextToken();
                final JsonToken currentToken = jParser.getCurrentToken();
                try {
                    // A name repeated in the stream is parsed again and overwrites the earlier
                    // value, so the last occurrence wins, including a later null that clears an
                    // earlier value.
                    switch (currentTokenName) {
                        case "streamingTechnology":
                            builder.streamingTechnology = currentToken == JsonToken.VALUE_NULL ? null : mStreamingTechnologyParser.parse(jParser);
                            break;
                        case "fragmentRepresentations":
                            builder.fragmentRepresentations = currentToken == JsonToken.VALUE_NULL ? null : mFragmentRepresentationsParser.parse(jParser);
                            break;
                        case "videoDefinitions":
                            // The list parser reads the whole array here, including each nested
                            // definition object, before the loop asks for the next token.
                            builder.videoDefinitions = currentToken == JsonToken.VALUE_NULL ? null : mStreamingTechnologyVideoDefinitionInfoV2ListParser.parse(jParser);
                            break;
                        case "drmType":
                            builder.drmType = currentToken == JsonToken.VALUE_NULL ? null : mDrmSupportedParser.parse(jParser);
                            break;
                        case "drmStrength":
                            builder.drmStrength = currentToken == JsonToken.VALUE_NULL ? null : mDrmStrengthParser.parse(jParser);
                            break;
                        case "drmKeyScheme":
                            builder.drmKeyScheme = currentToken == JsonToken.VALUE_NULL ? null : mDRMKeySchemeParser.parse(jParser);
                            break;
                        case "maxResolutionHeight":
                            builder.maxResolutionHeight = currentToken == JsonToken.VALUE_NULL ? null : mResolutionParser.parse(jParser);
                            break;
                        case "bitrateAdaptations":
                            builder.bitrateAdaptations = currentToken == JsonToken.VALUE_NULL ? null : mBitrateAdaptationsParser.parse(jParser);
                            break;
                        case "contentProtectionDeviceFamily":
                            builder.contentProtectionDeviceFamily = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jParser);
                            break;
                        default:
                            // Skips the value of an unknown name so that the loop stays aligned on
                            // field names. For input with fragmentRepresentations a and b plus an
                            // extra nested object, the list is kept, the extra object is jumped
                            // over whole, and the other eight fields stay absent.
                            jParser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Reports and continues exactly as the tree route does, so both routes give
                    // the same result for a field that breaks its contract.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentTokenName + " failed to parse when parsing StreamingTechnologyInfoV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new StreamingTechnologyInfoV2(builder);
        }

    }
}

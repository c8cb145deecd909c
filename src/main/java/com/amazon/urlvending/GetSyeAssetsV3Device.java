/*
 * Models a device description as twelve optional values and builds it from JSON, either from a
 * streaming JsonParser or from an already built JsonNode tree. The nested Parser fills a mutable
 * Builder one field at a time, using a dedicated parser for each value type. It then hands that
 * Builder to the private constructor, which wraps each value in a Guava Optional so that null
 * becomes absent. Both parse routes accept the same twelve field names, ignore any other name, and
 * treat a JSON null the same as a missing field. Both log a JsonContractException on a single
 * field and keep going, and each public parse entry point wraps its work in a begin/end trace on
 * the ServiceTypesProxy singleton.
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
import com.amazon.urlvending.types.FrameRate;
import com.amazon.urlvending.types.FrameRateFeature;
import com.amazon.urlvending.types.Hdcp;
import com.amazon.urlvending.types.HdrFormat;
import com.amazon.urlvending.types.SyeCodec;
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

/**
 * Immutable value type: every field is final and set once from a Builder, and equals, hashCode and
 * toString all cover the same twelve fields in the same order.
 */
public class GetSyeAssetsV3Device {
    /**
     * Every field is an Optional rather than a nullable reference. Absent means the JSON had no
     * such field, had an explicit null, or its only value failed to parse, and callers cannot tell
     * these cases apart.
     */
    public final Optional<String> deviceCategory;
    public final Optional<String> deviceId;
    public final Optional<Hdcp> hdcpLevel;
    public final Optional<String> devicePlatform;
    public final Optional<String> deviceCapabilityToken;
    public final Optional<String> deviceTypeId;
    public final Optional<FrameRateFeature> frameRateFeature;
    /**
     * The list is an ImmutableList, so holders of this object cannot change the codec entries
     * after parsing.
     */
    public final Optional<ImmutableList<SyeCodec>> codecs;
    public final Optional<String> userAgent;
    public final Optional<String> contentProtectionDeviceFamily;
    public final Optional<FrameRate> frameRate;
    public final Optional<HdrFormat> hdrFormat;

    /**
     * Private, so instances can be created only by code inside this file, and the only callers
     * shown are the two Parser routes once they have finished filling the Builder. Field values
     * are read out of the Builder, not the Builder itself, so later writes to it do not affect
     * this object.
     */
    private GetSyeAssetsV3Device(final Builder builder) {
        // Optional.fromNullable turns each null Builder field into Optional.absent(), so none of
        // the public fields is ever null.
        this.deviceCategory = Optional.fromNullable(builder.deviceCategory);
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.hdcpLevel = Optional.fromNullable(builder.hdcpLevel);
        this.devicePlatform = Optional.fromNullable(builder.devicePlatform);
        this.deviceCapabilityToken = Optional.fromNullable(builder.deviceCapabilityToken);
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.frameRateFeature = Optional.fromNullable(builder.frameRateFeature);
        this.codecs = Optional.fromNullable(builder.codecs);
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.contentProtectionDeviceFamily = Optional.fromNullable(builder.contentProtectionDeviceFamily);
        this.frameRate = Optional.fromNullable(builder.frameRate);
        this.hdrFormat = Optional.fromNullable(builder.hdrFormat);
    }

    /**
     * Two devices are equal only when all twelve Optionals are equal. Optional equality compares
     * contained values, so two absent fields match, and codecs lists must match element by element
     * in order.
     */
    @Override
    public boolean equals(final Object that_) {
        if (that_ == this) {
            return true;
        }
        if (!(that_ instanceof GetSyeAssetsV3Device)) {
            return false;
        }
        final GetSyeAssetsV3Device that = ( GetSyeAssetsV3Device  ) that_;
        return (Objects.equal(this.deviceCategory, that.deviceCategory))
            && (Objects.equal(this.deviceId, that.deviceId))
            && (Objects.equal(this.hdcpLevel, that.hdcpLevel))
            && (Objects.equal(this.devicePlatform, that.devicePlatform))
            && (Objects.equal(this.deviceCapabilityToken, that.deviceCapabilityToken))
            && (Objects.equal(this.deviceTypeId, that.deviceTypeId))
            && (Objects.equal(this.frameRateFeature, that.frameRateFeature))
            && (Objects.equal(this.codecs, that.codecs))
            && (Objects.equal(this.userAgent, that.userAgent))
            && (Objects.equal(this.contentProtectionDeviceFamily, that.contentProtectionDeviceFamily))
            && (Objects.equal(this.frameRate, that.frameRate))
            && (Objects.equal(this.hdrFormat, that.hdrFormat));
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode combines the fields in this fixed order and uses the same twelve fields
        // that equals compares, so the two stay consistent. Adding a field means adding it here,
        // in equals and in toString.
        return Arrays.hashCode(new Object[]{ deviceCategory, deviceId, hdcpLevel, devicePlatform, deviceCapabilityToken, deviceTypeId, frameRateFeature, codecs, userAgent, contentProtectionDeviceFamily, frameRate, hdrFormat });
    }

    @Override
    public String toString() {
        // The helper prints every field, absent ones included, using Optional's own text, for
        // example deviceId=Optional.of(abc) or hdcpLevel=Optional.absent().
        final MoreObjects.ToStringHelper helper_ = MoreObjects.toStringHelper(this);
        helper_.add("deviceCategory", deviceCategory);
        helper_.add("deviceId", deviceId);
        helper_.add("hdcpLevel", hdcpLevel);
        helper_.add("devicePlatform", devicePlatform);
        helper_.add("deviceCapabilityToken", deviceCapabilityToken);
        helper_.add("deviceTypeId", deviceTypeId);
        helper_.add("frameRateFeature", frameRateFeature);
        helper_.add("codecs", codecs);
        helper_.add("userAgent", userAgent);
        helper_.add("contentProtectionDeviceFamily", contentProtectionDeviceFamily);
        helper_.add("frameRate", frameRate);
        helper_.add("hdrFormat", hdrFormat);
        return helper_.toString();
    }

    /**
     * Plain mutable holder with public fields and no validation or build method; a field left
     * unset stays null and becomes absent in the finished object. Both parse routes create a fresh
     * Builder per call, so nothing carries over between parses.
     */
    public static class Builder {
        public String deviceCategory;
        public String deviceId;
        public Hdcp hdcpLevel;
        public String devicePlatform;
        public String deviceCapabilityToken;
        public String deviceTypeId;
        public FrameRateFeature frameRateFeature;
        public ImmutableList<SyeCodec> codecs;
        public String userAgent;
        public String contentProtectionDeviceFamily;
        public FrameRate frameRate;
        public HdrFormat hdrFormat;
    }

    /**
     * Converts JSON into GetSyeAssetsV3Device. The per-type parsers are created once in the
     * constructor and reused by every parse call, while all per-parse state lives in the Builder
     * that each call creates.
     */
    public static class Parser extends JacksonJsonParserBase<GetSyeAssetsV3Device> {
        private final EnumParser<Hdcp> mHdcpParser;
        private final EnumParser<HdrFormat> mHdrFormatParser;
        private final EnumParser<FrameRate> mFrameRateParser;
        private final ListParser<SyeCodec> mSyeCodecsParser;
        private final EnumParser<FrameRateFeature> mFrameRateFeatureParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * The mapper goes only to the base class; nothing in this class reads it.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mHdcpParser = new EnumParser<Hdcp>(Hdcp.class);
            this.mHdrFormatParser = new EnumParser<HdrFormat>(HdrFormat.class);
            this.mFrameRateParser = new EnumParser<FrameRate>(FrameRate.class);
            // Codecs arrive as a JSON list whose elements each go through an EnumParser for
            // SyeCodec; the ListParser yields the ImmutableList stored in the Builder.
            this.mSyeCodecsParser = ListParser.<SyeCodec> newParser(new EnumParser<SyeCodec>(SyeCodec.class));
            this.mFrameRateFeatureParser = new EnumParser<FrameRateFeature>(FrameRateFeature.class);
            // One shared StringParser instance reads all six string fields.
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming entry point: beginTrace returns a handle that the finally block passes to
         * endTrace, so the trace is closed whether parsing returns or throws.
         */
        @Override
        public GetSyeAssetsV3Device parse(final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("GetSyeAssetsV3Device:Parse");
            try {
                return parseInternal(jParser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        /**
         * Walks tokens with nextToken and dispatches on each FIELD_NAME. For the input
         * {"deviceId":"abc","hdcpLevel":null,"extra":{"a":1}} the result has deviceId
         * Optional.of("abc") and hdcpLevel absent, the nested extra object is skipped, and the
         * other ten fields are absent.
         */
        private GetSyeAssetsV3Device parseInternal(final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
            final GetSyeAssetsV3Device.Builder builder = new GetSyeAssetsV3Device.Builder();
            // Compares against the current token, not the next one, so the caller must already
            // have advanced the parser onto the opening brace before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);
            JsonToken token;
            // The loop has no condition of its own; it ends only through the break in the else
            // branch or through an exception.
            while (true) {
                token = jParser.nextToken();
                if (JsonValidator.isInsideObject(token)) {
                    // Tokens inside the object that are not field names are passed over without
                    // action.
                    if (token == JsonToken.FIELD_NAME) {
                        final String aFieldName = jParser.getCurrentName();
                        // Moves from the name onto the value, so nextToken holds the value's first
                        // token (a scalar, START_ARRAY, START_OBJECT or VALUE_NULL) before
                        // dispatch.
                        jParser.nextToken();
                        final JsonToken nextToken = jParser.getCurrentToken();
                        try {
                            // Field names are matched exactly, case included. A later occurrence
                            // of the same name overwrites whatever an earlier one stored.
                            switch (aFieldName) {
                                case "deviceCategory": {
                                    // A JSON null is checked before the value parser is called, so
                                    // the per-type parsers only see non-null values. A null also
                                    // clears any value stored by an earlier duplicate key. The
                                    // same pattern repeats in every case below.
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.deviceCategory = this.mStringParser.parse(jParser);
                                    } else {
                                        builder.deviceCategory = null;
                                    }
                                    break;
                                }
                                case "deviceId": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.deviceId = this.mStringParser.parse(jParser);
                                    } else {
                                        builder.deviceId = null;
                                    }
                                    break;
                                }
                                case "hdcpLevel": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.hdcpLevel = this.mHdcpParser.parse(jParser);
                                    } else {
                                        builder.hdcpLevel = null;
                                    }
                                    break;
                                }
                                case "devicePlatform": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.devicePlatform = this.mStringParser.parse(jParser);
                                    } else {
                                        builder.devicePlatform = null;
                                    }
                                    break;
                                }
                                case "deviceCapabilityToken": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.deviceCapabilityToken = this.mStringParser.parse(jParser);
                                    } else {
                                        builder.deviceCapabilityToken = null;
                                    }
                                    break;
                                }
                                case "deviceTypeId": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.deviceTypeId = this.mStringParser.parse(jParser);
                                    } else {
                                        builder.deviceTypeId = null;
                                    }
                                    break;
                                }
                                case "frameRateFeature": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.frameRateFeature = this.mFrameRateFeatureParser.parse(jParser);
                                    } else {
                                        builder.frameRateFeature = null;
                                    }
                                    break;
                                }
                                // A null or missing codecs field leaves the list absent, while an
                                // empty JSON array is handed to the list parser like any other
                                // list.
                                case "codecs": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.codecs = this.mSyeCodecsParser.parse(jParser);
                                    } else {
                                        builder.codecs = null;
                                    }
                                    break;
                                }
                                case "userAgent": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.userAgent = this.mStringParser.parse(jParser);
                                    } else {
                                        builder.userAgent = null;
                                    }
                                    break;
                                }
                                case "contentProtectionDeviceFamily": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.contentProtectionDeviceFamily = this.mStringParser.parse(jParser);
                                    } else {
                                        builder.contentProtectionDeviceFamily = null;
                                    }
                                    break;
                                }
                                case "frameRate": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.frameRate = this.mFrameRateParser.parse(jParser);
                                    } else {
                                        builder.frameRate = null;
                                    }
                                    break;
                                }
                                case "hdrFormat": {
                                    if (nextToken != JsonToken.VALUE_NULL) {
                                        builder.hdrFormat = this.mHdrFormatParser.parse(jParser);
                                    } else {
                                        builder.hdrFormat = null;
                                    }
                                    break;
                                }
                                // Unknown names: skipChildren jumps over a whole object or array
                                // value so its inner field names are not read as fields of this
                                // object. On a scalar value it does nothing, and the next
                                // nextToken moves past it.
                                default: {
                                    jParser.skipChildren();
                                    break;
                                }
                            }
                        } catch (final JsonContractException e_) {
                            // Only a JsonContractException from a single field is caught. The
                            // field keeps whatever the Builder held before, which is null unless
                            // an earlier duplicate set it. The failure is reported through
                            // proxy.exception with the field name, and the loop continues.
                            // IOException and JsonParseException are not caught and end the whole
                            // parse.
                            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                            proxy.exception(e_, aFieldName + " failed to parse when parsing GetSyeAssetsV3Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                } else {
                    // Reached once JsonValidator.isInsideObject rejects a token; the object is
                    // then built from whatever fields were collected.
                    break;
                }
            }
            // Built even when no field was recognised, in which case every field is absent.
            return new GetSyeAssetsV3Device(builder);
        }

        /**
         * Tree entry point, traced under a name separate from the streaming route; endTrace again
         * runs in finally.
         */
        @Override
        public GetSyeAssetsV3Device parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("GetSyeAssetsV3Device:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        /**
         * Same field handling as the streaming route, but over an already parsed tree, so there is
         * no token position to manage and unknown fields need no skipping.
         */
        private GetSyeAssetsV3Device parseInternal(final JsonNode obj) throws IOException, JsonContractException {
            // Checked before the Builder is created, so a node rejected by this call never reaches
            // the field loop.
            JsonParsingUtils.throwIfNotObject(obj, "GetSyeAssetsV3Device");
            final GetSyeAssetsV3Device.Builder builder = new GetSyeAssetsV3Device.Builder();
            // fieldNames yields each name of the object once. obj.get then returns the node stored
            // under that name, which is not null for a name taken from this iterator.
            final Iterator<String> iter = obj.fieldNames();
            while (iter.hasNext()) {
                final String aFieldName = iter.next();
                final JsonNode anObj = obj.get(aFieldName);
                try {
                    switch (aFieldName) {
                        case "deviceCategory": {
                            // isNull is true only for an explicit JSON null node, so, as in the
                            // streaming route, a null value and a missing field both end up
                            // absent.
                            if (!anObj.isNull()) {
                                builder.deviceCategory = this.mStringParser.parse(anObj);
                            } else {
                                builder.deviceCategory = null;
                            }
                            break;
                        }
                        case "deviceId": {
                            if (!anObj.isNull()) {
                                builder.deviceId = this.mStringParser.parse(anObj);
                            } else {
                                builder.deviceId = null;
                            }
                            break;
                        }
                        case "hdcpLevel": {
                            if (!anObj.isNull()) {
                                builder.hdcpLevel = this.mHdcpParser.parse(anObj);
                            } else {
                                builder.hdcpLevel = null;
                            }
                            break;
                        }
                        case "devicePlatform": {
                            if (!anObj.isNull()) {
                                builder.devicePlatform = this.mStringParser.parse(anObj);
                            } else {
                                builder.devicePlatform = null;
                            }
                            break;
                        }
                        case "deviceCapabilityToken": {
                            if (!anObj.isNull()) {
                                builder.deviceCapabilityToken = this.mStringParser.parse(anObj);
                            } else {
                                builder.deviceCapabilityToken = null;
                            }
                            break;
                        }
                        case "deviceTypeId": {
                            if (!anObj.isNull()) {
                                builder.deviceTypeId = this.mStringParser.parse(anObj);
                            } else {
                                builder.deviceTypeId = null;
                            }
                            break;
                        }
                        case "frameRateFeature": {
                            if (!anObj.isNull()) {
                                builder.frameRateFeature = this.mFrameRateFeatureParser.parse(anObj);
                            } else {
                                builder.frameRateFeature = null;
                            }
                            break;
                        }
                        case "codecs": {
                            if (!anObj.isNull()) {
                                builder.codecs = this.mSyeCodecsParser.parse(anObj);
                            } else {
                                builder.codecs = null;
                            }
                            break;
                        }
                        case "userAgent": {
                            if (!anObj.isNull()) {
                                builder.userAgent = this.mStringParser.parse(anObj);
                            } else {
                                builder.userAgent = null;
                            }
                            break;
                        }
                        case "contentProtectionDeviceFamily": {
                            if (!anObj.isNull()) {
                                builder.contentProtectionDeviceFamily = this.mStringParser.parse(anObj);
                            } else {
                                builder.contentProtectionDeviceFamily = null;
                            }
                            break;
                        }
                        case "frameRate": {
                            if (!anObj.isNull()) {
                                builder.frameRate = this.mFrameRateParser.parse(anObj);
                            } else {
                                builder.frameRate = null;
                            }
                            break;
                        }
                        case "hdrFormat": {
                            if (!anObj.isNull()) {
                                builder.hdrFormat = this.mHdrFormatParser.parse(anObj);
                            } else {
                                builder.hdrFormat = null;
                            }
                            break;
                        }
                        // Unknown names are ignored; since the value is already a node, nothing
                        // has to be consumed to move on.
                        default: {
                            break;
                        }
                    }
                } catch (final JsonContractException e_) {
                    // Same recovery as the streaming route: the failing field's name is reported
                    // and the remaining names are still processed.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(e_, aFieldName + " failed to parse when parsing GetSyeAssetsV3Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Returns an object even for an empty JSON object, with every field absent.
            return new GetSyeAssetsV3Device(builder);
        }
    }
}

/*
 * Builds an immutable description of a stream asset from a JSON object with twelve string keys,
 * such as audioFormat, videoQuality, pvid and dynamicRange. The nested Parser reads either a
 * JsonNode tree or a streaming JsonParser into a fresh Builder. The constructor then wraps each
 * Builder field in a Guava Optional, so a key that is missing, JSON null or fails to parse ends up
 * absent. A JsonContractException on one field is reported through ServiceTypesProxy and the
 * remaining fields are still read. Both public parse methods bracket the work with a named trace
 * that is closed in a finally block.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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

public class SyeAsset
{
    /**
     * Each of the twelve fields is absent when its key was missing, held JSON null, or failed to
     * parse as a string. Otherwise it holds the parsed string.
     */
    public final Optional<String> audioFormat;
    public final Optional<String> compressionStandard;
    public final Optional<String> videoQuality;
    public final Optional<String> videoContentId;
    public final Optional<String> bitrateAdaption;
    public final Optional<String> frameRateFeature;
    public final Optional<String> streamingTechnology;
    public final Optional<String> pvid;
    public final Optional<String> globalTitleIdentifier;
    public final Optional<String> frameRate;
    public final Optional<String> pid;
    public final Optional<String> dynamicRange;
    
    /**
     * Wraps every Builder field with Optional.fromNullable. Adding a field means updating the
     * Builder, this constructor, equals, hashCode, toString and both parseInternal switches, since
     * none of them is derived from the others.
     */
    public SyeAsset(final Builder builder) {
        this.audioFormat = Optional.fromNullable(builder.audioFormat);
        this.compressionStandard = Optional.fromNullable(builder.compressionStandard);
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.videoContentId = Optional.fromNullable(builder.videoContentId);
        this.bitrateAdaption = Optional.fromNullable(builder.bitrateAdaption);
        this.frameRateFeature = Optional.fromNullable(builder.frameRateFeature);
        this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        this.pvid = Optional.fromNullable(builder.pvid);
        this.globalTitleIdentifier = Optional.fromNullable(builder.globalTitleIdentifier);
        this.frameRate = Optional.fromNullable(builder.frameRate);
        this.pid = Optional.fromNullable(builder.pid);
        this.dynamicRange = Optional.fromNullable(builder.dynamicRange);
    }
    
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SyeAsset)) {
            return false;
        }
        final SyeAsset that = (SyeAsset)other;
        // Compares all twelve Optionals pairwise. Two absent values are equal, and absent never
        // equals present.
        return Objects.equal(this.audioFormat, that.audioFormat) && Objects.equal(this.compressionStandard, that.compressionStandard) && Objects.equal(this.videoQuality, that.videoQuality) && Objects.equal(this.videoContentId, that.videoContentId) && Objects.equal(this.bitrateAdaption, that.bitrateAdaption) && Objects.equal(this.frameRateFeature, that.frameRateFeature) && Objects.equal(this.streamingTechnology, that.streamingTechnology) && Objects.equal(this.pvid, that.pvid) && Objects.equal(this.globalTitleIdentifier, that.globalTitleIdentifier) && Objects.equal(this.frameRate, that.frameRate) && Objects.equal(this.pid, that.pid) && Objects.equal(this.dynamicRange, that.dynamicRange);
    }
    
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal assets give equal hash
        // codes.
        return Arrays.hashCode(new Object[] { this.audioFormat, this.compressionStandard, this.videoQuality, this.videoContentId, this.bitrateAdaption, this.frameRateFeature, this.streamingTechnology, this.pvid, this.globalTitleIdentifier, this.frameRate, this.pid, this.dynamicRange });
    }
    
    /**
     * Prints each field as its Optional, so an absent value shows as an absent Optional rather
     * than as an empty string.
     */
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("audioFormat", this.audioFormat);
        helper.add("compressionStandard", this.compressionStandard);
        helper.add("videoQuality", this.videoQuality);
        helper.add("videoContentId", this.videoContentId);
        helper.add("bitrateAdaption", this.bitrateAdaption);
        helper.add("frameRateFeature", this.frameRateFeature);
        helper.add("streamingTechnology", this.streamingTechnology);
        helper.add("pvid", this.pvid);
        helper.add("globalTitleIdentifier", this.globalTitleIdentifier);
        helper.add("frameRate", this.frameRate);
        helper.add("pid", this.pid);
        helper.add("dynamicRange", this.dynamicRange);
        return helper.toString();
    }
    
    /**
     * Mutable holder with public fields and no validation. Each parse creates its own Builder and
     * hands it to the constructor once every field has been read.
     */
    public static class Builder
    {
        public String audioFormat;
        public String compressionStandard;
        public String videoQuality;
        public String videoContentId;
        public String bitrateAdaption;
        public String frameRateFeature;
        public String streamingTechnology;
        public String pvid;
        public String globalTitleIdentifier;
        public String frameRate;
        public String pid;
        public String dynamicRange;
    }
    
    public static class Parser extends JacksonJsonParserBase<SyeAsset>
    {
        /**
         * All nine parser fields are assigned the same StringParser.INSTANCE, so every key is read
         * with identical string rules.
         */
        private final SimpleParsers.StringParser mAudioFormatParser;
        private final SimpleParsers.StringParser mCompressionStandardParser;
        private final SimpleParsers.StringParser mVideoQualityParser;
        /**
         * Shared by videoContentId, pvid, globalTitleIdentifier and pid. Those four keys have no
         * parser field of their own.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.StringParser mBitrateAdaptionParser;
        private final SimpleParsers.StringParser mFrameRateFeatureParser;
        private final SimpleParsers.StringParser mStreamingTechnologyParser;
        private final SimpleParsers.StringParser mFrameRateParser;
        private final SimpleParsers.StringParser mDynamicRangeParser;
        
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mAudioFormatParser = SimpleParsers.StringParser.INSTANCE;
            this.mCompressionStandardParser = SimpleParsers.StringParser.INSTANCE;
            this.mVideoQualityParser = SimpleParsers.StringParser.INSTANCE;
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mBitrateAdaptionParser = SimpleParsers.StringParser.INSTANCE;
            this.mFrameRateFeatureParser = SimpleParsers.StringParser.INSTANCE;
            this.mStreamingTechnologyParser = SimpleParsers.StringParser.INSTANCE;
            this.mFrameRateParser = SimpleParsers.StringParser.INSTANCE;
            this.mDynamicRangeParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Tree entry point. It opens the "SyeAsset:ParseTree" trace and the finally block closes
         * it even when parseInternal throws.
         */
        public SyeAsset parse(final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy tracingHandler = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = tracingHandler.beginTrace("SyeAsset:ParseTree");
            try {
                return this.parseInternal(json);
            }
            finally {
                tracingHandler.endTrace(traceHandle);
            }
        }
        
        private SyeAsset parseInternal(final JsonNode json) throws IOException, JsonContractException {
            // Throws unless the node is a JSON object, so arrays, scalars and JSON null never
            // reach the field loop.
            JsonParsingUtils.throwIfNotObject(json, "SyeAsset");
            final Builder builder = new Builder();
            final Iterator<String> fieldIter = json.fieldNames();
            // Visits every key present in the node. Keys not matched in the switch fall through
            // with no action, since there is no default branch.
            while (fieldIter.hasNext()) {
                final String fieldName = fieldIter.next();
                final JsonNode child = json.get(fieldName);
                // The try covers a single field. A JsonContractException leaves that Builder field
                // null, which later becomes absent, and the loop goes on to the next key.
                try {
                    switch (fieldName) {
                        case "audioFormat": {
                            // An explicit JSON null bypasses the string parser and stores null.
                            // Every case below follows the same pattern.
                            builder.audioFormat = (child.isNull() ? null : this.mAudioFormatParser.parse(child));
                            break;
                        }
                        case "compressionStandard": {
                            builder.compressionStandard = (child.isNull() ? null : this.mCompressionStandardParser.parse(child));
                            break;
                        }
                        case "videoQuality": {
                            builder.videoQuality = (child.isNull() ? null : this.mVideoQualityParser.parse(child));
                            break;
                        }
                        case "videoContentId": {
                            builder.videoContentId = (child.isNull() ? null : this.mStringParser.parse(child));
                            break;
                        }
                        case "bitrateAdaption": {
                            builder.bitrateAdaption = (child.isNull() ? null : this.mBitrateAdaptionParser.parse(child));
                            break;
                        }
                        case "frameRateFeature": {
                            builder.frameRateFeature = (child.isNull() ? null : this.mFrameRateFeatureParser.parse(child));
                            break;
                        }
                        case "streamingTechnology": {
                            builder.streamingTechnology = (child.isNull() ? null : this.mStreamingTechnologyParser.parse(child));
                            break;
                        }
                        case "pvid": {
                            builder.pvid = (child.isNull() ? null : this.mStringParser.parse(child));
                            break;
                        }
                        case "globalTitleIdentifier": {
                            builder.globalTitleIdentifier = (child.isNull() ? null : this.mStringParser.parse(child));
                            break;
                        }
                        case "frameRate": {
                            builder.frameRate = (child.isNull() ? null : this.mFrameRateParser.parse(child));
                            break;
                        }
                        case "pid": {
                            builder.pid = (child.isNull() ? null : this.mStringParser.parse(child));
                            break;
                        }
                        case "dynamicRange": {
                            builder.dynamicRange = (child.isNull() ? null : this.mDynamicRangeParser.parse(child));
                            break;
                        }
                    }
                }
                catch (JsonContractException jce) {
                    // Report the bad field and keep parsing the remaining ones
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SyeAsset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"pid":"p1","frameRate":null,"extra":[1]} yields pid "p1", with frameRate
            // and the other ten fields absent and "extra" ignored.
            return new SyeAsset(builder);
        }
        
        private SyeAsset parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already be positioned on START_OBJECT. Any other
            // current token fails this check before the Builder is filled.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken nextToken;
            // Reads the next token on each pass and stops once isInsideObject rejects it. Tokens
            // other than FIELD_NAME are passed over without effect.
            while (JsonValidator.isInsideObject(nextToken = parser.nextToken())) {
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps from the field name to its value, so that the null test and the string
                // parsers start on the value token.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "audioFormat": {
                            // A VALUE_NULL is one token with nothing inside it, so storing null
                            // here leaves the parser correctly placed for the next field.
                            builder.audioFormat = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mAudioFormatParser.parse(parser));
                            break;
                        }
                        case "compressionStandard": {
                            builder.compressionStandard = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mCompressionStandardParser.parse(parser));
                            break;
                        }
                        case "videoQuality": {
                            builder.videoQuality = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mVideoQualityParser.parse(parser));
                            break;
                        }
                        case "videoContentId": {
                            builder.videoContentId = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(parser));
                            break;
                        }
                        case "bitrateAdaption": {
                            builder.bitrateAdaption = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mBitrateAdaptionParser.parse(parser));
                            break;
                        }
                        case "frameRateFeature": {
                            builder.frameRateFeature = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mFrameRateFeatureParser.parse(parser));
                            break;
                        }
                        case "streamingTechnology": {
                            builder.streamingTechnology = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mStreamingTechnologyParser.parse(parser));
                            break;
                        }
                        case "pvid": {
                            // If a key appears twice in the stream, the later value overwrites the
                            // earlier one in the Builder.
                            builder.pvid = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(parser));
                            break;
                        }
                        case "globalTitleIdentifier": {
                            builder.globalTitleIdentifier = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(parser));
                            break;
                        }
                        case "frameRate": {
                            builder.frameRate = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mFrameRateParser.parse(parser));
                            break;
                        }
                        case "pid": {
                            builder.pid = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(parser));
                            break;
                        }
                        case "dynamicRange": {
                            builder.dynamicRange = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mDynamicRangeParser.parse(parser));
                            break;
                        }
                        default: {
                            // An unknown value that is an object or array is skipped to its
                            // matching end token, so its nested field names are not mistaken for
                            // SyeAsset keys. A scalar needs no skipping.
                            parser.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException jce) {
                    // Report the bad field and keep parsing the remaining ones
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SyeAsset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Builds the asset from whatever fields were read. Fields that failed earlier are
            // absent rather than aborting the whole result.
            return new SyeAsset(builder);
        }
        
        /**
         * Streaming entry point, traced as "SyeAsset:Parse". The finally block ends the trace
         * whether parseInternal returns or throws.
         */
        public SyeAsset parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tracingHandler = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = tracingHandler.beginTrace("SyeAsset:Parse");
            try {
                return this.parseInternal(parser);
            }
            finally {
                tracingHandler.endTrace(traceHandle);
            }
        }
    }
}

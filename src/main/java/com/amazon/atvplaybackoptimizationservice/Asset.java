/*
 * Holds one immutable description of a playable asset, read from JSON. It has twelve string
 * properties: videoMaterialType and streamingTechnology are required, and the rest are wrapped in
 * Guava Optional. The nested Parser reads either a Jackson tree (JsonNode) or a streaming
 * JsonParser. Both paths map each field name to an index, fill a mutable Builder, check the two
 * required fields and pass the Builder to the private constructor. A value that fails to parse is
 * logged through ServiceTypesProxy and skipped so parsing continues. Each public parse call runs
 * inside a trace that is closed in a finally block.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The constructor is private, so only code inside Asset, such as its nested Parser, can create
 * instances. Equality and hashing cover all twelve fields.
 */
public class Asset {
    /**
     * An optional field is absent when the JSON left out the key, gave it a null value or its
     * value failed to parse.
     */
    public final Optional<String> bitrateAdaption;
    public final Optional<String> videoQuality;
    /** Required. */
    public final String videoMaterialType;
    public final Optional<String> hdrFormat;
    public final Optional<String> contentId;
    public final Optional<String> encode;
    public final Optional<String> audioQuality;
    public final Optional<String> requestedAsin;
    public final Optional<String> titleId;
    public final Optional<String> drm;
    /** Required. */
    public final String streamingTechnology;
    public final Optional<String> globalTitleId;
    
    /**
     * A null optional field becomes Optional.absent(). A null videoMaterialType or
     * streamingTechnology makes Preconditions.checkNotNull throw a NullPointerException with the
     * given message, so no Asset holds null in those two fields.
     */
    private Asset(Asset.Builder builder) {
        this.bitrateAdaption = Optional.fromNullable(builder.bitrateAdaption);
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.videoMaterialType = Preconditions.checkNotNull(builder.videoMaterialType,
                                                            "Unexpected null field: videoMaterialType");
        this.hdrFormat = Optional.fromNullable(builder.hdrFormat);
        this.contentId = Optional.fromNullable(builder.contentId);
        this.encode = Optional.fromNullable(builder.encode);
        this.audioQuality = Optional.fromNullable(builder.audioQuality);
        this.requestedAsin = Optional.fromNullable(builder.requestedAsin);
        this.titleId = Optional.fromNullable(builder.titleId);
        this.drm = Optional.fromNullable(builder.drm);
        this.streamingTechnology = Preconditions.checkNotNull(builder.streamingTechnology,
                                                              "Unexpected null field: streamingTechnology");
        this.globalTitleId = Optional.fromNullable(builder.globalTitleId);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Asset)) {
            return false;
        }
        Asset other = (Asset)obj;
        // Returns false as soon as any one of the twelve fields differs, and true only when all
        // match. Objects.equal compares Optionals by content, so two absent values are equal and
        // Optional.of("x") equals Optional.of("x").
        return (!Objects.equal(this.bitrateAdaption, other.bitrateAdaption))
            || (!Objects.equal(this.videoQuality, other.videoQuality))
            || (!Objects.equal(this.videoMaterialType, other.videoMaterialType))
            || (!Objects.equal(this.hdrFormat, other.hdrFormat)) || (!Objects.equal(this.contentId, other.contentId))
            || (!Objects.equal(this.encode, other.encode)) || (!Objects.equal(this.audioQuality, other.audioQuality))
            || (!Objects.equal(this.requestedAsin, other.requestedAsin))
            || (!Objects.equal(this.titleId, other.titleId)) || (!Objects.equal(this.drm, other.drm))
            || (!Objects.equal(this.streamingTechnology, other.streamingTechnology))
            || (!Objects.equal(this.globalTitleId, other.globalTitleId)) ? false : true;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, in declaration order, so equal
        // Assets get equal hash codes. A field added to equals must be added here as well.
        return Arrays.hashCode(new Object[] { bitrateAdaption, videoQuality, videoMaterialType, hdrFormat, contentId,
            encode, audioQuality, requestedAsin, titleId, drm, streamingTechnology, globalTitleId });
    }
    
    @Override
    public String toString() {
        // Optional fields print in their Optional form, for example Optional.absent() for a
        // missing hdrFormat.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("bitrateAdaption", this.bitrateAdaption);
        helper.add("videoQuality", this.videoQuality);
        helper.add("videoMaterialType", this.videoMaterialType);
        helper.add("hdrFormat", this.hdrFormat);
        helper.add("contentId", this.contentId);
        helper.add("encode", this.encode);
        helper.add("audioQuality", this.audioQuality);
        helper.add("requestedAsin", this.requestedAsin);
        helper.add("titleId", this.titleId);
        helper.add("drm", this.drm);
        helper.add("streamingTechnology", this.streamingTechnology);
        helper.add("globalTitleId", this.globalTitleId);
        return helper.toString();
    }
    
    /**
     * Mutable holder that the Parser fills field by field. It does no validation and uses null to
     * mean "not set", leaving the Asset constructor to decide what is required.
     */
    public static class Builder {
        public String bitrateAdaption;
        public String videoQuality;
        public String videoMaterialType;
        public String hdrFormat;
        public String contentId;
        public String encode;
        public String audioQuality;
        public String requestedAsin;
        public String titleId;
        public String drm;
        public String streamingTechnology;
        public String globalTitleId;
    }
    
    public static class Parser extends JacksonJsonParserBase<Asset> {
        
        /**
         * One string parser serves all twelve fields, since every Asset property is read as a JSON
         * string.
         */
        private final SimpleParsers.StringParser mstringTargetParser;
        
        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Tree path: the node must be a JSON object. Each key is looked up once, mapped to an
         * index and stored. A JSON null stores null, which later becomes absent or fails the
         * required check.
         */
        private Asset parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Asset");
            Asset.Builder builder = new Asset.Builder();
            Iterator fields = node.fieldNames();
            
            while (fields.hasNext()) {
                String fieldName = (String)fields.next();
                JsonNode field = node.get(fieldName);
                
                try {
                    // -1 marks an unrecognized name. No case in the next switch matches it, so
                    // unknown keys are ignored without error. The indices follow field declaration
                    // order, from 0 for bitrateAdaption to 11 for globalTitleId.
                    byte fieldIndex = -1;
                    switch (fieldName) {
                        case "streamingTechnology":
                            fieldIndex = 10;
                            break;
                        case "requestedAsin":
                            fieldIndex = 7;
                            break;
                        case "audioQuality":
                            fieldIndex = 6;
                            break;
                        case "hdrFormat":
                            fieldIndex = 3;
                            break;
                        case "drm":
                            fieldIndex = 9;
                            break;
                        case "encode":
                            fieldIndex = 5;
                            break;
                        case "videoMaterialType":
                            fieldIndex = 2;
                            break;
                        case "videoQuality":
                            fieldIndex = 1;
                            break;
                        case "bitrateAdaption":
                            fieldIndex = 0;
                            break;
                        case "globalTitleId":
                            fieldIndex = 11;
                            break;
                        case "contentId":
                            fieldIndex = 4;
                            break;
                        case "titleId":
                            fieldIndex = 8;
                            break;
                        default:
                            break;
                    }
                    
                    // Each case ends the iteration with continue, and case 11 with break, which
                    // reaches the end of the loop body the same way. So nothing after the switch
                    // runs for a known field.
                    switch (fieldIndex) {
                        case 0:
                            builder.bitrateAdaption = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 1:
                            builder.videoQuality = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 2:
                            builder.videoMaterialType = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 3:
                            builder.hdrFormat = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 4:
                            builder.contentId = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 5:
                            builder.encode = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 6:
                            builder.audioQuality = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 7:
                            builder.requestedAsin = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 8:
                            builder.titleId = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 9:
                            builder.drm = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 10:
                            builder.streamingTechnology = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            continue;
                        case 11:
                            builder.globalTitleId = field.isNull() ? null : (String)this.mstringTargetParser.parse(field);
                            break;
                    }
                } catch (JsonContractException e) {
                    // A JsonContractException from one field is only logged. The loop moves to the
                    // next key, and that builder field keeps its earlier value, which is usually
                    // null. After that, only the required-field checks below can reject the
                    // object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "" + fieldName +
                                                                               " failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Runs after every key has been read, so a required field that was missing, null or
            // failed to parse is still null here. For example, {"videoMaterialType": null,
            // "streamingTechnology": "x"} reaches this line with videoMaterialType null. The
            // constructor's own Preconditions check rejects it if this check lets it pass.
            JsonParsingUtils.checkNotNull(builder.videoMaterialType, this, "videoMaterialType");
            JsonParsingUtils.checkNotNull(builder.streamingTechnology, this, "streamingTechnology");
            return new Asset(builder);
        }
        
        /**
         * Streaming entry point: the parser must already be positioned on the object's
         * START_OBJECT token. The trace ends in finally, so it closes even when parsing throws.
         */
        public Asset parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object timerToken = tracer.beginTrace("Asset:Parse");
            
            try {
                return this.parseInternal(parser);
            } finally {
                tracer.endTrace(timerToken);
            }
        }
        
        /**
         * Tree entry point, traced under its own name so the two parse paths can be told apart in
         * traces. It closes the trace in finally in the same way.
         */
        public Asset parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object timerToken = tracer.beginTrace("Asset:ParseTree");
            
            try {
                return this.parseInternal(node);
            } finally {
                tracer.endTrace(timerToken);
            }
        }
        
        /**
         * Streaming path that reads tokens one at a time without building a tree. Each FIELD_NAME
         * is followed by a nextToken onto its value, which the matching case consumes. Unknown
         * values are skipped so the parser stays aligned on the next field name.
         */
        private Asset parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Asset.Builder builder = new Asset.Builder();
            // Precondition: the caller has already advanced onto START_OBJECT; any other current
            // token is rejected by JsonValidator before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            while (true) {
                JsonToken token = parser.nextToken();
                // Once the token is no longer inside the object, as JsonValidator judges it, the
                // loop ends. The required fields are then checked and the Asset is built from
                // whatever was read.
                if (!JsonValidator.isInsideObject(token)) {
                    JsonParsingUtils.checkNotNull(builder.videoMaterialType, this, "videoMaterialType");
                    JsonParsingUtils.checkNotNull(builder.streamingTechnology, this, "streamingTechnology");
                    return new Asset(builder);
                }
                
                // Only FIELD_NAME tokens are acted on. Each value has been fully consumed by the
                // time the next token is read.
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves onto the value, so token1 is its first token, such as VALUE_STRING or
                    // VALUE_NULL. The null test happens before the string parser sees the value.
                    parser.nextToken();
                    JsonToken token1 = parser.getCurrentToken();
                    
                    try {
                        byte fieldIndex = -1;
                        switch (fieldName) {
                            case "streamingTechnology":
                                fieldIndex = 10;
                                break;
                            case "requestedAsin":
                                fieldIndex = 7;
                                break;
                            case "audioQuality":
                                fieldIndex = 6;
                                break;
                            case "hdrFormat":
                                fieldIndex = 3;
                                break;
                            case "drm":
                                fieldIndex = 9;
                                break;
                            case "encode":
                                fieldIndex = 5;
                                break;
                            case "videoMaterialType":
                                fieldIndex = 2;
                                break;
                            case "videoQuality":
                                fieldIndex = 1;
                                break;
                            case "bitrateAdaption":
                                fieldIndex = 0;
                                break;
                            case "globalTitleId":
                                fieldIndex = 11;
                                break;
                            case "contentId":
                                fieldIndex = 4;
                                break;
                            case "titleId":
                                fieldIndex = 8;
                                break;
                            default:
                                break;
                        }
                        
                        // If a key appears more than once in the stream, each occurrence is
                        // assigned in turn, so the last one wins.
                        switch (fieldIndex) {
                            case 0:
                                builder.bitrateAdaption = token1 == JsonToken.VALUE_NULL
                                        ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 1:
                                builder.videoQuality = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 2:
                                builder.videoMaterialType = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 3:
                                builder.hdrFormat = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 4:
                                builder.contentId = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 5:
                                builder.encode = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 6:
                                builder.audioQuality = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 7:
                                builder.requestedAsin = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 8:
                                builder.titleId = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 9:
                                builder.drm = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 10:
                                builder.streamingTechnology = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                continue;
                            case 11:
                                builder.globalTitleId = token1 == JsonToken.VALUE_NULL ? null
                                        : (String)this.mstringTargetParser.parse(parser);
                                // Every known case continues past the skipChildren call below, so
                                // only unrecognized names reach it. skipChildren jumps over a
                                // nested object or array and leaves a scalar value as it is.
                                continue;
                        }
                        
                        // Unknown field: skip its value
                        parser.skipChildren();
                    } catch (JsonContractException e) {
                        // As in the tree path, a failed field is logged and parsing moves on; the
                        // required-field checks run when the object ends.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "" + fieldName +
                                                                                   " failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }
    }
}

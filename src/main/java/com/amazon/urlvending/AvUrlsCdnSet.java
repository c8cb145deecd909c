/*
 * Maps one JSON object describing a set of media URLs into an immutable value made of ten string
 * properties plus a list of AvUrlInfo entries, each held as a Guava Optional. The nested Parser
 * works from either a streaming JsonParser or a JsonNode tree. Both paths fill a mutable Builder
 * and pass it to the constructor, which wraps every value with fromNullable. The list property is
 * delegated to a ListParser built around an AvUrlInfo.Parser, so each element is read by that
 * class's parser. Each entry point wraps its work in a ServiceTypesProxy trace that a finally
 * block closes.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable once built; a property is absent when its key was missing, when its value was JSON
 * null, or when its value failed to parse.
 */
public class AvUrlsCdnSet {
    /**
     * An absent list and a present empty list are different values, and equals treats them as
     * unequal.
     */
    public final Optional<ImmutableList<AvUrlInfo>> avUrlInfoList;
    public final Optional<String> audioTrackId;
    public final Optional<String> bitrateAdaption;
    public final Optional<String> cdn;
    public final Optional<String> cdnWeightsRank;
    public final Optional<String> drm;
    public final Optional<String> encode;
    public final Optional<String> hdrFormat;
    public final Optional<String> majorVersion;
    public final Optional<String> streamingTechnology;
    public final Optional<String> urlSetId;

    /**
     * Filled directly by the parser; avUrlInfoList takes the ImmutableList returned by the list
     * parser as is, and the constructor wraps that same list object without copying it.
     */
    public static class Builder {
        public ImmutableList<AvUrlInfo> avUrlInfoList;
        public String audioTrackId;
        public String bitrateAdaption;
        public String cdn;
        public String cdnWeightsRank;
        public String drm;
        public String encode;
        public String hdrFormat;
        public String majorVersion;
        public String streamingTechnology;
        public String urlSetId;
    }

    /**
     * The assignment order here differs from the declaration order but has no effect, since each
     * property is read from its own builder field. No field is required, so an empty builder gives
     * an instance with all eleven properties absent.
     */
    public AvUrlsCdnSet(Builder builder) {
        this.cdn = Optional.fromNullable(builder.cdn);
        this.bitrateAdaption = Optional.fromNullable(builder.bitrateAdaption);
        this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        this.avUrlInfoList = Optional.fromNullable(builder.avUrlInfoList);
        this.majorVersion = Optional.fromNullable(builder.majorVersion);
        this.urlSetId = Optional.fromNullable(builder.urlSetId);
        this.audioTrackId = Optional.fromNullable(builder.audioTrackId);
        this.encode = Optional.fromNullable(builder.encode);
        this.cdnWeightsRank = Optional.fromNullable(builder.cdnWeightsRank);
        this.drm = Optional.fromNullable(builder.drm);
        this.hdrFormat = Optional.fromNullable(builder.hdrFormat);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof AvUrlsCdnSet)) {
            return false;
        }
        AvUrlsCdnSet rhs = (AvUrlsCdnSet)object;
        // Compares all eleven properties; for avUrlInfoList the comparison goes down to each
        // AvUrlInfo through its equals, so two sets match only when their entries are equal and in
        // the same order.
        return Objects.equal(this.cdn, rhs.cdn) && Objects.equal(this.bitrateAdaption, rhs.bitrateAdaption) && Objects.equal(this.streamingTechnology, rhs.streamingTechnology) && Objects.equal(this.avUrlInfoList, rhs.avUrlInfoList) && Objects.equal(this.majorVersion, rhs.majorVersion) && Objects.equal(this.urlSetId, rhs.urlSetId) && Objects.equal(this.audioTrackId, rhs.audioTrackId) && Objects.equal(this.encode, rhs.encode) && Objects.equal(this.cdnWeightsRank, rhs.cdnWeightsRank) && Objects.equal(this.drm, rhs.drm) && Objects.equal(this.hdrFormat, rhs.hdrFormat);
    }

    @Override
    public int hashCode() {
        // Uses the same eleven fields as equals so that equal sets hash alike; keep this array
        // aligned with equals when a property is added.
        return Arrays.hashCode(new Object[]{this.cdn, this.bitrateAdaption, this.streamingTechnology, this.avUrlInfoList, this.majorVersion, this.urlSetId, this.audioTrackId, this.encode, this.cdnWeightsRank, this.drm, this.hdrFormat});
    }

    @Override
    public String toString() {
        // Nested entries are printed through AvUrlInfo.toString, so a set with one entry shows
        // avUrlInfoList=Optional.of([AvUrlInfo{...}]).
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("cdn", this.cdn);
        stringHelper.add("bitrateAdaption", this.bitrateAdaption);
        stringHelper.add("streamingTechnology", this.streamingTechnology);
        stringHelper.add("avUrlInfoList", this.avUrlInfoList);
        stringHelper.add("majorVersion", this.majorVersion);
        stringHelper.add("urlSetId", this.urlSetId);
        stringHelper.add("audioTrackId", this.audioTrackId);
        stringHelper.add("encode", this.encode);
        stringHelper.add("cdnWeightsRank", this.cdnWeightsRank);
        stringHelper.add("drm", this.drm);
        stringHelper.add("hdrFormat", this.hdrFormat);
        return stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<AvUrlsCdnSet> {
        /**
         * Created once per Parser in the constructor and reused for every object this parser
         * reads.
         */
        private final ListParser<AvUrlInfo> mAvUrlInfoListParser;
        private final SimpleParsers.StringParser mBitrateAdaptionParser;
        private final SimpleParsers.StringParser mCdnParser;
        private final SimpleParsers.StringParser mCompressionStandardParser;
        private final SimpleParsers.StringParser mDrmParser;
        private final SimpleParsers.StringParser mDynamicRangeParser;
        private final SimpleParsers.StringParser mStreamingTechnologyParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper parser) {
            super(parser);
            // The element parser is given the same ObjectMapper that this parser passes to its
            // superclass.
            this.mAvUrlInfoListParser = ListParser.newParser(new AvUrlInfo.Parser(parser));
            // Together with the six assignments that follow, these lines leave the seven string
            // parser fields pointing at one shared StringParser.INSTANCE, because each assignment
            // copies the field set just before it; the lines must stay in this order.
            this.mCdnParser = SimpleParsers.StringParser.INSTANCE;
            this.mBitrateAdaptionParser = this.mCdnParser;
            this.mStreamingTechnologyParser = this.mBitrateAdaptionParser;
            this.mStringParser = this.mStreamingTechnologyParser;
            this.mCompressionStandardParser = this.mStringParser;
            this.mDrmParser = this.mCompressionStandardParser;
            this.mDynamicRangeParser = this.mDrmParser;
        }

        @Override
        public AvUrlsCdnSet parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object cookie = serviceTypesProxy.beginTrace("AvUrlsCdnSet:Parse");
            try {
                AvUrlsCdnSet parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                serviceTypesProxy.endTrace(cookie);
            }
        }

        @Override
        public AvUrlsCdnSet parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object cookie = serviceTypesProxy.beginTrace("AvUrlsCdnSet:ParseTree");
            try {
                AvUrlsCdnSet parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                serviceTypesProxy.endTrace(cookie);
            }
        }

        /**
         * Expects the parser to be on the object's START_OBJECT token, which checkEqual verifies.
         * Key-value pairs are then read until isInsideObject rejects a token.
         */
        private AvUrlsCdnSet parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken token = parser.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    String name = parser.getCurrentName();
                    // Steps onto the value token; for avUrlInfoList, this places the parser on the
                    // array's opening token before the list parser is called.
                    parser.nextToken();
                    JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        // Eleven keys map to codes 0 to 10, which follow the case order of the
                        // second switch rather than the order below; a name matched by no case
                        // leaves c at -1. Adding a property needs both a new name case and a
                        // matching code case, with a code that no other name uses. For example,
                        // "drm" sets c to 9, and case 9 stores the value in builder.drm.
                        int c = -1;
                        switch (name) {
                            case "encode":
                                c = 7;
                                break;
                            case "cdnWeightsRank":
                                c = 8;
                                break;
                            case "streamingTechnology":
                                c = 2;
                                break;
                            case "avUrlInfoList":
                                c = 3;
                                break;
                            case "urlSetId":
                                c = 5;
                                break;
                            case "bitrateAdaption":
                                c = 1;
                                break;
                            case "majorVersion":
                                c = 4;
                                break;
                            case "hdrFormat":
                                c = 10;
                                break;
                            case "cdn":
                                c = 0;
                                break;
                            case "drm":
                                c = 9;
                                break;
                            case "audioTrackId":
                                c = 6;
                                break;
                            default:
                                break;
                        }
                        switch (c) {
                            case 0:
                                builder.cdn = fieldToken == JsonToken.VALUE_NULL ? null : this.mCdnParser.parse(parser);
                                break;
                            case 1:
                                builder.bitrateAdaption = fieldToken == JsonToken.VALUE_NULL ? null : this.mBitrateAdaptionParser.parse(parser);
                                break;
                            case 2:
                                builder.streamingTechnology = fieldToken == JsonToken.VALUE_NULL ? null : this.mStreamingTechnologyParser.parse(parser);
                                break;
                            case 3:
                                // A null avUrlInfoList leaves the list absent. A
                                // JsonContractException thrown by the list parser reaches the
                                // catch below and leaves the whole list unset. A field failure
                                // inside one entry that AvUrlInfo's own parser catches drops only
                                // that field.
                                builder.avUrlInfoList = fieldToken == JsonToken.VALUE_NULL ? null : this.mAvUrlInfoListParser.parse(parser);
                                break;
                            case 4:
                                builder.majorVersion = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case 5:
                                builder.urlSetId = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case 6:
                                builder.audioTrackId = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case 7:
                                builder.encode = fieldToken == JsonToken.VALUE_NULL ? null : this.mCompressionStandardParser.parse(parser);
                                break;
                            case 8:
                                builder.cdnWeightsRank = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case 9:
                                builder.drm = fieldToken == JsonToken.VALUE_NULL ? null : this.mDrmParser.parse(parser);
                                break;
                            case 10:
                                builder.hdrFormat = fieldToken == JsonToken.VALUE_NULL ? null : this.mDynamicRangeParser.parse(parser);
                                break;
                            default:
                                // Any unrecognized key, including a nested object or array, is
                                // skipped in full so its contents are not mistaken for fields of
                                // this set. For example, {"cdn":"x","meta":{"drm":"y"}} sets cdn
                                // only and leaves drm absent.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing AvUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // A new Builder is made on every call, so no field values carry over from one parsed
            // object to the next.
            return new AvUrlsCdnSet(builder);
        }

        /**
         * Mirrors the streaming path on an in-memory tree: throwIfNotObject rejects a non-object
         * node up front, fields are visited through fieldNames, and isNull stands in for the
         * VALUE_NULL test.
         */
        private AvUrlsCdnSet parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "AvUrlsCdnSet");
            Builder builder = new Builder();
            // A key appears only once in the tree, so each builder field is written at most once
            // on this path, unlike the streaming path where a repeated key overwrites the earlier
            // value.
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String name = fieldNames.next();
                // The name comes from this node's own field list, so get finds a child node here;
                // a JSON null is stored as a NullNode and is caught by isNull below.
                JsonNode fieldNode = node.get(name);
                try {
                    int c = -1;
                    switch (name) {
                        case "encode":
                            c = 7;
                            break;
                        case "cdnWeightsRank":
                            c = 8;
                            break;
                        case "streamingTechnology":
                            c = 2;
                            break;
                        case "avUrlInfoList":
                            c = 3;
                            break;
                        case "urlSetId":
                            c = 5;
                            break;
                        case "bitrateAdaption":
                            c = 1;
                            break;
                        case "majorVersion":
                            c = 4;
                            break;
                        case "hdrFormat":
                            c = 10;
                            break;
                        case "cdn":
                            c = 0;
                            break;
                        case "drm":
                            c = 9;
                            break;
                        case "audioTrackId":
                            c = 6;
                            break;
                        default:
                            break;
                    }
                    switch (c) {
                        case 0:
                            builder.cdn = fieldNode.isNull() ? null : this.mCdnParser.parse(fieldNode);
                            break;
                        case 1:
                            builder.bitrateAdaption = fieldNode.isNull() ? null : this.mBitrateAdaptionParser.parse(fieldNode);
                            break;
                        case 2:
                            builder.streamingTechnology = fieldNode.isNull() ? null : this.mStreamingTechnologyParser.parse(fieldNode);
                            break;
                        case 3:
                            // The list parser receives the child node itself, and whatever it does
                            // with a non-array value decides the outcome; a JsonContractException
                            // from it only leaves the list absent.
                            builder.avUrlInfoList = fieldNode.isNull() ? null : this.mAvUrlInfoListParser.parse(fieldNode);
                            break;
                        case 4:
                            builder.majorVersion = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case 5:
                            builder.urlSetId = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case 6:
                            builder.audioTrackId = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case 7:
                            builder.encode = fieldNode.isNull() ? null : this.mCompressionStandardParser.parse(fieldNode);
                            break;
                        case 8:
                            builder.cdnWeightsRank = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case 9:
                            builder.drm = fieldNode.isNull() ? null : this.mDrmParser.parse(fieldNode);
                            break;
                        case 10:
                            builder.hdrFormat = fieldNode.isNull() ? null : this.mDynamicRangeParser.parse(fieldNode);
                            break;
                        // Unknown keys need no skipping because the tree is already fully read;
                        // the loop simply moves on to the next name.
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing AvUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AvUrlsCdnSet(builder);
        }
    }
}

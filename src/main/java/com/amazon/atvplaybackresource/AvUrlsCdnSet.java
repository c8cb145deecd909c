/*
 * Holds one set of playback URL data (CDN, DRM, HDR format, encode, cdnWeightsRank, streaming
 * technology, URL info list, URL-set id and audio track id) as immutable Optional fields, and
 * reads it from JSON. The nested Parser accepts either a streaming Jackson JsonParser or an
 * already-built JsonNode tree. Both routes fill a mutable Builder field by field, then hand it to
 * the private constructor, which wraps each value with Optional.fromNullable. Missing keys, JSON
 * nulls and fields whose sub-parser throws JsonContractException all end up absent instead of
 * failing the whole object, and equals, hashCode and toString cover the same nine fields.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.Drm;
import com.amazon.atvplaybackdevice.types.HdrFormat;
import com.amazon.atvplaybackdevice.types.StreamingTechnology;
import com.amazon.atvplaybackresource.types.Cdn;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

import javax.annotation.Nonnull;

/**
 * Every field is final and set once in the constructor; an absent Optional means the JSON lacked
 * the key, held null there, or failed to parse that value.
 */
public class AvUrlsCdnSet
{
    public final Optional<Cdn> cdn;
    public final Optional<Drm> drm;
    public final Optional<HdrFormat> hdrFormat;
    public final Optional<String> encode;
    public final Optional<String> cdnWeightsRank;
    public final Optional<StreamingTechnology> streamingTechnology;
    public final Optional<ImmutableList<AvUrlInfo>> avUrlInfoList;
    public final Optional<String> urlSetId;
    public final Optional<String> audioTrackId;

    /**
     * Reads each Builder field once, so changing the Builder afterwards does not affect this
     * instance, and a null becomes Optional.absent(); within this file only the parser calls it,
     * after the whole JSON object has been read.
     */
    private AvUrlsCdnSet(@Nonnull Builder builder)
    {
        cdn = Optional.fromNullable(builder.cdn);
        drm = Optional.fromNullable(builder.drm);
        hdrFormat = Optional.fromNullable(builder.hdrFormat);
        encode = Optional.fromNullable(builder.encode);
        cdnWeightsRank = Optional.fromNullable(builder.cdnWeightsRank);
        streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        avUrlInfoList = Optional.fromNullable(builder.avUrlInfoList);
        urlSetId = Optional.fromNullable(builder.urlSetId);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
    }

    /**
     * Staging area filled by the parser: every field starts as null and is assigned only when its
     * key is met, so a key given twice in the streaming route keeps the later value.
     */
    public static class Builder
    {
        public Cdn cdn;
        public Drm drm;
        public HdrFormat hdrFormat;
        public String encode;
        public String cdnWeightsRank;
        public StreamingTechnology streamingTechnology;
        public ImmutableList<AvUrlInfo> avUrlInfoList;
        public String urlSetId;
        public String audioTrackId;
    }    

    public static class Parser extends JacksonJsonParserBase<AvUrlsCdnSet>
    {
        /**
         * Each JSON key has its own sub-parser; the four string fields share
         * StringParser.INSTANCE, and the list parser wraps an AvUrlInfo.Parser built with the same
         * ObjectMapper, so each list element follows that type's parsing rules.
         */
        private final ListParser<AvUrlInfo> mAvUrlInfoListParser;
        private final EnumParser<Cdn> mcdnParser;
        private final EnumParser<Drm> mdrmParser;
        private final EnumParser<HdrFormat> mhdrFormatParser;
        private final SimpleParsers.StringParser mencodeParser;
        private final SimpleParsers.StringParser mcdnWeightsRankParser;
        private final EnumParser<StreamingTechnology> mstreamingTechnologyParser;
        private final SimpleParsers.StringParser murlSetIdParser;
        private final SimpleParsers.StringParser maudioTrackIdParser;

        public Parser(@Nonnull ObjectMapper mapper)
        {
            super(mapper);
            mAvUrlInfoListParser = ListParser.newParser(new AvUrlInfo.Parser(mapper));
            mcdnParser = new EnumParser<Cdn>(Cdn.class);
            mdrmParser = new EnumParser<Drm>(Drm.class);
            mhdrFormatParser = new EnumParser<HdrFormat>(HdrFormat.class);
            mencodeParser = SimpleParsers.StringParser.INSTANCE;
            mcdnWeightsRankParser = SimpleParsers.StringParser.INSTANCE;
            mstreamingTechnologyParser = new EnumParser<StreamingTechnology>(StreamingTechnology.class);
            murlSetIdParser = SimpleParsers.StringParser.INSTANCE;
            maudioTrackIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Wraps the streaming parse in a trace named AvUrlsCdnSet:Parse; the finally block ends
         * the trace even when parseInternal throws.
         */
        @Override
        @Nonnull
        public AvUrlsCdnSet parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("AvUrlsCdnSet:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                serviceTypesProxy.endTrace(token);
            }
        }

        /**
         * Tree variant of the traced parse, with its own trace name so the two input routes can be
         * told apart.
         */
        @Override
        @Nonnull
        public AvUrlsCdnSet parse(@Nonnull final JsonNode root) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("AvUrlsCdnSet:ParseTree");
            try
            {
                return parseInternal(root);
            }
            finally
            {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Nonnull
        private AvUrlsCdnSet parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException
        {
            // A non-object root is rejected here, outside the per-field try block, so it fails the
            // whole parse instead of being logged and skipped.
            JsonParsingUtils.throwIfNotObject(root, "AvUrlsCdnSet");

            final Builder builder = new Builder();

            // Walks every key of the object; a key that neither switch below matches gets no
            // assignment, so unknown fields are simply ignored in this route.
            Iterator<String> itr = root.fieldNames();
            while (itr.hasNext()) {
                String fieldName = itr.next();
                JsonNode node = root.get(fieldName);
                final Object fieldToken;
                try {
                    // Two-step dispatch: this switch turns a known key into a token and anything
                    // else into null, and the second switch uses that token, or the string
                    // default, to pick the sub-parser.
                    switch (fieldName) {
                        case "cdn":
                            fieldToken = "cdn";
                        break;
                        case "drm":
                            fieldToken = "drm";
                        break;
                        case "hdrFormat":
                            fieldToken = "hdrFormat";
                        break;
                        case "encode":
                            fieldToken = "encode";
                        break;
                        case "cdnWeightsRank":
                            fieldToken = "cdnWeightsRank";
                        break;
                        case "streamingTechnology":
                            fieldToken = "streamingTechnology";
                        break;
                        case "avUrlInfoList":
                            fieldToken = "avUrlInfoList";
                        break;
                        case "urlSetId":
                            fieldToken = "urlSetId";
                        break;
                        case "audioTrackId":
                            fieldToken = "audioTrackId";
                        break;
                        default:
                            fieldToken = null;
                            break;
                    }

                    switch (fieldToken == null ? "default" : fieldToken.toString()) {
                        case "cdn":
                                // A JSON null stores null without calling the sub-parser, so the
                                // field ends up absent exactly as if the key were missing.
                                builder.cdn = (node.isNull()) ? null : mcdnParser.parse(node);
                        break;
                        case "drm":
                                builder.drm = (node.isNull()) ? null : mdrmParser.parse(node);
                        break;
                        case "hdrFormat":
                                builder.hdrFormat = (node.isNull()) ? null : mhdrFormatParser.parse(node);
                        break;
                        case "encode":
                                builder.encode = (String)  ((node.isNull()) ? null : mencodeParser.parse(node));
                        break;
                        case "cdnWeightsRank":
                                builder.cdnWeightsRank = (String)  ((node.isNull()) ? null : mcdnWeightsRankParser.parse(node));
                        break;
                        case "streamingTechnology":
                                builder.streamingTechnology = (node.isNull()) ? null : mstreamingTechnologyParser.parse(node);
                        break;
                        case "avUrlInfoList":
                                builder.avUrlInfoList = (node.isNull()) ? null : (ImmutableList<AvUrlInfo>) mAvUrlInfoListParser.parse(node);
                        break;
                        case "urlSetId":
                                builder.urlSetId = (String)  ((node.isNull()) ? null : murlSetIdParser.parse(node));
                        break;
                        case "audioTrackId":
                                builder.audioTrackId = (String)  ((node.isNull()) ? null : maudioTrackIdParser.parse(node));
                    }
                } catch (final JsonContractException jce) {
                    // A JsonContractException from one field is reported through ServiceTypesProxy
                    // and swallowed, so that field keeps what the builder already held (null
                    // unless set earlier) and the remaining keys are still parsed; IOException is
                    // not caught and ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing AvUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AvUrlsCdnSet(builder);
        }

        @Nonnull
        private AvUrlsCdnSet parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // The caller must leave jp on the START_OBJECT token of this object; checkEqual tests
            // that before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each pass starts on a FIELD_NAME token; after the value is handled, nextToken moves
            // to the next name, and the loop stops once isInsideObject rejects the token, normally
            // the closing END_OBJECT. This relies on each sub-parser, and on skipChildren, leaving
            // jp on the last token of its value.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Steps from the name onto its value, so currentToken and the sub-parsers see
                    // the value token rather than the field name.
                    jp.nextToken();

                    JsonToken currentToken = jp.getCurrentToken();
                    final Object fieldToken;

                    try {
                        switch (fieldName) {
                            case "cdn":
                                fieldToken = "cdn";
                            break;
                            case "drm":
                                fieldToken = "drm";
                            break;
                            case "hdrFormat":
                                fieldToken = "hdrFormat";
                            break;
                            case "encode":
                                fieldToken = "encode";
                            break;
                            case "cdnWeightsRank":
                                fieldToken = "cdnWeightsRank";
                            break;
                            case "streamingTechnology":
                                fieldToken = "streamingTechnology";
                            break;
                            case "avUrlInfoList":
                                fieldToken = "avUrlInfoList";
                            break;
                            case "urlSetId":
                                fieldToken = "urlSetId";
                            break;
                            case "audioTrackId":
                                fieldToken = "audioTrackId";
                            break;
                            default:
                                fieldToken = null;
                                break;
                        }

                        switch (fieldToken == null ? "default" : fieldToken.toString()) {
                            case "cdn":
                                    // VALUE_NULL skips the sub-parser; a null is a single scalar
                                    // token, so the loop's next nextToken moves past it with no
                                    // extra skipping.
                                    builder.cdn = (currentToken == JsonToken.VALUE_NULL) ? null : mcdnParser.parse(jp);
                            break;
                            case "drm":
                                    builder.drm = (currentToken == JsonToken.VALUE_NULL) ? null : mdrmParser.parse(jp);
                            break;
                            case "hdrFormat":
                                    builder.hdrFormat = (currentToken == JsonToken.VALUE_NULL) ? null : mhdrFormatParser.parse(jp);
                            break;
                            case "encode":
                                    builder.encode = (String)  ((currentToken == JsonToken.VALUE_NULL) ? null : mencodeParser.parse(jp));
                            break;
                            case "cdnWeightsRank":
                                    builder.cdnWeightsRank = (String)  ((currentToken == JsonToken.VALUE_NULL) ? null : mcdnWeightsRankParser.parse(jp));
                            break;
                            case "streamingTechnology":
                                    builder.streamingTechnology = (currentToken == JsonToken.VALUE_NULL) ? null : mstreamingTechnologyParser.parse(jp);
                            break;
                            case "avUrlInfoList":
                                    builder.avUrlInfoList = (currentToken == JsonToken.VALUE_NULL) ? null : (ImmutableList<AvUrlInfo>) mAvUrlInfoListParser.parse(jp);
                            break;
                            case "urlSetId":
                                    builder.urlSetId = (String)  ((currentToken == JsonToken.VALUE_NULL) ? null : murlSetIdParser.parse(jp));
                            break;
                            case "audioTrackId":
                                    builder.audioTrackId = (String)  ((currentToken == JsonToken.VALUE_NULL) ? null : maudioTrackIdParser.parse(jp));

                            break;
                            // Unknown keys go through skipChildren, which jumps over a whole
                            // nested object or array and does nothing for a scalar, keeping the
                            // loop aligned on the next field name. For example
                            // {"cdn":null,"extra":{"a":1},"urlSetId":"s1"} gives an absent cdn,
                            // skips extra, and sets urlSetId to Optional.of("s1").
                            default:
                                jp.skipChildren();
                                break;
                        }


                    } catch (JsonContractException jce) {
                        // As in the tree route, a failed field is reported, keeps whatever the
                        // builder held, and the loop goes on with the next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing AvUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
             }

            return new AvUrlsCdnSet(builder);
        }

    }

    /**
     * Compares the nine Optional fields in turn with the null-safe Objects.equal; Optional
     * equality compares the wrapped values, so two sets with the same content are equal and an
     * absent field matches only another absent one.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AvUrlsCdnSet)) {
            return false;
        }
        final AvUrlsCdnSet obj = (AvUrlsCdnSet) other;
        if (!Objects.equal(this.cdn, obj.cdn)) { return false; }
        if (!Objects.equal(this.drm, obj.drm)) { return false; }
        if (!Objects.equal(this.hdrFormat, obj.hdrFormat)) { return false; }
        if (!Objects.equal(this.encode, obj.encode)) { return false; }
        if (!Objects.equal(this.cdnWeightsRank, obj.cdnWeightsRank)) { return false; }
        if (!Objects.equal(this.streamingTechnology, obj.streamingTechnology)) { return false; }
        if (!Objects.equal(this.avUrlInfoList, obj.avUrlInfoList)) { return false; }
        if (!Objects.equal(this.urlSetId, obj.urlSetId)) { return false; }
        if (!Objects.equal(this.audioTrackId, obj.audioTrackId)) { return false; }
        return true;
    }

    /**
     * Hashes the same nine fields that equals compares, so equal objects give equal hashes; a
     * field added to equals must be added here too.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {
            this.cdn,
            this.drm,
            this.hdrFormat,
            this.encode,
            this.cdnWeightsRank,
            this.streamingTechnology,
            this.avUrlInfoList,
            this.urlSetId,
            this.audioTrackId
        });
    }

    /**
     * Prints each field with its Optional wrapper, so absent values show as Optional.absent() and
     * present ones as Optional.of(...).
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("cdn", cdn);
        helper.add("drm", drm);
        helper.add("hdrFormat", hdrFormat);
        helper.add("encode", encode);
        helper.add("cdnWeightsRank", cdnWeightsRank);
        helper.add("streamingTechnology", streamingTechnology);
        helper.add("avUrlInfoList", avUrlInfoList);
        helper.add("urlSetId", urlSetId);
        helper.add("audioTrackId", audioTrackId);
        return helper.toString();
    }

}

/*
 * Turns a JSON object describing a subtitle track into an immutable SubtitleUrl holding ten
 * optional values. The nested Parser has two entry points, one over a streaming JsonParser and one
 * over a JsonNode tree. Each wraps its work in a trace begun and ended on the ServiceTypesProxy
 * singleton, fills a fresh mutable Builder field by field, and hands it to the private
 * constructor. A field whose value parser throws JsonContractException is reported through the
 * same proxy instead of aborting the object, so callers still get a result in which that field
 * keeps whatever the builder already held.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.ContentType;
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

/**
 * Value object whose equals, hashCode and toString all cover the same ten fields. The constructor
 * is private and only the Parser calls it.
 */
public class SubtitleUrl
{
    /**
     * Each field is absent when its key was missing, was explicitly null, or failed to parse; the
     * object alone cannot tell these cases apart.
     */
    public final Optional<String> url;
    public final Optional<String> displayName;
    public final Optional<ContentType> contentType;
    public final Optional<String> format;
    public final Optional<String> timedTextTrackId;
    public final Optional<String> subtype;
    public final Optional<String> trackGroupId;
    public final Optional<String> languageCode;
    public final Optional<String> type;
    public final Optional<String> index;

    /**
     * fromNullable turns every null builder field into Optional.absent(). Only the builder's
     * current String and enum references are captured, so reassigning builder fields afterwards
     * leaves this instance unchanged.
     */
    private SubtitleUrl(final Builder builder)
    {
        url = Optional.fromNullable(builder.url);
        displayName = Optional.fromNullable(builder.displayName);
        contentType = Optional.fromNullable(builder.contentType);
        format = Optional.fromNullable(builder.format);
        timedTextTrackId = Optional.fromNullable(builder.timedTextTrackId);
        subtype = Optional.fromNullable(builder.subtype);
        trackGroupId = Optional.fromNullable(builder.trackGroupId);
        languageCode = Optional.fromNullable(builder.languageCode);
        type = Optional.fromNullable(builder.type);
        index = Optional.fromNullable(builder.index);
    }

    /**
     * Equal only when all ten Optionals match, and an absent field matches only another absent
     * one. So parsing {"url":"a"} and {"url":"a","format":null} gives equal objects.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof SubtitleUrl))
        {
            return false;
        }
        final SubtitleUrl fetchThis = (SubtitleUrl) other;
        // The ternary yields false as soon as any pair differs and true otherwise, which amounts
        // to a conjunction of the ten equality checks.
        return (!Objects.equal(this.url, fetchThis.url) || !Objects.equal(this.displayName, fetchThis.displayName) || !Objects.equal(this.contentType, fetchThis.contentType) || !Objects.equal(this.format, fetchThis.format) || !Objects.equal(this.timedTextTrackId, fetchThis.timedTextTrackId) || !Objects.equal(this.subtype,
                fetchThis.subtype) || !Objects.equal(this.trackGroupId, fetchThis.trackGroupId) || !Objects.equal(this.languageCode, fetchThis.languageCode) || !Objects.equal(this.type, fetchThis.type) || !Objects.equal(this.index, fetchThis.index)) ? false : true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same ten fields that equals compares, so equal objects get equal hash codes.
        return Arrays.hashCode(new Object[] { url, displayName, contentType, format, timedTextTrackId, subtype, trackGroupId, languageCode, type, index });
    }

    /**
     * Absent fields are still listed, rendered by Optional's own toString, so every field name
     * appears in the output.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("url", url);
        helper.add("displayName", displayName);
        helper.add("contentType", contentType);
        helper.add("format", format);
        helper.add("timedTextTrackId", timedTextTrackId);
        helper.add("subtype", subtype);
        helper.add("trackGroupId", trackGroupId);
        helper.add("languageCode", languageCode);
        helper.add("type", type);
        helper.add("index", index);
        return helper.toString();
    }

    /**
     * Mutable staging area the Parser writes into. Every field starts null, and a later write to
     * the same field replaces the earlier one.
     */
    public static class Builder
    {
        public String url;
        public String displayName;
        public ContentType contentType;
        public String format;
        public String timedTextTrackId;
        public String subtype;
        public String trackGroupId;
        public String languageCode;
        public String type;
        public String index;

        public Builder()
        {
        }
    }

    /**
     * Holds no per-call state: both value parsers sit in final fields, and each parse builds a new
     * Builder.
     */
    public static class Parser extends JacksonJsonParserBase<SubtitleUrl>
    {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Only contentType is mapped onto ContentType constants through EnumParser; the other nine
         * fields go through the shared string parser.
         */
        private final EnumParser<ContentType> mContentTypeParser = new EnumParser<>(ContentType.class);

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
        }

        /**
         * Streaming entry point. endTrace runs in finally, so the trace is closed even when
         * parsing throws IOException or JsonContractException.
         */
        @Override
        public SubtitleUrl parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("SubtitleUrl:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                proxy.endTrace(token);
            }
        }

        /**
         * Tree entry point, traced under its own name rather than the streaming one, and closed in
         * finally just like the streaming path.
         */
        @Override
        public SubtitleUrl parse(final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("SubtitleUrl:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                proxy.endTrace(token);
            }
        }

        private SubtitleUrl parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "SubtitleUrl");
            final Builder builder = new Builder();
            final Iterator<String> it = node.fieldNames();
            while (it.hasNext())
            {
                final String key = it.next();
                // The key comes straight from fieldNames(), so get returns that field's value
                // rather than a missing node.
                final JsonNode value = node.get(key);
                try
                {
                    switch (key)
                    {
                    case "url":
                        // An explicit JSON null is stored as null without calling the string
                        // parser, so {"url": null} gives an absent url rather than a parse
                        // failure.
                        builder.url = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "displayName":
                        builder.displayName = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "contentType":
                        builder.contentType = value.isNull() ? null : mContentTypeParser.parse(value);
                        break;
                    case "format":
                        builder.format = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "timedTextTrackId":
                        builder.timedTextTrackId = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "subtype":
                        builder.subtype = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "trackGroupId":
                        builder.trackGroupId = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "languageCode":
                        builder.languageCode = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "type":
                        builder.type = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "index":
                        builder.index = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    // Unrecognised keys are ignored. A tree needs nothing consumed here, unlike
                    // the streaming path, which has to skip their values.
                    default:
                        break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // Only JsonContractException is caught, once per key. The failed field keeps
                    // what the builder already held (null unless it was set earlier) and the loop
                    // moves on. Any other exception still ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing SubtitleUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // An instance is built even when no field was present or every field failed; all ten
            // fields are then absent.
            return new SubtitleUrl(builder);
        }

        private SubtitleUrl parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the caller must leave the parser on this object's START_OBJECT token,
            // and reading advances from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = jp.nextToken()))
            {
                // Only FIELD_NAME tokens start a field. Other tokens seen by the loop are passed
                // over without effect.
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value. The value parsers and skipChildren
                    // below all start from this current token.
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                        case "url":
                            // A repeated key is parsed again and overwrites the earlier value, so
                            // {"url":"a","url":"b"} yields url "b".
                            builder.url = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "displayName":
                            builder.displayName = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "contentType":
                            builder.contentType = valueToken == JsonToken.VALUE_NULL ? null : mContentTypeParser.parse(jp);
                            break;
                        case "format":
                            builder.format = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "timedTextTrackId":
                            builder.timedTextTrackId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "subtype":
                            builder.subtype = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "languageCode":
                            builder.languageCode = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "type":
                            builder.type = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "index":
                            builder.index = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        default:
                            // For an unknown key whose value is an object or array, skipChildren
                            // jumps to its matching end token, so the nested field names are not
                            // read as this object's fields. For a scalar value it does nothing.
                            jp.skipChildren();
                            break;
                        }
                    }
                    catch (final JsonContractException e)
                    {
                        // Same recovery as the tree path: the failed field is reported, left as it
                        // was, and the loop keeps reading.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SubtitleUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new SubtitleUrl(builder);
        }
    }
}

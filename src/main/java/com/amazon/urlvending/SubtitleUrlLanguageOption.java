/*
 * Parses a JSON object describing one subtitle language choice into an immutable
 * SubtitleUrlLanguageOption with ten optional string values. Parsing runs through a nested Parser
 * that accepts either a streaming JsonParser or a JsonNode tree. Both routes bracket their work
 * with a trace on the ServiceTypesProxy singleton, copy recognised keys into a per-call Builder,
 * and pass that builder to the private constructor. A JsonContractException from one field's value
 * is reported through the proxy and parsing continues, so a single malformed field never costs the
 * whole object.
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

/**
 * Immutable result whose ten fields are all Strings, including videoMaterialType. Equality,
 * hashing and the string form all walk the same field set.
 */
public class SubtitleUrlLanguageOption
{
    /**
     * Absent means the key was missing, set to JSON null, or rejected by the string parser; these
     * outcomes are indistinguishable afterwards.
     */
    public final Optional<String> languageCode;
    public final Optional<String> format;
    public final Optional<String> subtype;
    public final Optional<String> trackGroupId;
    public final Optional<String> displayName;
    public final Optional<String> timedTextTrackId;
    public final Optional<String> type;
    public final Optional<String> url;
    public final Optional<String> videoMaterialType;
    public final Optional<String> index;

    /**
     * Each builder field is wrapped with fromNullable, mapping null to Optional.absent(). Only the
     * current String references are captured, so later builder writes do not reach this instance.
     */
    private SubtitleUrlLanguageOption(final Builder builder)
    {
        languageCode = Optional.fromNullable(builder.languageCode);
        format = Optional.fromNullable(builder.format);
        subtype = Optional.fromNullable(builder.subtype);
        trackGroupId = Optional.fromNullable(builder.trackGroupId);
        displayName = Optional.fromNullable(builder.displayName);
        timedTextTrackId = Optional.fromNullable(builder.timedTextTrackId);
        type = Optional.fromNullable(builder.type);
        url = Optional.fromNullable(builder.url);
        videoMaterialType = Optional.fromNullable(builder.videoMaterialType);
        index = Optional.fromNullable(builder.index);
    }

    /**
     * Two options compare equal only when every one of the ten Optionals matches. For example, an
     * option parsed from {"languageCode":"en"} equals one parsed from
     * {"languageCode":"en","url":null}, since both leave url absent.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof SubtitleUrlLanguageOption))
        {
            return false;
        }
        final SubtitleUrlLanguageOption fetchThis = (SubtitleUrlLanguageOption) other;
        // The whole ternary is a negated OR of mismatches: it returns false as soon as one field
        // pair differs and true when none does.
        return (!Objects.equal(this.languageCode, fetchThis.languageCode) || !Objects.equal(this.format, fetchThis.format) || !Objects.equal(this.subtype, fetchThis.subtype) || !Objects.equal(this.trackGroupId, fetchThis.trackGroupId) || !Objects.equal(this.displayName, fetchThis.displayName) || !Objects
                .equal(this.timedTextTrackId, fetchThis.timedTextTrackId) || !Objects.equal(this.type, fetchThis.type) || !Objects.equal(this.url, fetchThis.url) || !Objects.equal(this.videoMaterialType,
                fetchThis.videoMaterialType) || !Objects.equal(this.index, fetchThis.index)) ? false : true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same ten fields as equals, keeping hashCode consistent with it.
        return Arrays.hashCode(new Object[] { languageCode, format, subtype, trackGroupId, displayName, timedTextTrackId, type, url, videoMaterialType, index });
    }

    /**
     * Every field name is printed, with absent values shown through Optional's own toString.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("languageCode", languageCode);
        helper.add("format", format);
        helper.add("subtype", subtype);
        helper.add("trackGroupId", trackGroupId);
        helper.add("displayName", displayName);
        helper.add("timedTextTrackId", timedTextTrackId);
        helper.add("type", type);
        helper.add("url", url);
        helper.add("videoMaterialType", videoMaterialType);
        helper.add("index", index);
        return helper.toString();
    }

    /**
     * Plain mutable holder that only the Parser fills in shown code. Fields default to null, and
     * assigning a field twice keeps the last value.
     */
    public static class Builder
    {
        public String languageCode;
        public String format;
        public String subtype;
        public String trackGroupId;
        public String displayName;
        public String timedTextTrackId;
        public String type;
        public String url;
        public String videoMaterialType;
        public String index;

        public Builder()
        {
        }
    }

    /**
     * Stateless between calls: its one helper parser is a final shared instance, and each parse
     * creates a new Builder.
     */
    public static class Parser extends JacksonJsonParserBase<SubtitleUrlLanguageOption>
    {
        /**
         * Every field of this type is a string, so this single parser handles all ten values.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
        }

        /**
         * Streaming entry point. The finally block guarantees endTrace runs whether parseInternal
         * returns or throws.
         */
        @Override
        public SubtitleUrlLanguageOption parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("SubtitleUrlLanguageOption:Parse");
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
         * Tree entry point with its own trace name, closed in finally just like the streaming one.
         */
        @Override
        public SubtitleUrlLanguageOption parse(final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("SubtitleUrlLanguageOption:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                proxy.endTrace(token);
            }
        }

        private SubtitleUrlLanguageOption parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            // The node must be a JSON object before its field names are iterated.
            JsonParsingUtils.throwIfNotObject(node, "SubtitleUrlLanguageOption");
            final Builder builder = new Builder();
            final Iterator<String> it = node.fieldNames();
            while (it.hasNext())
            {
                final String key = it.next();
                // The key was just taken from fieldNames(), so get returns the value stored under
                // it.
                final JsonNode value = node.get(key);
                try
                {
                    switch (key)
                    {
                    case "languageCode":
                        // A JSON null short-circuits to null before the string parser runs, so it
                        // yields an absent field and no error report.
                        builder.languageCode = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "format":
                        builder.format = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "subtype":
                        builder.subtype = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "trackGroupId":
                        builder.trackGroupId = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "displayName":
                        builder.displayName = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "timedTextTrackId":
                        builder.timedTextTrackId = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "type":
                        builder.type = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "url":
                        builder.url = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "videoMaterialType":
                        // videoMaterialType is the one field here that SubtitleUrl lacks. It is
                        // read the same way as the other strings.
                        builder.videoMaterialType = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "index":
                        builder.index = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    // Keys outside the ten known names are dropped silently, because nothing in a
                    // tree node needs consuming.
                    default:
                        break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // The catch wraps a single key's handling, so only that field is affected: it
                    // keeps its earlier builder value (null if never set) and iteration continues.
                    // Exceptions other than JsonContractException are not caught and end the
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing SubtitleUrlLanguageOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Always returns an object once the loop finishes, even one with all ten fields
            // absent, for example from an empty {}.
            return new SubtitleUrlLanguageOption(builder);
        }

        private SubtitleUrlLanguageOption parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The caller must have positioned the parser on the START_OBJECT token of this object;
            // parsing begins with the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = jp.nextToken()))
            {
                // Fields are recognised only at FIELD_NAME tokens. Any other token the loop
                // receives is ignored.
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = jp.getCurrentName();
                    // Advances from the name onto the value token, which valueToken and the value
                    // parsers read.
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                        case "languageCode":
                            // If the key appears twice, the second value replaces the first, e.g.
                            // {"format":"a","format":"b"} ends with format "b".
                            builder.languageCode = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "format":
                            builder.format = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "subtype":
                            builder.subtype = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "displayName":
                            builder.displayName = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "timedTextTrackId":
                            builder.timedTextTrackId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "type":
                            builder.type = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "url":
                            builder.url = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "videoMaterialType":
                            builder.videoMaterialType = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "index":
                            builder.index = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        default:
                            // skipChildren moves past an unknown object or array value to its
                            // closing token, so inner keys such as a nested "url" are never
                            // mistaken for this object's fields. A scalar value needs no skipping
                            // and is left as is.
                            jp.skipChildren();
                            break;
                        }
                    }
                    catch (final JsonContractException e)
                    {
                        // Mirrors the tree path's handling: the field is reported, keeps its prior
                        // value, and reading continues with the next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SubtitleUrlLanguageOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The builder is handed over as it stands, with every field the loop never set left
            // null and so absent.
            return new SubtitleUrlLanguageOption(builder);
        }
    }
}

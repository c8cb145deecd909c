/*
 * Models one subtitle option as an immutable set of ten optional string fields, read from JSON by
 * the nested Parser. Either public parse method, one for a token stream and one for a prebuilt
 * JsonNode tree, opens a trace, runs its parseInternal and closes the trace in finally.
 * parseInternal copies each recognised key into a mutable Builder and maps a JSON null to null;
 * the private constructor then wraps every Builder value with Optional.fromNullable. Missing keys,
 * nulls and, in the usual case, values that fail with JsonContractException all surface as absent
 * Optionals, while equals, hashCode and toString cover all ten fields.
 */
package com.amazon.atvplaybackresource;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Every field is a String, including index, so no numeric or URL conversion happens here; callers
 * interpret the text themselves.
 */
public class SubtitleUrlLanguageOption
{
    /**
     * Stored as text even though it is named index, so ordering options by it is a string
     * comparison in which "10" sorts before "9".
     */
    public final com.google.common.base.Optional<String> index;
    public final com.google.common.base.Optional<String> displayName;
    /**
     * Subtitle format
     */
    public final com.google.common.base.Optional<String> format;
    public final com.google.common.base.Optional<String> languageCode;
    public final com.google.common.base.Optional<String> videoMaterialType;
    public final com.google.common.base.Optional<String> trackGroupId;
    public final com.google.common.base.Optional<String> type;
    /**
     * Read with murlParser, which is the same string parser used by every other field, so the URL
     * is not checked for form or scheme here.
     */
    public final com.google.common.base.Optional<String> url;
    public final com.google.common.base.Optional<String> timedTextTrackId;
    public final com.google.common.base.Optional<String> subtype;
    
    
    /**
     * Private, so only code inside this class, which here means the nested Parser, creates
     * instances. Each builder field is read once: a null becomes Optional.absent(), and
     * reassigning the Builder later leaves this object unchanged.
     */
    private SubtitleUrlLanguageOption(final Builder builder)
    {
        
        index = com.google.common.base.Optional.fromNullable(builder.index);
        displayName = com.google.common.base.Optional.fromNullable(builder.displayName);
        format = com.google.common.base.Optional.fromNullable(builder.format);
        languageCode = com.google.common.base.Optional.fromNullable(builder.languageCode);
        videoMaterialType = com.google.common.base.Optional.fromNullable(builder.videoMaterialType);
        trackGroupId = com.google.common.base.Optional.fromNullable(builder.trackGroupId);
        type = com.google.common.base.Optional.fromNullable(builder.type);
        url = com.google.common.base.Optional.fromNullable(builder.url);
        timedTextTrackId = com.google.common.base.Optional.fromNullable(builder.timedTextTrackId);
        subtype = com.google.common.base.Optional.fromNullable(builder.subtype);
    }
    /**
     * Two options are equal only when all ten Optional fields are equal. Absent matches absent,
     * and Optional.of values match by String.equals, so a case difference in languageCode or url
     * makes two options unequal.
     */
    public boolean equals(Object obj)
    {
        if(obj == this) return true;
        if(!(obj instanceof SubtitleUrlLanguageOption)) return false;
        SubtitleUrlLanguageOption other = (SubtitleUrlLanguageOption)obj;
        return !(
            !com.google.common.base.Objects.equal(index, other.index) ||
            !com.google.common.base.Objects.equal(displayName, other.displayName) ||
            !com.google.common.base.Objects.equal(format, other.format) ||
            !com.google.common.base.Objects.equal(languageCode, other.languageCode) ||
            !com.google.common.base.Objects.equal(videoMaterialType, other.videoMaterialType) ||
            !com.google.common.base.Objects.equal(trackGroupId, other.trackGroupId) ||
            !com.google.common.base.Objects.equal(type, other.type) ||
            !com.google.common.base.Objects.equal(url, other.url) ||
            !com.google.common.base.Objects.equal(timedTextTrackId, other.timedTextTrackId) ||
            !com.google.common.base.Objects.equal(subtype, other.subtype) );
    }
    
    /**
     * Uses the same ten fields in the same order as equals, so equal options hash alike. Keep
     * these two lists and toString in step when adding a field.
     */
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {
                index ,
                displayName ,
                format ,
                languageCode ,
                videoMaterialType ,
                trackGroupId ,
                type ,
                url ,
                timedTextTrackId ,
                subtype
            }
         );
    }
    
    /**
     * Each field is printed as its Optional, such as url=Optional.of(...) or
     * format=Optional.absent(), which shows plainly which fields were absent.
     */
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("index", index);
        helper.add("displayName", displayName);
        helper.add("format", format);
        helper.add("languageCode", languageCode);
        helper.add("videoMaterialType", videoMaterialType);
        helper.add("trackGroupId", trackGroupId);
        helper.add("type", type);
        helper.add("url", url);
        helper.add("timedTextTrackId", timedTextTrackId);
        helper.add("subtype", subtype);
        return helper.toString();        
    }
    
    /**
     * Plain holder written field by field by parseInternal. All fields start null, so keys never
     * present in the input need no handling and end up absent.
     */
    public static class Builder
    {
        public String index;
        public String displayName;
        public String format;
        public String languageCode;
        public String videoMaterialType;
        public String trackGroupId;
        public String type;
        public String url;
        public String timedTextTrackId;
        public String subtype;
        
    }
    
    /**
     * Keeps its value parsers in final fields and uses a fresh Builder per call, so one Parser can
     * parse any number of subtitle options in turn.
     */
    public static class Parser extends JacksonJsonParserBase<SubtitleUrlLanguageOption>
    {
        
        /**
         * One shared string parser instance. The four named parsers below are aliases of it, so
         * every field is parsed by identical rules.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE; 

        private final SimpleParsers.StringParser msubtitleDisplayNameParser = mstringTargetParser;

        private final SimpleParsers.StringParser msubtitleLanguageCodeParser = mstringTargetParser;

        private final SimpleParsers.StringParser mvideoMaterialTypeInternalParser = mstringTargetParser;

        private final SimpleParsers.StringParser murlParser = mstringTargetParser;

        
        
        /**
         * Only passes the mapper to the base class; no child parser is built because every field
         * is a plain string.
         */
        public Parser(ObjectMapper mapper)
        {
            super(mapper);
        }
        
        /**
         * Streaming path. The current token must already be the object's START_OBJECT, which
         * checkEqual checks before reading. The loop then steps through tokens while
         * isInsideObject accepts them, and each value parser consumes its value, so the next token
         * is the following key.
         */
        private SubtitleUrlLanguageOption parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                // Only FIELD_NAME tokens begin a key; any other token inside the loop is passed
                // over.
                if(token != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();
                // Steps onto the value and records its token type so a JSON null can be handled
                // without calling a parser. For example, {"url": null} stores null and later gives
                // url = Optional.absent().
                final JsonToken fieldToken = parser.nextToken();
                try
                {
                    // A key repeated in the stream is assigned again, so the last occurrence wins.
                    switch (fieldName)
                    {
                        case "index":
                        {
                            builder.index = fieldToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        case "displayName":
                        {
                            builder.displayName = fieldToken == JsonToken.VALUE_NULL ? null : msubtitleDisplayNameParser.parse(parser);
                            break;
                        }
                        case "format":
                        {
                            builder.format = fieldToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        case "languageCode":
                        {
                            builder.languageCode = fieldToken == JsonToken.VALUE_NULL ? null : msubtitleLanguageCodeParser.parse(parser);
                            break;
                        }
                        case "videoMaterialType":
                        {
                            builder.videoMaterialType = fieldToken == JsonToken.VALUE_NULL ? null : mvideoMaterialTypeInternalParser.parse(parser);
                            break;
                        }
                        case "trackGroupId":
                        {
                            builder.trackGroupId = fieldToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        case "type":
                        {
                            builder.type = fieldToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        case "url":
                        {
                            builder.url = fieldToken == JsonToken.VALUE_NULL ? null : murlParser.parse(parser);
                            break;
                        }
                        case "timedTextTrackId":
                        {
                            builder.timedTextTrackId = fieldToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        case "subtype":
                        {
                            builder.subtype = fieldToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        default:
                        {
                            // Unrecognised keys are skipped with skipChildren, which consumes a
                            // nested object or array whole so its inner names are not read as this
                            // object's keys. For a scalar value it does nothing, and the loop
                            // moves on.
                            parser.skipChildren();
                        }
                    }
                }
                catch(JsonContractException e)
                {
                    // A JsonContractException for one key is reported through ServiceTypesProxy
                    // and swallowed so the other keys still parse. The failing field keeps
                    // whatever the builder already held, normally null. IOException is not caught
                    // and aborts the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SubtitleUrlLanguageOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Returned even when some keys failed or were absent, so a partly filled option is a
            // normal result.
            return new SubtitleUrlLanguageOption(builder);
        }
        
        @Override
        public SubtitleUrlLanguageOption parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            // The trace is opened before parsing and closed in finally, so it ends even when
            // parseInternal throws. The Parse label tells this streaming path apart from the
            // ParseTree one.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SubtitleUrlLanguageOption:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
        
        /**
         * Tree path. throwIfNotObject rejects a non-object node before any work is done, and the
         * keys are then visited once each in the node's order and looked up with node.get.
         */
        private SubtitleUrlLanguageOption parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "SubtitleUrlLanguageOption");
            final Builder builder = new Builder();
            
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext())
            {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = node.get(fieldName);
                try
                {
                    // No default case: the tree already holds unknown keys in full, so they are
                    // ignored with nothing to skip.
                    switch (fieldName)
                    {
                        case "index":
                        {
                            // isNull() catches an explicit JSON null before it reaches the parser,
                            // so {"index": null} and a missing index both give Optional.absent().
                            builder.index = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        }
                        case "displayName":
                        {
                            builder.displayName = fieldNode.isNull() ? null : msubtitleDisplayNameParser.parse(fieldNode);
                            break;
                        }
                        case "format":
                        {
                            builder.format = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        }
                        case "languageCode":
                        {
                            builder.languageCode = fieldNode.isNull() ? null : msubtitleLanguageCodeParser.parse(fieldNode);
                            break;
                        }
                        case "videoMaterialType":
                        {
                            builder.videoMaterialType = fieldNode.isNull() ? null : mvideoMaterialTypeInternalParser.parse(fieldNode);
                            break;
                        }
                        case "trackGroupId":
                        {
                            builder.trackGroupId = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        }
                        case "type":
                        {
                            builder.type = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        }
                        case "url":
                        {
                            builder.url = fieldNode.isNull() ? null : murlParser.parse(fieldNode);
                            break;
                        }
                        case "timedTextTrackId":
                        {
                            builder.timedTextTrackId = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        }
                        case "subtype":
                        {
                            builder.subtype = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        }
                    }
                }
                catch(JsonContractException e)
                {
                    // Same recovery as the streaming path. Each key is visited once here, so the
                    // bad key's builder field stays null and the loop continues.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SubtitleUrlLanguageOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new SubtitleUrlLanguageOption(builder);
        }
        
        
        @Override
        public SubtitleUrlLanguageOption parse(final JsonNode node) throws IOException, JsonContractException
        {
            // Uses a separate ParseTree trace label, closed in finally whatever parseInternal
            // does.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SubtitleUrlLanguageOption:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
        
    }
}

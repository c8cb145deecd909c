/*
 * Holds a parsed live playback URL response with three optional parts: a playback URL object, a
 * map from string keys to lists of DebStep, and a string-to-string map named holdbacks. The nested
 * Parser fills a mutable Builder from JSON, either from a Jackson token stream or from a JsonNode
 * tree that is already built, then hands the Builder to the constructor, which wraps each value in
 * a Guava Optional. Each parse runs inside a trace opened and closed through ServiceTypesProxy. A
 * field whose sub-parser throws JsonContractException is logged and left unset, and parsing moves
 * on to the next field.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import javax.annotation.Nullable;

/**
 * The fields are final and set only in the constructor, so the object does not change after it is
 * built.
 */
public class GetLivePlaybackUrlsResponse {

    /**
     * Absent when the key was missing, was JSON null, or failed to parse with a
     * JsonContractException; callers cannot tell these three cases apart.
     */
    @Nonnull
    public final Optional<GetLivePlaybackUrlsPlaybackUrls> playbackUrls;

    @Nonnull
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;

    @Nonnull
    public final Optional<ImmutableMap<String, String>> holdbacks;

    /**
     * Optional.fromNullable turns each null Builder field into an absent Optional, so none of
     * these fields is ever null. The Builder is read only here, so reassigning its fields
     * afterwards leaves this object unchanged.
     */
    public GetLivePlaybackUrlsResponse(@Nonnull final Builder builder) {
        playbackUrls = Optional.fromNullable(builder.playbackUrls);
        debInfo = Optional.fromNullable(builder.debInfo);
        holdbacks = Optional.fromNullable(builder.holdbacks);
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }

        // instanceof is false for null, so a null argument returns false here; instances of
        // subclasses pass this check.
        if (!(other instanceof GetLivePlaybackUrlsResponse)) {
            return false;
        }
        // Optionals compare by content, so a key sent as null and a key left out both give absent
        // and compare equal.
        final GetLivePlaybackUrlsResponse otherBarbieResponseObject = (GetLivePlaybackUrlsResponse) other;

        //compare every non-static field
        return (Objects.equal(playbackUrls, otherBarbieResponseObject.playbackUrls) &&
                Objects.equal(debInfo, otherBarbieResponseObject.debInfo) &&
                Objects.equal(holdbacks, otherBarbieResponseObject.holdbacks));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, in a fixed order, so equal objects
        // get equal hashes; a new field has to be added to equals, hashCode and toString together.
        return Arrays.hashCode(new Object[] {
        playbackUrls,
        debInfo,
        holdbacks});
    }

    @Override
    public String toString() {
        // Prints the Optional wrappers themselves, so an unset field shows up as absent rather
        // than as null.
        return MoreObjects.toStringHelper(this)
            .add("playbackUrls", playbackUrls)
            .add("debInfo", debInfo)
            .add("holdbacks", holdbacks)
            .toString();
    }

    /**
     * Every field starts as null, which the constructor reads as "not set"; the Parser is the only
     * writer shown here.
     */
    public static class Builder {

        @Nullable
        public GetLivePlaybackUrlsPlaybackUrls playbackUrls;

        @Nullable
        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;

        @Nullable
        public ImmutableMap<String, String> holdbacks;

    }

    /**
     * The sub-parsers are built once per Parser and reused for every parse call, for both the
     * token-stream path and the tree path.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsResponse> {
        public final GetLivePlaybackUrlsPlaybackUrls.Parser mGetLivePlaybackUrlsPlaybackUrlsParser;
        public final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        public final MapParser<String, String> mGetLivePlaybackUrlsHoldbacksMapParser;

        /**
         * All nested parsers share the given ObjectMapper; debInfo is parsed by combining a string
         * key parser with a list parser of DebStep, and holdbacks by a string parser for both keys
         * and values.
         */
        public Parser(@Nonnull final ObjectMapper jsonObjectMapper) {
            super(jsonObjectMapper);
            mGetLivePlaybackUrlsPlaybackUrlsParser = new GetLivePlaybackUrlsPlaybackUrls.Parser(jsonObjectMapper);
            this.mDebInfoMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new DebStep.Parser(jsonObjectMapper)));
            this.mGetLivePlaybackUrlsHoldbacksMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        }

        /**
         * Parses a GetLivePlaybackUrlsResponse from an active JSON token stream.
         * This method assumes that the current token of the input stream is the 
         * start of the GetLivePlaybackUrlsResponse object, and this token will be consumed.
         *
         * @return The parsed GetLivePlaybackUrlsResponse.
         */
        @Override
        public GetLivePlaybackUrlsResponse parse(@Nonnull final JsonParser requestParser)
             throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in finally, so the trace is closed even when parsing throws.
            final ServiceTypesProxy traceLogger = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = traceLogger.beginTrace("GetLivePlaybackUrlsResponse:Parse");
            try {
                return parseInternal(requestParser);
            } finally {
                traceLogger.endTrace(beginTrace);
            }
        }

        /**
         * Parses a GetLivePlaybackUrlsResponse from a Json node.
         *
         * @return The parsed GetLivePlaybackUrlsResponse.
         */
        @Override
        public GetLivePlaybackUrlsResponse parse(@Nonnull final JsonNode node)
             throws IOException, JsonContractException {
            final ServiceTypesProxy traceLogger = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = traceLogger.beginTrace("GetLivePlaybackUrlsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                traceLogger.endTrace(beginTrace);
            }
        }

        /**
         * Tree path: it rejects any node that is not a JSON object, then visits each field name of
         * the tree once. Names not handled below match the empty default case and are ignored;
         * nothing needs skipping because the tree is already fully read.
         */
        private GetLivePlaybackUrlsResponse parseInternal(@Nonnull final JsonNode requestNode)
             throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(requestNode, "GetLivePlaybackUrlsResponse");
            final GetLivePlaybackUrlsResponse.Builder builder = new GetLivePlaybackUrlsResponse.Builder();
            final Iterator<String> fieldNameIterator = requestNode.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String currentFieldName = fieldNameIterator.next();
                final JsonNode currentNode = requestNode.get(currentFieldName);
                try {
                        
                        switch (currentFieldName) {
                        case "playbackUrls":
                            
                            // A JSON null is stored as null and becomes absent in the constructor;
                            // for example {"playbackUrls": null} gives the same result as an empty
                            // object {}.
                            builder.playbackUrls = currentNode.isNull() ? null : mGetLivePlaybackUrlsPlaybackUrlsParser.parse(currentNode);
                            break;
                            
                        case "debInfo":
                            
                            builder.debInfo = currentNode.isNull() ? null : mDebInfoMapParser.parse(currentNode);
                            break;
                            
                        case "holdbacks":
                            
                            builder.holdbacks = currentNode.isNull() ? null : mGetLivePlaybackUrlsHoldbacksMapParser.parse(currentNode);
                            break;
                            
                        default:
                    }
                } catch (JsonContractException ex) {
                    // Only JsonContractException is caught, so the field that failed stays null
                    // and becomes absent. IOException is not caught and ends the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex, currentFieldName + " failed to parse when parsing " +
                        "GetLivePlaybackUrlsResponse so we may drop this from the response (if field was required). " +
                        "Will try to continue parsing.");
                }
            }
            return new GetLivePlaybackUrlsResponse(builder);
        }

        /**
         * Token path: the caller must leave the parser on this object's START_OBJECT token, or
         * checkEqual throws before any field is read.
         */
        private GetLivePlaybackUrlsResponse parseInternal(@Nonnull final JsonParser requestParser)
             throws IOException, JsonParseException, JsonContractException {
            final GetLivePlaybackUrlsResponse.Builder builder = new GetLivePlaybackUrlsResponse.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, requestParser.getCurrentToken(), requestParser);
            JsonToken token;
            while (true) {
                // Each pass reads one token; the field handlers leave the parser on the last token
                // of the value they consumed, so this call moves on to the next field name or to
                // the closing token.
                token = requestParser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    //the current token is END_OBJECT meaning we've finished parsing this object.
                    break;
                }
                
                // Every object is composed of FIELD_NAME - VALUE pairs.
                // We can use this fact to groups each field of the object.
                if (token == JsonToken.FIELD_NAME) {
                    // The name is read before advancing, and the parser then moves onto the
                    // value's first token, which each sub-parser expects as its current token.
                    final String currentFieldName = requestParser.getCurrentName();
                    
                    //Advance the parser to skip the field name.
                    //Now, the parser's position is at the first token of the field's value.
                    requestParser.nextToken();
                    
                    token = requestParser.getCurrentToken();
                    try {
                            
                            // Every case overwrites the Builder field, so when a key appears twice
                            // the later value wins; if that later value fails to parse, the
                            // earlier value is kept.
                            switch (currentFieldName) {
                            case "playbackUrls":
                                
                                // A null value is a single token, so nothing else needs consuming
                                // and the loop's next nextToken moves past it.
                                builder.playbackUrls = (token == JsonToken.VALUE_NULL) ? null : mGetLivePlaybackUrlsPlaybackUrlsParser.parse(requestParser);
                                break;
                                
                            case "debInfo":
                                
                                builder.debInfo = (token == JsonToken.VALUE_NULL) ? null : mDebInfoMapParser.parse(requestParser);
                                break;
                                
                            case "holdbacks":
                                
                                builder.holdbacks = (token == JsonToken.VALUE_NULL) ? null : mGetLivePlaybackUrlsHoldbacksMapParser.parse(requestParser);
                                break;
                                
                            // skipChildren consumes the whole nested object or array of an unknown
                            // field so the loop resumes at the next field name; for a scalar value
                            // it does nothing, because that value is already a single token.
                            default:
                                //Unknown field - skip it
                                requestParser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, currentFieldName + " failed to parse when parsing " +
                            "GetLivePlaybackUrlsResponse so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                    }
                }
            }
            // The object is built from whatever fields were set; a stream with no known fields
            // gives a response with all three parts absent.
            return new GetLivePlaybackUrlsResponse(builder);
        }
    }
}

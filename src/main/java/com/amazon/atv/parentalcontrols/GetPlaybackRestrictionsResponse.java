/*
 * Holds the answer to a playback restrictions lookup and parses it from JSON. The answer has a
 * list of titles with their restrictions and a list of identifiers reported invalid. Parser wraps
 * the element parsers of InvalidTitleIdentifier and PlaybackRestrictedTitle in one list parser per
 * field, then reads either a Jackson tree node or a streaming JsonParser into a Builder. Unlike
 * the request, no field is required. Missing keys, JSON nulls and fields that fail their contract
 * all leave the builder field null and end as Optional.absent(), so an empty object {} parses into
 * a response with both lists absent.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import javax.annotation.Nullable;

/**
 * Playback restrictions returned for the requested title identifiers.
 */
public class GetPlaybackRestrictionsResponse {
    
    /**
     * Identifiers of the titles reported as invalid.
     */
    @Nonnull
    public final Optional<ImmutableList<InvalidTitleIdentifier>> invalidTitles;

    /**
     * Titles with their playback restrictions.
     */
    @Nonnull
    public final Optional<ImmutableList<PlaybackRestrictedTitle>> titles;

    /**
     * Protected constructor as this is constructed based on logic from the builder.
     * @param builder {@link Builder} holding the field values; all of them may be null.
     */
    protected GetPlaybackRestrictionsResponse(@Nonnull final Builder builder) {
        // Both lists are wrapped with fromNullable, so a null from the builder becomes absent and
        // the Optional fields themselves are never null.
        this.invalidTitles = Optional.fromNullable(builder.invalidTitles);
        this.titles = Optional.fromNullable(builder.titles);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof GetPlaybackRestrictionsResponse)) {
                return false;
            }
            GetPlaybackRestrictionsResponse other = (GetPlaybackRestrictionsResponse)obj;

        // Compares both Optionals by value: two absents are equal, and present lists compare
        // through their own equals.
        return
        	Objects.equal(this.invalidTitles, other.invalidTitles) &&
        	Objects.equal(this.titles, other.titles) ;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[] { 
        	this.invalidTitles,
        	this.titles });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("invalidTitles", this.invalidTitles);
        toStringHelper.add("titles", this.titles);
        
        return toStringHelper.toString();
    }
    
    /**
     * Builder used to assemble {@link GetPlaybackRestrictionsResponse}.
     */
    public static class Builder {
        /**
         * Left null unless the parser sees the key with a non-null value that parses without a
         * contract error.
         */
        public ImmutableList<InvalidTitleIdentifier> invalidTitles;
        public ImmutableList<PlaybackRestrictedTitle> titles;
    }
    
    /**
     * Parser for {@link GetPlaybackRestrictionsResponse} initializes its own internal sub-parser
     */
    public static class Parser extends JacksonJsonParserBase<GetPlaybackRestrictionsResponse>
    {
        /**
         * Internal parser used to parse all "invalidTitles" values
         */
        private final ListParser<InvalidTitleIdentifier> minvalidTitlesListParser;

        /**
         * Internal parser used to parse all "titles" values
         */
        private final ListParser<PlaybackRestrictedTitle> mplaybackRestrictedTitlesListParser;

        /**
         * Each list parser wraps an element parser built with the same mapper, so every entry of
         * invalidTitles and titles is parsed by its type's own Parser.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.minvalidTitlesListParser = ListParser.newParser(new InvalidTitleIdentifier.Parser(mapper));
            this.mplaybackRestrictedTitlesListParser = ListParser.newParser(new PlaybackRestrictedTitle.Parser(mapper));
        }

        @Override
        public GetPlaybackRestrictionsResponse parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Traces the streaming parse; finally closes the trace even if parsing throws.
            Object traceObj = serviceTypesProxy.beginTrace("GetPlaybackRestrictionsResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceObj);
            }
        }

        @Override
        public GetPlaybackRestrictionsResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming overload, under a separate name for the tree path.
            Object traceObj = serviceTypesProxy.beginTrace("GetPlaybackRestrictionsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceObj);
            }
        }

        @SuppressWarnings("incomplete-switch")
        private GetPlaybackRestrictionsResponse parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A node that is not an object is rejected before the builder is made.
            JsonParsingUtils.throwIfNotObject(node, "GetPlaybackRestrictionsResponse");
            final Builder builder = new Builder();

            // Walks every key of the node; keys other than the two lists are ignored.
            for (final Iterator<String> nodeFields = node.fieldNames(); nodeFields.hasNext();) {
                final String facetName = nodeFields.next();
                final JsonNode facetNode = node.get(facetName);

                try {
                    switch (facetName) {
                        case "invalidTitles":
                        {
                        	// An explicit null keeps the field null, which the constructor turns
                        	// into absent, exactly as if the key were missing.
                        	builder.invalidTitles = (facetNode.isNull()) ?
                        		null :
                        		    minvalidTitlesListParser.parse(facetNode);
                        	 
                        	 break;
                        }
                        case "titles":
                        {
                        	builder.titles = (facetNode.isNull()) ?
                        		null :
                        		    mplaybackRestrictedTitlesListParser.parse(facetNode);
                        	 
                        	 break;
                        }
                        default:
                        {
                        	// unknown field. ignoring gracefully
                             continue;
                        }
                    }
                } catch (JsonContractException jce) {
                    // A list that raises JsonContractException is logged and left as it was, and
                    // the loop goes on with the next key; for example a titles value that fails
                    // yields titles absent while a valid invalidTitles is still kept.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, facetName +
                            " failed to parse when parsing GetPlaybackRestrictionsResponse so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // No required-field check precedes construction, so every parse that gets through the
            // loop returns a response.
            return new GetPlaybackRestrictionsResponse(builder);
        }

        @SuppressWarnings("incomplete-switch")
        private GetPlaybackRestrictionsResponse parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The current token must be the object's start, so the caller positions the parser
            // before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            // Reads tokens until the object closes, acting only on field names.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String identifier = jp.getCurrentName();
                // Moves onto the value so its token can be checked for null and the list parser
                // can read from it.
                jp.nextToken();
                final JsonToken nextToken = jp.getCurrentToken();
                try {
                    switch (identifier) {
                        case "invalidTitles":
                        {
                        	builder.invalidTitles = (nextToken == JsonToken.VALUE_NULL) ?
                        		null :
                        		    minvalidTitlesListParser.parse(jp);
                        	 
                        	 break;
                        }
                        case "titles":
                        {
                        	builder.titles = (nextToken == JsonToken.VALUE_NULL) ?
                        		null :
                        		    mplaybackRestrictedTitlesListParser.parse(jp);
                        	 
                        	 break;
                        }
                        default:
                        {
                        	// unknown field. ignoring gracefully
                             jp.skipChildren();
                        }
                    }

                } catch (JsonContractException jce) {
                    // Logged and continued as in the tree path.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, identifier +
                            " failed to parse when parsing GetPlaybackRestrictionsResponse so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Built without any check, as in the tree path, so both inputs yield a response even
            // when both lists are missing.
            return new GetPlaybackRestrictionsResponse(builder);
        }
    }
}

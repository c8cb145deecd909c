/*
 * Holds the reply to a title-action cues request: a map from identifier to that identifier's
 * TitleActionsCuesResponse, plus an optional diagnostics string. The nested Parser fills a mutable
 * Builder from either a streaming Jackson JsonParser or a JsonNode tree, and the private
 * constructor wraps both fields in Guava Optionals. No field is required, so an empty object {}
 * gives a response with both fields absent.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Response containing title action cues keyed by identifier.
 */
public class GetTitleActionsCuesResponse {
    
    /**
     * Cues keyed by identifier.
     */
    public final Optional<ImmutableMap<String, TitleActionsCuesResponse>> response;
    
    /**
     * Optional diagnostics information.
     */
    public final Optional<String> diagnostics;
    
    /**
     * Only the nested Parser calls this. A field that was missing, JSON null or failed to parse
     * ends up as Optional.absent().
     */
    private GetTitleActionsCuesResponse(final Builder builder) {
        this.response = Optional.fromNullable(builder.response);
        this.diagnostics = Optional.fromNullable(builder.diagnostics);
    }
    
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetTitleActionsCuesResponse)) {
            return false;
        }
        final GetTitleActionsCuesResponse that = (GetTitleActionsCuesResponse) other;
        // Compares both Optional fields; hashCode below uses the same two fields, in the same
        // order, to keep the two consistent.
        return Objects.equal(this.response, that.response) && Objects.equal(this.diagnostics, that.diagnostics);
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {this.response, this.diagnostics});
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("response", this.response);
        helper.add("diagnostics", this.diagnostics);
        return helper.toString();
    }
    
    /**
     * Builder for GetTitleActionsCuesResponse.
     */
    public static class Builder {
        /**
         * Mutable holder filled field by field by the Parser before the constructor wraps it.
         */
        public ImmutableMap<String, TitleActionsCuesResponse> response;
        public String diagnostics;
    }
    
    /**
     * A parser for GetTitleActionsCuesResponse.
     */
    public static class Parser extends JacksonJsonParserBase<GetTitleActionsCuesResponse>
    {
        /**
         * Parses the response object as a map: each key is read as a string, and each value is
         * handed to TitleActionsCuesResponse.Parser.
         */
        private final MapParser<String, TitleActionsCuesResponse> mIdentifierToTitleActionsCuesResponseMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            mIdentifierToTitleActionsCuesResponseMapParser = 
            MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new TitleActionsCuesResponse.Parser(mapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming path. It expects the parser to be on START_OBJECT already. It walks the
         * object's fields and fills the Builder from "response" and "diagnostics", storing JSON
         * null as null. Unknown keys are skipped whole. A JsonContractException in one field is
         * logged and that field is left unset.
         */
        private GetTitleActionsCuesResponse parseInternal(final JsonParser jp) throws IOException, 
                JsonParseException, JsonContractException
        {
            final GetTitleActionsCuesResponse.Builder builder = new GetTitleActionsCuesResponse.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while(JsonValidator.isInsideObject(jp.nextToken()))
            {
                if(jp.getCurrentToken() != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so the sub-parser starts at the value
                // and currentToken can be checked for JSON null.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try
                {
                    switch(fieldName)
                    {
                    case "response":
                      builder.response = ((currentToken != JsonToken.VALUE_NULL) ? mIdentifierToTitleActionsCuesResponseMapParser.parse(jp) : null);
                      // break leaves only the switch; the while loop then reads the next token,
                      // which has the same effect as continue in the request parser.
                      break;
                    case "diagnostics":
                      builder.diagnostics = ((currentToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jp) 
                        : null);
                      break;
                    default:
                      // Consumes the whole nested value of an unknown key, so tokens inside it are
                      // never read as top-level fields.
                      jp.skipChildren();
                      break;
                    }
                }
                catch(JsonContractException exception)
                {
                    // Reports the failure and goes on with the loop. IOException and other
                    // exceptions are not caught and leave the method.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldName + " failed to parse when parsing GetTitleActionsCuesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No required-field checks are made, since both fields are optional.
            return new GetTitleActionsCuesResponse(builder);
        }

        @Override
        public GetTitleActionsCuesResponse parse(final JsonParser jp) throws IOException, 
                JsonParseException, JsonContractException
        {
            // Opens a named trace around the streaming parse; the finally block always ends it,
            // even when parsing throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTitleActionsCuesResponse:Parse");

            try
            {
                return parseInternal(jp);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Override
        public GetTitleActionsCuesResponse parse(final JsonNode jsonNode) throws IOException, JsonContractException
        {
            // Same trace pattern as the streaming parse, under a separate name for the tree path.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTitleActionsCuesResponse:ParseTree");

            try
            {
                return parseInternal(jsonNode);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        private GetTitleActionsCuesResponse parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException
        {
            // Rejects a non-object node by name before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetTitleActionsCuesResponse");
            
            final GetTitleActionsCuesResponse.Builder builder = new GetTitleActionsCuesResponse.Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while(fieldNames.hasNext())
            {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try
                {
                    // There is no default branch: in a tree, unknown names need no skipping, so
                    // they simply fall through the switch.
                    switch(fieldName)
                    {
                    case "response":
                      builder.response = (fieldValue.isNull() ? null : mIdentifierToTitleActionsCuesResponseMapParser.parse(fieldValue));
                      break;
                    case "diagnostics":
                      builder.diagnostics = (fieldValue.isNull() ? null : mStringParser.parse(fieldValue));
                      break;
                    }
                }
                catch(JsonContractException exception)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldName + " failed to parse when parsing GetTitleActionsCuesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // For example, {"diagnostics":null,"other":1} gives a response with both fields
            // absent.
            return new GetTitleActionsCuesResponse(builder);
        }
    }
}

/*
 * Models the detail-page actions reply as an immutable value that holds an optional map from
 * string keys to DetailPageActionsResponse entries, plus an optional diagnostics string, and reads
 * it from JSON. Parser fills the mutable Builder from either a streaming JsonParser or a JsonNode
 * tree. The constructor then wraps each builder slot with Optional.fromNullable, so a missing key,
 * a JSON null or a field whose parse failed all end up absent. Both entry points run inside a
 * trace span. A JsonContractException on one field is reported and skipped instead of aborting the
 * whole object.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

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

public class GetDetailPageActionsResponse {
    
    // POJO members
    public final Optional<ImmutableMap<String, DetailPageActionsResponse>> response;
    /**
     * Neither member is ever null; callers test isPresent() rather than comparing with null.
     */
    public final Optional<String> diagnostics;

    /**  Users of this class shouldn't rely on the signature of the constructor. */
    public GetDetailPageActionsResponse(Builder builder) {
        
        // Optional.fromNullable turns an unset or null builder slot into Optional.absent(), which
        // is why equals and hashCode can call into both members without null checks.
        response = Optional.fromNullable(builder.response);
        
        diagnostics = Optional.fromNullable(builder.diagnostics);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetDetailPageActionsResponse)) {
            return false;
        }
        final GetDetailPageActionsResponse other = (GetDetailPageActionsResponse) obj;
        return Objects.equal(response, other.response)
                && Objects.equal(diagnostics, other.diagnostics);
    }

    @Override
    public int hashCode() {
        // Hashes the two Optionals' hash codes as an int array; equal Optionals give equal hash
        // codes, so objects equal under equals also hash alike.
        return Arrays.hashCode(
                new int[] {response.hashCode(), diagnostics.hashCode()});
    }

    @Override
    public String toString() {
        // Note, toStringHelper() returns a ToStringHelper object, not a String. 
        // Another call to toString() is required to convert the ToStringHelper object into String
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // The Optionals print as themselves, so a missing diagnostics shows as Optional.absent()
        // rather than null.
        helper.add("response", response);
        helper.add("diagnostics", diagnostics);
        return helper.toString();
    }
    
    /**
     * Builder for GetDetailPageActionsResponse
     */
    public static class Builder {
    
        /**
         * Public mutable slots written by Parser as it meets each key; a slot never assigned stays
         * null and becomes absent in the built object.
         */
        public ImmutableMap<String, DetailPageActionsResponse> response;
        
        public String diagnostics;
    }
    
    public static class Parser extends JacksonJsonParserBase<GetDetailPageActionsResponse> {

        private final SimpleParsers.StringParser mStringParser;
        /**
         * Reads map keys with the shared string parser and values with a
         * DetailPageActionsResponse.Parser on the same ObjectMapper; it is built once per Parser
         * and reused for every parse.
         */
        private final MapParser<String, DetailPageActionsResponse> mIdentifierToDetailPageActionsResponseMapParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mIdentifierToDetailPageActionsResponseMapParser = 
                MapParser.newParser(mStringParser, new DetailPageActionsResponse.Parser(mapper));
        }

        /** 
         * @return an object representing the JSON response.
         **/
        @Override
        public GetDetailPageActionsResponse parse(final JsonParser jp) 
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The span is closed in the finally block, so it ends even when parsing throws, and
            // the exception still reaches the caller.
            final Object traceMe = proxy.beginTrace("GetDetailPageActionsResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceMe);
            }
        }

        @Override
        public GetDetailPageActionsResponse parse(final JsonNode node)
            throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceMe = proxy.beginTrace("GetDetailPageActionsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceMe);
            }
        }

        private GetDetailPageActionsResponse parseInternal(final JsonNode node)
            throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read, so an array or
            // scalar fails the whole parse instead of yielding an empty response.
            JsonParsingUtils.throwIfNotObject(node, "GetDetailPageActionsResponse");
            final GetDetailPageActionsResponse.Builder builder = new GetDetailPageActionsResponse.Builder();
            final Iterator<String> fieldNameItr = node.fieldNames();
            
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                final JsonNode jsonValue = node.get(fieldName);
                try {
                    // Keys other than these two fall through the switch, which has no default, and
                    // are ignored; for example {"diagnostics": null, "extra": 1} gives both
                    // members absent.
                    switch (fieldName) {
                        case "response":
                            // A JSON null short-circuits to null, so the map parser is only handed
                            // non-null values.
                            builder.response = jsonValue.isNull() ? (ImmutableMap)null : (ImmutableMap<String, DetailPageActionsResponse>)mIdentifierToDetailPageActionsResponseMapParser.parse(jsonValue);
                            break;
                        
                        case "diagnostics":
                            builder.diagnostics = jsonValue.isNull() ? (String)null : (String)mStringParser.parse(jsonValue);
                            break;
                        
                    }
                } catch (final JsonContractException e) {
                    // A failure on one field is reported through the proxy and the loop goes on,
                    // leaving that slot as it was so the other field can still be returned.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing GetDetailPageActionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetDetailPageActionsResponse(builder);
        }

        private GetDetailPageActionsResponse parseInternal(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            final GetDetailPageActionsResponse.Builder builder = new GetDetailPageActionsResponse.Builder();

            // Precondition: the caller must already have moved jp onto the object's START_OBJECT
            // token, otherwise this check fails.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each pass advances one token and only FIELD_NAME tokens start work, because a value
            // consumed below leaves jp on that value's last token.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps onto the value so the sub-parser starts at its first token, for
                    // example START_OBJECT for response.
                    jp.nextToken();
                    final JsonToken jsonValue = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "response":
                                // If the stream repeats a key, it is parsed again and the later
                                // value replaces the earlier one.
                                builder.response = jsonValue == JsonToken.VALUE_NULL ? (ImmutableMap)null : (ImmutableMap<String, DetailPageActionsResponse>)mIdentifierToDetailPageActionsResponseMapParser.parse(jp);
                                break;
                        
                            case "diagnostics":
                                builder.diagnostics = jsonValue == JsonToken.VALUE_NULL ? (String)null : (String)mStringParser.parse(jp);
                                break;
                        
                            default:
                                // skipChildren jumps past a whole nested object or array and does
                                // nothing for a scalar, so the next nextToken lands on the
                                // following field name or the closing brace.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                                + " failed to parse when parsing GetDetailPageActionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new GetDetailPageActionsResponse(builder);
        }
    }
}

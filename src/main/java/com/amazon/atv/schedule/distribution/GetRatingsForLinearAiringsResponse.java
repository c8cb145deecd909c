/*
 * Holds the reply to a ratings request for linear airings and reads it from JSON. The reply is a
 * list of errors and a list of airing ratings. The constructor takes both lists from a Builder and
 * throws NullPointerException if either is null, so an empty list must arrive as [] rather than be
 * left out. Parser builds one list parser per element type from the given ObjectMapper and offers
 * a streaming route and a tree route. Each route logs and skips a field that breaks its contract,
 * then checks both lists before building.
 */
package com.amazon.atv.schedule.distribution;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;

public class GetRatingsForLinearAiringsResponse {
    /**
     * Mutable staging area that the parsers fill; a field stays null when its key is missing or
     * sent as JSON null.
     */
    public static class Builder
    {
        /**
         * Error here is this package's own type, which has a nested Parser, not java.lang.Error.
         */
        public ImmutableList<Error> errors;
        public ImmutableList<AiringRating> airingRatings;

    }

    public final ImmutableList<Error> errors;
    public final ImmutableList<AiringRating> airingRatings;

    public GetRatingsForLinearAiringsResponse(final Builder builder)
    {
        // Both lists are required; for example {"errors": [], "airingRatings": []} builds a
        // response with two empty lists.
        this.errors = Preconditions.checkNotNull(builder.errors, "Unexpected null field: errors");
        this.airingRatings = Preconditions.checkNotNull(builder.airingRatings, "Unexpected null field: airingRatings");
    }

    @Override
    public boolean equals(final java.lang.Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof GetRatingsForLinearAiringsResponse)) {
            return false;
        }

        final GetRatingsForLinearAiringsResponse other = (GetRatingsForLinearAiringsResponse)obj;
        // Equal only when both lists match by Objects.equal, which compares the lists element by
        // element in order.
        return !(!Objects.equal(errors, other.errors) ||
                 !Objects.equal(airingRatings, other.airingRatings));
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, keeping the two methods consistent.
        return Arrays.hashCode(new java.lang.Object[]{errors, airingRatings});
    }

    @Override
    public java.lang.String toString()
    {
        return MoreObjects.toStringHelper(this).add("errors", errors).add("airingRatings", airingRatings).toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetRatingsForLinearAiringsResponse>
    {
        /**
         * Created in the constructor rather than at declaration because the element parsers need
         * the ObjectMapper. Each list parser hands every array element to its element parser.
         */
        private final ListParser<Error> mErrorListParser;
        private final ListParser<AiringRating> mAiringRatingListParser;
        public Parser(final ObjectMapper aObjectMapper)
        {
            super(aObjectMapper);
            mErrorListParser = ListParser.newParser(new Error.Parser(aObjectMapper));
            mAiringRatingListParser = ListParser.newParser(new AiringRating.Parser(aObjectMapper));
        }
        private GetRatingsForLinearAiringsResponse parseInternal(final JsonNode contents) throws IOException, JsonContractException
        {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(contents, "GetRatingsForLinearAiringsResponse");
            final GetRatingsForLinearAiringsResponse.Builder builder = new GetRatingsForLinearAiringsResponse.Builder();
            // Unknown names match no case and are ignored.
            for (final java.lang.String name : (Iterable<java.lang.String>)contents::fieldNames)
            {
                final JsonNode child = contents.get(name);
                try
                {
                    switch (name)
                    {
                        case "errors":
                        {
                            builder.errors = child.isNull() ? null : mErrorListParser.parse(child);
                            break;
                        }
                        case "airingRatings":
                        {
                            // A nested AiringRating failure that surfaces as JsonContractException
                            // is caught below, leaving airingRatings null unless an earlier key
                            // with the same name succeeded.
                            builder.airingRatings = child.isNull() ? null : mAiringRatingListParser.parse(child);
                            break;
                        }
                    }
                }
                catch (JsonContractException aException)
                {
                    // Reports the failure and continues with the next field; the required check
                    // after the loop decides whether the response can still be built.
                    final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    lProxy.exception(aException, name + " failed to parse when parsing GetRatingsForLinearAiringsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after every field has been read, so a missing or unparseable list is caught
            // here regardless of key order.
            JsonParsingUtils.checkNotNull(builder.errors, this, "errors");
            JsonParsingUtils.checkNotNull(builder.airingRatings, this, "airingRatings");
            return new GetRatingsForLinearAiringsResponse(builder);
        }

        @Override
        public GetRatingsForLinearAiringsResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            // Streaming entry point; endTrace in finally closes the trace on success and on
            // exceptions alike.
            final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object lTrace = lProxy.beginTrace("GetRatingsForLinearAiringsResponse:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally 
            { 
                lProxy.endTrace(lTrace);
            }
        }

        private GetRatingsForLinearAiringsResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final GetRatingsForLinearAiringsResponse.Builder builder = new GetRatingsForLinearAiringsResponse.Builder();
            // Requires the parser to be on START_OBJECT, then consumes tokens until the matching
            // end of that object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
                {
                    final java.lang.String name = parser.getCurrentName();
                    // Steps onto the value so that the list parsers begin at its START_ARRAY, or
                    // at VALUE_NULL.
                    parser.nextToken();
                    JsonToken token = parser.getCurrentToken();
                    try
                    {
                        switch (name)
                        {
                            case "errors":
                            {
                                builder.errors = (token == JsonToken.VALUE_NULL ? null : mErrorListParser.parse(parser));
                                break;
                            }
                            case "airingRatings":
                            {
                                builder.airingRatings = (token == JsonToken.VALUE_NULL ? null : mAiringRatingListParser.parse(parser));
                                break;
                            }
                            default:
                            {
                                // Skips an unknown key's whole value, nested content included,
                                // keeping the token stream aligned on the next field name.
                                parser.skipChildren();
                                break;
                            }
                        }
                    }
                    catch (JsonContractException aException)
                    {
                        final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        lProxy.exception(aException, name + " failed to parse when parsing GetRatingsForLinearAiringsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.errors, this, "errors");
            JsonParsingUtils.checkNotNull(builder.airingRatings, this, "airingRatings");
            return new GetRatingsForLinearAiringsResponse(builder);
        }

        @Override
        public GetRatingsForLinearAiringsResponse parse(final JsonNode contents) throws IOException, JsonContractException
        {
            final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A trace name distinct from the streaming route separates tree parses in the trace
            // output.
            final Object lTrace = lProxy.beginTrace("GetRatingsForLinearAiringsResponse:ParseTree");
            try
            {
                return parseInternal(contents);
            }
            finally 
            { 
                lProxy.endTrace(lTrace);
            }
        }
    }
}

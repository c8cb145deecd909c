/*
 * Wraps the single searchSuggestions Widget from a JSON reply. The nested Parser fills a Builder
 * either from a JsonNode tree or from a streaming JsonParser. It reads only searchSuggestions,
 * through one shared Widget.Parser, and ignores every other field. It then requires that field to
 * be non-null before building the immutable result. Both public parse methods wrap their work in a
 * trace on the ServiceTypesProxy singleton, and a JsonContractException from the widget parser is
 * reported there instead of being thrown at once.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetSearchSuggestionsResponse
{
    /**
     * Never null after construction, since the only constructor rejects null.
     */
    public final Widget searchSuggestions;

    private GetSearchSuggestionsResponse(final Builder builder)
    {
        // Guava's checkNotNull throws NullPointerException with this message when the builder was
        // never filled or held a JSON null.
        this.searchSuggestions = Preconditions.checkNotNull(builder.searchSuggestions, "Unexpected null field: searchSuggestions");
    }

    /**
     * Mutable holder that the parsers fill before passing it to the private constructor.
     */
    public static class Builder
    {
        public Widget searchSuggestions;
    }


    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetSearchSuggestionsResponse)) {
            return false;
        }
        GetSearchSuggestionsResponse other = (GetSearchSuggestionsResponse) obj;
        // The only field compared, which matches the single input to hashCode.
        return Objects.equal(this.searchSuggestions, other.searchSuggestions);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[]{searchSuggestions});
    }

    @Override
    public String toString()
    {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("searchSuggestions", searchSuggestions);
        return helper.toString();
    }

    public static class Parser
        extends JacksonJsonParserBase<GetSearchSuggestionsResponse>
    {
        /**
         * Created once per Parser and shared by both parse paths and every call.
         */
        private final Widget.Parser mWidgetParser;
        

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mWidgetParser = new Widget.Parser(objectMapper);
        }

        @Override
        public GetSearchSuggestionsResponse parse(final JsonNode parent)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace opened here is closed in finally, so it ends on both normal return and
            // exception.
            final Object traceObject = serviceTypesProxy.beginTrace("GetSearchSuggestionsResponse:ParseTree");
            try {
                return parseInternal(parent);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        private GetSearchSuggestionsResponse parseInternal(final JsonNode parent)
            throws IOException, JsonContractException
        {
            // Rejects a non-object root before any field lookup.
            JsonParsingUtils.throwIfNotObject(parent, "GetSearchSuggestionsResponse");
            Builder builder = new Builder();
            Iterator<String> fieldNames = parent.fieldNames();
            while(fieldNames.hasNext())
            {
                String fieldName = fieldNames.next();
                final JsonNode node = parent.get(fieldName);
                try
                {
                    // Dispatches on the name's hashCode and then confirms with equals. A different
                    // name that shares the hash fails equals and, since no break is taken, falls
                    // through to default.
                    switch (fieldName.hashCode())
                    {
                        case 1092100135: if (fieldName.equals("searchSuggestions")) {
                            // A JSON null leaves the field null, so the required check after the
                            // loop catches it.
                            builder.searchSuggestions = node.isNull() ? null : mWidgetParser.parse(node);
                            break;
                        }
                        
                        default:
                            break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // Only logged; the loop continues with the next field, and searchSuggestions
                    // keeps its earlier value, normally null.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing GetSearchSuggestionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Placed after the loop because the field can appear anywhere in the object.
            JsonParsingUtils.checkNotNull(builder.searchSuggestions, this, "searchSuggestions");
            return new GetSearchSuggestionsResponse(builder);
        }

        @Override
        public GetSearchSuggestionsResponse parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The label differs from the tree path's label, so the two parse routes can be told
            // apart in traces.
            final Object traceObject = serviceTypesProxy.beginTrace("GetSearchSuggestionsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        private GetSearchSuggestionsResponse parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            GetSearchSuggestionsResponse.Builder builder = new GetSearchSuggestionsResponse.Builder();
            // Precondition: the parser must already sit on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                JsonToken jsonToken = parser.getCurrentToken();
                // Tokens other than field names at this level are passed over.
                if (jsonToken != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                
                String fieldName = parser.getCurrentName();
                // Steps onto the value so the widget parser begins at its first token.
                parser.nextToken();
                jsonToken = parser.getCurrentToken();
                
                try {
                    // Uses the same hash-then-equals dispatch as the tree path; a name with a
                    // colliding hash falls into default, and its value is skipped.
                    switch (fieldName.hashCode())
                    {
                        case 1092100135: if (fieldName.equals("searchSuggestions")) {
                            // VALUE_NULL is a single token, so nothing further has to be consumed
                            // for a null; if the field repeats, the last occurrence that parses
                            // wins.
                            builder.searchSuggestions = jsonToken == JsonToken.VALUE_NULL ? null : mWidgetParser.parse(parser);
                            break;
                        }
                        
                        default:
                            // Moves past an unknown nested object or array in one step; a scalar
                            // value needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing GetSearchSuggestionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // The same required-field check as the tree path, applied once the closing of the
            // object ends the loop.
            JsonParsingUtils.checkNotNull(builder.searchSuggestions, this, "searchSuggestions");
            return new GetSearchSuggestionsResponse(builder);
        }


    }

}

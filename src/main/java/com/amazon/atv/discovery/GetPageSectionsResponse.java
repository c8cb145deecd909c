/*
 * Holds a page-sections reply parsed from JSON: an immutable map from SectionType to SectionBase,
 * plus the fields that BaseResponse keeps, which the parsers fill through debugAttributes. The
 * nested Parser reads either a JsonNode tree or a streaming JsonParser into a Builder. It keeps
 * only sections and debugAttributes, checks that sections was set, and passes the Builder to the
 * private constructor. Each public parse call is wrapped in a trace on the ServiceTypesProxy
 * singleton. A field whose parser raises JsonContractException is reported there and the remaining
 * fields are still read.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetPageSectionsResponse
        extends BaseResponse
{
    /**
     * Never null once constructed, because the constructor rejects a null map; being a map, it
     * holds each SectionType key at most once.
     */
    public final ImmutableMap<SectionType, SectionBase> sections;

    /**
     * Reached only through the Parser. super(builder) lets BaseResponse take its fields from the
     * same builder first; Guava's checkNotNull then throws NullPointerException with the given
     * message if sections is still null.
     */
    private GetPageSectionsResponse(final Builder builder)
    {
        super(builder);
        this.sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: sections");
    }

    /**
     * Mutable holder that the parsers fill one field at a time; debugAttributes lives on the
     * inherited BaseResponse.Builder.
     */
    public static class Builder extends BaseResponse.Builder
    {
        public ImmutableMap<SectionType, SectionBase> sections;
    }


    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetPageSectionsResponse)) {
            return false;
        }
        GetPageSectionsResponse other = (GetPageSectionsResponse) obj;
        // The inherited fields must match too, so two responses with equal sections but different
        // base fields are unequal.
        if (!super.equals(obj)) {
            return false;
        }
        return Objects.equal(this.sections, other.sections);
    }

    @Override
    public int hashCode()
    {
        // Mixes the base hash with sections so objects that equals treats as equal also get equal
        // hashes.
        return Arrays.hashCode(new Object[]{super.hashCode(), sections});
    }

    @Override
    public String toString()
    {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sections", sections);
        return helper.toString();
    }

    public static class Parser
        extends JacksonJsonParserBase<GetPageSectionsResponse>
    {
        /**
         * Built once in the constructor and reused on every parse call; keys go through EnumParser
         * over SectionType and values through SectionBase.Parser.
         */
        private final MapParser<SectionType, SectionBase> mSectionMapBaseParser;
        
        /**
         * Maps each DebugType key to a list that is parsed element by element with
         * DebugAttribute.Parser.
         */
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mSectionMapBaseParser = MapParser.newParser(new EnumParser<>(SectionType.class), new SectionBase.Parser(objectMapper));
            mDebugAttributesParser = MapParser.newParser(new EnumParser<>(DebugType.class), ListParser.newParser(new DebugAttribute.Parser(objectMapper)));
        }

        @Override
        public GetPageSectionsResponse parse(final JsonNode parent)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in the finally block, so it ends even when parsing throws.
            final Object traceObject = serviceTypesProxy.beginTrace("GetPageSectionsResponse:ParseTree");
            try {
                return parseInternal(parent);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        private GetPageSectionsResponse parseInternal(final JsonNode parent)
            throws IOException, JsonContractException
        {
            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(parent, "GetPageSectionsResponse");
            GetPageSectionsResponse.Builder builder = new GetPageSectionsResponse.Builder();
            Iterator<String> fieldNames = parent.fieldNames();
            while(fieldNames.hasNext())
            {
                String fieldName = fieldNames.next();
                final JsonNode node = parent.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                        case "sections":
                            // A JSON null leaves sections null, and the check after the loop then
                            // catches it.
                            builder.sections = node.isNull() ? null : mSectionMapBaseParser.parse(node);
                            break;
                        
                        case "debugAttributes":
                            builder.debugAttributes = node.isNull() ? null : mDebugAttributesParser.parse(node);
                            break;
                        
                        // Unknown fields are ignored; in a tree nothing has to be consumed to move
                        // past them.
                        default:
                            break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // The failing field is only logged and the loop goes on, so the builder keeps
                    // whatever value the field already held, or null if it had none, and a failed
                    // sections still reaches the null check below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing GetPageSectionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Runs only after every field has been seen, since sections may appear anywhere in the
            // object.
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            return new GetPageSectionsResponse(builder);
        }

        @Override
        public GetPageSectionsResponse parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = serviceTypesProxy.beginTrace("GetPageSectionsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        private GetPageSectionsResponse parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            GetPageSectionsResponse.Builder builder = new GetPageSectionsResponse.Builder();
            // Precondition: the caller has already placed the parser on the object's START_OBJECT
            // token, and this method never reads that token itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                JsonToken jsonToken = parser.getCurrentToken();
                // Only a field name begins a member; any other token at this level is passed over.
                if (jsonToken != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                
                String fieldName = parser.getCurrentName();
                // Steps onto the value so that the null test and the field parser both start at
                // the value's first token.
                parser.nextToken();
                jsonToken = parser.getCurrentToken();
                
                try {
                    switch (fieldName)
                    {
                        case "sections":
                            // A VALUE_NULL token is the whole value, so nothing more has to be
                            // consumed; if sections appears twice, the last occurrence that parses
                            // wins.
                            builder.sections = jsonToken == JsonToken.VALUE_NULL ? null : mSectionMapBaseParser.parse(parser);
                            break;
                        
                        case "debugAttributes":
                            builder.debugAttributes = jsonToken == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(parser);
                            break;
                        
                        default:
                            // Skips an unknown object or array whole, so the next nextToken lands
                            // on the following field; for a scalar value this does nothing,
                            // because the current token is already the whole value.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing GetPageSectionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            return new GetPageSectionsResponse(builder);
        }


    }

}

/*
 * Holds a sections reply: a required map from SectionType to Section and an optional map from
 * DebugType to lists of DebugAttribute. The nested Parser reads either a JsonNode tree or a
 * streaming JsonParser into a Builder. It parses only those two fields, through MapParser
 * instances built once per Parser, and ignores the others. After the loop it checks that sections
 * was set and builds the immutable object, in which a missing or null debugAttributes becomes
 * Optional.absent(). Both public parse methods are traced through the ServiceTypesProxy singleton,
 * and a JsonContractException on one field is reported there so the remaining fields are still
 * read.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetSectionsResponse
{
    /**
     * Never null after construction; being a map, it holds each SectionType at most once.
     */
    public final ImmutableMap<SectionType, Section> sections;

    /**
     * Absent when the JSON had no debugAttributes, had it as null, or its only occurrence failed
     * to parse; never a null reference.
     */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;

    private GetSectionsResponse(final Builder builder)
    {
        this.sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: sections");
        // fromNullable turns the builder's null into absent instead of throwing, which is what
        // makes this field optional while sections stays required.
        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    /**
     * Mutable holder that the parsers fill; it is left with nulls for fields that are absent or
     * fail to parse.
     */
    public static class Builder
    {
        public ImmutableMap<SectionType, Section> sections;
        
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;
    }


    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetSectionsResponse)) {
            return false;
        }
        GetSectionsResponse other = (GetSectionsResponse) obj;
        // Optionals compare by their contents, so two absent debugAttributes are equal.
        return Objects.equal(this.sections, other.sections) &&
            Objects.equal(this.debugAttributes, other.debugAttributes);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{sections, debugAttributes});
    }

    @Override
    public String toString()
    {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sections", sections);
        helper.add("debugAttributes", debugAttributes);
        return helper.toString();
    }

    public static class Parser
        extends JacksonJsonParserBase<GetSectionsResponse>
    {
        /**
         * Keys go through EnumParser over SectionType and values through Section.Parser; the
         * parser is built once and reused on every call.
         */
        private final MapParser<SectionType, Section> mSectionMapParser;
        
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mSectionMapParser = MapParser.newParser(new EnumParser<>(SectionType.class), new Section.Parser(objectMapper));
            // Each DebugType key maps to a list whose elements are parsed one by one with
            // DebugAttribute.Parser.
            mDebugAttributesParser = MapParser.newParser(new EnumParser<>(DebugType.class), ListParser.newParser(new DebugAttribute.Parser(objectMapper)));
        }

        @Override
        public GetSectionsResponse parse(final JsonNode parent)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Closed in finally, so the trace ends even if parseInternal throws.
            final Object traceObject = serviceTypesProxy.beginTrace("GetSectionsResponse:ParseTree");
            try {
                return parseInternal(parent);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        private GetSectionsResponse parseInternal(final JsonNode parent)
            throws IOException, JsonContractException
        {
            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(parent, "GetSectionsResponse");
            Builder builder = new Builder();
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
                            // A JSON null leaves sections null, and the required check after the
                            // loop catches it.
                            builder.sections = node.isNull() ? null : mSectionMapParser.parse(node);
                            break;
                        
                        case "debugAttributes":
                            // A JSON null here is allowed and later becomes Optional.absent().
                            builder.debugAttributes = node.isNull() ? null : mDebugAttributesParser.parse(node);
                            break;
                        
                        // Unknown fields are ignored; the tree needs no cursor movement to pass
                        // them.
                        default:
                            break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // Logged, not thrown, so a bad debugAttributes costs only that field, while a
                    // bad sections still reaches the null check below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing GetSectionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Only sections is checked; debugAttributes may stay null.
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            return new GetSectionsResponse(builder);
        }

        @Override
        public GetSectionsResponse parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = serviceTypesProxy.beginTrace("GetSectionsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        private GetSectionsResponse parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            GetSectionsResponse.Builder builder = new GetSectionsResponse.Builder();
            // Precondition: the caller has already advanced the parser onto the object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                JsonToken jsonToken = parser.getCurrentToken();
                // Only field names start a member; other tokens at this level are passed over.
                if (jsonToken != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                
                String fieldName = parser.getCurrentName();
                // Steps onto the value so the null test and the map parser both see its first
                // token.
                parser.nextToken();
                jsonToken = parser.getCurrentToken();
                
                try {
                    switch (fieldName)
                    {
                        case "sections":
                            // For VALUE_NULL the single token is the whole value, so nothing more
                            // is consumed; a repeated key keeps the last occurrence that parses.
                            builder.sections = jsonToken == JsonToken.VALUE_NULL ? null : mSectionMapParser.parse(parser);
                            break;
                        
                        case "debugAttributes":
                            // As in the tree path, a null value ends up as Optional.absent() in
                            // the built object.
                            builder.debugAttributes = jsonToken == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(parser);
                            break;
                        
                        default:
                            // Skips an unknown object or array whole, so the next nextToken lands
                            // on the following field; a scalar needs no skip.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e)
                {
                    // Reported and then passed over, so parsing continues with the next field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing GetSectionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Runs once the loop has left the object, because sections may come after
            // debugAttributes or any unknown field.
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            return new GetSectionsResponse(builder);
        }


    }

}

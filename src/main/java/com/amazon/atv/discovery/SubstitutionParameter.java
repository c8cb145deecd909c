/*
 * Holds one substitution parameter: a key string and a string naming the type of its value, read
 * from JSON. Either parse method collects the two strings into a Builder, from a streaming
 * JsonParser or a JsonNode tree. It checks that both were set and passes the Builder to the
 * private constructor, which rejects a null in either field. A contract error on a single field is
 * reported through the shared ServiceTypesProxy instance without stopping the parse. Each parse is
 * traced, and the trace is ended in a finally block.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A parameter key and the type of its value
 */
public class SubstitutionParameter
{
    /**
     * Both fields are required and non-null after construction. paramValueType is kept as the
     * string from JSON and is not turned into a type.
     */
    public final String paramKey;
    public final String paramValueType;

    /**
     * Guava's checkNotNull throws NullPointerException naming the missing field, so a Builder with
     * either field null cannot produce an instance.
     */
    private SubstitutionParameter(Builder builder)
    {
        this.paramKey = Preconditions.checkNotNull(builder.paramKey, "Unexpected null field: paramKey");;
        this.paramValueType = Preconditions.checkNotNull(builder.paramValueType, "Unexpected null field: paramValueType");;
    }

    /**
     * Two parameters are equal when both the key and the value-type strings are equal; there is no
     * base class to compare.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if ( obj == this )
        {
            return true;
        }

        if ( !( obj instanceof SubstitutionParameter ) )
        {
            return false;
        }

        final SubstitutionParameter other = (SubstitutionParameter) obj;
        return Objects.equal(paramKey, other.paramKey)
            && Objects.equal(paramValueType, other.paramValueType);
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects share a hash.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[]{paramKey, paramValueType});
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("paramKey", paramKey);
        helper.add("paramValueType", paramValueType);
        return helper.toString();
    }

    /**
     * Plain mutable holder with no checks of its own; the Parser and the constructor do the
     * validation.
     */
    public static class Builder
    {
        public String paramKey;
        public String paramValueType;
    }

    public static class Parser extends JacksonJsonParserBase<SubstitutionParameter>
    {
        /**
         * Shared StringParser instance, used for both fields.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public SubstitutionParameter parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = instance.beginTrace("SubstitutionParameter:Parse");
            try
            {
                final Builder builder = new Builder();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                String _currentFieldName = null;
                while (JsonValidator.isInsideObject(parser.nextToken()))
                {
                    if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
                    {
                        final String currentFieldName = parser.getCurrentName();
                        _currentFieldName = currentFieldName;
                        // Moves onto the value. Each branch must finish on the value's last token,
                        // so the next loop step reaches the following field or the closing brace.
                        parser.nextToken();
                        final JsonToken currentToken = parser.getCurrentToken();

                        try
                        {
                            final char fieldIndex;
                            switch ( currentFieldName )
                            {
                                case "paramKey": fieldIndex = 0; break;
                                case "paramValueType": fieldIndex = 1; break;
                                default: fieldIndex = 2;
                            }
                            switch ( fieldIndex )
                            {
                                case 0:
                                    // A JSON null stores null, which the required-field check
                                    // below catches.
                                    builder.paramKey = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                    break;

                                case 1:
                                    builder.paramValueType = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                    break;

                                default:
                                    // Skips unknown fields; a nested object or array is consumed
                                    // whole, and a scalar needs nothing.
                                    parser.skipChildren();
                                    break;
                            }
                        }
                        catch (JsonContractException jpe)
                        {
                            // A field that breaks the contract is logged by name, and parsing goes
                            // on with the next field.
                            instance.exception(jpe, _currentFieldName + " failed to parse when parsing SubstitutionParameter so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }

                // Both fields must be set once the loop ends, whether they were missing, null or
                // dropped after an error.
                JsonParsingUtils.checkNotNull(builder.paramKey, this, "paramKey");
                JsonParsingUtils.checkNotNull(builder.paramValueType, this, "paramValueType");
                return new SubstitutionParameter(builder);
            }
            finally
            {
                // Ends the trace on success and on exceptions alike.
                instance.endTrace(traceToken);
            }
        }

        @Override
        public SubstitutionParameter parse(final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = instance.beginTrace("SubstitutionParameter:ParseTree");
            try
            {
                // Rejects any node that is not a JSON object before any field name is read.
                JsonParsingUtils.throwIfNotObject(node, "SubstitutionParameter");
                final Builder builder = new Builder();
                String _currentFieldName = null;
                final Iterator<String> fieldNames = node.fieldNames();
                while (fieldNames.hasNext())
                {
                    final String currentFieldName = fieldNames.next();
                    _currentFieldName = currentFieldName;
                    final JsonNode currentToken = node.get(currentFieldName);
                    try
                    {
                        final char fieldIndex;
                        switch ( currentFieldName )
                        {
                            case "paramKey": fieldIndex = 0; break;
                            case "paramValueType": fieldIndex = 1; break;
                            default: fieldIndex = 2;
                        }
                        switch ( fieldIndex )
                        {
                            case 0:
                                builder.paramKey = currentToken.isNull() ? null : mStringParser.parse(currentToken);
                                break;

                            case 1:
                                builder.paramValueType = currentToken.isNull() ? null : mStringParser.parse(currentToken);
                                break;

                        }
                    }
                    catch (JsonContractException jpe)
                    {
                        instance.exception(jpe, _currentFieldName + " failed to parse when parsing SubstitutionParameter so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Same two required checks as the streaming parse, so a missing or null field is
                // caught here too.
                JsonParsingUtils.checkNotNull(builder.paramKey, this, "paramKey");
                JsonParsingUtils.checkNotNull(builder.paramValueType, this, "paramValueType");
                return new SubstitutionParameter(builder);
            }
            finally
            {
                instance.endTrace(traceToken);
            }
        }
    }
}

/*
 * Holds the version 2 list of sort options and reads it from JSON. Either parse method fills a
 * mutable Builder field by field, from a streaming JsonParser or from a JsonNode tree. It then
 * hands the Builder to the private constructor, which copies it into immutable fields. A field
 * whose value breaks the JSON contract is reported through the shared ServiceTypesProxy instance
 * and skipped, and parsing goes on with the next field. After the object has been read, the parser
 * checks only that sortList was set. Each parse runs inside a trace that is ended in a finally
 * block.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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
import java.util.Iterator;

/**
 * Version 2 representation of available sort options
 */
public class SortsV2 extends SortsBase
{
    /**
     * Required: the constructor rejects a null list, so this is never null on a built object.
     */
    public final ImmutableList<SortBase> sortList;

    /**
     * super(builder) builds the base part from the same Builder before sortList is checked.
     * Guava's checkNotNull throws NullPointerException with the given message when the list is
     * null.
     */
    private SortsV2(Builder builder)
    {
        super(builder);
        this.sortList = Preconditions.checkNotNull(builder.sortList, "Unexpected null field: sortList");;
    }

    /**
     * Equal only to another SortsV2 whose base part and list are both equal. Objects.equal treats
     * two nulls as equal and otherwise uses the list's own equals.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if ( obj == this )
        {
            return true;
        }

        if ( !( obj instanceof SortsV2 ) )
        {
            return false;
        }

        final SortsV2 other = (SortsV2) obj;
        return super.equals(other)
            && Objects.equal(sortList, other.sortList);
    }

    /**
     * Mixes the base hash with the list hash, so objects that are equal under equals get the same
     * hash.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[]{super.hashCode(), sortList});
    }

    /**
     * Only sortList is printed; base fields are left out of the output.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sortList", sortList);
        return helper.toString();
    }

    /**
     * version is inherited from SortsBase.Builder and is set by the Parser alongside sortList.
     */
    public static class Builder extends SortsBase.Builder
    {
        public ImmutableList<SortBase> sortList;
    }

    public static class Parser extends JacksonJsonParserBase<SortsV2>
    {
        /**
         * Built once per Parser and reused by both parse methods. It wraps a SortBase.Parser, so
         * each element of the JSON array becomes a SortBase.
         */
        private final ListParser<SortBase> mSortBaseListParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            mSortBaseListParser = ListParser.newParser(new SortBase.Parser(mapper));
        }

        @Override
        public SortsV2 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = instance.beginTrace("SortsV2:Parse");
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
                        // Moves from the field name onto its value. Each branch must end on the
                        // value's last token, so the loop's nextToken reaches the next field or
                        // the closing brace.
                        parser.nextToken();
                        final JsonToken currentToken = parser.getCurrentToken();

                        try
                        {
                            final char fieldIndex;
                            switch ( currentFieldName )
                            {
                                case "sortList": fieldIndex = 0; break;
                                case "version": fieldIndex = 1; break;
                                default: fieldIndex = 2;
                            }
                            switch ( fieldIndex )
                            {
                                case 0:
                                    builder.sortList = currentToken == JsonToken.VALUE_NULL ? null : mSortBaseListParser.parse(parser);
                                    break;

                                case 1:
                                    // A null cannot be read as a primitive int, so it is raised as
                                    // a contract error. The catch reports it and version stays as
                                    // the Builder had it.
                                    if (currentToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field version can't be null"); }
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                    break;

                                default:
                                    // For an object or array value this skips the entire nested
                                    // value. For a scalar it does nothing.
                                    parser.skipChildren();
                                    break;
                            }
                        }
                        catch (JsonContractException jpe)
                        {
                            // One bad field does not stop the rest of the object from being read.
                            instance.exception(jpe, _currentFieldName + " failed to parse when parsing SortsV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }

                // Catches a sortList that was absent, null or dropped after a contract error,
                // before the constructor runs.
                JsonParsingUtils.checkNotNull(builder.sortList, this, "sortList");
                return new SortsV2(builder);
            }
            finally
            {
                // Runs on success and on any exception, so each beginTrace is paired with an
                // endTrace.
                instance.endTrace(traceToken);
            }
        }

        @Override
        public SortsV2 parse(final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = instance.beginTrace("SortsV2:ParseTree");
            try
            {
                JsonParsingUtils.throwIfNotObject(node, "SortsV2");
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
                            case "sortList": fieldIndex = 0; break;
                            case "version": fieldIndex = 1; break;
                            default: fieldIndex = 2;
                        }
                        switch ( fieldIndex )
                        {
                            case 0:
                                builder.sortList = currentToken.isNull() ? null : mSortBaseListParser.parse(currentToken);
                                break;

                            case 1:
                                if (currentToken.isNull()) { throw new JsonContractException("primitive field version can't be null"); }
                                builder.version = SimpleParsers.parsePrimitiveInt(currentToken);
                                break;

                        }
                    }
                    catch (JsonContractException jpe)
                    {
                        instance.exception(jpe, _currentFieldName + " failed to parse when parsing SortsV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                JsonParsingUtils.checkNotNull(builder.sortList, this, "sortList");
                return new SortsV2(builder);
            }
            finally
            {
                instance.endTrace(traceToken);
            }
        }
    }
}

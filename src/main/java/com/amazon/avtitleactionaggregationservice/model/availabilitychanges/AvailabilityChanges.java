/*
 * Wraps an optional list of AvailabilityChange entries and reads it from the "changes" key of a
 * JSON object, either by streaming tokens or from a JsonNode tree. Its Parser builds a ListParser
 * around an AvailabilityChange.Parser that shares the same ObjectMapper, so that class's parsing
 * reads each list element, including its per-field error handling. Both paths fill a Builder and
 * pass it to the constructor. The constructor turns a missing, null or failed list into an absent
 * Optional. Each public parse call runs inside a trace that is ended in a finally block.
 */
package com.amazon.avtitleactionaggregationservice.model.availabilitychanges;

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

public class AvailabilityChanges
{        
    /**
     * Absent when "changes" was missing, was JSON null, or failed to parse; otherwise holds the
     * list that the ListParser returned.
     */
    public final Optional<ImmutableList<AvailabilityChange>> changes;

    public AvailabilityChanges(Builder builder)
    {
        changes = Optional.fromNullable(builder.changes);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof AvailabilityChanges)) return false;

        AvailabilityChanges other = (AvailabilityChanges) obj;
        // Equality depends only on the list; Optional compares the wrapped lists element by
        // element, in order, using AvailabilityChange.equals.
        return Objects.equal(changes, other.changes);
    }

    @Override
    public int hashCode()
    {
        // Hashes the one field that equals compares, which keeps hashCode consistent with equals.
        return Arrays.hashCode(new Object[] {changes});
    }

    @Override
    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("changes", changes);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<AvailabilityChanges>
    {
        private final ListParser<AvailabilityChange> mAvailabilityChangesListParser;
            
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            // The element parser is built once here and reused for every list, using the same
            // ObjectMapper this parser was given.
            mAvailabilityChangesListParser = ListParser.newParser(new AvailabilityChange.Parser(objectMapper));
        }

        private AvailabilityChanges parseInternal(JsonParser parser) throws IOException, JsonParseException,
                                                                     JsonContractException
        {
            Builder builder = new Builder();
            JsonToken token;
            // The caller must leave the parser on the object's opening brace before this runs.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(token = parser.nextToken()))
            {
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Advances to the value, so for "changes" the list parser starts on the array
                // token rather than the key.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();

                try
                {
                    switch (fieldName)
                    {
                        case "changes":
                            // A JSON null never reaches the list parser and becomes an absent
                            // list; a repeated "changes" key replaces the earlier list.
                            builder.changes = fieldToken == JsonToken.VALUE_NULL ? null : mAvailabilityChangesListParser.parse(parser);
                            break;
                        default:
                            // Skips the whole value of any other key, nested content included, so
                            // the loop stays at this object's level.
                            parser.skipChildren();
                            break;
                    }
                }
                catch (JsonContractException e)
                {
                    // A JsonContractException from the list parser drops the whole list, leaving
                    // changes absent, while parsing continues with later keys. Field failures
                    // inside a single element are caught by AvailabilityChange.Parser and do not
                    // reach this handler.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AvailabilityChanges so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AvailabilityChanges(builder);
        }

        @Override
        public AvailabilityChanges parse(JsonParser parser) throws IOException, JsonParseException,
                                                                JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, on both return and exception.
            Object trace = proxy.beginTrace("AvailabilityChanges:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        } 

        @Override
        public AvailabilityChanges parse(JsonNode tree) throws IOException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("AvailabilityChanges:ParseTree");
            try
            {
                return parseInternal(tree);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }
        
        private AvailabilityChanges parseInternal(final JsonNode tree) throws IOException, JsonContractException
        {
            // Fails before any key is read if the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(tree, "AvailabilityChanges");
            Builder builder = new Builder();
            Iterator<String> iter = tree.fieldNames();
            while (iter.hasNext()) 
            {
                final String fieldName = iter.next();
                final JsonNode valueNode = tree.get(fieldName);
                
                try
                {
                    switch (fieldName)
                    {
                        case "changes":
                            // As in the streaming path, null maps to an absent list and a parse
                            // failure is reported below rather than thrown.
                            builder.changes = valueNode.isNull() ? null : mAvailabilityChangesListParser.parse(valueNode);
                            break;
                        default:
                            // Other keys are ignored; the tree is already built, so nothing needs
                            // skipping.
                            break;
                    }
                } 
                catch (JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AvailabilityChanges so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AvailabilityChanges(builder);
        }
    }

    /**
     * Mutable holder that the parsers fill; a null list becomes an absent Optional in
     * AvailabilityChanges.
     */
    public static class Builder
    {
        public ImmutableList<AvailabilityChange> changes;
    }
}

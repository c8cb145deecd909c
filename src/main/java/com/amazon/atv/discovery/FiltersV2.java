/*
 * Models a filters payload that adds two optional FilterBase lists, primary and secondary, to what
 * FiltersBase holds, and reads it from JSON either as a Jackson token stream or as a JsonNode
 * tree. Both parse paths fill a mutable Builder one field at a time and pass it to the
 * constructor, which wraps each list in a Guava Optional. A field whose value breaks the contract
 * is reported through ServiceTypesProxy and left unset, and parsing goes on with the next field.
 * The public parse methods only wrap the private parseInternal overloads in a named trace.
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class FiltersV2
    extends FiltersBase
{
    /**
     * Absent when the JSON left out the list, sent null, or failed to parse it; like secondary,
     * the field itself is never null.
     */
    public final Optional<ImmutableList<FilterBase>> primary;
    public final Optional<ImmutableList<FilterBase>> secondary;
    public FiltersV2(Builder builder)
    {
        // The base constructor gets the same builder, so only the two lists are copied here.
        super(builder);
        primary = Optional.fromNullable(builder.primary);
        secondary = Optional.fromNullable(builder.secondary);
    }

    public static class Builder
        extends FiltersBase.Builder
    {

        /**
         * Null when the field is absent; the list is passed to the constructor without copying.
         */
        public ImmutableList<FilterBase> primary;

        public ImmutableList<FilterBase> secondary;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FiltersV2)) {
            return false;
        }
        FiltersV2 o = (FiltersV2) obj;
        // Base fields are compared through super.equals and the lists through Optional equality,
        // so two absent lists match.
        return
            super.equals(obj)
            && Objects.equal(this.primary, o.primary)
            && Objects.equal(this.secondary, o.secondary)
        ;
    }

    @Override
    public int hashCode()
    {
        // Combines the base hash with both Optionals, the same parts that equals compares.
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            primary,
            secondary
        });
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("primary", primary);
        helper.add("secondary", secondary);
        return helper.toString();
    }


    public static class Parser
        extends JacksonJsonParserBase<FiltersV2>
    {
        /**
         * One element parser, built once, serves both lists and both parse paths.
         */
        private final ListParser<FilterBase> mFilterBaseListParser;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mFilterBaseListParser = ListParser.newParser(new FilterBase.Parser(objectMapper));
        }

        private FiltersV2 parseInternal(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            final FiltersV2.Builder builder = new FiltersV2.Builder();
            // The caller must already have jp on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Only FIELD_NAME tokens are acted on; the loop relies on each case leaving jp at the
            // end of its value, so the next nextToken reaches the following field or the closing
            // brace.
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken fieldNameToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "version":
                                // A null version raises a contract error that is caught below, so
                                // builder.version keeps whatever the builder already held.
                                if (fieldNameToken == JsonToken.VALUE_NULL)
                                    throw new JsonContractException("primitive field version can't be null");
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "primary":
                                // JSON null stores null, which the constructor turns into
                                // Optional.absent(); a repeated key overwrites the earlier list.
                                builder.primary = fieldNameToken == JsonToken.VALUE_NULL ? null : mFilterBaseListParser.parse(jp);
                                break;
                            case "secondary":
                                builder.secondary = fieldNameToken == JsonToken.VALUE_NULL ? null : mFilterBaseListParser.parse(jp);
                                break;
                            default:
                                // For unknown fields, skipChildren moves jp to the matching end of
                                // an object or array value and does nothing for a scalar. Example:
                                // {"version":2,"extra":{"a":1},"primary":null} skips extra whole,
                                // sets version to 2 and leaves primary absent.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // Only JsonContractException is caught, so one bad field is dropped while
                        // IOException and JsonParseException still end the parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, fieldName +
                                " failed to parse when parsing FiltersV2 so we may drop this from the response (if field was required). Will try to continue parsing."
                        );
                    }
                }
            }
            FiltersV2 o = new FiltersV2(builder);
            return o;
        }

        @Override
        public FiltersV2 parse(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parseInternal throws.
            final Object startTrace = stProxy.beginTrace("FiltersV2:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stProxy.endTrace(startTrace);
            }
        }

        private FiltersV2 parseInternal(final JsonNode jn)
            throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(jn, "FiltersV2");
            final FiltersV2.Builder builder = new FiltersV2.Builder();
            // Names outside the switch are ignored, because the tree already holds each value
            // whole and nothing needs skipping.
            for (final Iterator<String> it = jn.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode fieldNameJn = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "version":
                            if (fieldNameJn.isNull())
                                throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNameJn);
                            break;
                        case "primary":
                            builder.primary = fieldNameJn.isNull() ? null : mFilterBaseListParser.parse(fieldNameJn);
                            break;
                        case "secondary":
                            builder.secondary = fieldNameJn.isNull() ? null : mFilterBaseListParser.parse(fieldNameJn);
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex, fieldName +
                            " failed to parse when parsing FiltersV2 so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            FiltersV2 o2 = new FiltersV2(builder);
            return o2;
        }

        @Override
        public FiltersV2 parse(final JsonNode jn)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object startTrace = stProxy.beginTrace("FiltersV2:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                stProxy.endTrace(startTrace);
            }
        }

    }


}

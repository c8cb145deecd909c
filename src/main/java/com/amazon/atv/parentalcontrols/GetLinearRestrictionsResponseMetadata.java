/*
 * Holds an optional customer PIN info decoded from JSON, with value equality and a readable string
 * form. The nested Parser fills a mutable Builder from either a streaming JsonParser or a JsonNode
 * tree, and the private constructor then turns that Builder into the immutable result. Both public
 * parse methods open a trace on the shared ServiceTypesProxy, delegate to the matching
 * parseInternal, and close the trace in a finally block. A failure while parsing customerPin is
 * reported to the proxy instead of being thrown. No field is required, so an empty object yields
 * an absent customerPin.
 */
package com.amazon.atv.parentalcontrols;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GetLinearRestrictionsResponseMetadata
{
    @Nonnull
    public final Optional<IntlCustomerPinInfo> customerPin;

    private GetLinearRestrictionsResponseMetadata(@Nonnull final Builder builder)
    {
        // fromNullable maps a null builder value to Optional.absent(), so customerPin itself is
        // never null even when the JSON had no value or an explicit null.
        customerPin = Optional.fromNullable(builder.customerPin);
    }

    @Override
    public boolean equals(final Object other)
    {
        if (other == this)
        {
            return true;
        }

        if (!(other instanceof GetLinearRestrictionsResponseMetadata))
        {
            return false;
        }

        final GetLinearRestrictionsResponseMetadata cast = (GetLinearRestrictionsResponseMetadata) other;

        // Only customerPin takes part, and two absent Optionals compare equal, so two objects
        // parsed from "{}" are equal.
        return Objects.equal(customerPin, cast.customerPin);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same single field that equals compares, which keeps equal objects at equal
        // hash codes.
        return Arrays.hashCode(new Object[]{customerPin});
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);

        toStringHelper.add("customerPin", customerPin);

        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetLinearRestrictionsResponseMetadata>
    {
        /**
         * Created once per Parser and reused for every customerPin value this parser reads.
         */
        private final IntlCustomerPinInfo.Parser mIntlCustomerPinInfoParser;


        public Parser(@Nonnull final ObjectMapper mObjectMapper)
        {
            super(mObjectMapper);
            mIntlCustomerPinInfoParser = new IntlCustomerPinInfo.Parser(mObjectMapper);
        }

        @Nonnull
        @Override
        public GetLinearRestrictionsResponseMetadata parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parseInternal throws.
            final Object trace = proxy.beginTrace("GetLinearRestrictionsResponseMetadata:Parse");
            try
            {
                return parseInternal(jsonParser);
            } finally
            {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public GetLinearRestrictionsResponseMetadata parse(@Nonnull final JsonNode masterJsonNode)
                throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetLinearRestrictionsResponseMetadata:ParseTree");
            try
            {
                return parseInternal(masterJsonNode);
            } finally
            {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private GetLinearRestrictionsResponseMetadata parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException
        {
            // Rejects a non-object node before any field is visited, so the loop below can rely on
            // field names existing.
            JsonParsingUtils.throwIfNotObject(node, "GetLinearRestrictionsResponseMetadata");

            final Builder builder = new Builder();

            for (final Iterator<String> fieldNameIter = node.fieldNames(); fieldNameIter.hasNext(); )
            {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldNameNode = node.get(fieldName);

                try
                {
                    // There is no default branch, because a tree has no stream position to advance
                    // past an unknown field, so other names are simply ignored.
                    switch (fieldName)
                    {
                        case "customerPin":
                            // An explicit JSON null leaves the builder field null, which the
                            // constructor turns into an absent Optional.
                            builder.customerPin = fieldNameNode.isNull() ? null : mIntlCustomerPinInfoParser.parse(fieldNameNode);
                            break;
                    }
                } catch (final JsonContractException e)
                {
                    // Only JsonContractException is caught. The assignment never happened, so
                    // customerPin stays as it was, and the loop moves on to the next field, while
                    // IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetLinearRestrictionsResponseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Nothing is checked for null here, so a missing or failed customerPin simply gives an
            // absent value.
            return new GetLinearRestrictionsResponseMetadata(builder);
        }

        @Nonnull
        private GetLinearRestrictionsResponseMetadata parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // Parse the start of the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // The caller must leave the parser on START_OBJECT, which the check above enforces.
            // Each pass advances one token and stops once isInsideObject rejects it.
            while (JsonValidator.isInsideObject(jsonParser.nextToken()))
            {
                // If we're not on a field name, we skip it
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME)
                {
                    continue;
                }

                // Parse the tuples, and map the fields we have to their parsing functions
                final String fieldName = jsonParser.getCurrentName();
                // Moves from the field name onto its value, so the null test and the nested parser
                // both start on the value token.
                jsonParser.nextToken();
                final JsonToken token = jsonParser.getCurrentToken();

                try
                {
                    switch (fieldName)
                    {
                        case "customerPin":
                            builder.customerPin = token == JsonToken.VALUE_NULL ? null : mIntlCustomerPinInfoParser.parse(jsonParser);
                            break;
                        default:
                            // For an unknown field, skipChildren jumps past a nested object or
                            // array, so the next nextToken lands on the following field name. A
                            // scalar value needs no skipping.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e)
                {
                    // Same recovery as the tree path: the error is logged and the loop continues
                    // with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetLinearRestrictionsResponseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetLinearRestrictionsResponseMetadata(builder);
        }

    }

    /**
     * Builder for GetLinearRestrictionsResponseMetadata
     */
    public static class Builder
    {
        /**
         * Stays null unless a customerPin value parses, which is read by the constructor as
         * absent.
         */
        @Nullable
        public IntlCustomerPinInfo customerPin;
    }
}

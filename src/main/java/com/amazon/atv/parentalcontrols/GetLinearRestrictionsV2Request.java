/*
 * Describes a request for restrictions on one channel over a start–end time window, extending
 * GeoCustomerWithClientDetailsRequest, whose Builder supplies the geoToken and client fields. The
 * nested Parser fills a Builder from either a JsonNode tree or a streaming JsonParser, dispatching
 * each known field name to a shared simple parser or to the ClientDetails parser. After the loop
 * it requires locale, geoToken, client, endTime, channelId and startTime. The private constructor
 * then repeats null checks on this class's four required fields and wraps customerTimezone and
 * pinProof in Optional. Both parse entry points are wrapped in a begin/end trace on
 * ServiceTypesProxy, and per-field contract errors are logged rather than thrown.
 */
package com.amazon.atv.parentalcontrols;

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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GetLinearRestrictionsV2Request extends GeoCustomerWithClientDetailsRequest
{
    /**
     * Represents the locale of the customer
     */
    @Nonnull
    public final String locale;

    /**
     * Indicates whether viewing restrictions shall be excluded from the response
     */
    public final boolean excludeViewingRestrictions;

    /**
     * The timezone of the customer if available.
     */
    @Nonnull
    public final Optional<String> customerTimezone;

    /**
     * Represents the end time of the requested time interval, in epoch milliseconds
     */
    @Nonnull
    public final Long endTime;

    /**
     * Represents the id of the channel for which information shall be returned
     */
    @Nonnull
    public final String channelId;

    /**
     * Represents the start time of the requested time interval, in epoch milliseconds
     */
    @Nonnull
    public final Long startTime;

    /**
     * pinProof provided in the request, if available.
     */
    @Nonnull
    public final Optional<String> pinProof;

    private GetLinearRestrictionsV2Request(@Nonnull final Builder builder)
    {
        // The same builder is handed to the superclass constructor first, so the inherited part is
        // built from the shared Builder before this class's own fields are read.
        super(builder);
        // Preconditions.checkNotNull throws NullPointerException with the given message, so a
        // Builder filled by hand without a locale fails here even though the Parser never gets
        // this far with one.
        locale = Preconditions.checkNotNull(builder.locale, "Unexpected null field: locale");
        // Primitive copy: false whenever the JSON never contained the field or its value failed to
        // parse.
        excludeViewingRestrictions = builder.excludeViewingRestrictions;
        // Optional fields: null in the builder becomes absent, so customerTimezone and pinProof
        // are never null.
        customerTimezone = Optional.fromNullable(builder.customerTimezone);
        // endTime and startTime are boxed Longs taken as is, and their order relative to each
        // other is not checked.
        endTime = Preconditions.checkNotNull(builder.endTime, "Unexpected null field: endTime");
        channelId = Preconditions.checkNotNull(builder.channelId, "Unexpected null field: channelId");
        startTime = Preconditions.checkNotNull(builder.startTime, "Unexpected null field: startTime");
        pinProof = Optional.fromNullable(builder.pinProof);
    }

    @Override
    public boolean equals(final Object other)
    {
        if (other == this)
        {
            return true;
        }

        if (!(other instanceof GetLinearRestrictionsV2Request))
        {
            return false;
        }

        final GetLinearRestrictionsV2Request cast = (GetLinearRestrictionsV2Request) other;

        // The non-short-circuit & evaluates every comparison, and super.equals adds the inherited
        // fields. The primitive flag is autoboxed to Boolean for Objects.equal.
        return super.equals(other) & Objects.equal(locale, cast.locale) & Objects.equal(excludeViewingRestrictions, cast.excludeViewingRestrictions) & Objects.equal(customerTimezone, cast.customerTimezone) & Objects.equal(endTime, cast.endTime) & Objects.equal(channelId, cast.channelId) & Objects.equal(startTime, cast.startTime) & Objects.equal(pinProof, cast.pinProof);
    }

    @Override
    public int hashCode()
    {
        // super.hashCode() is the first element, so the hash covers the inherited fields just as
        // equals does.
        return Arrays.hashCode(new Object[]{ super.hashCode(), locale, excludeViewingRestrictions, customerTimezone, endTime, channelId, startTime, pinProof });
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);

        // Only this class's own fields are listed, so inherited values such as geoToken and client
        // do not appear in the string.
        toStringHelper.add("locale", locale);
        toStringHelper.add("excludeViewingRestrictions", excludeViewingRestrictions);
        toStringHelper.add("customerTimezone", customerTimezone);
        toStringHelper.add("endTime", endTime);
        toStringHelper.add("channelId", channelId);
        toStringHelper.add("startTime", startTime);
        toStringHelper.add("pinProof", pinProof);

        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetLinearRestrictionsV2Request>
    {
        private final ClientDetails.Parser mClientDetailsParser;

        private final SimpleParsers.StringParser mlocaleParser;

        private final com.amazon.avod.util.json.SimpleParsers.StringParser mcurrentTimezoneParser;

        private final com.amazon.avod.util.json.SimpleParsers.LongParser mepochMilliParser;

        private final com.amazon.avod.util.json.SimpleParsers.StringParser midentifierParser;

        private final com.amazon.avod.util.json.SimpleParsers.StringParser mpinProofParser;

        private final com.amazon.avod.util.json.SimpleParsers.StringParser mgeoTokenParser;


        public Parser(@Nonnull final ObjectMapper mObjectMapper)
        {
            super(mObjectMapper);
            // The only non-shared field parser, built with the same ObjectMapper as this Parser.
            mClientDetailsParser = new ClientDetails.Parser(mObjectMapper);
            mlocaleParser = SimpleParsers.StringParser.INSTANCE;
            // The assignment chain makes locale, timezone, identifier, pinProof and geoToken all
            // use the single StringParser.INSTANCE, while both epoch-millisecond times use
            // LongParser.INSTANCE.
            mcurrentTimezoneParser = mlocaleParser;
            mepochMilliParser = SimpleParsers.LongParser.INSTANCE;
            midentifierParser = mcurrentTimezoneParser;
            mpinProofParser = midentifierParser;
            mgeoTokenParser = mpinProofParser;
        }

        @Nonnull
        @Override
        public GetLinearRestrictionsV2Request parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so a thrown parse error still ends it.
            final Object trace = proxy.beginTrace("GetLinearRestrictionsV2Request:Parse");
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
        public GetLinearRestrictionsV2Request parse(@Nonnull final JsonNode masterJsonNode)
                throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetLinearRestrictionsV2Request:ParseTree");
            try
            {
                return parseInternal(masterJsonNode);
            } finally
            {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private GetLinearRestrictionsV2Request parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException
        {
            // Non-object input is rejected before the Builder is touched.
            JsonParsingUtils.throwIfNotObject(node, "GetLinearRestrictionsV2Request");

            final Builder builder = new Builder();

            for (final Iterator<String> fieldNameIter = node.fieldNames(); fieldNameIter.hasNext(); )
            {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldNameNode = node.get(fieldName);

                try
                {
                    // There is no default branch, because tree iteration needs no skipping, so
                    // unknown names are ignored.
                    switch (fieldName)
                    {
                        case "locale":
                            builder.locale = fieldNameNode.isNull() ? null : mlocaleParser.parse(fieldNameNode);
                            break;
                        case "excludeViewingRestrictions":
                            // We know this field by definition cannot be null because we are using primitives
                            if(fieldNameNode.isNull())
                            {
                                throw new JsonContractException( "primitive field excludeViewingRestrictions can't be null" );
                            }
                            builder.excludeViewingRestrictions = SimpleParsers.parsePrimitiveBoolean(fieldNameNode);
                            break;
                        case "customerTimezone":
                            builder.customerTimezone = fieldNameNode.isNull() ? null : mcurrentTimezoneParser.parse(fieldNameNode);
                            break;
                        case "endTime":
                            // startTime and endTime share the Long parser, and the values are
                            // expected in epoch milliseconds per the field docs.
                            builder.endTime = fieldNameNode.isNull() ? null : mepochMilliParser.parse(fieldNameNode);
                            break;
                        case "channelId":
                            builder.channelId = fieldNameNode.isNull() ? null : midentifierParser.parse(fieldNameNode);
                            break;
                        case "startTime":
                            builder.startTime = fieldNameNode.isNull() ? null : mepochMilliParser.parse(fieldNameNode);
                            break;
                        case "pinProof":
                            builder.pinProof = fieldNameNode.isNull() ? null : mpinProofParser.parse(fieldNameNode);
                            break;
                        case "geoToken":
                            // geoToken and client are not declared in this Builder. They come from
                            // the superclass Builder and are later read by the superclass
                            // constructor.
                            builder.geoToken = fieldNameNode.isNull() ? null : mgeoTokenParser.parse(fieldNameNode);
                            break;
                        case "client":
                            builder.client = fieldNameNode.isNull() ? null : mClientDetailsParser.parse(fieldNameNode);
                            break;
                    }
                } catch (final JsonContractException e)
                {
                    // The failed field is left unset and parsing continues. If it was required,
                    // for example startTime, the value stays null and the checkNotNull calls after
                    // the loop then reject the request.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetLinearRestrictionsV2Request so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the whole object is read, so their order in
            // the JSON does not matter. pinProof, customerTimezone and excludeViewingRestrictions
            // are not checked and may be missing.
            JsonParsingUtils.checkNotNull(builder.locale, this, "locale");
            JsonParsingUtils.checkNotNull(builder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");
            JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");

            return new GetLinearRestrictionsV2Request(builder);
        }

        @Nonnull
        private GetLinearRestrictionsV2Request parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // Parse the start of the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Requires the parser to sit on START_OBJECT, as checked above. Each pass advances one
            // token until isInsideObject rejects it, and non-name tokens are skipped.
            while (JsonValidator.isInsideObject(jsonParser.nextToken()))
            {
                // If we're not on a field name, we skip it
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME)
                {
                    continue;
                }

                // Parse the tuples, and map the fields we have to their parsing functions
                final String fieldName = jsonParser.getCurrentName();
                // Steps onto the value so that token holds the value's type for the null tests
                // below and each parser starts on the value itself.
                jsonParser.nextToken();
                final JsonToken token = jsonParser.getCurrentToken();

                try
                {
                    switch (fieldName)
                    {
                        case "locale":
                            // Each occurrence of a key is assigned in turn, so if a key repeats,
                            // the last value wins.
                            builder.locale = token == JsonToken.VALUE_NULL ? null : mlocaleParser.parse(jsonParser);
                            break;
                        case "excludeViewingRestrictions":
                            // We know this field by definition cannot be null because we are using primitives
                            if(token == JsonToken.VALUE_NULL)
                            {
                                // Same rule as the tree path: a null primitive becomes a logged
                                // contract error and not a stored value.
                                throw new JsonContractException( "primitive field excludeViewingRestrictions can't be null" );
                            }
                            builder.excludeViewingRestrictions = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                            break;
                        case "customerTimezone":
                            builder.customerTimezone = token == JsonToken.VALUE_NULL ? null : mcurrentTimezoneParser.parse(jsonParser);
                            break;
                        case "endTime":
                            builder.endTime = token == JsonToken.VALUE_NULL ? null : mepochMilliParser.parse(jsonParser);
                            break;
                        case "channelId":
                            builder.channelId = token == JsonToken.VALUE_NULL ? null : midentifierParser.parse(jsonParser);
                            break;
                        case "startTime":
                            builder.startTime = token == JsonToken.VALUE_NULL ? null : mepochMilliParser.parse(jsonParser);
                            break;
                        case "pinProof":
                            builder.pinProof = token == JsonToken.VALUE_NULL ? null : mpinProofParser.parse(jsonParser);
                            break;
                        case "geoToken":
                            builder.geoToken = token == JsonToken.VALUE_NULL ? null : mgeoTokenParser.parse(jsonParser);
                            break;
                        case "client":
                            builder.client = token == JsonToken.VALUE_NULL ? null : mClientDetailsParser.parse(jsonParser);
                            break;
                        default:
                            // skipChildren consumes a whole object or array value of an unknown
                            // field, so the next nextToken reaches the following field name
                            // instead of a nested token.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetLinearRestrictionsV2Request so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required set as the tree path, so both input forms accept and reject the same
            // fields.
            JsonParsingUtils.checkNotNull(builder.locale, this, "locale");
            JsonParsingUtils.checkNotNull(builder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");
            JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");

            return new GetLinearRestrictionsV2Request(builder);
        }

    }

    /**
     * Builder for GetLinearRestrictionsV2Request
     */
    public static class Builder extends GeoCustomerWithClientDetailsRequest.Builder
    {
        /**
         * The Builder's nullable fields stay null until parsed, and the constructor throws
         * NullPointerException if locale, endTime, channelId or startTime is still null.
         */
        @Nullable
        public String locale;

        /**
         * Defaults to false when never assigned.
         */
        public boolean excludeViewingRestrictions;

        @Nullable
        public String customerTimezone;

        @Nullable
        public Long endTime;

        @Nullable
        public String channelId;

        @Nullable
        public Long startTime;

        /**
         * Optional, so leaving pinProof null yields Optional.absent() in the built request.
         */
        @Nullable
        public String pinProof;
    }
}

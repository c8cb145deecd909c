/*
 * Models a request that maps title identifiers to refresh identifiers, plus optional debug modes,
 * weblab overrides and a customer access token, with value equality over all four fields. Parser
 * reads a Jackson tree or a streaming parser on the opening brace and sends each known field to
 * its own sub-parser: two string-to-string map parsers, a list of DebugMode enum values and a
 * string parser. The results collect in a Builder. Unlike the optional fields, identifiers is
 * required. After the field loop the Parser checks it, and the private constructor checks it again
 * with Guava's Preconditions, so an instance always carries a non-null identifiers map.
 */
package com.amazon.avtitleactionaggregationservice.model.playback.refreshenvelope;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.DebugMode;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The request contains a map of title identifiers and their associated refresh identifiers
 * to get a list of envelopes.
 */
public class RefreshPlaybackEnvelopeRequest {

    /**
     * Map of title identifiers to their refresh identifiers.
     */
    @Nonnull
    public final ImmutableMap<String, String> identifiers;

    /**
     * List of debug modes to be enabled at runtime.
     */
    @Nonnull
    public final Optional<ImmutableList<DebugMode>> enabledDebugModes;

    /**
     * Map of weblab treatments overrides for overriding the front-end client weblab treatments.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, String>> weblabOverrides;

    /**
     * Access token of the customer that is part of the request.
     */
    @Nonnull
    public final Optional<String> customerAccessToken;

    /**
     * identifiers is stored unwrapped and must be non-null, or Preconditions.checkNotNull throws
     * NullPointerException with the given message. The other three become Optionals, so missing or
     * null values are absent.
     */
    private RefreshPlaybackEnvelopeRequest(@Nonnull final Builder builder) {
        this.identifiers =
                Preconditions.checkNotNull(
                        builder.identifiers, "Unexpected null field: identifiers" );
        this.enabledDebugModes = Optional.fromNullable( builder.enabledDebugModes );
        this.weblabOverrides = Optional.fromNullable( builder.weblabOverrides );
        this.customerAccessToken = Optional.fromNullable( builder.customerAccessToken );
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof RefreshPlaybackEnvelopeRequest)) {
            return false;
        }

        final RefreshPlaybackEnvelopeRequest that = (RefreshPlaybackEnvelopeRequest) other;
        // All four fields take part. identifiers is compared as a map directly, and the others are
        // compared as Optionals.
        final boolean result = true
                && Objects.equal( this.identifiers, that.identifiers )
                && Objects.equal( this.enabledDebugModes, that.enabledDebugModes )
                && Objects.equal( this.weblabOverrides, that.weblabOverrides )
                && Objects.equal( this.customerAccessToken, that.customerAccessToken )
                ;

        return result;
    }

    @Override
    public int hashCode() {
        // The four fields are hashed in the same order equals checks them, keeping hashCode
        // consistent with equals.
        return Arrays.hashCode(
                new Object[] { identifiers, enabledDebugModes, weblabOverrides,
                        customerAccessToken } );
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper( this );
        helper.add( "identifiers", identifiers );
        helper.add( "enabledDebugModes", enabledDebugModes );
        helper.add( "weblabOverrides", weblabOverrides );
        helper.add( "customerAccessToken", customerAccessToken );
        return helper.toString();
    }

    /**
     * The sub-parsers are built once in the constructor and reused across calls. The two string
     * maps use separate MapParser instances with identical key and value parsers.
     */
    public static class Parser extends JacksonJsonParserBase<RefreshPlaybackEnvelopeRequest> {
        private final MapParser<String, String> mRefreshIdentifiersParser;
        private final ListParser<DebugMode> mEnabledDebugModesParser;
        private final MapParser<String, String> mWeblabOverridesParser;
        private final SimpleParsers.StringParser mCustomerAccessTokenParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super( objectMapper );
            mRefreshIdentifiersParser =
                    MapParser.newParser(
                            SimpleParsers.StringParser.INSTANCE,
                            SimpleParsers.StringParser.INSTANCE );
            // EnumParser turns each array element into a DebugMode constant. If that throws
            // JsonContractException for one element, the assignment below never happens, so the
            // whole enabledDebugModes list is lost, not just the bad element.
            mEnabledDebugModesParser = ListParser.newParser( new EnumParser<>( DebugMode.class ) );
            mWeblabOverridesParser =
                    MapParser.newParser(
                            SimpleParsers.StringParser.INSTANCE,
                            SimpleParsers.StringParser.INSTANCE );
            // The token is parsed with the shared StringParser singleton, the same one used for
            // the map keys and values.
            mCustomerAccessTokenParser = SimpleParsers.StringParser.INSTANCE;
        }

        private RefreshPlaybackEnvelopeRequest parseInternal(@Nonnull final JsonNode in) throws
                IOException,
                JsonContractException {
            // The node must be a JSON object before its fields are walked.
            JsonParsingUtils.throwIfNotObject( in, "RefreshPlaybackEnvelopeRequest" );
            final Builder builder = new Builder();
            @Nonnull final Iterator<String> it = in.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                @Nonnull final JsonNode field = in.get( fieldName );
                try {
                    switch (fieldName) {
                        case "identifiers":
                            builder.identifiers =
                                    field.isNull() ? null : mRefreshIdentifiersParser.parse( field );
                            break;
                        case "enabledDebugModes":
                            builder.enabledDebugModes =
                                    field.isNull()
                                            ? null
                                            : mEnabledDebugModesParser.parse( field );
                            break;
                        case "weblabOverrides":
                            builder.weblabOverrides =
                                    field.isNull() ? null : mWeblabOverridesParser.parse( field );
                            break;
                        case "customerAccessToken":
                            builder.customerAccessToken =
                                    field.isNull()
                                            ? null
                                            : mCustomerAccessTokenParser.parse( field );
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // The exception is reported with the field name, and the loop continues. If
                    // identifiers is the failing field it stays null, and the check after the loop
                    // catches it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( jce,
                            fieldName
                                    + " failed to parse when parsing "
                                    + "RefreshPlaybackEnvelopeRequest so we may drop this from the "
                                    + "response (if field was required). Will try to continue "
                                    + "parsing." );
                }
            }
            // Runs after the loop so it sees the final Builder state. A request such as
            // {"customerAccessToken": "x"}, with no identifiers key, reaches this point with
            // identifiers null. So does "identifiers": null and an identifiers value that failed
            // to parse.
            JsonParsingUtils.checkNotNull( builder.identifiers, this, "identifiers" );

            // By now identifiers has been checked, so the constructor's own non-null check only
            // guards direct misuse of the Builder.
            return new RefreshPlaybackEnvelopeRequest( builder );
        }

        @Override
        @Nonnull
        public RefreshPlaybackEnvelopeRequest parse(@Nonnull final JsonParser parser)
                    throws IOException, JsonParseException, JsonContractException {
            // The handle from beginTrace is passed back to endTrace in finally, so the trace is
            // closed even when the required-field check or a parser throws.
            final Object __ignored__ =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace( "RefreshPlaybackEnvelopeRequest:Parse" );
            try {
                return parseInternal( parser );
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace( __ignored__ );
            }
        }

        @Override
        @Nonnull
        public RefreshPlaybackEnvelopeRequest parse(@Nonnull final JsonNode node) throws
                IOException,
                JsonContractException {
            final Object __ignored__ =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace( "RefreshPlaybackEnvelopeRequest:ParseTree" );
            try {
                return parseInternal( node );
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace( __ignored__ );
            }
        }

        private RefreshPlaybackEnvelopeRequest parseInternal(
                @Nonnull final JsonParser parser) throws
                JsonParseException, IOException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already sit on START_OBJECT. The loop begins with the
            // token after it and stops on leaving the object.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, parser.getCurrentToken(), parser );
            while (true) {
                final JsonToken token = parser.nextToken();
                // A token outside the object ends the loop, and other non-field-name tokens are
                // skipped.
                if (!JsonValidator.isInsideObject( token )) {
                    break;
                } else if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Advances onto the value so t shows whether it is a JSON null before a sub-parser
                // is called.
                parser.nextToken();
                final JsonToken t = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "identifiers":
                            // Each key occurrence reassigns the Builder field, so with duplicate
                            // "identifiers" keys in the stream the last one that parsed is kept.
                            builder.identifiers =
                                    ( t == JsonToken.VALUE_NULL )
                                            ? null
                                            : mRefreshIdentifiersParser.parse( parser );
                            break;
                        case "enabledDebugModes":
                            builder.enabledDebugModes =
                                    ( t == JsonToken.VALUE_NULL )
                                            ? null
                                            : mEnabledDebugModesParser.parse( parser );
                            break;
                        case "weblabOverrides":
                            builder.weblabOverrides =
                                    ( t == JsonToken.VALUE_NULL )
                                            ? null
                                            : mWeblabOverridesParser.parse( parser );
                            break;
                        case "customerAccessToken":
                            builder.customerAccessToken =
                                    ( t == JsonToken.VALUE_NULL )
                                            ? null
                                            : mCustomerAccessTokenParser.parse( parser );
                            break;
                        default:
                            // skipChildren consumes the whole object or array of an unknown field,
                            // so its inner names are not mistaken for this request's fields. For a
                            // scalar value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( jce,
                            fieldName
                                    + " failed to parse when parsing "
                                    + "RefreshPlaybackEnvelopeRequest so we may drop this from the "
                                    + "response (if field was required). Will try to continue "
                                    + "parsing." );
                }
            }
            // Same required-field check as the tree path, applied once the stream has left the
            // object.
            JsonParsingUtils.checkNotNull( builder.identifiers, this, "identifiers" );

            return new RefreshPlaybackEnvelopeRequest( builder );
        }
    }

    /**
     * Every field starts null. identifiers must be set before construction, and the rest may stay
     * null and become absent.
     */
    public static class Builder {
        @Nullable
        public ImmutableMap<String, String> identifiers;

        @Nullable
        public ImmutableList<DebugMode> enabledDebugModes;

        @Nullable
        public ImmutableMap<String, String> weblabOverrides;

        @Nullable
        public String customerAccessToken;
    }
}

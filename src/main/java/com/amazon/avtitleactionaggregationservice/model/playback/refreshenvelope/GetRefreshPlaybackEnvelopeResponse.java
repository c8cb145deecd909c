/*
 * Models a reply that maps title identifiers to refreshed RefreshPlaybackEnvelopeResponse values,
 * plus an optional diagnostics string, with value equality over both fields. Parser reads either a
 * Jackson tree or a streaming parser on the opening brace. The "response" value goes through a
 * MapParser that pairs a string key parser with the nested envelope parser. The "diagnostics"
 * value goes through the shared string parser. Both results collect in a Builder, and the private
 * constructor wraps each one in an Optional, so a missing, null or unparsable field ends up
 * absent. Other field names are skipped.
 */
package com.amazon.avtitleactionaggregationservice.model.playback.refreshenvelope;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response for refreshing a playback envelope.
 */
public class GetRefreshPlaybackEnvelopeResponse {

    /**
     * Map of title identifiers to the refreshed playback envelopes.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, RefreshPlaybackEnvelopeResponse>> response;

    /**
     * Element for providing debug diagnostics.
     */
    @Nonnull
    public final Optional<String> diagnostics;

    /**
     * Each nullable Builder field becomes an Optional. Nothing here is required, so a bare {}
     * gives an instance with both fields absent.
     */
    private GetRefreshPlaybackEnvelopeResponse(@Nonnull final Builder builder) {
        this.response = Optional.fromNullable(builder.response);
        this.diagnostics = Optional.fromNullable(builder.diagnostics);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof GetRefreshPlaybackEnvelopeResponse)) {
            return false;
        }

        final GetRefreshPlaybackEnvelopeResponse that = (GetRefreshPlaybackEnvelopeResponse) other;
        // Two instances are equal only when both Optionals match. An absent response never equals
        // a present empty map, because Optional.absent() differs from Optional.of(emptyMap).
        final boolean result = true
                && Objects.equal( this.response, that.response )
                && Objects.equal( this.diagnostics, that.diagnostics )
                ;

        return result;
    }

    @Override
    public int hashCode() {
        // For two elements Arrays.hashCode is 31 * (31 + h(response)) + h(diagnostics), which is
        // 961 + 31 * h(response) + h(diagnostics). Both fields feed the hash, matching equals.
        return Arrays.hashCode( new Object[] { response, diagnostics } );
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper( this );
        helper.add("response", response);
        helper.add("diagnostics", diagnostics);
        return helper.toString();
    }

    /**
     * Keeps the composed map parser for the lifetime of this Parser. The nested envelope parser
     * gets the same ObjectMapper this one was built with.
     */
    public static class Parser extends JacksonJsonParserBase<GetRefreshPlaybackEnvelopeResponse> {
        private final MapParser<String, RefreshPlaybackEnvelopeResponse>
                mIdentifierToRefreshPlaybackEnvelopeResponseMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super( objectMapper );
            // The shared StringParser singleton is assigned before the map parser is built,
            // because the map parser uses it for keys. It also parses diagnostics.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mIdentifierToRefreshPlaybackEnvelopeResponseMapParser =
                    MapParser.newParser(
                            mStringParser,
                            new RefreshPlaybackEnvelopeResponse.Parser( objectMapper ) );
        }

        private GetRefreshPlaybackEnvelopeResponse parseInternal(@Nonnull final JsonNode in) throws
                                                                        IOException,
                                                                        JsonContractException {
            // The node must be a JSON object before its fields are walked.
            JsonParsingUtils.throwIfNotObject( in, "GetRefreshPlaybackEnvelopeResponse" );
            final Builder builder = new Builder();
            @Nonnull final Iterator<String> it = in.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                @Nonnull final JsonNode field = in.get( fieldName );
                try {
                    switch (fieldName) {
                        case "response":
                            // For {"response": {"t1": {...}}, "diagnostics": null}, response
                            // becomes a one-entry map keyed "t1", holding the parsed envelope, and
                            // diagnostics stays null and ends up absent.
                            builder.response =
                                    field.isNull()
                                            ? null
                                            : mIdentifierToRefreshPlaybackEnvelopeResponseMapParser
                                                    .parse( field );
                            break;
                        case "diagnostics":
                            builder.diagnostics =
                                    field.isNull() ? null : mStringParser.parse( field );
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // The exception is reported together with the field name and then swallowed.
                    // The field keeps its earlier Builder value, and the other field can still be
                    // filled.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( jce,
                            fieldName
                                    + " failed to parse when parsing "
                                    + "GetRefreshPlaybackEnvelopeResponse so we may drop this from "
                                    + "the response (if field was required). Will try to continue "
                                    + "parsing." );
                }
            }
            return new GetRefreshPlaybackEnvelopeResponse( builder );
        }

        @Override
        @Nonnull
        public GetRefreshPlaybackEnvelopeResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace name ends in ":Parse" for the streaming path and ":ParseTree" for the tree
            // path, so the two entry points can be told apart. endTrace runs in finally even on
            // failure.
            final Object __ignored__ =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                            "GetRefreshPlaybackEnvelopeResponse:Parse" );
            try {
                return parseInternal( parser );
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace( __ignored__ );
            }
        }

        @Override
        @Nonnull
        public GetRefreshPlaybackEnvelopeResponse parse(@Nonnull final JsonNode node) throws
                                                                   IOException,
                                                                   JsonContractException {
            final Object __ignored__ =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                            "GetRefreshPlaybackEnvelopeResponse:ParseTree" );
            try {
                return parseInternal( node );
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace( __ignored__ );
            }
        }

        private GetRefreshPlaybackEnvelopeResponse parseInternal(
                @Nonnull final JsonParser parser) throws
                                                  IOException,
                                                  JsonParseException,
                                                  JsonContractException {
            final Builder builder = new Builder();
            // The caller must position the parser on START_OBJECT first. The loop then consumes
            // tokens until it leaves this object.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, parser.getCurrentToken(), parser );
            while (true) {
                final JsonToken token = parser.nextToken();
                // Stops at the first token outside the object. Tokens that are not field names are
                // passed over.
                if (!JsonValidator.isInsideObject( token )) {
                    break;
                } else if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps from the field name onto its value, so t can be tested for VALUE_NULL
                // before any parser is chosen.
                parser.nextToken();
                final JsonToken t = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "response":
                            // The map parser reads from the value's first token. A repeated
                            // "response" key reassigns the field, so the last one that parsed
                            // wins.
                            builder.response =
                                    ( t == JsonToken.VALUE_NULL )
                                            ? null
                                            : mIdentifierToRefreshPlaybackEnvelopeResponseMapParser
                                                    .parse( parser );
                            break;
                        case "diagnostics":
                            builder.diagnostics =
                                    ( t == JsonToken.VALUE_NULL )
                                            ? null
                                            : mStringParser.parse( parser );
                            break;
                        default:
                            // skipChildren jumps over a whole nested object or array of an unknown
                            // field, so the next nextToken reaches the following field name. For a
                            // scalar value it is a no-op.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( jce,
                            fieldName
                                    + " failed to parse when parsing "
                                    + "GetRefreshPlaybackEnvelopeResponse so we may drop this from "
                                    + "the response (if field was required). Will try to continue "
                                    + "parsing." );
                }
            }
            return new GetRefreshPlaybackEnvelopeResponse( builder );
        }
    }

    /**
     * Plain mutable holder that only the Parser fills here. Null fields become absent in the built
     * response.
     */
    public static class Builder {
        @Nullable
        public ImmutableMap<String, RefreshPlaybackEnvelopeResponse> response;

        @Nullable
        public String diagnostics;
    }
}

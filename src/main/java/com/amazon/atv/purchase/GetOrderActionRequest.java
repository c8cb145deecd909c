/*
 * Holds the required order token of a request and reads it from JSON. The nested Parser offers a
 * streaming parse and a tree parse; both copy the orderToken value into a Builder and ignore every
 * other key. Each then checks that the token was set and hands the Builder to the private
 * constructor. Equality, hashing and the string form are all based on the token alone.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * Request to get the action to be shown for the given order token.
 */
public class GetOrderActionRequest {
    /**
     * Never null on a built instance, because both parse paths and the constructor reject a
     * missing token.
     */
    public final String orderToken;

    private GetOrderActionRequest( final Builder builder_ ) {
        // Guava throws NullPointerException with this message if the builder's token is null.
        this.orderToken = com.google.common.base.Preconditions.checkNotNull( builder_.orderToken,
                "Unexpected null field: orderToken" );
    }

    @Override
    public boolean equals( final Object other_ ) {
        if ( other_ == this ) {
            return true;
        }
        if ( !(other_ instanceof GetOrderActionRequest) ) {
            return false;
        }
        final GetOrderActionRequest rhs = (GetOrderActionRequest) other_;
        // Two requests are equal exactly when their tokens are equal strings; the trailing true
        // only closes the chain.
        return Objects.equal( this.orderToken, rhs.orderToken ) &&
                true;
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array, so the result depends only on the token and stays consistent
        // with equals.
        return Arrays.hashCode( new Object[] {
                this.orderToken,
        } );
    }

    @Override
    public String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper helper = com.google.common.base.MoreObjects
                .toStringHelper( this );
        helper.add( "orderToken", this.orderToken );
        return helper.toString();
    }

    /**
     * JsonParser implementation for {@link com.amazon.atv.purchase.GetOrderActionRequest}.
     */
    public static class Parser extends JacksonJsonParserBase<GetOrderActionRequest> {
        private final SimpleParsers.StringParser morderTokenParser;

        public Parser( final com.fasterxml.jackson.databind.ObjectMapper mapper ) {
            super(mapper);
            // Uses the shared StringParser instance instead of building a new one.
            morderTokenParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GetOrderActionRequest parse( final com.fasterxml.jackson.core.JsonParser parser )
                throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it closes on success and on every
            // exception.
            final Object OUT_mFeature_GetOrderActionRequest_Parse_Internal = proxy
                    .beginTrace( "GetOrderActionRequest:Parse" );
            try {
                final Builder builder = new Builder();
                final com.fasterxml.jackson.core.JsonToken currentToken = parser.getCurrentToken();
                // Parsing must start with the parser on the object's opening brace.
                JsonValidator.checkEqual( com.fasterxml.jackson.core.JsonToken.START_OBJECT, currentToken, parser );
                while ( com.amazon.avod.util.json.JsonValidator.isInsideObject( parser.nextToken() ) ) {
                    final com.fasterxml.jackson.core.JsonToken token = parser.getCurrentToken();
                    if ( token != com.fasterxml.jackson.core.JsonToken.FIELD_NAME ) {
                        continue;
                    }
                    final String currentField = parser.getCurrentName();
                    // Steps onto the value so the null test and the string parser read it rather
                    // than the field name.
                    parser.nextToken();
                    final com.fasterxml.jackson.core.JsonToken nextToken = parser.getCurrentToken();
                    try {
                        switch ( currentField ) {
                        case "orderToken":
                            // An explicit null leaves the token unset, which the check after the
                            // loop then rejects.
                            builder.orderToken = nextToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL
                                    ? morderTokenParser.parse( parser )
                                    : null;
                            break;
                        default:
                            // Other keys are skipped along with any nested object or array under
                            // them; for example {"orderToken": "t", "meta": {"x": 1}} yields a
                            // request whose token is t.
                            parser.skipChildren();
                        }
                    } catch ( final JsonContractException ex ) {
                        // A token value that fails its contract is only logged here; the token it
                        // leaves unset is then caught by the check after the loop.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception( ex, currentField
                                + " failed to parse when parsing GetOrderActionRequest so we may drop this from the response (if field was required). Will try to continue parsing." );
                    }
                }

                // Runs once the whole object is read, so the token may appear at any position
                // among the fields.
                JsonParsingUtils.checkNotNull( builder.orderToken, this, "orderToken" );

                return new GetOrderActionRequest( builder );
            } finally {
                proxy.endTrace( OUT_mFeature_GetOrderActionRequest_Parse_Internal );
            }
        }

        @Override
        public GetOrderActionRequest parse( final com.fasterxml.jackson.databind.JsonNode tree )
                throws java.io.IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object OUT_mFeature_GetOrderActionRequest_Parse_Tree = proxy
                    .beginTrace( "GetOrderActionRequest:ParseTree" );
            try {
                // Nodes that are not JSON objects are rejected before the field loop begins.
                JsonParsingUtils.throwIfNotObject( tree, "GetOrderActionRequest" );
                final Builder builder = new Builder();
                final java.util.Iterator<?> fieldIterator = tree.fieldNames();
                while ( fieldIterator.hasNext() ) {
                    final String key = (String) fieldIterator.next();
                    final com.fasterxml.jackson.databind.JsonNode value = tree.get( key );
                    try {
                        switch ( key ) {
                        case "orderToken":
                            // Only orderToken is read; every other key falls through to the empty
                            // default.
                            builder.orderToken = value.isNull() ? null : morderTokenParser.parse( value );
                            break;
                        default:
                        }
                    } catch ( final JsonContractException ex ) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception( ex, key
                                + " failed to parse when parsing GetOrderActionRequest so we may drop this from the response (if field was required). Will try to continue parsing." );
                    }
                }

                // Applies the same required-token check as the streaming path, so both inputs
                // accept and reject the same documents.
                JsonParsingUtils.checkNotNull( builder.orderToken, this, "orderToken" );

                return new GetOrderActionRequest( builder );
            } finally {
                proxy.endTrace( OUT_mFeature_GetOrderActionRequest_Parse_Tree );
            }
        }
    }

    /**
     * Builder class for {@link com.amazon.atv.purchase.GetOrderActionRequest}.
     */
    public static class Builder {
        /**
         * Null until a parser assigns it; the constructor requires it to be set.
         */
        public String orderToken;

        public Builder() {
        }
    }
}

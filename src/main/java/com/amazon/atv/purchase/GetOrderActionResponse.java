/*
 * Holds an immutable response whose only required part is an OrderAction, with optional order
 * token, poll, auth and error parts, and parses it from JSON. Both parse entry points open a trace
 * and then fill a mutable Builder one field at a time. Each value goes to a sub-parser built once
 * in the Parser constructor. A field whose sub-parser throws JsonContractException is reported to
 * the shared ServiceTypesProxy and left unset while parsing goes on. Only after every key is read
 * is action checked, and the private constructor then wraps the other fields in Optional.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.OrderAction;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

/**
 * Definition of GetOrderActionResponse object.
 */
public class GetOrderActionResponse {

    /**
     * Absent when the key is missing, is JSON null, or its value failed to parse; the same holds
     * for the other Optional fields here.
     */
    public final Optional<String> orderToken;

    public final Optional<PollAction> pollAction;

    public final Optional<AuthAction> authAction;

   /**
    * Required; never null.
    */
    public final OrderAction action;

    public final Optional<ErrorAction> errorAction;

   /**
    * Builder class for GetOrderActionResponse object.
    */
    public static class Builder {
        /**
         * Builder fields start null and may stay null; the parser assigns them as keys arrive, so
         * in the streaming path a repeated key overwrites the earlier value.
         */
        public String orderToken;
        
        public PollAction pollAction;
        
        public AuthAction authAction;
        
        public OrderAction action;
        
        public ErrorAction errorAction;
    }

    /**
     * Constructs a new GetOrderActionResponse object.
     * @param builder Builder instance
     */
    private GetOrderActionResponse(final Builder builder) {
        // fromNullable maps a null builder field to Optional.absent(), so the Optional fields
        // themselves are never null.
        this.orderToken = Optional.fromNullable(builder.orderToken);
        this.pollAction = Optional.fromNullable(builder.pollAction);
        this.authAction = Optional.fromNullable(builder.authAction);
        // Guava's checkNotNull throws NullPointerException with this message when action is null,
        // so no instance exists without an action.
        this.action = Preconditions.checkNotNull(builder.action,
                "Unexpected null field: action");
        this.errorAction = Optional.fromNullable(builder.errorAction);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof GetOrderActionResponse)) {
            return false;
        }

        final GetOrderActionResponse rhs = (GetOrderActionResponse) other;
        // Compares all five fields; two Optionals are equal when both are absent or both hold
        // equal contents, so responses that differ only by an omitted key versus an explicit null
        // for it are equal.
        return Objects.equal(orderToken, rhs.orderToken) && 
                Objects.equal(pollAction, rhs.pollAction) && 
                Objects.equal(authAction, rhs.authAction) && 
                Objects.equal(action, rhs.action) && 
                Objects.equal(errorAction, rhs.errorAction);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares, in the same order, so equal objects get
        // equal hash codes.
        return Arrays.hashCode(new Object[] {orderToken, pollAction, authAction, action, errorAction});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("orderToken", orderToken)
            .add("pollAction", pollAction)
            .add("authAction", authAction)
            .add("action", action)
            .add("errorAction", errorAction)
            .toString();
    }

    /**
     * Jackson parser for GetOrderActionResponse.
     */
    public static class Parser extends JacksonJsonParserBase<GetOrderActionResponse> {
        private final AuthAction.Parser mAuthActionParser;
        private final ErrorAction.Parser mErrorActionParser;
        /**
         * Unlike the three object sub-parsers, action is read through an EnumParser keyed on the
         * OrderAction class.
         */
        private final EnumParser<OrderAction> mOrderActionParser;
        private final PollAction.Parser mPollActionParser;
        /**
         * The StringParser singleton needs no ObjectMapper, so it is set at its declaration rather
         * than in the constructor.
         */
        private final SimpleParsers.StringParser morderTokenParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructs a new GetOrderActionResponse.Parser object.
         * @param objectMapper ObjectMapper instance
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            
            // Each nested parser gets the same ObjectMapper and is built once per Parser, not once
            // per parse call.
            mAuthActionParser = new AuthAction.Parser(objectMapper);
            mErrorActionParser = new ErrorAction.Parser(objectMapper);
            mOrderActionParser = new EnumParser<>(OrderAction.class);
            mPollActionParser = new PollAction.Parser(objectMapper);
        }

        /**
         * Parses a JsonNode instance into a GetOrderActionResponse instance.
         * @param node JsonNode instance
         * @return A GetOrderActionResponse instance
         * @throws IOException
         * @throws JsonContractException
         */
        private GetOrderActionResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks that node is a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetOrderActionResponse");
            final Builder builder = new Builder();
            // Walks only the keys present; unknown keys fall to the default case, and nothing has
            // to be skipped because the tree is already fully read.
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "orderToken":
                            // An explicit JSON null skips the sub-parser and leaves the field
                            // null, so {"orderToken": null} gives the same absent value as leaving
                            // the key out.
                            builder.orderToken = fieldNode.isNull() ? null : morderTokenParser.parse(fieldNode);
                            break;
                        case "pollAction":
                            builder.pollAction = fieldNode.isNull() ? null : mPollActionParser.parse(fieldNode);
                            break;
                        case "authAction":
                            builder.authAction = fieldNode.isNull() ? null : mAuthActionParser.parse(fieldNode);
                            break;
                        case "action":
                            builder.action = fieldNode.isNull() ? null : mOrderActionParser.parse(fieldNode);
                            break;
                        case "errorAction":
                            builder.errorAction = fieldNode.isNull() ? null : mErrorActionParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught: the field keeps its earlier value,
                    // usually null, the failure is reported with the key name, and the loop moves
                    // on; IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetOrderActionResponse "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after the loop because action can be missing, null or dropped by a caught
            // failure; for example {"orderToken":"t"} reaches here with action null.
            JsonParsingUtils.checkNotNull(builder.action, this, "action");
            return new GetOrderActionResponse(builder);
        }

        /**
         * Parses a JsonParser instance into a GetOrderActionResponse instance.
         * @param parser JsonParser instance
         * @return A GetOrderActionResponse instance
         * @throws IOException
         * @throws JsonParseException
         * @throws JsonContractException
         */
        private GetOrderActionResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, 
                JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on this object's START_OBJECT token when parseInternal
            // is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Advances one token per pass while JsonValidator.isInsideObject accepts it; tokens
            // that are not FIELD_NAME are passed over by the check below.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the key onto its value, so the null test and the sub-parser both
                    // start at the value token.
                    parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "orderToken":
                                builder.orderToken = 
                                    parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : morderTokenParser.parse(parser);
                                break;
                            case "pollAction":
                                builder.pollAction = 
                                    parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mPollActionParser.parse(parser);
                                break;
                            case "authAction":
                                builder.authAction = 
                                    parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mAuthActionParser.parse(parser);
                                break;
                            case "action":
                                builder.action = 
                                    parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mOrderActionParser.parse(parser);
                                break;
                            case "errorAction":
                                builder.errorAction = 
                                    parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mErrorActionParser.parse(parser);
                                break;
                            default:
                                // An unknown key's value may be an object or array; skipChildren
                                // jumps to its matching end token so its inner keys are not read
                                // as keys of this object, and does nothing for a scalar.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Same reporting as the tree path: the field stays unset and the loop
                        // carries on with the next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetOrderActionResponse "
                                + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Same required check as the tree path; for example an empty object {} ends the loop
            // at once and reaches here with action null.
            JsonParsingUtils.checkNotNull(builder.action, this, "action");
            return new GetOrderActionResponse(builder);
        }

        @Override
        public GetOrderActionResponse parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree and streaming entry points use different trace labels; the finally block
            // ends the trace even when parseInternal throws.
            final Object trace = proxy.beginTrace("GetOrderActionResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        @Override
        public GetOrderActionResponse parse(final JsonParser parser) throws IOException, JsonParseException, 
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Streaming entry point; its trace is likewise closed in finally whether parsing
            // returns or throws.
            final Object trace = proxy.beginTrace("GetOrderActionResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}

package com.amazon.atv.parentalcontrols;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class representing a {@link GetTitleRestrictionsRequest} object
 */
public class GetTitleRestrictionsRequest extends CustomerClientRequest {
    /**
     * @return The list of ASINs
     */
    @Nonnull
    public final ImmutableList<String> asins;

    /**
     * Constructor to create a new {@link GetTitleRestrictionsRequest}
     * @param builder The {@link GetTitleRestrictionsRequest.Builder} to create the object from
     */
    public GetTitleRestrictionsRequest(@Nonnull final GetTitleRestrictionsRequest.Builder builder) {
        // Java requires the super call first. The shared request fields come from the same
        // builder, and only asins is handled here.
        super(builder);
        // Throws NullPointerException naming "asins" if the builder's list was never set, so a
        // built request never holds a null list. An empty list passes this check.
        this.asins = Preconditions.checkNotNull(builder.asins, "Unexpected null field: " + "asins");
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof GetTitleRestrictionsRequest)) return false;
        final GetTitleRestrictionsRequest o = (GetTitleRestrictionsRequest) obj;
        // Base-class state is compared through super.equals as well as asins, so two requests with
        // the same ASINs but different shared fields are not equal.
        if (super.equals(obj)
                && Objects.equal(this.asins, o.asins)) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // super.hashCode is folded in with asins so that equal requests hash equally.
        // Arrays.hashCode depends on order: for base hash h and list hash a it yields 31 * (31 +
        // h) + a, so h = 1, a = 2 gives 994.
        return Arrays.hashCode(new Object[] {super.hashCode(), asins});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("asins", this.asins);
        return stringHelper.toString();
    }

        
    /**
     * A builder for {@link GetTitleRestrictionsRequest}
     */
    public static class Builder extends CustomerClientRequest.Builder {
        /**
         * @param asins The list of ASINs
         */
        @Nonnull
        public ImmutableList<String> asins;

    }

           
    /**
     * Parser for {@link GetTitleRestrictionsRequest}
     */
    public static class Parser extends JacksonJsonParserBase<GetTitleRestrictionsRequest> {

        /**
         * Sub-parsers are built once per Parser and reused by every parse call.
         * legacyCustomerIdParser fills the JSON key "customerId".
         */
        private final Client.Parser clientParser;
        private final SimpleParsers.StringParser legacyCustomerIdParser;
        private final SimpleParsers.StringParser marketplaceIdParser;
        private final ListParser<String> asinsListParser;
        private final SimpleParsers.StringParser identityContextParser;
    
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.clientParser = new Client.Parser(mapper);
            // The three string fields share the single StringParser.INSTANCE.
            this.legacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            this.marketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
            this.asinsListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            this.identityContextParser = SimpleParsers.StringParser.INSTANCE;
        }
    
        /**
         * Parse {@link GetTitleRestrictionsRequest} from a {@link JsonParser}, tracing the call.
         * @return A {@link GetTitleRestrictionsRequest} parsed from the JSON object
         */
        @Nonnull
        @Override
        public GetTitleRestrictionsRequest parse(@Nonnull final JsonParser nodeParser) throws IOException, JsonParseException,
                JsonContractException {
            // The trace is closed in finally, so it also ends when parsing throws.
            Object traceObj = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTitleRestrictionsRequest:Parse");
            try {
                return parseInternal(nodeParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceObj);
            }
        }
        
        @Nonnull
        @Override
        public GetTitleRestrictionsRequest parse(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            // This path uses a separate trace label, ParseTree, so tree parses can be told apart
            // from streaming parses.
            Object traceObj = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTitleRestrictionsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceObj);
            }
        }

        /**
         * Parse GetTitleRestrictionsRequest from a {@link JsonNode}
         * @param node The {@link JsonNode} to parse from
         * @return A {@link GetTitleRestrictionsRequest} parsed from the {@link JsonNode}
         * @throws JsonContractException If the JSON does not follow the expected contract
         */
        @Nonnull
        private GetTitleRestrictionsRequest parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            
            // A non-object input is rejected before any builder state is created.
            JsonParsingUtils.throwIfNotObject(node, "GetTitleRestrictionsRequest");

            final GetTitleRestrictionsRequest.Builder builder = new GetTitleRestrictionsRequest.Builder();

            // Keys may arrive in any order. Required fields are therefore checked only after every
            // key has been read.
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldValueJsonNode = node.get(fieldName);

                try {
                    switch(fieldName) {
                        case "marketplaceId":
                            // A JSON null sets the field to null without calling the parser. A
                            // required field left null this way is rejected by the checks after
                            // the loop.
                            builder.marketplaceId = (fieldValueJsonNode.isNull()
                                    ? null
                                    : this.marketplaceIdParser.parse(fieldValueJsonNode));
                            break;
                        case "client":
                            builder.client = (fieldValueJsonNode.isNull()
                                    ? null
                                    : this.clientParser.parse(fieldValueJsonNode));
                            break;
                        case "identityContext":
                            builder.identityContext = (fieldValueJsonNode.isNull()
                                    ? null
                                    : this.identityContextParser.parse(fieldValueJsonNode));
                            break;
                        case "asins":
                            builder.asins = (fieldValueJsonNode.isNull()
                                    ? null
                                    : this.asinsListParser.parse(fieldValueJsonNode));
                            break;
                        case "customerId":
                            builder.customerId = (fieldValueJsonNode.isNull()
                                    ? null
                                    : this.legacyCustomerIdParser.parse(fieldValueJsonNode));
                            break;
                        // Unknown keys are ignored. The tree already holds their content, so
                        // nothing needs skipping here.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // A field that breaks its contract is logged and keeps its earlier value,
                    // which is null unless set before. Parsing continues, so a bad optional field
                    // does not fail the request, while a bad required field fails at the checks
                    // below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                        + "GetTitleRestrictionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Only marketplaceId, client and asins are required. customerId and identityContext
            // may stay null.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.asins, this, "asins");

            return new GetTitleRestrictionsRequest(builder);
            }

        /**
         * Parse a {@link GetTitleRestrictionsRequest} directly from a {@link JsonParser}.
         * @param nodeParser The {@link JsonParser} to parse from
         * @return A {@link GetTitleRestrictionsRequest} parsed from the JSON object
         * @throws JsonContractException If the JSON does not follow the expected contract
         */
        @Nonnull
        private GetTitleRestrictionsRequest parseInternal(@Nonnull final JsonParser nodeParser) throws IOException, JsonParseException,
                JsonContractException {
            final GetTitleRestrictionsRequest.Builder builder = new GetTitleRestrictionsRequest.Builder();

            // After each iteration of the loop, nodeParser will be pointing to the end of whatever
            // we were parsing. This means that if there is nothing left to do in the current
            // token, we should advance to the next token by calling nodeParser.nextToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, nodeParser.getCurrentToken(), nodeParser);

            // Each pass advances one token. The loop ends at the END_OBJECT that closes this
            // object.
            while (JsonValidator.isInsideObject(nodeParser.nextToken())) {
                // Assuming that we are currently pointing at either a field name or the end of the
                // encapsulating object.
                if (nodeParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    // We ignore JsonTokens other than FIELD_NAME, as they are for handling the
                    // structure; they will not modify the state of the parsing, but nor will they
                    // step into any objects.
                    continue;
                }
                final String fieldName = nodeParser.getCurrentName();
                // Moves from the field name onto its value, so each sub-parser starts on the
                // value's first token.
                nodeParser.nextToken();
                final JsonToken fieldTokenType = nodeParser.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "marketplaceId":
                            // A repeated key is parsed again and overwrites the earlier value.
                            builder.marketplaceId = (fieldTokenType == JsonToken.VALUE_NULL
                                    ? null
                                    : this.marketplaceIdParser.parse(nodeParser));
                            break;
                        case "client":
                            builder.client = (fieldTokenType == JsonToken.VALUE_NULL
                                    ? null
                                    : this.clientParser.parse(nodeParser));
                            break;
                        case "identityContext":
                            builder.identityContext = (fieldTokenType == JsonToken.VALUE_NULL
                                    ? null
                                    : this.identityContextParser.parse(nodeParser));
                            break;
                        case "asins":
                            builder.asins = (fieldTokenType == JsonToken.VALUE_NULL
                                    ? null
                                    : this.asinsListParser.parse(nodeParser));
                            break;
                        case "customerId":
                            builder.customerId = (fieldTokenType == JsonToken.VALUE_NULL
                                    ? null
                                    : this.legacyCustomerIdParser.parse(nodeParser));
                            break;
                        // For a scalar value skipChildren does nothing, because the value token is
                        // already the current one.
                        default:
                            // The JSON file may contain fields not specified
                            // in our data-Parsing class.  In this case we skip their content,
                            // to allow for partial parsing.
                            nodeParser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                        + "GetTitleRestrictionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These are the same required-field checks as the tree path, so both paths reject the
            // same missing fields.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.asins, this, "asins");

            return new GetTitleRestrictionsRequest(builder);
        }
    }
}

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class representing a {@link GetTitleRestrictionsResponseMetadata} object
 */
public class GetTitleRestrictionsResponseMetadata {
    /**
     * This is the only field and it is required. A metadata object without it cannot be built.
     */
    @Nonnull
    public final CustomerPinInfo customerPin;

    /**
     * Constructor to create a new {@link GetTitleRestrictionsResponseMetadata}
     * @param builder The {@link GetTitleRestrictionsResponseMetadata.Builder} to create the object from
     */
    public GetTitleRestrictionsResponseMetadata(@Nonnull final GetTitleRestrictionsResponseMetadata.Builder builder) {
        // Throws NullPointerException naming "customerPin" if the builder left it unset.
        this.customerPin = Preconditions.checkNotNull(builder.customerPin, "Unexpected null field: " + "customerPin");
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof GetTitleRestrictionsResponseMetadata)) return false;
        final GetTitleRestrictionsResponseMetadata o = (GetTitleRestrictionsResponseMetadata) obj;
        // Equality rests on customerPin alone, so two metadata objects with equal pins are equal.
        if (Objects.equal(this.customerPin, o.customerPin)) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // The single field is wrapped in an array to keep the same hashing pattern as the other
        // types: 31 + the pin's hash code, so a hash of 0 gives 31.
        return Arrays.hashCode(new Object[] {customerPin});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("customerPin", this.customerPin);
        return stringHelper.toString();
    }

        
    /**
     * A builder for {@link GetTitleRestrictionsResponseMetadata}
     */
    public static class Builder {
        @Nonnull
        public CustomerPinInfo customerPin;

    }

           
    /**
     * Parser for {@link GetTitleRestrictionsResponseMetadata}
     */
    public static class Parser extends JacksonJsonParserBase<GetTitleRestrictionsResponseMetadata> {

        private final CustomerPinInfo.Parser customerPinInfoParser;
    
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // One CustomerPinInfo parser is built per Parser and reused for every parse.
            this.customerPinInfoParser = new CustomerPinInfo.Parser(mapper);
        }
    
        /**
         * Parse {@link GetTitleRestrictionsResponseMetadata} from a {@link JsonParser}, tracing the call.
         * @return A {@link GetTitleRestrictionsResponseMetadata} parsed from the JSON object
         */
        @Nonnull
        @Override
        public GetTitleRestrictionsResponseMetadata parse(@Nonnull final JsonParser nodeParser) throws IOException, JsonParseException,
                JsonContractException {
            // The trace is closed in finally, so it also ends when parsing throws.
            Object traceObj = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTitleRestrictionsResponseMetadata:Parse");
            try {
                return parseInternal(nodeParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceObj);
            }
        }
        
        @Nonnull
        @Override
        public GetTitleRestrictionsResponseMetadata parse(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            // This path uses a separate trace label, ParseTree, so tree parses can be told apart
            // from streaming parses.
            Object traceObj = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTitleRestrictionsResponseMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceObj);
            }
        }

        /**
         * Parse GetTitleRestrictionsResponseMetadata from a {@link JsonNode}
         * @param node The {@link JsonNode} to parse from
         * @return A {@link GetTitleRestrictionsResponseMetadata} parsed from the {@link JsonNode}
         * @throws JsonContractException If the JSON does not follow the expected contract
         */
        @Nonnull
        private GetTitleRestrictionsResponseMetadata parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            
            // A non-object input is rejected before any builder state is created.
            JsonParsingUtils.throwIfNotObject(node, "GetTitleRestrictionsResponseMetadata");

            final GetTitleRestrictionsResponseMetadata.Builder builder = new GetTitleRestrictionsResponseMetadata.Builder();

            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                // Every key is visited, but only "customerPin" is read.
                final JsonNode fieldValueJsonNode = node.get(fieldName);

                try {
                    switch(fieldName) {
                        case "customerPin":
                            // A JSON null sets customerPin to null without calling the parser.
                            // This then fails at the check after the loop.
                            builder.customerPin = (fieldValueJsonNode.isNull()
                                    ? null
                                    : this.customerPinInfoParser.parse(fieldValueJsonNode));
                            break;
                        // Unknown keys are ignored. Their content is already in the tree, so
                        // nothing needs skipping.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // A pin that breaks its contract is logged and parsing continues. The field
                    // stays null unless an earlier key set it, so the check below then fails.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                        + "GetTitleRestrictionsResponseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // customerPin is required, so a missing, null or unparsable pin rejects the whole
            // metadata.
            JsonParsingUtils.checkNotNull(builder.customerPin, this, "customerPin");

            return new GetTitleRestrictionsResponseMetadata(builder);
            }

        /**
         * Parse a {@link GetTitleRestrictionsResponseMetadata} directly from a {@link JsonParser}.
         * @param nodeParser The {@link JsonParser} to parse from
         * @return A {@link GetTitleRestrictionsResponseMetadata} parsed from the JSON object
         * @throws JsonContractException If the JSON does not follow the expected contract
         */
        @Nonnull
        private GetTitleRestrictionsResponseMetadata parseInternal(@Nonnull final JsonParser nodeParser) throws IOException, JsonParseException,
                JsonContractException {
            final GetTitleRestrictionsResponseMetadata.Builder builder = new GetTitleRestrictionsResponseMetadata.Builder();

            // After each iteration of the loop, nodeParser will be pointing to the end of whatever
            // we were parsing. This means that if there is nothing left to do in the current
            // token, we should advance to the next token by calling nodeParser.nextToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, nodeParser.getCurrentToken(), nodeParser);

            // Each pass advances one token. The loop ends at the END_OBJECT that closes this
            // metadata object.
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
                // Moves from the field name onto its value, so the pin parser starts on the
                // value's first token.
                nodeParser.nextToken();
                final JsonToken fieldTokenType = nodeParser.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "customerPin":
                            // A repeated "customerPin" key is parsed again and overwrites the
                            // earlier value.
                            builder.customerPin = (fieldTokenType == JsonToken.VALUE_NULL
                                    ? null
                                    : this.customerPinInfoParser.parse(nodeParser));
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
                        + "GetTitleRestrictionsResponseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // This is the same required-field check as the tree path, so both paths reject the
            // same inputs.
            JsonParsingUtils.checkNotNull(builder.customerPin, this, "customerPin");

            return new GetTitleRestrictionsResponseMetadata(builder);
        }
    }
}

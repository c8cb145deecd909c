/*
 * Holds the outcome of a feedback submission as a single optional flag and builds it from JSON.
 * The JSON can come as an already-built JsonNode tree or as tokens read from a streaming
 * JsonParser. Both parse paths fill a mutable Builder field by field, then pass it to the private
 * constructor, which wraps the raw Boolean in an Optional. The field is not required: a missing,
 * null or unparseable value yields Optional.absent() rather than an error. Each public parse call
 * is bracketed by a trace begun and ended on the shared ServiceTypesProxy instance.
 */
package com.amazon.pvsonaractionservice;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class CustomerFeedbackResponse {
    /**
     * Absent when the JSON omitted the field, set it to null, or held a value the boolean parser
     * rejected.
     */
    public final Optional<Boolean> feedbackSubmitSucess;

    private CustomerFeedbackResponse(final Builder builder) {
        // fromNullable turns the builder's null into absent, so this field itself is never null.
        this.feedbackSubmitSucess = Optional.fromNullable(builder.feedbackSubmitSucess);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) return true;
        if (!(that instanceof CustomerFeedbackResponse)) return false;
        final CustomerFeedbackResponse re = (CustomerFeedbackResponse)that;
        // Optional compares by contents, so two absent values are equal and Optional.of(true)
        // equals any other Optional.of(true).
        return Objects.equal(feedbackSubmitSucess, re.feedbackSubmitSucess)
                ;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, keeping the two consistent; for a
        // one-element array the result is 31 plus the Optional's own hash.
        return Arrays.hashCode(new Object[]{
                feedbackSubmitSucess});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("feedbackSubmitSucess", feedbackSubmitSucess);
        return helper.toString();
    }

    public static class Builder {
        /**
         * Stays null unless the parser reads a value. There is no build method, so the nested
         * Parser calls the private constructor directly.
         */
        public Boolean feedbackSubmitSucess;
    }

    public static class Parser extends JacksonJsonParserBase<CustomerFeedbackResponse> {
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;

        public Parser (final ObjectMapper om) {
            super(om);
        }

        @Override
        public CustomerFeedbackResponse parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy tp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally so it closes even when parseInternal throws.
            final Object trace = tp.beginTrace("CustomerFeedbackResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                tp.endTrace(trace);
            }
        }

        private CustomerFeedbackResponse parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // Anything other than a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "CustomerFeedbackResponse");
            final Builder builder = new Builder();
            final Iterator<String> childNames = tree.fieldNames();
            while (childNames.hasNext()) {
                final String fieldName = childNames.next();
                final JsonNode child = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "feedbackSubmitSucess":
                            // An explicit JSON null is kept as null without calling the boolean
                            // parser, and becomes absent after construction.
                            builder.feedbackSubmitSucess = child.isNull() ? null : mBooleanParser.parse(child);
                            break;

                        // No skipping is needed on this path because the tree is already fully
                        // read.
                        default:
                            // skip unknown properties
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // A field that fails its parser is reported and left unset, and the loop moves
                    // on to the next field instead of failing the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                        fieldName + " failed to parse when parsing CustomerFeedbackResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new CustomerFeedbackResponse(builder);
        }

        @Override
        public CustomerFeedbackResponse parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = tp.beginTrace("CustomerFeedbackResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                tp.endTrace(trace);
            }
        }

        private CustomerFeedbackResponse parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The check uses the current token without advancing, so jp must already be positioned
            // on this object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT,
                jp.getCurrentToken(),
                jp);
            // Each pass advances one token, and isInsideObject decides when the object has ended.
            // Tokens other than field names fall through unhandled.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken token = jp.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken(); // Move to the field's value token.
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "feedbackSubmitSucess":
                                // For {"feedbackSubmitSucess": true} the value token is
                                // VALUE_TRUE, so the boolean parser reads the value at jp's
                                // current position.
                                builder.feedbackSubmitSucess = valueToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(jp);
                                break;
                            default:
                                // skip unknown properties
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            fieldName + " failed to parse when parsing CustomerFeedbackResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // No field is required, so this path gives the same result as the tree path.
            return new CustomerFeedbackResponse(builder);
        }
    }
}

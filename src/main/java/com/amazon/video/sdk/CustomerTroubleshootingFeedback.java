/*
 * Holds one required CustomerFeedback value, with equality, hashing and toString based on that
 * value alone. The nested Parser builds an instance either from a streaming JsonParser or from a
 * JsonNode tree. Both paths fill a mutable Builder field by field and then hand it to the
 * constructor. Each public parse call opens a trace on the shared ServiceTypesProxy singleton and
 * closes it in a finally block. A failure inside a single field is logged and parsing goes on, but
 * a missing or null feedback still makes parsing fail at the end.
 */
package com.amazon.video.sdk;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.pvsonaractionservice.CustomerFeedback;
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

public class CustomerTroubleshootingFeedback {

    /**
     * Never null once constructed, because the constructor rejects a null builder value.
     */
    public final CustomerFeedback feedback;


    public CustomerTroubleshootingFeedback(final Builder builder) {
        // If builder.feedback is null, this throws NullPointerException with the message
        // "Unexpected null field: feedback", since the %s is filled with the field name.
        feedback = Preconditions.checkNotNull(builder.feedback, "Unexpected null field: %s",
             
            "feedback");
         
    }



    @Override
    public boolean equals(final Object input) {
        if (input == this) {
            return true;
        }
        if (!(input instanceof CustomerTroubleshootingFeedback)) {
            return false;
        }
        final CustomerTroubleshootingFeedback other = (CustomerTroubleshootingFeedback) input;
        // Objects.equal treats two nulls as equal, though feedback is never null here; equality
        // depends on feedback only.
        return Objects.equal(feedback, other.feedback) ;
    }

    @Override
    public int hashCode() {
         
        // Hashes a one-element array, so equal feedback values give equal hash codes, matching
        // equals.
        return Arrays.hashCode(new Object[] {
            feedback
        });
         
    }

    @Override
    public String toString() {
        // Produces text of the form CustomerTroubleshootingFeedback{feedback=...}.
        MoreObjects.ToStringHelper separator = MoreObjects.toStringHelper(CustomerTroubleshootingFeedback.this);
         
            separator.add("feedback", feedback);
         
        return separator.toString();
    }



    /**
     * A parser which can parse the CustomerTroubleshootingFeedback type.
     * @see CustomerTroubleshootingFeedback
     */
    public static class Parser extends JacksonJsonParserBase<CustomerTroubleshootingFeedback> {

        /**
         * Created once per Parser with the same mapper and reused for every nested feedback
         * object.
         */
        private final CustomerFeedback.Parser mCustomerFeedbackParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);

            mCustomerFeedbackParser = new CustomerFeedback.Parser(mapper);
        }

        @Override
        public CustomerTroubleshootingFeedback parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends this trace even when parseInternal throws, so begin and end
            // calls always come in pairs.
            final Object trackingToken = proxy.beginTrace("CustomerTroubleshootingFeedback:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trackingToken);
            }
        }

        @Override
        public CustomerTroubleshootingFeedback parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trackingToken = proxy.beginTrace("CustomerTroubleshootingFeedback:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trackingToken);
            }
        }

        private CustomerTroubleshootingFeedback parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must already have the parser positioned on the object's START_OBJECT
            // token; this method does not advance onto it.
            JsonValidator.checkEqual(
                JsonToken.START_OBJECT,
                parser.getCurrentToken(),
                parser);

            JsonToken token = parser.nextToken();

            while( JsonValidator.isInsideObject(token) ) {
                switch(token) {
                    case FIELD_NAME:
                        final String currentName = parser.getCurrentName();
                        // Moves from the field name to its value so that currentToken is the
                        // value's first token.
                        parser.nextToken();
                        final JsonToken currentToken = parser.getCurrentToken();

                        try {
                            switch (currentName) {
                                case "feedback":
                                    // A JSON null is stored as null and is rejected later by the
                                    // required-field check. If the key appears twice, the last
                                    // value wins.
                                    builder.feedback = (currentToken == JsonToken.VALUE_NULL) ? null : mCustomerFeedbackParser.parse(parser);
                                    break;
                                default:
                                    // For an object or array value, skipChildren jumps to its
                                    // matching end token, so the next nextToken lands on the
                                    // following field. For a scalar value it does nothing.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch(final JsonContractException ex) {
                            // The error is reported and swallowed, leaving builder.feedback as it
                            // was before this field, and the loop moves on to the next token.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing CustomerTroubleshootingFeedback so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    // Any other token at this level is passed over without action.
                    default:
                        break;
                }

                token = parser.nextToken();
            }

            // Runs only after the whole object has been read, so a feedback that failed to parse
            // or was null still stops construction here.
            JsonParsingUtils.checkNotNull(builder.feedback, this, "feedback");
            return new CustomerTroubleshootingFeedback(builder);
        }

        private CustomerTroubleshootingFeedback parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any fields are read.
            JsonParsingUtils.throwIfNotObject(node, "CustomerTroubleshootingFeedback");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode currentNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "feedback":
                            builder.feedback = currentNode.isNull() ? null : mCustomerFeedbackParser.parse(currentNode);
                            break;
                        // In the tree form no skipping is needed, because unknown fields are
                        // simply ignored.
                        default:
                            break;
                    }
                } catch(final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CustomerTroubleshootingFeedback so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.feedback, this, "feedback");
            return new CustomerTroubleshootingFeedback(builder);
        }

    } // end class CustomerTroubleshootingFeedback.Parser



    /**
     * Holds the field values used to construct a CustomerTroubleshootingFeedback.
     * @see CustomerTroubleshootingFeedback
     */
    public static class Builder {
         

        /**
         * Starts as null and is set only by the parser or a caller; the constructor requires it to
         * be non-null.
         */
        public CustomerFeedback feedback;
    }
}

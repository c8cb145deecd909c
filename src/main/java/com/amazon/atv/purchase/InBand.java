/*
 * Holds an immutable pair of optional identifiers, a payment method id and an authentication
 * source id, and parses it from JSON either as a tree node or from a streaming parser. Both paths
 * fill a mutable Builder and hand it to the private constructor, which wraps each value in
 * Optional. Neither field is required, so any object that passes the shape checks, even {},
 * produces an instance. A field whose string parse throws JsonContractException is reported and
 * left absent while the rest of the object is still read.
 */
package com.amazon.atv.purchase;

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

/**
 * Definition of InBand object.
 */
public class InBand {

    /**
     * Absent when the key is missing, is JSON null, or its value failed to parse;
     * authenticationSourceId follows the same rule.
     */
    public final Optional<String> paymentMethodId;

    public final Optional<String> authenticationSourceId;

   /**
    * Builder class for InBand object.
    */
    public static class Builder {
        /**
         * Both builder fields may stay null; this type has no required-field check.
         */
        public String paymentMethodId;
        
        public String authenticationSourceId;
    }

    /**
     * Constructs a new InBand object.
     * @param builder Builder instance
     */
    private InBand(final Builder builder) {
        // fromNullable turns each null into Optional.absent(), so the public fields themselves are
        // never null.
        this.paymentMethodId = Optional.fromNullable(builder.paymentMethodId);
        this.authenticationSourceId = Optional.fromNullable(builder.authenticationSourceId);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof InBand)) {
            return false;
        }

        final InBand rhs = (InBand) other;
        // Equal when both identifiers match as Optionals; for example {"paymentMethodId":"p"} and
        // {"paymentMethodId":"p","authenticationSourceId":null} parse to equal objects, since both
        // leave authenticationSourceId absent.
        return Objects.equal(paymentMethodId, rhs.paymentMethodId) && 
                Objects.equal(authenticationSourceId, rhs.authenticationSourceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, in the same order.
        return Arrays.hashCode(new Object[] {paymentMethodId, authenticationSourceId});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("paymentMethodId", paymentMethodId)
            .add("authenticationSourceId", authenticationSourceId)
            .toString();
    }

    /**
     * Jackson parser for InBand.
     */
    public static class Parser extends JacksonJsonParserBase<InBand> {
        /**
         * Both string fields share the one StringParser singleton, so the constructor has nothing
         * of its own to build.
         */
        private final SimpleParsers.StringParser mauthenticationSourceIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mpaymentMethodIdParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructs a new InBand.Parser object.
         * @param objectMapper ObjectMapper instance
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            
        }

        /**
         * Parses a JsonNode instance into a InBand instance.
         * @param node JsonNode instance
         * @return A InBand instance
         * @throws IOException
         * @throws JsonContractException
         */
        private InBand parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks that node is a JSON object before the field loop runs.
            JsonParsingUtils.throwIfNotObject(node, "InBand");
            final Builder builder = new Builder();
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                // Unknown keys reach the default case and are ignored; with a tree there is
                // nothing to skip.
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "paymentMethodId":
                            // A JSON null skips the parser and leaves the field null, which the
                            // constructor turns into absent.
                            builder.paymentMethodId = fieldNode.isNull() ? null : mpaymentMethodIdParser.parse(fieldNode);
                            break;
                        case "authenticationSourceId":
                            builder.authenticationSourceId = fieldNode.isNull() ? null : mauthenticationSourceIdParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Catches only JsonContractException, reports it with the key name and keeps
                    // reading; the field keeps its earlier value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InBand "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // No required check here: an object with no recognised keys still builds an instance
            // with both fields absent.
            return new InBand(builder);
        }

        /**
         * Parses a JsonParser instance into a InBand instance.
         * @param parser JsonParser instance
         * @return A InBand instance
         * @throws IOException
         * @throws JsonParseException
         * @throws JsonContractException
         */
        private InBand parseInternal(final JsonParser parser) throws IOException, JsonParseException, 
                JsonContractException {
            final Builder builder = new Builder();
            // The parser must be positioned on START_OBJECT on entry.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the key onto its value so the null test and the StringParser both
                    // read the value token.
                    parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "paymentMethodId":
                                builder.paymentMethodId = 
                                    parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mpaymentMethodIdParser.parse(parser);
                                break;
                            case "authenticationSourceId":
                                builder.authenticationSourceId = 
                                    parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mauthenticationSourceIdParser.parse(parser);
                                break;
                            default:
                                // Skips a nested object or array under an unknown key so its inner
                                // keys are not taken for fields of this object.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InBand "
                                + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // As in the tree path, the object ends in an instance, with unread or failed fields
            // absent.
            return new InBand(builder);
        }

        @Override
        public InBand parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The labels tell the tree path (ParseTree) from the streaming path (Parse); finally
            // closes the trace on return or exception.
            final Object trace = proxy.beginTrace("InBand:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        @Override
        public InBand parse(final JsonParser parser) throws IOException, JsonParseException, 
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("InBand:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}

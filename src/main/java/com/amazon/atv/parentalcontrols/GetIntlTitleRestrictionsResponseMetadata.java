/*
 * Turns a JSON object into an immutable holder with one optional field, customerPin, and can build
 * it from either a Jackson tree node or a streaming JsonParser. Both paths fill a mutable Builder
 * field by field, then the private constructor copies it into a final Optional, so a missing key
 * and an explicit null both end up as Optional.absent(). Each public parse call is wrapped in a
 * begin/end trace on the shared ServiceTypesProxy singleton. A customerPin value that fails to
 * parse is reported and skipped, and the rest of the object is still built.
 */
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/** <p>Metadata which returned from a GetIntlTitleRestrictions response.</p> */
public class GetIntlTitleRestrictionsResponseMetadata {
    /** Customer PIN information */
    public final Optional<IntlCustomerPinInfo> customerPin;

    /**
     * Optional.fromNullable maps a null builder field to absent, so callers test
     * customerPin.isPresent() instead of checking for null; the builder is only read here and is
     * not kept.
     */
    private GetIntlTitleRestrictionsResponseMetadata(final Builder builder) {
        customerPin = Optional.fromNullable(builder.customerPin);
    }

    /**
     * Compares only customerPin, and Objects.equal copes with either side being absent, so
     * instances parsed from {} and from {"customerPin": null} are equal because both hold absent.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetIntlTitleRestrictionsResponseMetadata)) {
            return false;
        }
        final GetIntlTitleRestrictionsResponseMetadata other = (GetIntlTitleRestrictionsResponseMetadata)obj;
        return Objects.equal(customerPin, other.customerPin);
    }

    /**
     * Hashes the same single field that equals compares, so equal instances always get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {customerPin
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper ts = MoreObjects.toStringHelper(this);
        ts.add("customerPin", customerPin);
        return ts.toString();
    }

    /** <p>Builder for the GetIntlTitleRestrictionsResponseMetadata data fields.</p> */
    public static class Builder {
        /**
         * Stays null when the key is missing; the constructor is the step that wraps it in
         * Optional.
         */
        public IntlCustomerPinInfo customerPin;
    }

    /** <p>Parser for the GetIntlTitleRestrictionsResponseMetadata data fields.</p> */
    public static class Parser extends JacksonJsonParserBase<GetIntlTitleRestrictionsResponseMetadata> {
        /**
         * Built once per parser from the same ObjectMapper and reused for every customerPin value
         * that either parse path meets.
         */
        private final IntlCustomerPinInfo.Parser mIntlCustomerPinInfoParser;

        /** <p>Constructor for the parser.</p> */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mIntlCustomerPinInfoParser = new IntlCustomerPinInfo.Parser(objectMapper);
        }

        @Override
        public GetIntlTitleRestrictionsResponseMetadata parse(final JsonParser processor) throws IOException, JsonParseException, JsonContractException {
            // The handle from beginTrace is passed back in finally, so the trace is closed whether
            // parseInternal returns or throws.
            final ServiceTypesProxy metrics = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metricsHandle = metrics.beginTrace("GetIntlTitleRestrictionsResponseMetadata:Parse");
            try {
                return parseInternal(processor);
            } finally {
                metrics.endTrace(metricsHandle);
            }
        }

        @Override
        public GetIntlTitleRestrictionsResponseMetadata parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy metrics = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same trace pattern as the streaming overload, under a separate ParseTree label so
            // tree parsing and stream parsing are recorded apart.
            final Object metricsHandle = metrics.beginTrace("GetIntlTitleRestrictionsResponseMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                metrics.endTrace(metricsHandle);
            }
        }

        /**
         * Tree path: rejects a node that is not an object, then walks every field name; unknown
         * keys fall to the default branch and are ignored with no skipping, because the tree has
         * already been fully read.
         */
        private GetIntlTitleRestrictionsResponseMetadata parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetIntlTitleRestrictionsResponseMetadata");
            final Builder rootBuilder = new Builder();
            for (final Iterator<String> fieldIter = node.fieldNames(); fieldIter.hasNext();)
            {
                final String fieldName = fieldIter.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "customerPin":
                            // A JSON null clears the field instead of being passed to the nested
                            // parser, which leads to the same absent result as a missing key.
                            if (!fieldNode.isNull()) {
                                final IntlCustomerPinInfo newValue = mIntlCustomerPinInfoParser.parse(fieldNode);
                                rootBuilder.customerPin = newValue;
                            }
                            else {
                                rootBuilder.customerPin = null;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetIntlTitleRestrictionsResponseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GetIntlTitleRestrictionsResponseMetadata(rootBuilder);
        }

        /**
         * Streaming path: the parser must already be on the object's START_OBJECT token, which
         * checkEqual checks; the loop then reads one token at a time until
         * JsonValidator.isInsideObject reports that the object has ended.
         */
        private GetIntlTitleRestrictionsResponseMetadata parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder rootBuilder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                // Only FIELD_NAME tokens start a field. After the name is read, nextToken moves
                // onto the value, so fieldToken is the value's first token.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "customerPin":
                                if (fieldToken != JsonToken.VALUE_NULL) {
                                    final IntlCustomerPinInfo newValue = mIntlCustomerPinInfoParser.parse(parser);
                                    rootBuilder.customerPin = newValue;
                                }
                                else {
                                    rootBuilder.customerPin = null;
                                }
                                break;
                            default:
                                // skipChildren moves past the whole value when an unknown key
                                // holds an object or array, so its nested keys are not taken as
                                // keys of this object; for a scalar value it leaves the parser
                                // where it is.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetIntlTitleRestrictionsResponseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new GetIntlTitleRestrictionsResponseMetadata(rootBuilder);
        }
    }
}

/*
 * Reads a JSON object into an immutable Price made of a float amount and an optional currency
 * code, and compares Prices by those two values. The nested Parser works from a streaming
 * JsonParser or from a JsonNode tree. Both paths fill a Builder and pass it to the private
 * constructor, so a Price can only be created through this parsing. The amount is a primitive and
 * so has no absent state: when the value is missing, null or rejected, it stays at 0.0f. The Offer
 * and PriceSummaries parsers use this parser for their nested price fields.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/*
 * Generic Price Type
 */
public class Price {
    public final Optional<String> currencyCode;
    /**
     * A zero here can mean a real zero price or a missing amount, and this field cannot tell the
     * two apart.
     */
    public final float value;

    /**
     * Private, so the nested Parser is the only code that can create a Price.
     */
    private Price(final Builder builder) {
        value = builder.value;
        currencyCode = Optional.fromNullable(builder.currencyCode);
    }

    @Override
    public boolean equals(Object otherObj) {
        if (otherObj == this) {
            return true;
        }

        if (!(otherObj instanceof Price)) {
            return false;
        }

        final Price otherInstance = (Price)otherObj;

        // Objects.equal boxes the float, and Float.equals compares bit patterns, so 0.0f and -0.0f
        // are unequal and NaN equals NaN, unlike with ==.
        return !Objects.equal(value, otherInstance.value)
            || !Objects.equal(currencyCode, otherInstance.currencyCode)
        ? false
            : true;
    }

    @Override
    public int hashCode() {
        // The float is boxed the same way here, so the hash agrees with equals even for -0.0f and
        // NaN.
        return Arrays.hashCode(
            new Object [] {
                value,
                currencyCode
            }
        );
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this)
            .add("value", value)
            .add("currencyCode", currencyCode);

        return toStringHelper.toString();
    }

    /**
     * value starts at 0.0f, and a Price built without a usable amount keeps that default.
     */
    public static class Builder {
        public String currencyCode;
        public float value;
    }

    /** Parser implementation for Price. */
    public static class Parser extends JacksonJsonParserBase<Price> {

        /**
         * Construct a new parser for Price.
         *
         * @param objectMapper The mapper to use to connect the two parsers.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);

            // Only the currency code needs a helper parser; the amount is read directly from the
            // token or the node.
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /** {@inheritDoc} */
        @Override
        public Price parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObj = proxy.beginTrace("Price:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceObj);
            }
        }

        /** {@inheritDoc} */
        @Override
        public Price parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObj = proxy.beginTrace("Price:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObj);
            }
        }

        /**
         * Requires the parser to be positioned on the opening brace, fills the Builder key by key
         * until JsonValidator.isInsideObject rejects the next token, and returns the Price even if
         * no key was usable.
         */
        private Price parseInternal(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Get the {
            // Since this is a field, it is likely that the start token has already been handled by the parent type.
            // But we may be getting it from an array of this object, in which case we must do this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // All fields require a FIELD NAME token, so we move to that and get the current field name.
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Steps onto the value token, which the float read below relies on.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "currencyCode":
                            builder.currencyCode = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mbasicStringParser.parse(jsonParser);
                            break;
                        case "value":
                            // A primitive cannot hold null, so null is turned into a contract
                            // failure; the catch below logs it, and value keeps 0.0f or an earlier
                            // value.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field value can't be null");
                            }
                            Preconditions.checkNotNull(jsonParser, "parser");
                            // Reads the current numeric token as a float, so 19.99 becomes 19.99f;
                            // a non-numeric token makes Jackson throw a JsonParseException, which
                            // the catch below does not handle, so the whole parse fails.
                            builder.value = jsonParser.getFloatValue();
                            break;
                        default:
                            // Skips unknown keys whole, including any nested object or array.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Logs the failed field and keeps looping, so a bad currency code does not
                    // lose a good amount, and a bad amount does not lose a good code.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        fieldName + " failed to parse when parsing Price so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing."
                        );
                }
            }
            return new Price(builder);
        }

        private Price parseInternal(final JsonNode jsonNode)
            throws IOException, JsonContractException {
            // Throws before any field is read when the node is not an object.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Price");
            final Builder builder = new Builder();

            for (final Iterator<String> iterator = jsonNode.fieldNames(); iterator.hasNext();) {
                final String elementName = iterator.next();
                final JsonNode elementValue = jsonNode.get(elementName);

                try {
                    switch (elementName) {
                        case "currencyCode":
                            builder.currencyCode = (elementValue.isNull()) ? null : mbasicStringParser.parse(elementValue);
                            break;
                        case "value":
                            // Treats null the same way as the streaming path: it becomes a
                            // contract failure, which is logged, and value keeps its default.
                            if (elementValue.isNull()) {
                                throw new JsonContractException("primitive field value can't be null");
                            }
                            Preconditions.checkNotNull(elementValue, "jsonNode");
                            // Reads the node as a double and narrows it to float, so 19.99 becomes
                            // 19.99f as in the streaming path; Jackson's doubleValue returns 0.0
                            // for a non-numeric node instead of throwing, so such a value ends as
                            // 0.0f here.
                            builder.value = (float) elementValue.doubleValue();
                            break;
                        default:
                            // Do nothing.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Logs the failed field and moves on to the next field name in the tree.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        elementName + " failed to parse when parsing Price so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing."
                        );
                }
            }
            // Builds the Price from whatever the loop collected; an object with no known keys
            // gives value 0.0f and an absent currency code.
            return new Price(builder);
        }

        // Members of Price.
        private final SimpleParsers.StringParser mbasicStringParser;
    }
}

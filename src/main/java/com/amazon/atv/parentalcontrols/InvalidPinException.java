package com.amazon.atv.parentalcontrols;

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
 * Value type holding only an optional pin. It extends no exception type, so it is never thrown.
 */
public class InvalidPinException {

    public static class Builder {

        /**
         * Null, whether missing or JSON null, becomes an absent Optional.
         */
        public String pin;
    }

    public final Optional<String> pin;

    private InvalidPinException(final InvalidPinException.Builder builder) {
        // pin is never null. A missing or JSON-null pin is represented as Optional.absent().
        this.pin = Optional.fromNullable(builder.pin);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InvalidPinException)) {
            return false;
        }
        InvalidPinException other = (InvalidPinException) o;
        return Objects.equal(this.pin, other.pin);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 + pin.hashCode(). For example, a pin hash of 0
        // yields 31.
        return Arrays.hashCode(new Object[] {pin});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // The pin itself appears in the string form, so logging this object logs the pin.
        helper.add("pin", pin);
        return helper.toString();
    }

    /** Parser related class to handle InvalidPinException */
    public static class Parser extends JacksonJsonParserBase<InvalidPinException> {

        private final SimpleParsers.StringParser pinValueParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.pinValueParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public InvalidPinException parse(final JsonNode tree)
                throws IOException, JsonContractException {
            ServiceTypesProxy impl = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object context = impl.beginTrace("InvalidPinException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                impl.endTrace(context);
            }
        }

        private InvalidPinException parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // A non-object tree fails the whole parse. A bad pin value is only reported below.
            JsonParsingUtils.throwIfNotObject(tree, "InvalidPinException");
            InvalidPinException.Builder builder = new InvalidPinException.Builder();

            // Unknown field names are ignored. A JSON-null pin leaves the Optional absent.
            Iterator<String> fieldNameIterator = tree.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String currentFieldName = fieldNameIterator.next();
                JsonNode currentTree = tree.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "pin":
                            {
                                String value = null;
                                if (!currentTree.isNull()) {
                                    value = pinValueParser.parse(currentTree);
                                }
                                builder.pin = value;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException caught) {
                    // A pin that breaks its contract is reported and dropped, and the object is
                    // still returned with an absent pin.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            caught,
                            currentFieldName
                                    + " failed to parse when parsing InvalidPinException so we may"
                                    + " drop this from the response (if field was required). Will try"
                                    + " to continue parsing.");
                }
            }

            return new InvalidPinException(builder);
        }

        @Override
        public InvalidPinException parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy impl = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object context = impl.beginTrace("InvalidPinException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                impl.endTrace(context);
            }
        }

        private InvalidPinException parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // Precondition: jp is on START_OBJECT. Reading stops when that object closes.
            InvalidPinException.Builder builder = new InvalidPinException.Builder();

            String propertyName;
            JsonToken token;

            // get the START_OBJECT token...
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // and chew through the object
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                // Values are consumed in the switch, so only field names are acted on here.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                propertyName = jp.getCurrentName();
                // Steps from the field name onto its value.
                jp.nextToken();
                JsonToken propertyToken = jp.getCurrentToken();
                try {
                    switch (propertyName) {
                        case "pin":
                            {
                                String value = null;
                                if (propertyToken != JsonToken.VALUE_NULL) {
                                    value = pinValueParser.parse(jp);
                                }
                                builder.pin = value;
                            }
                            break;
                        default:
                            // Skips an unknown field's nested object or array in full so the next
                            // token read is a field name or the end of the object.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException caught) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            caught,
                            propertyName
                                    + " failed to parse when parsing InvalidPinException so we may"
                                    + " drop this from the response (if field was required). Will try"
                                    + " to continue parsing.");
                }
            }

            // This Builder has no build() method, so the private constructor is called directly.
            return new InvalidPinException(builder);
        }
    }
}

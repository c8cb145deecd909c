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
 * Value type holding an optional message and identifier. It is created only by its Parser through
 * the private constructor.
 */
public class InvalidLinearIdentifier {

    public static class Builder {

        /**
         * Null here, whether missing or JSON null, becomes an absent Optional.
         */
        public String message;

        public String identifier;
    }

    public final Optional<String> message;

    public final Optional<String> identifier;

    /**
     * Private, so the nested Parser, filling a Builder, is the only way to create instances.
     */
    private InvalidLinearIdentifier(final InvalidLinearIdentifier.Builder builder) {
        this.message = Optional.fromNullable(builder.message);
        // fromNullable keeps both fields non-null; absence is expressed by Optional.absent().
        this.identifier = Optional.fromNullable(builder.identifier);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InvalidLinearIdentifier)) {
            return false;
        }
        InvalidLinearIdentifier other = (InvalidLinearIdentifier) o;
        // Presence and content of both fields must match. An absent message never equals a present
        // one.
        return Objects.equal(this.message, other.message)
                && Objects.equal(this.identifier, other.identifier);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[] {message, identifier});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("message", message);
        helper.add("identifier", identifier);
        return helper.toString();
    }

    /** Parser related class to handle InvalidLinearIdentifier */
    public static class Parser extends JacksonJsonParserBase<InvalidLinearIdentifier> {

        private final SimpleParsers.StringParser errorMessageParser;
        private final SimpleParsers.StringParser basicStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.errorMessageParser = SimpleParsers.StringParser.INSTANCE;
            // One shared StringParser instance serves both fields.
            this.basicStringParser = errorMessageParser;
        }

        @Override
        public InvalidLinearIdentifier parse(final JsonNode tree)
                throws IOException, JsonContractException {
            ServiceTypesProxy impl = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object context = impl.beginTrace("InvalidLinearIdentifier:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                impl.endTrace(context);
            }
        }

        private InvalidLinearIdentifier parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // A non-object tree fails the whole parse. Field-level failures below are only
            // reported.
            JsonParsingUtils.throwIfNotObject(tree, "InvalidLinearIdentifier");
            InvalidLinearIdentifier.Builder builder = new InvalidLinearIdentifier.Builder();

            // Any field order is accepted and unknown names are ignored. JSON null leaves the
            // field absent.
            Iterator<String> fieldNameIterator = tree.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String currentFieldName = fieldNameIterator.next();
                JsonNode currentTree = tree.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "message":
                            {
                                String value = null;
                                if (!currentTree.isNull()) {
                                    value = errorMessageParser.parse(currentTree);
                                }
                                builder.message = value;
                            }
                            break;
                        case "identifier":
                            {
                                String value = null;
                                if (!currentTree.isNull()) {
                                    value = basicStringParser.parse(currentTree);
                                }
                                builder.identifier = value;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException caught) {
                    // The failing field is reported and left as it was, and the rest of the object
                    // is still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            caught,
                            currentFieldName
                                    + " failed to parse when parsing InvalidLinearIdentifier so we"
                                    + " may drop this from the response (if field was required). Will"
                                    + " try to continue parsing.");
                }
            }

            return new InvalidLinearIdentifier(builder);
        }

        @Override
        public InvalidLinearIdentifier parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy impl = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object context = impl.beginTrace("InvalidLinearIdentifier:Parse");
            try {
                return parseInternal(jp);
            } finally {
                impl.endTrace(context);
            }
        }

        private InvalidLinearIdentifier parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // Precondition: jp is positioned on START_OBJECT. Reading continues until that object
            // closes.
            InvalidLinearIdentifier.Builder builder = new InvalidLinearIdentifier.Builder();

            String propertyName;
            JsonToken token;

            // get the START_OBJECT token...
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // and chew through the object
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                // Anything other than a field name is passed over, because values are consumed
                // within the switch.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                propertyName = jp.getCurrentName();
                // Advances from the name to its value before the null check and the parse.
                jp.nextToken();
                JsonToken propertyToken = jp.getCurrentToken();
                try {
                    switch (propertyName) {
                        case "message":
                            {
                                String value = null;
                                if (propertyToken != JsonToken.VALUE_NULL) {
                                    value = errorMessageParser.parse(jp);
                                }
                                builder.message = value;
                            }
                            break;
                        case "identifier":
                            {
                                String value = null;
                                if (propertyToken != JsonToken.VALUE_NULL) {
                                    value = basicStringParser.parse(jp);
                                }
                                builder.identifier = value;
                            }
                            break;
                        default:
                            // An unknown field's nested object or array is skipped whole so the
                            // loop stays in step. A scalar needs no skipping.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException caught) {
                    // With repeated keys, the last value that parses wins. A failing one leaves
                    // the earlier value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            caught,
                            propertyName
                                    + " failed to parse when parsing InvalidLinearIdentifier so we"
                                    + " may drop this from the response (if field was required). Will"
                                    + " try to continue parsing.");
                }
            }

            // Built directly with the private constructor, since this Builder has no build()
            // method.
            return new InvalidLinearIdentifier(builder);
        }
    }
}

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
 * Error body that adds an optional identifier to the fields kept by NonRetryableException.
 * Instances come from Builder.build(), which the Parser uses.
 */
public class InvalidGeoTokenException extends NonRetryableException {

    public static class Builder extends NonRetryableException.Builder {

        /**
         * Stays null when the field is missing or is JSON null. build() turns that into an absent
         * Optional.
         */
        public String identifier;

        /**
         * @return A new {@link
         *     com.amazon.atv.parentalcontrols.InvalidGeoTokenException}.
         */
        public InvalidGeoTokenException build() {
            return new InvalidGeoTokenException(this);
        }
    }

    public final Optional<String> identifier;

    private InvalidGeoTokenException(final InvalidGeoTokenException.Builder builder) {
        super(builder);
        // fromNullable maps a null builder field to absent, so identifier itself is never null.
        this.identifier = Optional.fromNullable(builder.identifier);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InvalidGeoTokenException)) {
            return false;
        }
        InvalidGeoTokenException other = (InvalidGeoTokenException) o;
        // The parent's fields count too. Two errors with the same identifier but different
        // messages are not equal.
        return super.equals(o) && Objects.equal(this.identifier, other.identifier);
    }

    @Override
    public int hashCode() {
        // super.hashCode() is mixed in to stay consistent with equals, which also compares the
        // parent's fields.
        return Arrays.hashCode(new Object[] {super.hashCode(), identifier});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("identifier", identifier);
        return helper.toString();
    }

    /** Parser related class to handle InvalidGeoTokenException */
    public static class Parser extends JacksonJsonParserBase<InvalidGeoTokenException> {

        private final SimpleParsers.StringParser basicStringParser;
        private final SimpleParsers.StringParser errorMessageParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.basicStringParser = SimpleParsers.StringParser.INSTANCE;
            // Both fields hold the same shared StringParser instance, so message and identifier
            // are read the same way.
            this.errorMessageParser = this.basicStringParser;
        }

        @Override
        public InvalidGeoTokenException parse(final JsonNode tree)
                throws IOException, JsonContractException {
            ServiceTypesProxy impl = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even when parsing throws.
            Object context = impl.beginTrace("InvalidGeoTokenException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                impl.endTrace(context);
            }
        }

        private InvalidGeoTokenException parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // A non-object tree fails the whole parse here. Bad field values below are only
            // reported.
            JsonParsingUtils.throwIfNotObject(tree, "InvalidGeoTokenException");
            InvalidGeoTokenException.Builder builder = new InvalidGeoTokenException.Builder();

            Iterator<String> fieldNameIterator = tree.fieldNames();
            // Fields may come in any order and unknown names are ignored. A JSON null stores null,
            // which leaves that Optional absent.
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
                    // A value that breaks its contract is reported and parsing goes on. Its
                    // builder field keeps whatever it held before, so a missing required field
                    // shows up only as an absent Optional.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            caught,
                            currentFieldName
                                    + " failed to parse when parsing InvalidGeoTokenException so we may"
                                    + " drop this from the response (if field was required). Will try to continue"
                                    + " parsing.");
                }
            }

            return builder.build();
        }

        @Override
        public InvalidGeoTokenException parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy impl = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object context = impl.beginTrace("InvalidGeoTokenException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                impl.endTrace(context);
            }
        }

        private InvalidGeoTokenException parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // Precondition: jp must already sit on the object's START_OBJECT token. The loop reads
            // from there through the end of that object.
            InvalidGeoTokenException.Builder builder = new InvalidGeoTokenException.Builder();

            String propertyName;
            JsonToken token;

            // get the START_OBJECT token...
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // and chew through the object
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                // Only field names start work here, because each value is consumed inside the
                // switch.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                propertyName = jp.getCurrentName();
                // Moves onto the value, so propertyToken and the string parsers see the value and
                // not the name.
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
                            // Consumes a whole nested object or array of an unknown field so the
                            // loop resumes at the next field name. For a scalar value it does
                            // nothing.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException caught) {
                    // A repeated key overwrites the earlier value, unless the later one fails to
                    // parse, in which case the earlier value stays.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            caught,
                            propertyName
                                    + " failed to parse when parsing InvalidGeoTokenException so we may"
                                    + " drop this from the response (if field was required). Will try to continue"
                                    + " parsing.");
                }
            }

            return builder.build();
        }
    }
}

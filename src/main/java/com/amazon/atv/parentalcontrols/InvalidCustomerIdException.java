/*
 * Models the error raised when a customer id is rejected, as a NonRetryableException that also
 * carries the rejected id, and reads both from JSON. Parser fills a Builder that extends the
 * parent's, so it holds the inherited message next to customerId. build() hands that Builder to
 * the constructor, which passes it to the parent and wraps customerId in an Optional. The
 * streaming path runs a first switch for message and jumps to the next field, then a second switch
 * for customerId and unknown keys; the tree path handles both names in one switch. Each entry
 * point is wrapped in a begin/end trace pair.
 */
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
 * Exception that is thrown if input CustomerId is invalid.
 */
public class InvalidCustomerIdException extends NonRetryableException {

    /**
     * The customerId that was rejected, if present.
     */
    public final Optional<String> customerId;

    public InvalidCustomerIdException(final Builder builder) {
        super(builder);
        // A null builder field, from an omitted or null customerId, becomes an absent Optional.
        this.customerId = Optional.fromNullable(builder.customerId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof InvalidCustomerIdException)) {
            return false;
        }

        final InvalidCustomerIdException other = (InvalidCustomerIdException) obj;
        // Parent equality is checked first and short-circuits. customerId compares by Optional
        // equality, so two absent ids match.
        return super.equals(obj) && Objects.equal(this.customerId, other.customerId);
    }

    @Override
    public int hashCode() {
        // Example: the array {parentHash, customerId} hashes to 31 * (31 + parentHash) +
        // customerId.hashCode(), so both parent state and the id feed the result.
        return Arrays.hashCode(new Object[]{super.hashCode(), customerId});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Only customerId is added; the inherited message is not shown.
        helper.add("customerId", customerId);
        return helper.toString();
    }

    /**
     * A mutable builder for an invalidcustomeridexception object.
     */
    public static class Builder extends NonRetryableException.Builder {
        /**
         * Stays null unless set, which the constructor turns into an absent Optional.
         */
        public String customerId;

        public InvalidCustomerIdException build() {
            return new InvalidCustomerIdException(this);
        }
    }

    /**
     * A parser for an invalidcustomeridexception object.
     */
    public static class Parser extends JacksonJsonParserBase<InvalidCustomerIdException> {

        /**
         * Both field parsers are the same shared StringParser.INSTANCE, one used for customerId
         * and the other for message.
         */
        private final SimpleParsers.StringParser mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper dataMapper) {
            super(dataMapper);
        }

        private InvalidCustomerIdException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the streaming parser to sit on START_OBJECT before the first nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }

                // skip non-field tokens
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                // loop initialization
                final String fieldName = parser.getCurrentName();
                // Advances onto the value so the null checks and string parsers start at the value
                // token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                // Catching per field means a contract failure in message or customerId loses only
                // that value. IOException and JsonParseException still end the parse.
                try {
                    // deal with the preamble fields for parent class nonretryableexception
                    switch (fieldName) {
                        // message belongs to the parent builder. After it is read, the continue
                        // restarts the while loop and skips the second switch, so message is not
                        // also skipped there as unknown.
                        case "message": {
                            if (currentToken == JsonToken.VALUE_NULL) {
                                builder.message = null;
                            } else {
                                builder.message = merrorMessageParser.parse(parser);
                            }
                            continue; // NOPMD: not restructuring, we can jump directly to the next token in the loop
                        }
                        default:
                            // not a preamble field, let fall through to our specific fields
                    }

                    // deal with the fields in the object schema
                    switch (fieldName) {
                        case "customerId": {
                            if (currentToken == JsonToken.VALUE_NULL) {
                                // An explicit null overwrites any earlier value, so for a repeated
                                // key the last occurrence wins.
                                builder.customerId = null;
                            } else {
                                builder.customerId = mlegacyCustomerIdParser.parse(parser);
                            }
                            break;
                        }
                        // skipChildren consumes a nested object or array entirely so the loop
                        // resumes at the next field name; scalars need nothing.
                        default: {
                            // unknown fields are skipped
                            parser.skipChildren();
                            break;
                        }
                    }
                } catch (final JsonContractException ex) {
                    // report the failed field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing InvalidCustomerIdException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        private InvalidCustomerIdException parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // This call sits outside the per-field catch, so a non-object root fails the whole
            // parse.
            JsonParsingUtils.throwIfNotObject(rootNode, "InvalidCustomerIdException");
            final Builder builder = new Builder();
            final Iterator<String> fields = rootNode.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                final JsonNode currentNode = rootNode.get(fieldName);
                try {
                    // The tree switch handles the parent's field and this class's field together,
                    // because ignoring unknown names needs no token skipping and no jump.
                    switch (fieldName) {
                        case "message": {
                            if (currentNode.isNull()) {
                                builder.message = null;
                            } else {
                                builder.message = merrorMessageParser.parse(currentNode);
                            }
                            break;
                        }
                        case "customerId": {
                            if (currentNode.isNull()) {
                                builder.customerId = null;
                            } else {
                                builder.customerId = mlegacyCustomerIdParser.parse(currentNode);
                            }
                            break;
                        }
                        default:
                            // unknown fields are ignored
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // report the failed field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing InvalidCustomerIdException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        public InvalidCustomerIdException parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace even when parseInternal throws.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InvalidCustomerIdException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        @Override
        public InvalidCustomerIdException parse(final JsonNode rootNode) throws IOException, JsonContractException {
            // Same trace pairing, under its own ParseTree label.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InvalidCustomerIdException:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }
    }
}

/*
 * Reads an error payload given as a JSON object into an UnknownCustomerException, a
 * NonRetryableException that also carries an optional customerId. Parser has a tree-node path and
 * a streaming path, each run inside a trace. Both copy the message and customerId strings into a
 * Builder, report and skip any field that fails, and finish with Builder.build(). No field is
 * checked as required here: either key may be absent or null and an exception object is still
 * produced.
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
import java.util.Iterator;

public class UnknownCustomerException extends NonRetryableException {

    public static class Parser extends JacksonJsonParserBase<UnknownCustomerException> {

        /**
         * Both fields point at the same shared StringParser.INSTANCE.
         */
        private final SimpleParsers.StringParser mlegacyCustomerIdParser;
        private final SimpleParsers.StringParser merrorMessageParser;

        public Parser(final ObjectMapper om) {
            super(om);
            mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public UnknownCustomerException parse(final JsonNode node) throws IOException, JsonContractException {
            // endTrace in finally closes the trace handle even when parseInternal throws.
            final Object t = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UnknownCustomerException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(t);
            }
        }

        private UnknownCustomerException parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks that the node is a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "UnknownCustomerException");
            final Builder bldr = new Builder();
            final Iterator<String> it = node.fieldNames();

            while (it.hasNext()) {
                final String name = it.next();
                final JsonNode child = node.get(name);

                try {
                    // message goes into the Builder's message field, which is not declared in this
                    // file's Builder, and customerId into this Builder's own field. Other keys are
                    // ignored.
                    switch (name) {
                            case "message":
                                bldr.message = child.isNull() ? null : merrorMessageParser.parse(child);
                                break;
                            case "customerId":
                                bldr.customerId = child.isNull() ? null : mlegacyCustomerIdParser.parse(child);
                                break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failing field and continues with the next key; the field stays
                    // null.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing UnknownCustomerException so we may drop "
                            + "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // No required-field checks come before build(), so for example {} yields an instance
            // with an absent customerId.
            return bldr.build();
        }

        @Override
        public UnknownCustomerException parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final Object t = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UnknownCustomerException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(t);
            }
        }

        private UnknownCustomerException parseInternal(final JsonParser jp) throws IOException, JsonParseException, 
                JsonContractException {
            final Builder bldr = new Builder();

            // The parser must already sit on START_OBJECT; this is verified before the first
            // nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = null;
            // Walks tokens until the object ends and acts only on FIELD_NAME tokens.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken current = jp.getCurrentToken();

                    try {
                        switch (name) {
                            case "message":
                                bldr.message = current == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jp);
                                break;
                            case "customerId":
                                bldr.customerId = current == JsonToken.VALUE_NULL ? null : mlegacyCustomerIdParser.parse(jp);
                                break;
                            default:
                                // Steps over an unknown key's value, nested object or array
                                // included, so the loop resumes at the next key.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing UnknownCustomerException so we may drop "
                                + "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return bldr.build();
        }

    }

    /**
     * Customer ID that was not found.
     */
    public final Optional<String> customerId;

    /**
     * Hands the Builder, with any message set by the parser, to the base constructor. Then it
     * wraps customerId so that null becomes Optional.absent().
     */
    private UnknownCustomerException(final Builder bldr) {
        super(bldr);
        this.customerId = Optional.fromNullable(bldr.customerId);
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof UnknownCustomerException)) {
            return false;
        }
        final UnknownCustomerException that = (UnknownCustomerException) object;
        // True only when super.equals(object) holds and the two customerId Optionals are equal.
        return super.equals(object)
            && Objects.equal(this.customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 1;
        // Mixes the base hash in before customerId, the same state that equals compares.
        hash = hash * prime + super.hashCode();
        hash = hash * prime + customerId.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Only customerId is listed in the string.
        return MoreObjects.toStringHelper(this)
            .add("customerId", customerId)
            .toString();
    }

    public static class Builder extends NonRetryableException.Builder {
        public String customerId;

        /**
         * The way code outside this class creates an instance, since the constructor is private.
         */
        public UnknownCustomerException build() {
            return new UnknownCustomerException(this);
        }
    }

}

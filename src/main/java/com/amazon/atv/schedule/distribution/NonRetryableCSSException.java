/*
 * Represents an error whose state is held entirely by its CSSException base, read from a JSON
 * object in which only the message key is used. The nested Parser accepts either a Jackson
 * JsonNode tree or a streaming JsonParser. It fills an empty Builder subclass of
 * CSSException.Builder and passes it to the constructor, which hands it straight to the base
 * class. equals and hashCode defer to the base class, and toString shows only the class name. Each
 * public parse is bracketed by a ServiceTypesProxy trace that is ended in a finally block.
 */
package com.amazon.atv.schedule.distribution;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class NonRetryableCSSException extends CSSException {

    /**
     * Adds no fields of its own, so all state comes from the base constructor reading the
     * inherited Builder.
     */
    public NonRetryableCSSException(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // The instanceof check means that a base CSSException, or any other subclass, never equals
        // an instance of this class when compared from this side.
        if (!(o instanceof NonRetryableCSSException)) {
            return false;
        }

        final NonRetryableCSSException data = (NonRetryableCSSException)o;
        // Once the type matches, equality is whatever the base class decides.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 + super.hashCode(). For example, a base hash
        // of 5 yields 36, and this value is consistent with equals because it depends only on the
        // base hash.
        return Arrays.hashCode(new Object[] { super.hashCode() });
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the result is just the simple class name with
        // empty braces, "NonRetryableCSSException{}", and the message is not included.
        final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this);
        return sb.toString();
    }

    public static class Parser extends JacksonJsonParserBase<NonRetryableCSSException> {

        /**
         * Set to the shared StringParser.INSTANCE in the constructor. It is used only for the
         * message key.
         */
        private final SimpleParsers.StringParser mErrorMessageParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mErrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Throws via throwIfNotObject when the tree is not an object. Only message is read, and
         * all other keys are ignored.
         */
        private NonRetryableCSSException parseInternal(final JsonNode jsonTree) throws IOException,
                                                                                       JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonTree, "NonRetryableCSSException");
            final NonRetryableCSSException.Builder builder = new NonRetryableCSSException.Builder();
            for (final Iterator<String> iterator = jsonTree.fieldNames(); iterator.hasNext();) {
                final String name = iterator.next();
                final JsonNode jsonNode = jsonTree.get(name);
                try {
                    switch (name) {
                        case "message":
                            // message is the inherited Builder field. A JSON null leaves it null,
                            // and no parse is attempted.
                            builder.message = jsonNode.isNull() ? null : mErrorMessageParser.parse(jsonNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing"
                            + " NonRetryableCSSException so we may drop this from the response (if field was required)"
                            + ". Will try to continue parsing.");
                }
            }
            return new NonRetryableCSSException(builder);
        }

        @Override
        public NonRetryableCSSException parse(final JsonParser jp) throws IOException, JsonParseException,
                                                                      JsonContractException {
            // The trace opened here is closed in the finally block, whether parseInternal returns
            // normally or throws.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NonRetryableCSSException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public NonRetryableCSSException parse(final JsonNode jsonTree) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NonRetryableCSSException:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        private NonRetryableCSSException parseInternal(final JsonParser jp) throws IOException, JsonParseException,
                                                                                   JsonContractException {
            final NonRetryableCSSException.Builder builder = new NonRetryableCSSException.Builder();
            // Requires the stream to sit on START_OBJECT, so the caller must already have advanced
            // to the object's opening token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken event = jp.nextToken(); JsonValidator.isInsideObject(event); event = jp.nextToken()) {
                switch (event) {
                    case FIELD_NAME:
                        final String name = jp.getCurrentName();
                        // Moves from the key to its value, so the null test and the string parser
                        // both look at the value token.
                        jp.nextToken();
                        final JsonToken valueToken = jp.getCurrentToken();
                        try {
                            switch (name) {
                                case "message":
                                    builder.message = valueToken == JsonToken.VALUE_NULL ?
                                            null : mErrorMessageParser.parse(jp);
                                    break;
                                default:
                                    // Any key other than message has its nested content skipped in
                                    // full, so the loop sees only this object's own fields.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name
                                    + " failed to parse when parsing"
                                    + " NonRetryableCSSException so we may drop this from"
                                    + " the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                }
            }

            return new NonRetryableCSSException(builder);
        }
    }

    /**
     * Has no members of its own. It exists so the Parser and constructor can use a Builder typed
     * to this exception while filling the inherited fields.
     */
    public static class Builder extends CSSException.Builder {
    }
}

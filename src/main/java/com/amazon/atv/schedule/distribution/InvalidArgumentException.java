/*
 * Defines a NonRetryableCSSException subtype without fields of its own and reads it from JSON. The
 * Parser writes the optional message into the Builder's inherited message field, and build()
 * passes the Builder to the constructor and on to the superclass. Two public parse overloads, one
 * streaming and one tree-based, each trace a call to their own parseInternal. That method walks
 * the object's fields, keeps only message, and builds the result.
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

import javax.annotation.Nonnull;

public class InvalidArgumentException extends NonRetryableCSSException {

    public InvalidArgumentException(final @Nonnull Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        // Null or any other class, even InvalidAiringIdException with the same message, fails here
        // before the superclass comparison.
        if (!(other instanceof InvalidArgumentException)) {
            return false;
        }
        final InvalidArgumentException otherObject = (InvalidArgumentException)other;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Yields 31 plus the superclass hash; for instance, a super.hashCode() of 0 gives 31*1 + 0
        // = 31. Because equals also defers to the superclass, equal objects get equal hashes.
        return Arrays.hashCode(new Object[] {
                super.hashCode()
        });
    }

    @Override
    public String toString() {
        // No values are added, so the text is only InvalidArgumentException{}.
        return MoreObjects.toStringHelper(this)
                          .toString();
    }

    /**
     * The Parser fills the inherited message field of this Builder directly and then calls
     * build().
     */
    public static class Builder extends NonRetryableCSSException.Builder {

        public Builder() {
        }

        public InvalidArgumentException build() {
            return new InvalidArgumentException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<InvalidArgumentException> {

        public Parser(final @Nonnull ObjectMapper jsonMapper) {
            super(jsonMapper);
        }

        /**
         * Handles only the message value, and only after the caller has ruled out JSON null.
         */
        private final SimpleParsers.StringParser mErrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        @Override
        @Nonnull
        public InvalidArgumentException parse(final @Nonnull JsonParser input) throws java.io.IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so a parse that throws still closes its trace; ":Parse"
            // marks the streaming path.
            Object nativeTrace = proxy.beginTrace("InvalidArgumentException:Parse");
            try {
                return parseInternal(input);
            } finally {
                proxy.endTrace(nativeTrace);
            }
        }

        @Override
        @Nonnull
        public InvalidArgumentException parse(final @Nonnull JsonNode input) throws java.io.IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path uses the same pairing under ":ParseTree", which keeps its traces apart
            // from streaming ones.
            Object nativeTrace = proxy.beginTrace("InvalidArgumentException:ParseTree");
            try {
                return parseInternal(input);
            } finally {
                proxy.endTrace(nativeTrace);
            }
        }

        private InvalidArgumentException parseInternal(final @Nonnull JsonNode input) throws IOException, JsonContractException {
            // Rejects input that is not a JSON object before any parsing begins.
            JsonParsingUtils.throwIfNotObject(input, "InvalidArgumentException");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = input.fieldNames();
            while(fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Walks every field name of the node. Unrecognised names reach the default case
                // and are ignored, and tree input needs no skip.
                final JsonNode value = input.get(fieldName);

                try {
                    switch(fieldName) {
                        case "message":
                            // A null or missing message leaves the field null. For example, {}
                            // yields an exception with no message.
                            builder.message = value.isNull() ? null : mErrorMessageParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch(final JsonContractException e) {
                    // A failed field is reported with its name through the proxy and then skipped,
                    // so one bad value does not stop the parse; IOException is not handled here.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InvalidArgumentException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        private InvalidArgumentException parseInternal(final @Nonnull JsonParser input) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must be sitting on START_OBJECT when this method is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, input.getCurrentToken(), input);

            // Reads the next token on each pass and stops once isInsideObject no longer accepts
            // it.
            while(JsonValidator.isInsideObject(input.nextToken())) {
                // Tokens other than FIELD_NAME are passed over without action.
                if(input.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = input.getCurrentName();
                // Steps from the field name onto its value before the switch reads it.
                input.nextToken();
                final JsonToken value = input.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "message":
                            // Because null is detected from the token, VALUE_NULL never reaches
                            // the string parser.
                            builder.message = value == JsonToken.VALUE_NULL ? null : mErrorMessageParser.parse(input);
                            break;
                        default:
                            // Consumes any nested object or array under an unknown field, so the
                            // next loop pass resumes at this object's level.
                            input.skipChildren();
                            break;
                    }
                } catch(final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InvalidArgumentException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }
}

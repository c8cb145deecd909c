/*
 * Models a token reply with two optional strings, a message and a token, and parses it from JSON
 * through either a streaming Jackson parser or a JsonNode tree. Each path copies the recognised
 * string fields into a mutable Builder, then hands it to the private constructor, which turns each
 * null into an absent Optional. Unknown fields are ignored. A field that fails its string contract
 * is reported and left unset, while the other field still parses.
 */
package com.amazon.atvplaybackresource;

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
 * Flash Access Token
 */
public class FlashAccessToken {

    /**
     * Absent when "message" was missing, sent as null or rejected by the string parser.
     */
    public final Optional<String> message;

    /**
     * Filled from the "token" key by the same rule as message; the two are independent, so either
     * can be present alone.
     */
    public final Optional<String> token;

    /**
     * Only the nested Parser can call this, so every instance comes from a Builder filled during
     * parsing.
     */
    private FlashAccessToken(final Builder builder) {
        message = Optional.fromNullable(builder.message);
        token = Optional.fromNullable(builder.token);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FlashAccessToken)) {
            return false;
        }
        final FlashAccessToken rhs = (FlashAccessToken) obj;
        // Both Optionals must match, so a reply carrying only a message never equals one carrying
        // only a token.
        return Objects.equal(message, rhs.message) && Objects.equal(token, rhs.token);
    }

    @Override
    public int hashCode() {
        // Feeds the same two fields that equals compares, so equal objects always produce equal
        // hashes.
        return Arrays.hashCode(new Object[]
        {
                message, token,
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("message", message);
        helper.add("token", token);
        return helper.toString();
    }

    /**
     * Fields stay null when their key is absent or sent as JSON null.
     */
    public static class Builder {
        public String message;
        public String token;
    }

    public static class Parser extends JacksonJsonParserBase<FlashAccessToken> {

        /**
         * Both field parsers hold the same shared string parser instance.
         */
        private final SimpleParsers.StringParser messageParser;

        private final SimpleParsers.StringParser tokenParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            messageParser = SimpleParsers.StringParser.INSTANCE;
            tokenParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public FlashAccessToken parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // This local token is only the trace handle, not the JSON token field; the trace is
            // ended in finally even when parsing fails.
            final Object token = serviceTypesProxy.beginTrace("FlashAccessToken:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public FlashAccessToken parse(final JsonNode root) throws IOException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("FlashAccessToken:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        private FlashAccessToken parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // Any root that is not an object fails here before a builder exists.
            JsonParsingUtils.throwIfNotObject(root, "FlashAccessToken");

            final Builder builder = new Builder();
            // Visits each field name once; names other than "message" and "token" reach default
            // and are dropped.
            for (final Iterator<String> fields = root.fieldNames(); fields.hasNext();) {
                final String fieldName = fields.next();
                final JsonNode child = root.get(fieldName);

                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = child.isNull() ? null : messageParser.parse(child);
                            break;
                        case "token":
                            // Example: {"message":"ok","token":null} gives message "ok" and an
                            // absent token.
                            builder.token = child.isNull() ? null : tokenParser.parse(child);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Catching only contract exceptions lets one bad field be dropped while the
                    // other still parses.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing "
                            + "FlashAccessToken so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            return new FlashAccessToken(builder);
        }

        private FlashAccessToken parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the stream must be positioned on this object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;
            // Loops until the helper reports the object has ended; stray non-name tokens are
            // passed over by the check below.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    // We are expecting field, so if we got something else, continue.
                    continue;
                }
                final String field = jp.getCurrentName();
                // Moves onto the value so the null test and the parsers read the value rather than
                // the name.
                jp.nextToken();
                token = jp.getCurrentToken();

                try {
                    switch (field) {
                        case "message":
                            builder.message = token == JsonToken.VALUE_NULL ? null : messageParser.parse(jp);
                            break;
                        case "token":
                            // If a key repeats, the later value overwrites the earlier one.
                            builder.token = token == JsonToken.VALUE_NULL ? null : tokenParser.parse(jp);
                            break;
                        default:
                            // Consumes an unknown value whole, nested containers included, so
                            // their inner keys are not taken as this object's fields.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing "
                            + "FlashAccessToken so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            // Keys never seen keep a null builder field and become absent here.
            return new FlashAccessToken(builder);
        }
    }
}

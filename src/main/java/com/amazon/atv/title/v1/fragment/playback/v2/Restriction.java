/*
 * Holds a restriction read from JSON as two optional strings, a reason and a type. The nested
 * Parser accepts either a streaming JsonParser or a JsonNode tree, copies the recognised fields
 * into a mutable Builder and passes it to the private constructor, which wraps each value in
 * Optional. There is no required field, so an empty JSON object yields a Restriction with both
 * fields absent. Each parse runs inside a ServiceTypesProxy trace, and a field that fails to parse
 * is reported and left unset.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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

public class Restriction {

    /**
     * The reason for this restriction
     */
    public final Optional<String> reason;
    /**
     * The type of restriction
     */
    public final Optional<String> type;

    /**
     * Null builder values become Optional.absent(); nothing is rejected here.
     */
    private Restriction(Builder builder) {
        this.reason = Optional.fromNullable(builder.reason);
        this.type = Optional.fromNullable(builder.type);
    }

    @Override
    public boolean equals(Object o) {
        if(o == this){
            return true;
        }
        if(!(o instanceof Restriction)) {
            return false;
        }

        Restriction lhs = this;
        Restriction rhs = (Restriction) o;

        // Both fields are Optional, so absent matches absent and present values are compared by
        // string equality.
        return Objects.equal(lhs.reason, rhs.reason) &&
            Objects.equal(lhs.type, rhs.type);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping hash codes consistent with equality.
        return Arrays.hashCode(new Object[] {
                reason,
                type,
         });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("reason", reason)
            .add("type", type)
            .toString();
    }

    /**
     * Mutable holder written by parseInternal and read once by the constructor.
     */
    public static class Builder {
        public String reason;
        public String type;
    }

    public static class Parser extends JacksonJsonParserBase<Restriction> {
        /**
         * Both fields are plain strings and share this one parser instance.
         */
        private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public Restriction parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so the trace started here is closed even when parsing
            // throws.
            final Object response = serviceTypesProxy.beginTrace("Restriction:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(response);
            }
        }

        @Override
        public Restriction parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object response = serviceTypesProxy.beginTrace("Restriction:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(response);
            }
        }

        private Restriction parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must position jp on START_OBJECT; reading stops once isInsideObject
            // reports false for the next token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves onto the value token that the string parser or skipChildren expects.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "reason":
                        // An explicit JSON null leaves reason null and therefore absent; a later
                        // duplicate key replaces an earlier value.
                        builder.reason = fieldToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(jp);
                        break;

                    case "type":
                        builder.type = fieldToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(jp);
                        break;

                    default:
                        // Unknown object or array values are skipped whole; a scalar needs no
                        // skipping.
                        jp.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Restriction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // With no required field there is no null check, so {} or an object whose fields all
            // failed still produces a Restriction.
            return new Restriction(builder);
        }

        private Restriction parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a non-object node first, naming Restriction as the expected type.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Restriction");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = jsonNode.get(fieldName);
                try {
                    // Values are separate nodes, so the default case can ignore unknown fields
                    // without moving any cursor.
                    switch (fieldName) {
                    case "reason":
                        builder.reason = node.isNull() ? null : mbasicStringParser.parse(node);
                        break;

                    case "type":
                        builder.type = node.isNull() ? null : mbasicStringParser.parse(node);
                        break;

                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Restriction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Restriction(builder);
        }
    }
}

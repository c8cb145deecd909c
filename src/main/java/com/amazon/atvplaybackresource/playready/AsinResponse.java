/*
 * Turns a JSON object into an immutable AsinResponse whose five fields are each wrapped in
 * Optional. A field is absent when its key is missing, explicitly null, or fails to parse. The
 * nested Parser has two entry points: one reads a streaming JsonParser already positioned on
 * START_OBJECT, the other walks a built JsonNode tree. Each entry point opens a trace span, fills
 * a fresh mutable Builder field by field, and hands it to the private constructor. A contract
 * failure in one field is reported and skipped rather than aborting the object, so callers must
 * treat every field as possibly absent.
 */
package com.amazon.atvplaybackresource.playready;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class AsinResponse {
    public final Optional<String> playReadyKeyId;
    public final Optional<String> secretServiceKeyId;
    public final Optional<String> asin;
    public final Optional<String> message;
    public final Optional<StatusCode> statusCode;

    /**
     * Each builder field goes through Optional.fromNullable, so any builder field left null
     * becomes Optional.absent(). The builder is read only once, here; assigning its fields
     * afterwards does not change this instance.
     */
    private AsinResponse(final Builder builder) {
        this.playReadyKeyId = Optional.fromNullable(builder.playReadyKeyId);
        this.secretServiceKeyId = Optional.fromNullable(builder.secretServiceKeyId);
        this.asin = Optional.fromNullable(builder.asin);
        this.message = Optional.fromNullable(builder.message);
        this.statusCode = Optional.fromNullable(builder.statusCode);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AsinResponse)) {
            return false;
        }

        final AsinResponse other = (AsinResponse) obj;

        // Compares the Optional wrappers, so two absent fields are equal and a present value only
        // equals the same present value. This must stay in step with hashCode, which hashes the
        // same five fields.
        return Objects.equal(playReadyKeyId, other.playReadyKeyId) &&
                Objects.equal(secretServiceKeyId, other.secretServiceKeyId) &&
                Objects.equal(asin, other.asin) &&
                Objects.equal(message, other.message) &&
                Objects.equal(statusCode, other.statusCode);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects hash equally; a new
        // field has to be added in both places.
        return Arrays.hashCode(new Object[]{playReadyKeyId, secretServiceKeyId, asin, message, statusCode});
    }

    @Override
    public String toString() {
        // Fields print as their Optional wrappers, for example Optional.absent() for a missing
        // asin, not as bare values.
        final MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);

        builder.add("playReadyKeyId", playReadyKeyId);
        builder.add("secretServiceKeyId", secretServiceKeyId);
        builder.add("asin", asin);
        builder.add("message", message);
        builder.add("statusCode", statusCode);

        return builder.toString();
    }

    /**
     * Mutable holder that only the Parser fills; any field never assigned stays null and comes out
     * absent in the built response.
     */
    public static class Builder {
        public String playReadyKeyId;
        public String secretServiceKeyId;
        public String asin;
        public String message;
        public StatusCode statusCode;
    }

    public static class Parser extends JacksonJsonParserBase<AsinResponse> {
        /**
         * The four string parsers all refer to the shared StringParser.INSTANCE; only the
         * StatusCode enum parser is created per Parser instance.
         */
        private final EnumParser<StatusCode> statusCodeParser = new EnumParser<>(StatusCode.class);
        private final SimpleParsers.StringParser playReadyKeyIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser secretServiceKeyIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser asinParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser messageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public AsinResponse parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesHelper = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The span is ended in finally, so it closes even when parseInternal throws
            // IOException or JsonContractException.
            Object traceToken = serviceTypesHelper.beginTrace("AsinResponse:Parse");
            try {
                return parseInternal(p);
            } finally {
                serviceTypesHelper.endTrace(traceToken);
            }
        }

        @Override
        public AsinResponse parse(final JsonNode n) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesHelper = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = serviceTypesHelper.beginTrace("AsinResponse:ParseTree");
            try {
                return parseInternal(n);
            } finally {
                serviceTypesHelper.endTrace(traceToken);
            }
        }

        private AsinResponse parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller has already advanced the parser onto the opening brace, and
            // the loop starts from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);

            // Runs until isInsideObject reports the end of this object; any token that is not a
            // field name is passed over, so each body run starts at a key.
            for (JsonToken tok = p.nextToken(); JsonValidator.isInsideObject(tok); tok = p.nextToken()) {
                if (tok != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = p.getCurrentName();

                // Steps onto the value so both the null check and the field parser see the value
                // token rather than the key.
                p.nextToken();
                final JsonToken propertyValueToken = p.getCurrentToken();

                try {
                    switch (name) {
                        case "playReadyKeyId":
                            // An explicit JSON null stores null, so {"asin": null} yields absent
                            // just like a missing key. A repeated key overwrites the earlier
                            // value, so the last occurrence wins.
                            builder.playReadyKeyId = propertyValueToken != JsonToken.VALUE_NULL ? playReadyKeyIdParser.parse(p) : null;
                            break;
                        case "secretServiceKeyId":
                            builder.secretServiceKeyId = propertyValueToken != JsonToken.VALUE_NULL ? secretServiceKeyIdParser.parse(p) : null;
                            break;
                        case "asin":
                            builder.asin = propertyValueToken != JsonToken.VALUE_NULL ? asinParser.parse(p) : null;
                            break;
                        case "message":
                            builder.message = propertyValueToken != JsonToken.VALUE_NULL ? messageParser.parse(p) : null;
                            break;
                        case "statusCode":
                            builder.statusCode = propertyValueToken != JsonToken.VALUE_NULL ? statusCodeParser.parse(p) : null;
                            break;
                        default:
                            // Unknown keys go through skipChildren, which jumps past a nested
                            // object or array so the loop resumes at the next sibling key; on a
                            // scalar it leaves the token, and the next nextToken moves on.
                            // Example: {"extra":{"a":1},"asin":"x"} skips the inner object and
                            // still sets asin.
                            p.skipChildren();
                    }
                } catch (JsonContractException jce) {
                    // A contract failure in one field is reported through ServiceTypesProxy and
                    // the loop continues. That builder field keeps its previous value, which is
                    // null unless an earlier duplicate key set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing AsinResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AsinResponse(builder);
        }

        private AsinResponse parseInternal(final JsonNode n) throws IOException, JsonContractException {
            // Rejects non-object nodes up front. The tree is already fully built, so there is no
            // token position to track and unknown keys need no skipping.
            JsonParsingUtils.throwIfNotObject(n, "AsinResponse");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = n.fieldNames();

            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                // The name comes from the node's own field names, so get returns a node here; a
                // JSON null shows up as a node whose isNull() is true.
                final JsonNode propertyValueNode = n.get(name);
                try {
                    switch (name) {
                        case "playReadyKeyId":
                            builder.playReadyKeyId = !propertyValueNode.isNull() ? playReadyKeyIdParser.parse(propertyValueNode) : null;
                            break;
                        case "secretServiceKeyId":
                            builder.secretServiceKeyId = !propertyValueNode.isNull() ? secretServiceKeyIdParser.parse(propertyValueNode) : null;
                            break;
                        case "asin":
                            builder.asin = !propertyValueNode.isNull() ? asinParser.parse(propertyValueNode) : null;
                            break;
                        case "message":
                            builder.message = !propertyValueNode.isNull() ? messageParser.parse(propertyValueNode) : null;
                            break;
                        case "statusCode":
                            builder.statusCode = !propertyValueNode.isNull() ? statusCodeParser.parse(propertyValueNode) : null;
                            break;
                        // Unknown keys are ignored; unlike the streaming path, nothing has to be
                        // consumed.
                        default:
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing AsinResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AsinResponse(builder);
        }
    }
}

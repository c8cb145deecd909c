/*
 * Holds a request made of two required strings, "payload" and "name", and parses it from a JSON
 * object given either as a JsonNode tree or as a streaming JsonParser. Each parse fills a local
 * Builder field by field, logging and passing over any value that fails to parse and ignoring
 * unknown keys. After the loop it hands each required field to JsonParsingUtils.checkNotNull, then
 * builds the object. The private constructor also rejects null through Preconditions. A failed or
 * missing required field therefore never yields an instance holding null. Each public parse is
 * wrapped in a beginTrace/endTrace pair.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Immutable Value type for PutPolicyRequest
 */
public class PutPolicyRequest {

    /**
     * Never null: the constructor throws NullPointerException with "Unexpected null field:
     * payload" otherwise.
     */
    public final String payload;

    /**
     * Never null, by the same constructor check as payload.
     */
    public final String name;

    private PutPolicyRequest(@Nonnull final Builder builder) {
        // Preconditions.checkNotNull returns its argument when it is non-null, so it checks and
        // assigns in one step. It throws NullPointerException on null.
        this.payload = Preconditions.checkNotNull(builder.payload, "Unexpected null field: payload");
        this.name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PutPolicyRequest)) {
            return false;
        }
        final PutPolicyRequest other = (PutPolicyRequest) obj;
        // Both strings must match. Because neither can be null, Objects.equal acts here as plain
        // String.equals.
        return Objects.equal(payload, other.payload) &&
               Objects.equal(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(payload, name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("payload", payload)
                .add("name", name)
                .toString();
    }

    /**
     * Per-parse scratch state whose fields may be null until the post-loop checks. It is only
     * valid to construct from once both fields are set.
     */
    public static class Builder {
        public String payload;
        public String name;
    }

    /**
     * Parser is tolerant of error and will try to continue parsing when errors happen.
     * If a required field is present, it failed to be parsed it will result in a JsonContractException.
     * Otherwise, we will remove the field and the object may contain partial data.
     */
    public static class Parser extends JacksonJsonParserBase<PutPolicyRequest> {
        /**
         * One string parser instance serves both fields, since both are plain strings.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull public PutPolicyRequest parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even when a required field is missing
            // and parsing throws.
            final Object timerContext = stp.beginTrace("PutPolicyRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                stp.endTrace(timerContext);
            }
        }

        private PutPolicyRequest parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Only an object node gets past this check; any other node type is rejected before a
            // Builder is made.
            JsonParsingUtils.throwIfNotObject(tree, "PutPolicyRequest");

            final Builder builder = new Builder();

            final Iterator<String> items = tree.fieldNames();
            while (items.hasNext()) {
                final String fieldName = items.next();
                final JsonNode val = tree.get(fieldName);

                // A JsonContractException on one key is logged and the loop continues. The
                // affected builder field stays null and is caught by the required-field checks
                // below.
                try {
                    switch (fieldName) {
                        case "payload":
                            builder.payload = val.isNull() ? null : mstringTargetParser.parse(val);
                            break;
                        case "name":
                            builder.name = val.isNull() ? null : mstringTargetParser.parse(val);
                            break;
                        // Unrecognised keys are ignored; the tree needs no token skipping.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PutPolicyRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after every key has been seen, so key order does not matter. For example,
            // {"name":"n"} reaches this line with payload still null and hands it to checkNotNull
            // with this parser and the field name.
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            // Reached after both checks. The constructor re-checks the fields with Preconditions
            // and throws NullPointerException if a null still got through.
            return new PutPolicyRequest(builder);
        }

        @Nonnull public PutPolicyRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timerContext = stp.beginTrace("PutPolicyRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                stp.endTrace(timerContext);
            }
        }

        private PutPolicyRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            final JsonToken currentToken = parser.getCurrentToken();
            // The caller must first advance the parser to START_OBJECT; checkEqual validates that
            // before reading.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, parser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Moves from the key to its value token, which the null test and string parser
                    // then read.
                    parser.nextToken();
                    final JsonToken value = parser.getCurrentToken();

                    try {
                        switch (currentFieldName) {
                            case "payload":
                                // A JSON null stores null here, which the required checks after
                                // the loop then see. If "payload" appears twice, the second value
                                // wins.
                                builder.payload = value == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            case "name":
                                builder.name = value == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            default:
                                // Consumes an unknown key's value, including any nested object or
                                // array, so the loop resumes at the next key.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing PutPolicyRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }
            // Same post-loop required checks as the tree path. A field logged as unparseable above
            // ends up here as null.
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            return new PutPolicyRequest(builder);
        }

    }


}

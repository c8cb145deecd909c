/*
 * Holds one step as three optional strings (name, result, additionalMetadata) and turns JSON into
 * it. Both Parser entry points wrap a private parseInternal in begin and end trace calls; one
 * reads a JsonNode tree, the other reads tokens from a JsonParser. Each path fills a mutable
 * Builder field by field, then the private constructor copies the Builder into Optionals. A field
 * that is missing, JSON null, or fails with JsonContractException ends up absent; the failure is
 * reported and the other fields are still read.
 */
package com.amazon.urlvending;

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

public class DebStep {
    /**
     * Absent both when the key is missing and when it is JSON null, so {} and {"name":null} give
     * equal objects.
     */
    public final Optional<String> name;
    public final Optional<String> result;
    public final Optional<String> additionalMetadata;

    /**
     * Private, so only code inside DebStep, in practice the Parser, can build instances; each null
     * Builder field becomes Optional.absent().
     */
    private DebStep(final Builder builder) {
        this.name = Optional.fromNullable(builder.name);
        this.result = Optional.fromNullable(builder.result);
        this.additionalMetadata = Optional.fromNullable(builder.additionalMetadata);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DebStep)) return false;
        final DebStep that = (DebStep) o;
        return Objects.equal(this.name, that.name) && Objects.equal(this.result, that.result) && Objects.equal(this.additionalMetadata, that.additionalMetadata);
    }

    @Override
    public int hashCode() {
        // Hashes the same three Optionals that equals compares, so equal steps give equal hash
        // codes.
        return Arrays.hashCode(new Object[]{name, result, additionalMetadata});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("name", name);
        helper.add("result", result);
        helper.add("additionalMetadata", additionalMetadata);
        return helper.toString();
    }

    /**
     * Plain mutable holder used while parsing; fields start null and a later assignment overwrites
     * an earlier one.
     */
    public static class Builder {
        public String name;
        public String result;
        public String additionalMetadata;
    }

    public static class Parser extends JacksonJsonParserBase<DebStep> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public DebStep parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            // The token from beginTrace is closed in finally, so the trace ends even when
            // parseInternal throws.
            final Object ts = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DebStep:Parse");
            try {
                return parseInternal(p);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(ts);
            }
        }

        @Override
        public DebStep parse(final JsonNode node) throws IOException, JsonContractException {
            final Object ts = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DebStep:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(ts);
            }
        }

        private DebStep parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks that the node is a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "DebStep");

            final Builder builder = new Builder();
            // Walks the node's own keys; unknown keys fall to default and are ignored without
            // error.
            for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String field = it.next();
                final JsonNode fieldNode = node.get(field);

                try {
                    switch (field) {
                        case "name":
                            builder.name = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "result":
                            builder.result = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "additionalMetadata":
                            builder.additionalMetadata = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    // Only JsonContractException is caught here: the failing field keeps its
                    // earlier Builder value (null unless set before) and the loop moves on, while
                    // an IOException still ends the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing DebStep so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new DebStep(builder);
        }

        private DebStep parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on the START_OBJECT token of this object when called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                // Only FIELD_NAME tokens start a key/value pair; other tokens are passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String field = jp.getCurrentName();
                // Advances from the key to its value, so the current token is the value when the
                // switch runs.
                jp.nextToken();

                token = jp.getCurrentToken();

                try {
                    switch (field) {
                        case "name":
                            builder.name = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "result":
                            builder.result = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "additionalMetadata":
                            builder.additionalMetadata = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        default:
                            // An unknown value that is an object or array is skipped whole;
                            // without this its inner keys, e.g. the "name" in {"x":{"name":"a"}},
                            // would be read as this object's fields.
                            jp.skipChildren();
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing DebStep so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new DebStep(builder);
        }
    }
}

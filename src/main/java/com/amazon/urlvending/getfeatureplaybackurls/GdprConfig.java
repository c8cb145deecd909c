/*
 * Holds two optional strings and one optional boolean as an immutable value, and reads them from
 * JSON. Parsing works either by streaming over a JsonParser or by iterating over a JsonNode
 * object. Each path fills a mutable Builder and passes it to the private constructor, which wraps
 * every field with Optional.fromNullable. A missing key, a JSON null and a value that breaks its
 * contract all leave the field absent. Unknown keys are ignored.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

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
 * None of these fields is ever null. An absent Optional means the value was not supplied or did
 * not parse.
 */
public class GdprConfig {
    public final Optional<String> consentAvl;
    public final Optional<String> consent;
    public final Optional<Boolean> enabled;

    /**
     * The constructor is private, so only code inside GdprConfig, such as its Parser, can build an
     * instance. A null Builder field becomes Optional.absent().
     */
    private GdprConfig(final Builder builder) {
        consentAvl = Optional.fromNullable(builder.consentAvl);
        consent = Optional.fromNullable(builder.consent);
        enabled = Optional.fromNullable(builder.enabled);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GdprConfig)) {
            return false;
        }
        final GdprConfig other = (GdprConfig) obj;
        // Two configs are equal only when all three Optionals match, absent with absent or present
        // with equal contents.
        return Objects.equal(consentAvl, other.consentAvl) && Objects.equal(consent, other.consent)
                && Objects.equal(enabled, other.enabled);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal configs always hash alike.
        return Arrays.hashCode(new Object[] { consentAvl, consent, enabled });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("consentAvl", consentAvl);
        toStringHelper.add("consent", consent);
        toStringHelper.add("enabled", enabled);
        return toStringHelper.toString();
    }

    /**
     * enabled is a boxed Boolean so that "not set" (null) stays distinct from an explicit false.
     */
    public static class Builder {
        public String consentAvl;
        public String consent;
        public Boolean enabled;

        public Builder() {
        }
    }

    /**
     * Both delegates are shared singleton instances, so building a Parser creates no per-field
     * parser objects.
     */
    public static class Parser extends JacksonJsonParserBase<GdprConfig> {
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.BooleanParser mBooleanParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        }

        /**
         * The trace is closed in the finally block, even when parsing throws. The parser must
         * already sit on this object's START_OBJECT token.
         */
        @Override
        public GdprConfig parse(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("GdprConfig:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        private GdprConfig parseInternal(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            final GdprConfig.Builder builder = new GdprConfig.Builder();
            // The object's opening token is checked before anything is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (;;) {
                final JsonToken token = parser.nextToken();
                // The loop ends once the token is no longer inside this object, which leaves the
                // end of the object for the caller.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        // Each known key stores its value and then uses continue to go to the next
                        // token. Only unknown keys reach skipChildren. For example,
                        // {"enabled":true,"x":{"a":1}} stores enabled and then skips the whole x
                        // object in one step.
                        if (currentName.equals("consentAvl")) {
                            builder.consentAvl = currentToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(parser);
                            continue;
                        }
                        if (currentName.equals("consent")) {
                            builder.consent = currentToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(parser);
                            continue;
                        }
                        if (currentName.equals("enabled")) {
                            builder.enabled = currentToken == JsonToken.VALUE_NULL ? null
                                    : mBooleanParser.parse(parser);
                            continue;
                        }
                        // Jumps over a nested object or array under an unknown key so its contents
                        // are not read as fields of this config. For a scalar value it does
                        // nothing.
                        parser.skipChildren();
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName
                                + " failed to parse when parsing GdprConfig so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new GdprConfig(builder);
        }

        /**
         * The tree entry point, traced under its own name and closed in finally.
         */
        @Override
        public GdprConfig parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("GdprConfig:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }

        private GdprConfig parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // A node that is not an object fails here, before a Builder is filled.
            JsonParsingUtils.throwIfNotObject(node, "GdprConfig");
            final GdprConfig.Builder builder = new GdprConfig.Builder();
            final Iterator<String> fieldNamesIter = node.fieldNames();
            // The tree yields each key with its whole value. An unknown key simply matches no
            // branch, and the loop moves on with nothing to skip.
            while (fieldNamesIter.hasNext()) {
                final String fieldName = fieldNamesIter.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    if (fieldName.equals("consentAvl")) {
                        builder.consentAvl = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        continue;
                    }
                    if (fieldName.equals("consent")) {
                        builder.consent = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        continue;
                    }
                    if (fieldName.equals("enabled")) {
                        builder.enabled = fieldNode.isNull() ? null : mBooleanParser.parse(fieldNode);
                        continue;
                    }
                } catch (final JsonContractException e) {
                    // The failing field name is reported and the remaining keys are still read, so
                    // one bad value leaves only that field absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing GdprConfig so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GdprConfig(builder);
        }
    }
}

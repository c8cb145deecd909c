/*
 * Turns a JSON object into an immutable value carrying one optional boolean, showCountdownTimer,
 * with value equality and a readable toString. The nested Parser reads from either a streaming
 * JsonParser or a JsonNode tree. Each public parse wraps the matching parseInternal in a trace
 * section. Both parseInternal methods fill a mutable Builder and pass it to the private
 * constructor, which wraps nulls in Optional. A field that fails with JsonContractException is
 * logged and left unset instead of failing the whole object.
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

public class AdditionalCuepointsMetadata {
    /**
     * Absent both when the key is missing and when it holds JSON null, so callers cannot tell
     * those two cases apart.
     */
    public final Optional<Boolean> showCountdownTimer;

    private AdditionalCuepointsMetadata(final Builder builder) {
        // Optional.fromNullable turns a null builder value into Optional.absent(), so the field
        // itself is never null.
        this.showCountdownTimer = Optional.fromNullable(builder.showCountdownTimer);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AdditionalCuepointsMetadata)) {
            return false;
        }
        final AdditionalCuepointsMetadata other = (AdditionalCuepointsMetadata) obj;
        // Guava Objects.equal is null-safe and Optional compares by contents, so two instances
        // parsed from the same JSON are equal.
        return Objects.equal(showCountdownTimer, other.showCountdownTimer);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {showCountdownTimer});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("showCountdownTimer", showCountdownTimer);
        return helper.toString();
    }

    /**
     * Mutable holder filled while parsing; since the constructor is private, only code inside this
     * class, here the parseInternal methods, turns it into an instance.
     */
    public static class Builder {
        public Boolean showCountdownTimer;
    }

    public static class Parser extends JacksonJsonParserBase<AdditionalCuepointsMetadata> {
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public AdditionalCuepointsMetadata parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in the finally block, so the trace section is closed even when
            // parseInternal throws.
            Object traceSection = serviceTypesProxy.beginTrace("AdditionalCuepointsMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceSection);
            }
        }

        @Override
        public AdditionalCuepointsMetadata parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceSection = serviceTypesProxy.beginTrace("AdditionalCuepointsMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceSection);
            }
        }

        private AdditionalCuepointsMetadata parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "AdditionalCuepointsMetadata");
            final Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode child = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "showCountdownTimer":
                            // An explicit JSON null is stored as null without calling the boolean
                            // parser, and the constructor turns it into Optional.absent().
                            builder.showCountdownTimer = child.isNull() ? null : mBooleanParser.parse(child);
                            break;
                        // Unknown keys are ignored; in a tree nothing has to be consumed to move
                        // past them.
                        default:
                    }
                } catch (final JsonContractException ex) {
                    // deserialize field as null instead of failing entire response
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AdditionalCuepointsMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AdditionalCuepointsMetadata(builder);
        }

        private AdditionalCuepointsMetadata parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must already have the parser positioned on the object's START_OBJECT
            // token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only field-name tokens start a field; any other token is passed over.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps onto the value so firstToken is its first token, such as VALUE_TRUE,
                // VALUE_NULL or START_OBJECT.
                parser.nextToken();
                final JsonToken firstToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "showCountdownTimer":
                            builder.showCountdownTimer = firstToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(parser);
                            break;
                        default:
                            // Consumes a nested object or array under an unknown key; without it,
                            // for {"x":{"showCountdownTimer":true}} the loop would meet the inner
                            // key and set the outer field to true.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // After logging, the loop moves on to the next token; the builder field keeps
                    // its previous value, null unless an earlier duplicate key set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AdditionalCuepointsMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AdditionalCuepointsMetadata(builder);
        }
    }
}

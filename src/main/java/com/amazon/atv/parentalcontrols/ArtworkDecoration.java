/*
 * Holds one boolean flag, applyLock, read from a JSON object either as a Jackson tree or from a
 * streaming parser. The nested Parser fills a mutable Builder field by field and passes it to the
 * constructor, which copies the value into an immutable instance. Each public parse call opens a
 * trace on the ServiceTypesProxy singleton, delegates to the matching parseInternal, and closes
 * the trace in a finally block. A null or rejected applyLock value is reported to that proxy
 * rather than aborting the parse, so the result falls back to false.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ArtworkDecoration {

    /**
     * Stays false when the JSON omits applyLock, gives it as null, or gives a value that
     * parsePrimitiveBoolean rejects with a JsonContractException.
     */
    public final boolean applyLock;

    /**
     * Reads the builder's value once, so later writes to the same Builder do not reach this
     * instance.
     */
    public ArtworkDecoration(Builder builder) {
        applyLock = builder.applyLock;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ArtworkDecoration)) {
            return false;
        }
        final ArtworkDecoration other = (ArtworkDecoration) obj;
        // Objects.equal boxes both booleans, so this amounts to comparing the two flags with ==.
        return Objects.equal(applyLock, other.applyLock);
    }

    @Override
    public int hashCode() {
        // Boxes the flag into a one-element array; given Boolean's hash codes this yields 31 +
        // 1231 = 1262 for true and 31 + 1237 = 1268 for false.
        return Arrays.hashCode(new Object[] {
            applyLock
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("applyLock", applyLock);
        return toStringHelper.toString();
    }

    /**
     * Builder object for constructing instances of ArtworkDecoration.
     */
    public static class Builder {
        /**
         * Java starts this field at false, and that default becomes the result whenever applyLock
         * is never assigned.
         */
        public boolean applyLock;
    }

    /**
     * A parser for {@link ArtworkDecoration}.
     */
    public static class Parser extends JacksonJsonParserBase<ArtworkDecoration> {
        /**
         * Constructs a Parser with the given ObjectMapper.
         * @param mapper The ObjectMapper to create nodes from.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        private ArtworkDecoration parseInternal(final JsonNode json)
            throws IOException, JsonContractException {
            // Input that is not a JSON object is turned away here, before any Builder exists.
            JsonParsingUtils.throwIfNotObject(json, "ArtworkDecoration");

            final Builder arg = new Builder();
            Iterator<String> it = json.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode value = json.get(fieldName);
                try {
                    // Unknown names fall to the default branch and are ignored, so {"applyLock":
                    // true, "extra": 1} still yields applyLock true.
                    switch (fieldName) {
                        case "applyLock":
                            // A JSON null cannot become a primitive boolean; the exception thrown
                            // here is caught just below, reported, and applyLock keeps its current
                            // value.
                            if (value.isNull()) {
                                throw new JsonContractException(
                                    "primitive field applyLock can't be null");
                            }
                            arg.applyLock = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        default: break;
                    }
                } catch (final JsonContractException ex) {
                    // Only JsonContractException is handled per field: it is reported and the loop
                    // moves on to the next name, while an IOException still reaches the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse "
                        + "when parsing ArtworkDecoration so we may drop this from the response "
                        + "(if field was required). Will try to continue parsing.");
                }
            }

            return new ArtworkDecoration(arg);
        }

        @Override
        public ArtworkDecoration parse(final JsonNode json)
            throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token returned here must be handed back to endTrace; the finally block closes
            // the trace even when parsing throws.
            final Object token = proxy.beginTrace("ArtworkDecoration:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(token);
            }
        }

        private ArtworkDecoration parseInternal(JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            JsonToken startToken = JsonToken.START_OBJECT;
            final JsonToken token = parser.getCurrentToken();
            // The caller must leave the parser on the object's START_OBJECT token; JsonValidator
            // compares the current token against it.
            JsonValidator.checkEqual(startToken, token, parser);

            final Builder arg = new Builder();

            // Each pass advances one token, and isInsideObject decides from that token whether the
            // object has ended.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only a FIELD_NAME token begins a field; any other token is passed over.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps from the name onto its value, so the switch below sees the value token.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "applyLock":
                            if (value == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                    "primitive field applyLock can't be null");
                            }
                            arg.applyLock = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        // For an unknown field holding an object or array, skipChildren moves past
                        // it so its inner field names are not read as this object's own; on a
                        // scalar it does nothing.
                        default: parser.skipChildren(); break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse "
                        + "when parsing ArtworkDecoration so we may drop this from the response "
                        + "(if field was required). Will try to continue parsing.");
                }
            }

            return new ArtworkDecoration(arg);
        }

        @Override
        public ArtworkDecoration parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The streaming path is traced as Parse, while the tree path is traced as ParseTree.
            final Object token = proxy.beginTrace("ArtworkDecoration:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}

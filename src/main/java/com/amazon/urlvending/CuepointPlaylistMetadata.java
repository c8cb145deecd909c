/*
 * Holds one optional countdown-timer flag and builds it from JSON, either from a streaming
 * JsonParser or from an already-built JsonNode tree. Each public parse method opens a trace on the
 * shared ServiceTypesProxy singleton, delegates to the matching parseInternal overload, and closes
 * the trace in a finally block, so the trace ends even when parsing throws. Both parseInternal
 * overloads fill a mutable Builder field by field and then pass it to the private constructor,
 * which wraps the value in an Optional. A field whose value raises JsonContractException is
 * reported to the proxy and left unset instead of failing the whole object.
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

public class CuepointPlaylistMetadata
{
    /**
     * Present only when a non-null value was parsed for the key; a missing key, a JSON null or a
     * failed parse all leave it absent.
     */
    public final Optional<Boolean> showCountdownTimer;

    private CuepointPlaylistMetadata(final Builder builder) {
        // fromNullable turns the builder's null into Optional.absent(), so readers of this field
        // never get a null reference.
        this.showCountdownTimer = Optional.fromNullable(builder.showCountdownTimer);
    }

    @Override
    public boolean equals(final Object o) {
        return o == this || (o instanceof CuepointPlaylistMetadata && Objects.equal(this.showCountdownTimer, ((CuepointPlaylistMetadata)o).showCountdownTimer));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.showCountdownTimer });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("showCountdownTimer", this.showCountdownTimer);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<CuepointPlaylistMetadata>
    {
        private final SimpleParsers.BooleanParser mBooleanParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        }

        /**
         * Tree path: throwIfNotObject rejects a non-object node before any work is done. Keys
         * other than showCountdownTimer fall through the switch without a default and are ignored,
         * so extra fields in the payload do not break parsing.
         */
        private CuepointPlaylistMetadata parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "CuepointPlaylistMetadata");
            Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode jsonNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "showCountdownTimer":
                            // An explicit JSON null stays null in the builder and becomes absent
                            // later, so {"showCountdownTimer": null} parses to the same object as
                            // {}.
                            builder.showCountdownTimer = jsonNode.isNull() ? null : mBooleanParser.parse(jsonNode);
                            break;
                    }
                } catch (JsonContractException e) {
                    // The exception is caught per field, so the loop goes on and later keys are
                    // still read; only this field keeps its earlier builder value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing CuepointPlaylistMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new CuepointPlaylistMetadata(builder);
        }

        @Override
        public CuepointPlaylistMetadata parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("CuepointPlaylistMetadata:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public CuepointPlaylistMetadata parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("CuepointPlaylistMetadata:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Streaming path: the caller must already have moved the parser onto the object's
         * START_OBJECT token, and checkEqual verifies this before anything is consumed.
         */
        private CuepointPlaylistMetadata parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String currentName = jsonParser.getCurrentName();
                    // Advances from the field name to its value, so both the null check and the
                    // value parser see the value token.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "showCountdownTimer":
                                // A repeated key assigns the builder again, so the last
                                // successfully parsed occurrence wins.
                                builder.showCountdownTimer = currentToken == JsonToken.VALUE_NULL ? null : this.mBooleanParser.parse(jsonParser);
                                continue;
                            default:
                                // skipChildren consumes an unknown nested object or array in one
                                // step and does nothing for a scalar, so the next loop step lands
                                // on the following field name rather than inside the skipped
                                // value.
                                jsonParser.skipChildren();
                                continue;
                        }
                    }
                    catch (JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing CuepointPlaylistMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new CuepointPlaylistMetadata(builder);
        }
    }

    /**
     * Mutable staging object the parsers write into; null means the flag was never set.
     */
    public static class Builder
    {
        public Boolean showCountdownTimer;
    }
}

/*
 * Holds two required-style boolean capability flags and builds them from JSON, either from a
 * streaming JsonParser or from a JsonNode tree. Each public parse method traces its parseInternal
 * call on the shared ServiceTypesProxy singleton and ends the trace in a finally block. Unlike
 * optional fields, these are primitives, so an explicit JSON null raises JsonContractException.
 * That exception is caught in the same loop and reported, and parsing continues with the other
 * field. A flag that is missing, null or unparseable therefore keeps the builder's default of
 * false rather than becoming absent.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class DaiSettings
{
    /**
     * Primitive fields with no absent state: false can mean either an explicit false or no usable
     * value.
     */
    public final boolean supportsTrickplay;
    public final boolean supportsDai;

    private DaiSettings(final Builder builder) {
        this.supportsTrickplay = builder.supportsTrickplay;
        this.supportsDai = builder.supportsDai;
    }

    @Override
    public boolean equals(final Object o) {
        // Objects.equal autoboxes both primitives here, so this amounts to comparing the two flags
        // for equality.
        return o == this || (o instanceof DaiSettings && (Objects.equal(this.supportsTrickplay, ((DaiSettings)o).supportsTrickplay) && Objects.equal(this.supportsDai, ((DaiSettings)o).supportsDai)));
    }

    @Override
    public int hashCode() {
        // The flags are boxed into Boolean for hashing, which keeps the result consistent with
        // equals.
        return Arrays.hashCode(new Object[] { this.supportsTrickplay, this.supportsDai });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("supportsTrickplay", this.supportsTrickplay);
        toStringHelper.add("supportsDai", this.supportsDai);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<DaiSettings>
    {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree path: rejects non-object nodes, then checks each key; keys other than the two flags
         * are ignored because the switch has no default.
         */
        private DaiSettings parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "DaiSettings");
            Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode jsonNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "supportsTrickplay":
                            // Null has no primitive form, so it is turned into a contract error
                            // instead of being stored.
                            if (jsonNode.isNull()) {
                                throw new JsonContractException("primitive field " + "supportsTrickplay" + " can't be null");
                            }
                            // A repeated key overwrites the earlier value, so the last occurrence
                            // that parses successfully wins.
                            builder.supportsTrickplay = SimpleParsers.parsePrimitiveBoolean(jsonNode);
                            break;
                        case "supportsDai":
                            if (jsonNode.isNull()) {
                                throw new JsonContractException("primitive field " + "supportsDai" + " can't be null");
                            }
                            builder.supportsDai = SimpleParsers.parsePrimitiveBoolean(jsonNode);
                            break;
                    }
                } catch (JsonContractException e) {
                    // The error is reported and the loop continues. Example: {"supportsDai": null,
                    // "supportsTrickplay": true} reports supportsDai and yields supportsTrickplay
                    // true and supportsDai false.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DaiSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DaiSettings(builder);
        }

        @Override
        public DaiSettings parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("DaiSettings:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public DaiSettings parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("DaiSettings:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Streaming path: the caller must leave the parser on START_OBJECT, which checkEqual
         * verifies before any token is consumed.
         */
        private DaiSettings parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String currentName = jsonParser.getCurrentName();
                    // Moves onto the value token, so the null check below tests the value and not
                    // the field name.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "supportsTrickplay":
                                // This mirrors the tree path, so both entry points handle a null
                                // flag the same way.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field " + "supportsTrickplay" + " can't be null");
                                }
                                builder.supportsTrickplay = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                continue;
                            case "supportsDai":
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field " + "supportsDai" + " can't be null");
                                }
                                builder.supportsDai = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                continue;
                            default:
                                // skipChildren consumes an unknown object or array whole and does
                                // nothing for a scalar, so the loop stays on field boundaries.
                                jsonParser.skipChildren();
                                continue;
                        }
                    }
                    catch (JsonContractException ex) {
                        // Reported per field, so a failure in one flag never stops the other from
                        // being read.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing DaiSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new DaiSettings(builder);
        }
    }

    /**
     * Mutable staging area for the parsers; both flags start at Java's default of false, which is
     * what the built object shows for any flag that was never set.
     */
    public static class Builder
    {
        public boolean supportsTrickplay;
        public boolean supportsDai;
    }
}

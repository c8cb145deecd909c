/*
 * Models a slate as two integer display durations plus an optional type and URL, which are built
 * only through a mutable Builder that the nested Parser fills from JSON. The Parser accepts either
 * a Jackson tree node or a streaming parser. Both routes wrap the work in a ServiceTypesProxy
 * trace, walk the object's fields by name, store recognised values in a fresh Builder and finish
 * by calling the private constructor. A field whose value breaks its contract is reported to the
 * proxy and left at its Builder default instead of aborting the whole object.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.SlateType;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

/**
 * Slate information: minimum and maximum display duration, plus an optional slate type and URL.
 */
public class Slate {
    public final int minDisplayDuration;
    public final int maxDisplayDuration;
    public final Optional<SlateType> type;
    public final Optional<String> url;

    /**
     * Each nullable Builder reference goes through Optional.fromNullable, so a type or url that
     * was never set or was JSON null becomes absent. The two ints are copied as they are and stay
     * 0 when the Builder never received them.
     */
    private Slate(final Slate.Builder builder) {
        this.minDisplayDuration = builder.minDisplayDuration;
        this.maxDisplayDuration = builder.maxDisplayDuration;
        this.type = Optional.fromNullable(builder.type);
        this.url = Optional.fromNullable(builder.url);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Slate)) {
            return false;
        }

        Slate that = (Slate) other;
        // Compares the same four fields that hashCode combines, with the Optionals compared by
        // content, so equal slates hash alike.
        return Objects.equal(this.minDisplayDuration, that.minDisplayDuration) &&
            Objects.equal(this.maxDisplayDuration, that.maxDisplayDuration) &&
            Objects.equal(this.type, that.type) &&
            Objects.equal(this.url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.minDisplayDuration, this.maxDisplayDuration, this.type, this.url);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("minDisplayDuration", this.minDisplayDuration)
            .add("maxDisplayDuration", this.maxDisplayDuration)
            .add("type", this.type)
            .add("url", this.url)
            .toString();
    }

    /**
     * Mutable holder the Parser writes into field by field; each parseInternal call creates its
     * own instance, so parses never share state.
     */
    public static class Builder {
        public int minDisplayDuration;
        public int maxDisplayDuration;
        public SlateType type;
        public String url;
    }

    public static class Parser extends JacksonJsonParserBase<Slate> {
        /**
         * Built once per Parser and reused for every object it parses.
         */
        private final EnumParser<SlateType> mSlateTypeParser = new EnumParser<>(SlateType.class);
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public Slate parse(final JsonNode json) throws IOException, JsonContractException {
            // The trace begun here is closed in the finally block, so it ends even when parsing
            // throws.
            ServiceTypesProxy sdkProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = sdkProxy.beginTrace("Slate:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                sdkProxy.endTrace(trace);
            }
        }

        private Slate parseInternal(final JsonNode json) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read, so fieldNames below walks an
            // object's keys.
            JsonParsingUtils.throwIfNotObject(json, "Slate");

            Slate.Builder builder = new Slate.Builder();
            Iterator<String> iter = json.fieldNames();

            while (iter.hasNext()) {
                final String field = iter.next();
                final JsonNode node = json.get(field);

                // The try sits inside the loop so one bad field is reported and skipped while the
                // remaining fields still parse.
                try {
                    switch (field) {
                        case "minDisplayDuration":
                            // An int field has no absent state, so JSON null is rejected here. The
                            // exception is caught below and the field stays 0. For example,
                            // minDisplayDuration null with maxDisplayDuration 30 yields min 0 and
                            // max 30, with one report to the proxy.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field minDisplayDuration can't be null");
                            }

                            builder.minDisplayDuration = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case "maxDisplayDuration":
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field maxDisplayDuration can't be null");
                            }

                            builder.maxDisplayDuration = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case "type":
                            // JSON null is mapped to null rather than handed to the enum parser,
                            // and the constructor then turns it into an absent Optional.
                            builder.type = node.isNull() ? null : mSlateTypeParser.parse(node);
                            break;
                        case "url":
                            builder.url = node.isNull() ? null : mStringParser.parse(node);
                            break;
                    
                    }
                } catch (JsonContractException e) {
                    // Reports through the proxy instead of rethrowing, so the method still returns
                    // a Slate; only JsonContractException is caught, and an IOException
                    // propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing Slate so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Slate(builder);
        }

        @Override
        public Slate parse(final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy sdkProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = sdkProxy.beginTrace("Slate:Parse");
            try {
                return parseInternal(jParser);
            } finally {
                sdkProxy.endTrace(trace);
            }
        }

        private Slate parseInternal(final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
            Slate.Builder builder = new Slate.Builder();

            // Precondition: the parser must already sit on the object's START_OBJECT token when
            // parse is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);
            while (JsonValidator.isInsideObject(jParser.nextToken())) {
                // Only FIELD_NAME tokens start a field; any other token met inside the object is
                // passed over.
                if (jParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentTokenName = jParser.getCurrentName();
                // Moves from the name to its value so the null checks and value parsers below read
                // the value token.
                jParser.nextToken();
                final JsonToken currentToken = jParser.getCurrentToken();
                try {
                    // A name repeated in the stream is parsed again and overwrites the earlier
                    // value, so the last occurrence wins.
                    switch (currentTokenName) {
                        case "minDisplayDuration":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field minDisplayDuration can't be null");
                            }

                            builder.minDisplayDuration = SimpleParsers.parsePrimitiveInt(jParser);
                            break;
                        case "maxDisplayDuration":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field maxDisplayDuration can't be null");
                            }

                            builder.maxDisplayDuration = SimpleParsers.parsePrimitiveInt(jParser);
                            break;
                        case "type":
                            builder.type = currentToken == JsonToken.VALUE_NULL ? null : mSlateTypeParser.parse(jParser);
                            break;
                        case "url":
                            builder.url = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jParser);
                            break;
                        default:
                            // An unknown name has its value skipped. skipChildren jumps past a
                            // nested object or array and leaves a scalar in place, so the next
                            // loop step lands on the following field name.
                            jParser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentTokenName + " failed to parse when parsing Slate so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Slate(builder);
        }
    }
}

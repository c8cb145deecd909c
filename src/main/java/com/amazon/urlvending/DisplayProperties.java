/*
 * Holds a display's width and height as optional Integers and builds them from JSON. Parser offers
 * two entry points, one for a parsed JsonNode and one for a streaming JsonParser, and each wraps
 * its private parseInternal in a trace that is always closed. Both paths collect values in a
 * Builder and hand it to the private constructor, which turns nulls into absent Optionals. Unknown
 * keys are ignored, and a value the integer parser rejects with JsonContractException is reported
 * and left absent while the remaining keys are still read.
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

public class DisplayProperties {
    /**
     * No range check is made here; whatever integer the parser returns, including zero or a
     * negative value, is stored as given.
     */
    public final Optional<Integer> displayWidth;
    public final Optional<Integer> displayHeight;

    private DisplayProperties(final Builder builder) {
        this.displayWidth = Optional.fromNullable(builder.displayWidth);
        this.displayHeight = Optional.fromNullable(builder.displayHeight);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DisplayProperties)) return false;
        final DisplayProperties that = (DisplayProperties) o;
        // Compares Optionals, so an absent width and a width of 0 differ, while a missing key and
        // a JSON null compare equal.
        return Objects.equal(this.displayWidth, that.displayWidth) && Objects.equal(this.displayHeight, that.displayHeight);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{displayWidth, displayHeight});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("displayWidth", displayWidth);
        helper.add("displayHeight", displayHeight);
        return helper.toString();
    }

    public static class Builder {
        public Integer displayWidth;
        public Integer displayHeight;
    }

    public static class Parser extends JacksonJsonParserBase<DisplayProperties> {
        /**
         * One shared instance serves both keys in both parsing paths.
         */
        private final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public DisplayProperties parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Object ts = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DisplayProperties:Parse");
            try {
                return parseInternal(p);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(ts);
            }
        }

        @Override
        public DisplayProperties parse(final JsonNode node) throws IOException, JsonContractException {
            // The trace tag here is ParseTree, unlike the streaming entry point's Parse.
            final Object ts = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DisplayProperties:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(ts);
            }
        }

        private DisplayProperties parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "DisplayProperties");

            final Builder builder = new Builder();
            for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String field = it.next();
                final JsonNode fieldNode = node.get(field);

                try {
                    switch (field) {
                        case "displayWidth":
                            // JSON null is checked first, so null never reaches the integer parser
                            // and simply yields an absent width.
                            builder.displayWidth = fieldNode.isNull() ? null : mIntegerParser.parse(fieldNode);
                            break;
                        case "displayHeight":
                            builder.displayHeight = fieldNode.isNull() ? null : mIntegerParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    // If the width value makes the integer parser throw JsonContractException, the
                    // height is still read, giving for example a result with width absent and
                    // height 1080.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing DisplayProperties so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new DisplayProperties(builder);
        }

        private DisplayProperties parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Called with the parser on the object's START_OBJECT; the loop then reads tokens
            // until isInsideObject returns false for the token just read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String field = jp.getCurrentName();
                // Moves onto the value; each case below must consume exactly that value so the
                // next nextToken lands on the following key or the object's end.
                jp.nextToken();

                token = jp.getCurrentToken();

                try {
                    switch (field) {
                        case "displayWidth":
                            builder.displayWidth = token == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(jp);
                            break;
                        case "displayHeight":
                            builder.displayHeight = token == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(jp);
                            break;
                        default:
                            // Skips an object or array value as a whole; for a scalar value it
                            // does nothing, and the next key is read normally.
                            jp.skipChildren();
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing DisplayProperties so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Built even if no key matched, in which case both fields are absent.
            return new DisplayProperties(builder);
        }
    }
}

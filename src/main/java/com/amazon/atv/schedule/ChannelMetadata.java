/*
 * Holds a single boolean DVR flag read from JSON, built through a Builder from either a JsonNode
 * tree or a streaming JsonParser. The flag is a primitive that defaults to false in the Builder,
 * so a missing key, an explicit null and a value that fails to parse all end as false. A null is
 * turned into a JsonContractException inside the per-field try, so it is reported to the proxy
 * rather than stopping the parse. Both public parse methods wrap a private parseInternal in a
 * proxy trace that is closed in finally.
 */
package com.amazon.atv.schedule;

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

/**
 * Metadata for a Channel 
 */
public class ChannelMetadata {

    /**
     * When true, DVR functionality is enabled, false otherwise.
     */
    public final boolean enableDVR;

    /**
     * Copies the primitive straight across with no Optional wrapping, so false cannot be told
     * apart from a flag that was never supplied.
     */
    public ChannelMetadata(final Builder builder) {
        this.enableDVR = builder.enableDVR;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ChannelMetadata)) {
            return false;
        }
        
        ChannelMetadata rhs = (ChannelMetadata) obj;
        
        // Objects.equal boxes both booleans and compares them, so the flag alone decides equality.
        return Objects.equal(this.enableDVR, rhs.enableDVR);
    }

    @Override
    public int hashCode() {
        // The boolean is boxed to Boolean, whose hash is 1231 for true and 1237 for false;
        // Arrays.hashCode of a one-element array is 31 plus that, giving 1262 for true and 1268
        // for false.
        return Arrays.hashCode(new Object[] {
            enableDVR
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper ret = MoreObjects.toStringHelper(this);

        ret.add("enableDVR", enableDVR);
        return ret.toString();
    }

    public static class Builder {
        /**
         * Default kept whenever the JSON does not set the flag successfully.
         */
        public boolean enableDVR = false;

        public Builder() { }
    }

    public static class Parser extends JacksonJsonParserBase<ChannelMetadata> {

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @SuppressWarnings("javadoc")
        public ChannelMetadata parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path traces as ParseTree and the streaming path as Parse, so the two entry
            // points show up separately.
            final Object trace = proxy.beginTrace("ChannelMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private ChannelMetadata parseInternal(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Builder builder = new Builder();

            // This check is outside the per-field try, so a non-object node leaves the method
            // instead of being reported and skipped.
            JsonParsingUtils.throwIfNotObject(node, "ChannelMetadata");
            for(Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode value = node.get(fieldName);
                // A contract error for one field, including the null case below, is caught below,
                // reported with the field name, and parsing continues.
                try {
                    switch (fieldName) {
                        case "enableDVR":
                            // Trace: {"enableDVR": null} throws here, the catch reports it, and
                            // builder.enableDVR stays false, so the result equals one built from
                            // {}.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field enableDVR can't be null");
                            } else {
                                // If parsePrimitiveBoolean raises a contract error, the assignment
                                // never happens and the default false remains.
                                builder.enableDVR = SimpleParsers.parsePrimitiveBoolean(value);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // if the field is not required, maybe we can ignore the error
                    proxy.exception(ex, String.format("%s failed to parse when parsing ChannelMetadata so we may drop this from the response (if field was required). Will try to continue parsing.", fieldName));
                }
            }

            return new ChannelMetadata(builder);
        }

        @Override
        @SuppressWarnings("javadoc")
        public ChannelMetadata parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("ChannelMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private ChannelMetadata parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Builder builder = new Builder();

            // The caller must position the parser on the object's START_OBJECT token before
            // calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                final JsonToken token = parser.nextToken();
                // A token outside the object ends the loop, and the parser is left on it.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only FIELD_NAME tokens start a field; any other token is stepped over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Advances from the field name to its value so the null test and the boolean
                // parser see the value token.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "enableDVR":
                            // A null is a single token, so after the thrown error is caught and
                            // reported the next nextToken lands on the following field and
                            // enableDVR stays false.
                            if (value == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field enableDVR can't be null");
                            } else {
                                builder.enableDVR = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;
                        default:
                            // Jackson's skipChildren jumps over a nested object or array of an
                            // unknown key and does nothing for a scalar, keeping the loop aligned
                            // on the next field.
                            parser.skipChildren();
                            continue;
                    }
                } catch (JsonContractException ex) {
                    // if the field is not required, maybe we can ignore the error
                    proxy.exception(ex, String.format("%s failed to parse when parsing ChannelMetadata so we may drop this from the response (if field was required). Will try to continue parsing.", fieldName));
                }
            }

            // An empty object yields enableDVR false, the same as an object whose flag was null or
            // failed.
            return new ChannelMetadata(builder);
        }
    }
}

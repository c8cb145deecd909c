/*
 * Holds an immutable pair, an optional content id string and the vppEnabled flag, and reads it
 * from JSON. Parser accepts a Jackson tree node or a streaming JsonParser, fills the mutable
 * Builder key by key, and the private constructor wraps contentIdUsed in Optional. JSON null makes
 * contentIdUsed absent and is rejected for vppEnabled, and unknown keys are ignored. A field's
 * JsonContractException is reported through ServiceTypesProxy while parsing continues.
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

/**
 * This class defines Virtual Product Placement (VPP) information.
 */
public class VirtualProductPlacement {
    /**
     * Content id used, if present.
     */
    public final Optional<String> contentIdUsed;

    /**
     * Flag that indicates whether Virtual Product Placement would be enabled or not
     */
    public final boolean vppEnabled;

    /**
     * Private, so only code inside this class, such as Parser, creates instances; a null
     * contentIdUsed becomes Optional.absent().
     */
    private VirtualProductPlacement(final Builder builder) {
        contentIdUsed = Optional.fromNullable(builder.contentIdUsed);
        vppEnabled = builder.vppEnabled;
    }

    /**
     * Defaults are null for contentIdUsed and false for vppEnabled; these defaults survive for
     * keys that are missing or fail to parse.
     */
    public static class Builder {

        public String contentIdUsed;
        public boolean vppEnabled;

        public Builder() {
        }
    }

    /**
     * Returns a boolean value indicating whether this <code>VirtualProductPlacement</code> object is
     * equivalent to the one passed in as a parameter.
     *
     * @param obj the <code>VirtualProductPlacement</code> to compare this object to.
     * @return a <code>boolean</code> value indicating whether this object is equivalent to the one
     * passed in as a parameter.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if ((obj instanceof VirtualProductPlacement)) {
            final VirtualProductPlacement other = (VirtualProductPlacement)obj;
            // Compares the same two fields that hashCode uses. vppEnabled is boxed for
            // Objects.equal, and two absent ids compare equal.
            return Objects.equal(contentIdUsed, other.contentIdUsed)
                   && Objects.equal(vppEnabled, other.vppEnabled);
        } else {
            return false;
        }
    }

    /**
     * Returns the hashcode for this <code>VirtualProductPlacement</code> object.
     *
     * @return the hashcode for this <code>VirtualProductPlacement</code> object.
     */
    @Override
    public int hashCode() {
        // Array hashing over exactly the fields that equals compares, so equal instances get equal
        // hashes.
        return Arrays.hashCode(new Object[]{contentIdUsed, vppEnabled});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("contentIdUsed", contentIdUsed)
                .add("vppEnabled", vppEnabled)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<VirtualProductPlacement> {
        /**
         * StringParser singleton used for contentIdUsed in both parse paths.
         */
        private final SimpleParsers.StringParser mStringParser =
        SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public VirtualProductPlacement parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace ends in finally, so it closes even when an IOException or an uncaught
            // JsonContractException leaves parseInternal.
            final Object trace = proxy.beginTrace("VirtualProductPlacement:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public VirtualProductPlacement parse(final JsonNode node)
            throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("VirtualProductPlacement:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private VirtualProductPlacement parseInternal(final JsonNode node)
            throws IOException, JsonContractException {
            // Non-object input is rejected up front, before any Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "VirtualProductPlacement");

            final Builder builder = new Builder();
            final Iterator<String> keys = node.fieldNames();

            while (keys.hasNext()) {
                final String key = keys.next();
                final JsonNode data = node.get(key);

                try {
                    // Keys other than these two fall through to default and are ignored; the tree
                    // needs no skipping.
                    switch(key) {
                        case "contentIdUsed":
                            if (data.isNull()) {
                                builder.contentIdUsed = null;
                                break;
                            }
                            builder.contentIdUsed = mStringParser.parse(data);
                            break;
                        case "vppEnabled":
                            // vppEnabled is primitive, so JSON null is a contract violation. The
                            // throw is caught below, and vppEnabled keeps false unless an earlier
                            // key set it.
                            if (data.isNull()) {
                                throw new JsonContractException(
                                        "primitive field vppEnabled can't be null");
                            }
                            builder.vppEnabled = SimpleParsers.parsePrimitiveBoolean(data);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failing key and continues with the next one; only
                    // JsonContractException is absorbed here.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when"
                            + " parsing VirtualProductPlacement so we may drop this from the"
                            + " response (if field was required). Will try to continue parsing.");
                }
            }
            // For an empty object {} this yields contentIdUsed absent and vppEnabled false.
            return new VirtualProductPlacement(builder);
        }

        private VirtualProductPlacement parseInternal(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already be on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name to its value, so null can be detected from the
                    // token type and the sub-parser starts on the value.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "contentIdUsed":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.contentIdUsed = null;
                                    break;
                                }
                                builder.contentIdUsed = mStringParser.parse(parser);
                                break;
                            case "vppEnabled":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException(
                                            "primitive field vppEnabled can't be null");
                                }
                                builder.vppEnabled = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            default:
                                // Consumes any nested object or array under an unknown key so its
                                // inner tokens are not read as fields of this object.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to"
                            + " parse when parsing VirtualProductPlacement so we may drop this"
                            + " from the response (if field was required). Will try to continue"
                            + " parsing.");
                    }
                }
            }

            // A repeated key is assigned again, so its last successfully parsed value wins.
            return new VirtualProductPlacement(builder);
        }

    }
}

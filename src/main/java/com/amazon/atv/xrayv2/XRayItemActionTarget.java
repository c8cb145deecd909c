/*
 * Models an action target that carries one required Item on top of the fields of
 * XRayActionTargetBase, and reads it from JSON. The nested Parser fills a Builder from either a
 * streaming JsonParser or a JsonNode tree and maps type, version and item. After checking that all
 * three were set, it calls the private constructor directly, since this Builder has no build
 * method. Each public parse call is wrapped in a begin/end trace on the ServiceTypesProxy
 * singleton.
 */
package com.amazon.atv.xrayv2;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class XRayItemActionTarget extends XRayActionTargetBase {

    /**
     * Never null in a built instance, because the constructor rejects a null builder.item.
     */
    public final Item item;

    /**
     * Constructs a new instance.
     * 
     * @throws NullPointerException if {@code builder} is null.
     */
    private XRayItemActionTarget(final Builder builder) {
        super(builder);
        // Superclass fields come from the same builder first; then a null item throws
        // NullPointerException naming the field.
        this.item = Preconditions.checkNotNull(builder.item, "Unexpected null field: item");
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
          return true;
        }
        if (!(obj instanceof XRayItemActionTarget)) {
          return false;
        }
        XRayItemActionTarget other = (XRayItemActionTarget) obj;
        // Equal only when superclass state and item both match; item is compared null-safely.
        return super.equals(obj)
                && Objects.equal(item, other.item);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with item, matching the two parts that equals compares.
        return Arrays.hashCode(new Object[] { Integer.valueOf(super.hashCode()), item });
    }

    @Override
    public String toString() {
        // Prints only item; superclass fields are not part of the string.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("item", item);
        return toStringHelper.toString();
    }

    /**
     * JSON Parser for {@link XRayItemActionTarget} objects.
     */
    public static class Parser extends JacksonJsonParserBase<XRayItemActionTarget> {

        /**
         * A single Item parser, built once from the ObjectMapper and reused for each target parsed
         * by this instance.
         */
        private final Item.Parser mItemParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Constructs a new instance.
         * 
         * @param objectMapper JSON ObjectMapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mItemParser = new com.amazon.atv.xrayv2.Item.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming parse starting with the current token on START_OBJECT; reads until the object
         * ends and collects type, version and item, with the last occurrence winning for repeated
         * names.
         */
        private XRayItemActionTarget parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Throws if the parser is not positioned on the opening brace of this object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken nextToken = parser.nextToken();
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                }
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Steps from the field name to its value, so the null tests below look at the
                // value token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (fieldName)
                    {
                        case "type":
                            builder.type = (currentToken != JsonToken.VALUE_NULL)
                                    ? mStringParser.parse(parser) : null;
                            break;
                        case "version":
                            // A null version cannot go into a primitive; the exception is caught
                            // below, logged with the field name, and the loop keeps going.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "item":
                            builder.item = (currentToken != JsonToken.VALUE_NULL)
                                    ? mItemParser.parse(parser) : null;
                            break;
                        default:
                            // Skips the nested object or array of an unrecognised field so its
                            // inner names are not read as type, version or item; for example,
                            // {"meta":{"item":1}} leaves item untouched.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    // A per-field failure is logged and swallowed, so one bad field does not stop
                    // the others from being read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayItemActionTarget" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required checks run after all fields were read; a type or item that was missing,
            // explicitly null or dropped by the catch is detected here.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.item, this, "item");
            // The nested Parser can call the private constructor, which rechecks item for null.
            return new XRayItemActionTarget(builder);
        }

        /**
         * Tree parse with the same mapping and checks as the streaming version, walking the
         * already-built node's field names instead of tokens.
         */
        private XRayItemActionTarget parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Non-object nodes, such as an array or a string, are rejected before the builder is
            // used.
            JsonParsingUtils.throwIfNotObject(node, "XRayItemActionTarget");
            Builder builder = new Builder();
            Iterator<String> fieldNamesIterator = node.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                // The key comes from the node's own iterator, so get does not return null here; a
                // JSON null arrives as a null node and is tested with isNull().
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName)
                    {
                        case "type":
                            builder.type = (!fieldNode.isNull())
                                    ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "version":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "item":
                            builder.item = (!fieldNode.isNull())
                                    ? mItemParser.parse(fieldNode) : null;
                            break;
                        default:
                            // Unknown fields are ignored, because in a tree their subtrees need no
                            // skipping.
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayItemActionTarget" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.item, this, "item");
            return new XRayItemActionTarget(builder);
        }

        @Override
        public XRayItemActionTarget parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The Parse label marks the streaming path; endTrace in finally closes the trace even
            // when parsing throws.
            final Object traceHandle = proxy.beginTrace("XRayItemActionTarget:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
        @Override
        public XRayItemActionTarget parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ParseTree label marks the tree path, which is traced the same way.
            final Object traceHandle = proxy.beginTrace("XRayItemActionTarget:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

    }

    /**
     * Builder for {@link XRayItemActionTarget}.
     */
    public static class Builder extends XRayActionTargetBase.Builder {

        /**
         * Set by the parser or by callers; it must be non-null by the time the target is
         * constructed.
         */
        public Item item;
    }

}

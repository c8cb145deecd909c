/*
 * Defines an immutable layout setting made of three required parts, size, padding and position,
 * each read by its own nested parser. The nested Parser reads it from either a streaming
 * JsonParser or a JsonNode tree. Each public parse wraps the work in a trace span, walks the
 * object's fields into a Builder, runs null checks and calls the private constructor, which
 * rejects any missing part. A contract failure in one field is reported and the parse goes on with
 * the remaining fields.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

/**
 * The constructor is private and Builder has no build method, so instances can only be created by
 * code inside this class, such as Parser.
 */
public class RenderingComponentConfig {

    public final RenderingComponentSize size;
    public final RenderingComponentPadding padding;
    public final RenderingComponentPosition position;

    /**
     * Each of the three parts is checked with Guava's checkNotNull, in the order size, padding,
     * position. The first null one throws NullPointerException naming that field.
     */
    private RenderingComponentConfig(final Builder builder) {
        this.size = Preconditions.checkNotNull(builder.size, "Unexpected null field: size");
        this.padding = Preconditions.checkNotNull(builder.padding, "Unexpected null field: padding");
        this.position = Preconditions.checkNotNull(builder.position, "Unexpected null field: position");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RenderingComponentConfig)) {
            return false;
        }
        RenderingComponentConfig other = (RenderingComponentConfig) obj;
        // Compares all three parts and stops at the first that differs. Objects.equal also treats
        // two nulls as equal.
        return Objects.equal(this.size, other.size) &&
                Objects.equal(this.padding, other.padding) &&
                Objects.equal(this.position, other.position);

    }

    /**
     * Hashes the same three parts that equals compares, so equal configs share a hash code.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {this.size,
                this.padding,
                this.position});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper str = MoreObjects.toStringHelper(this);
        str.add("size", size);
        str.add("padding", padding);
        str.add("position", position);
        return str.toString();
    }

    /**
     * Holds one parser per part, created in the constructor and reused for every call.
     */
    public static class Parser extends JacksonJsonParserBase<RenderingComponentConfig> {

        /**
         * Constructs a parser which will use the given ObjectMapper to do the actual parsing.
         *
         * @param objectMapper ObjectMapper instance to base on
         */
        public Parser(ObjectMapper objectMapper) {
            // The same ObjectMapper configures the base parser and all three part parsers.
            super(objectMapper);
            mRenderingComponentPaddingParser = new RenderingComponentPadding.Parser(objectMapper);
            mRenderingComponentSizeParser = new RenderingComponentSize.Parser(objectMapper);
            mRenderingComponentPositionParser = new RenderingComponentPosition.Parser(objectMapper);
        }

        /**
         * Tree-based parse. Keys other than size, padding and position are ignored, and an
         * explicit null clears that part.
         */
        private RenderingComponentConfig parseInternal(final JsonNode tree) throws IOException, JsonContractException {

            JsonParsingUtils.throwIfNotObject(tree, "RenderingComponentConfig");
            Builder builder = new Builder();
            // Visits the keys in the order the node iterator yields them. Each part is read
            // independently of the others.
            for (Iterator<String> it = tree.fieldNames(); it.hasNext();) {
                String _fieldName = it.next();
                JsonNode _childTree = tree.get(_fieldName);
                try {
                    switch(_fieldName) {
                        case "size" :
                            if (!_childTree.isNull()) {
                                builder.size = mRenderingComponentSizeParser.parse(_childTree);
                            } else {
                                builder.size = null;
                            }
                            break;

                        case "padding" :
                            if (!_childTree.isNull()) {
                                builder.padding = mRenderingComponentPaddingParser.parse(_childTree);
                            } else {
                                builder.padding = null;
                            }
                            break;

                        case "position" :
                            if (!_childTree.isNull()) {
                                builder.position = mRenderingComponentPositionParser.parse(_childTree);
                            } else {
                                builder.position = null;
                            }
                            break;

                        // Ignoring is enough here because the tree already holds the whole value.
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Reports the field that failed through the shared proxy and lets the loop
                    // continue. The failed part stays null unless an earlier key set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, _fieldName + " failed to parse when parsing RenderingComponentConfig" +
                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These checks run before construction. The constructor also throws if any part is
            // still null.
            JsonParsingUtils.checkNotNull(builder.size, this, "size");
            JsonParsingUtils.checkNotNull(builder.padding, this, "padding");
            JsonParsingUtils.checkNotNull(builder.position, this, "position");
            // Calls the private constructor directly, since Builder has no build method.
            return new RenderingComponentConfig(builder);
        }

        /**
         * The trace span is closed in finally, so it ends even when parsing throws.
         */
        @Override
        public RenderingComponentConfig parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object _spanId = proxy.beginTrace("RenderingComponentConfig:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(_spanId);
            }
        }
        
        @Override
        public RenderingComponentConfig parse(final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object _spanId = proxy.beginTrace("RenderingComponentConfig:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(_spanId);
            }
        }

        /**
         * Streaming parse. Precondition: the parser's current token is START_OBJECT. With repeated
         * keys, the last occurrence wins because each assignment overwrites the builder field.
         */
        private RenderingComponentConfig parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            Builder builder = new Builder();
            // Checks the starting token before any input is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {

                final JsonToken token = parser.getCurrentToken();
                // Only keys start a field. Any other token inside the object is passed over by the
                // loop.
                if (token == JsonToken.FIELD_NAME) {
                    final String _fieldName = parser.getCurrentName();
                    // Steps onto the value, so the part parser starts at the value's first token.
                    parser.nextToken();
                    final JsonToken _valueToken = parser.getCurrentToken();
                    try {
                        switch(_fieldName) {
                            case "size" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.size = mRenderingComponentSizeParser.parse(parser);
                                } else {
                                    builder.size = null;
                                }
                                break;

                            case "padding" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.padding = mRenderingComponentPaddingParser.parse(parser);
                                } else {
                                    builder.padding = null;
                                }
                                break;

                            case "position" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.position = mRenderingComponentPositionParser.parse(parser);
                                } else {
                                    builder.position = null;
                                }
                                break;

                            default:
                                // Skips the whole object or array under an unknown key, so the
                                // next token read is the following key. A scalar needs no
                                // skipping.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // Same reporting as the tree variant: the field name is logged and parsing
                        // continues.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, _fieldName + " failed to parse when parsing RenderingComponentConfig" +
                        " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Run once the object's fields have been consumed, before construction.
            JsonParsingUtils.checkNotNull(builder.size, this, "size");
            JsonParsingUtils.checkNotNull(builder.padding, this, "padding");
            JsonParsingUtils.checkNotNull(builder.position, this, "position");
            return new RenderingComponentConfig(builder);
        }

        /**
         * Created once per Parser and shared by both parseInternal variants.
         */
        private final RenderingComponentPadding.Parser mRenderingComponentPaddingParser;
        private final RenderingComponentSize.Parser mRenderingComponentSizeParser;
        private final RenderingComponentPosition.Parser mRenderingComponentPositionParser;
    }

    /**
     * Plain holder filled field by field by Parser. Every part must be non-null by the time the
     * constructor runs.
     */
    public static class Builder {
        public RenderingComponentSize size;
        public RenderingComponentPadding padding;
        public RenderingComponentPosition position;
    }
}

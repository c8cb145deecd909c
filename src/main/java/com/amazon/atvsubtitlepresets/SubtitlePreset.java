/*
 * Holds one set of subtitle styling values (colours, opacities, text size, font, edge, transition,
 * a uri and a customized flag), each of which may be absent. A Parser fills a mutable Builder from
 * JSON, and the private constructor turns that Builder into an immutable instance. The Parser
 * reads either a streaming JsonParser or a JsonNode tree. Both paths use the same two-step switch:
 * the field name maps to an index, and the index picks the Builder field. A JSON null or a missing
 * key yields an absent value. A field whose value fails the contract is logged and skipped, and
 * parsing carries on.
 */
package com.amazon.atvsubtitlepresets;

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
 * Every field is final and wrapped in a Guava Optional, so callers check isPresent instead of
 * testing for null; an Optional is absent when the JSON omitted the key, gave it null, or its
 * value failed to parse.
 */
public class SubtitlePreset {
    public final Optional<Double> bgOpacity;
    public final Optional<String> bgColor;
    public final Optional<String> txtEdge;
    public final Optional<Boolean> customized;
    public final Optional<Double> txtOpacity;
    public final Optional<String> winColor;
    public final Optional<Double> winOpacity;
    public final Optional<String> uri;
    public final Optional<String> transition;
    public final Optional<String> txtColor;
    public final Optional<Double> txtSize;
    public final Optional<String> txtFont;

    /**
     * Each Builder value goes through fromNullable, so an unset (null) Builder field becomes
     * absent. The values are immutable String, Double and Boolean objects, so changing the Builder
     * afterwards does not alter this instance.
     */
    private SubtitlePreset(Builder builder) {
        this.winColor = Optional.fromNullable(builder.winColor);
        this.uri = Optional.fromNullable(builder.uri);
        this.txtColor = Optional.fromNullable(builder.txtColor);
        this.winOpacity = Optional.fromNullable(builder.winOpacity);
        this.txtFont = Optional.fromNullable(builder.txtFont);
        this.bgOpacity = Optional.fromNullable(builder.bgOpacity);
        this.customized = Optional.fromNullable(builder.customized);
        this.txtOpacity = Optional.fromNullable(builder.txtOpacity);
        this.txtEdge = Optional.fromNullable(builder.txtEdge);
        this.bgColor = Optional.fromNullable(builder.bgColor);
        this.transition = Optional.fromNullable(builder.transition);
        this.txtSize = Optional.fromNullable(builder.txtSize);
    }

    /**
     * Compares all twelve fields through Guava Objects.equal on the Optionals. Two absent values
     * are equal, and present values compare their contents with equals. For Double that means NaN
     * equals NaN but 0.0 does not equal -0.0. The instanceof check also accepts subclasses.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SubtitlePreset)) {
            return false;
        }
        SubtitlePreset that = (SubtitlePreset) obj;
        // A single mismatch in any of the twelve fields makes the whole condition false.
        if (Objects.equal(this.winColor, that.winColor) && Objects.equal(this.uri, that.uri) && Objects.equal(this.txtColor, that.txtColor) && Objects.equal(this.winOpacity, that.winOpacity) && Objects.equal(this.txtFont, that.txtFont) && Objects.equal(this.bgOpacity, that.bgOpacity) && Objects.equal(this.customized, that.customized) && Objects.equal(this.txtOpacity, that.txtOpacity) && Objects.equal(this.txtEdge, that.txtEdge) && Objects.equal(this.bgColor, that.bgColor) && Objects.equal(this.transition, that.transition) && Objects.equal(this.txtSize, that.txtSize)) {
            return true;
        }
        return false;
    }

    /**
     * Hashes the same twelve fields that equals compares, so equal presets always give equal hash
     * codes; changing the field set in one method needs the same change in the other.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.winColor, this.uri, this.txtColor, this.winOpacity, this.txtFont, this.bgOpacity, this.customized, this.txtOpacity, this.txtEdge, this.bgColor, this.transition, this.txtSize});
    }

    /**
     * Lists each Optional with its own toString, so output looks like winOpacity=Optional.of(0.5)
     * or txtFont=Optional.absent() rather than the bare value.
     */
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("winColor", this.winColor);
        helper.add("uri", this.uri);
        helper.add("txtColor", this.txtColor);
        helper.add("winOpacity", this.winOpacity);
        helper.add("txtFont", this.txtFont);
        helper.add("bgOpacity", this.bgOpacity);
        helper.add("customized", this.customized);
        helper.add("txtOpacity", this.txtOpacity);
        helper.add("txtEdge", this.txtEdge);
        helper.add("bgColor", this.bgColor);
        helper.add("transition", this.transition);
        helper.add("txtSize", this.txtSize);
        return helper.toString();
    }

    /**
     * Mutable holder with public fields and no validation; null means not set. The parse methods
     * fill it field by field, and the private constructor reads it once.
     */
    public static class Builder {
        public String bgColor;
        public Double bgOpacity;
        public Boolean customized;
        public String transition;
        public String txtColor;
        public String txtEdge;
        public String txtFont;
        public Double txtOpacity;
        public Double txtSize;
        public String uri;
        public String winColor;
        public Double winOpacity;
    }

    /**
     * Turns JSON into a SubtitlePreset, with one entry point for a streaming token parser and one
     * for an already-built tree.
     */
    public static class Parser extends JacksonJsonParserBase<SubtitlePreset> {
        /**
         * Each field has its own reference to a shared singleton parser, so the value type of one
         * field can be changed here without touching the switch bodies.
         */
        private final SimpleParsers.StringParser bgColorParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.DoubleParser bgOpacityParser = SimpleParsers.DoubleParser.INSTANCE;
        private final SimpleParsers.BooleanParser customizedParser = SimpleParsers.BooleanParser.INSTANCE;
        private final SimpleParsers.StringParser transitionParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser txtColorParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser txtEdgeParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser txtFontParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.DoubleParser txtOpacityParser = SimpleParsers.DoubleParser.INSTANCE;
        private final SimpleParsers.DoubleParser txtSizeParser = SimpleParsers.DoubleParser.INSTANCE;
        private final SimpleParsers.StringParser uriParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser winColorParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.DoubleParser winOpacityParser = SimpleParsers.DoubleParser.INSTANCE;

        public Parser(ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Precondition: the parser's current token is the START_OBJECT of the preset. The trace is
         * ended in finally, so it closes even when parsing throws.
         */
        public SubtitlePreset parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Object beginTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SubtitlePreset:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(beginTrace);
            }
        }

        /**
         * Tree counterpart of the streaming entry point, traced under a separate name so the two
         * paths can be told apart.
         */
        public SubtitlePreset parse(JsonNode node) throws IOException, JsonContractException {
            Object beginTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SubtitlePreset:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(beginTrace);
            }
        }

        /**
         * Rejects a node that is not a JSON object before any Builder is made. Then it visits each
         * key of the object once, in the node's own order.
         */
        private SubtitlePreset parseInternal(JsonNode node) throws IOException, JsonContractException {
            String field;
            JsonParsingUtils.throwIfNotObject(node, "SubtitlePreset");
            Builder builder = new Builder();
            Iterator<String> fieldIter = node.fieldNames();
            while (fieldIter.hasNext()) {
                field = fieldIter.next();
                // The value node is fetched by name for the key just read, so it always exists; a
                // JSON null arrives as a null node, not as Java null.
                JsonNode jsonNode = node.get(field);
                try {
                    // Unknown field names keep -1 and are ignored
                    int fieldIndex = -1;
                    // Maps the name to the index whose case below sets the matching Builder field.
                    // For example, "txtSize" gives 11, which stores a Double in builder.txtSize.
                    // Names are matched exactly and case-sensitively.
                    switch (field) {
                        case "transition":
                            fieldIndex = 10;
                            break;
                        case "customized":
                            fieldIndex = 6;
                            break;
                        case "bgOpacity":
                            fieldIndex = 5;
                            break;
                        case "txtColor":
                            fieldIndex = 2;
                            break;
                        case "winColor":
                            fieldIndex = 0;
                            break;
                        case "txtEdge":
                            fieldIndex = 8;
                            break;
                        case "txtFont":
                            fieldIndex = 4;
                            break;
                        case "txtSize":
                            fieldIndex = 11;
                            break;
                        case "bgColor":
                            fieldIndex = 9;
                            break;
                        case "uri":
                            fieldIndex = 1;
                            break;
                        case "winOpacity":
                            fieldIndex = 3;
                            break;
                        case "txtOpacity":
                            fieldIndex = 7;
                            break;
                        default:
                            break;
                    }
                    // This switch has no default, so index -1 does nothing, and unknown keys in
                    // the tree need no skipping.
                    switch (fieldIndex) {
                        case 0:
                            // A JSON null is stored as null and never handed to the value parser,
                            // so it ends up absent rather than raising a contract error.
                            builder.winColor = !jsonNode.isNull() ? this.winColorParser.parse(jsonNode) : null;
                            break;
                        case 1:
                            builder.uri = !jsonNode.isNull() ? this.uriParser.parse(jsonNode) : null;
                            break;
                        case 2:
                            builder.txtColor = !jsonNode.isNull() ? this.txtColorParser.parse(jsonNode) : null;
                            break;
                        case 3:
                            builder.winOpacity = !jsonNode.isNull() ? this.winOpacityParser.parse(jsonNode) : null;
                            break;
                        case 4:
                            builder.txtFont = !jsonNode.isNull() ? this.txtFontParser.parse(jsonNode) : null;
                            break;
                        case 5:
                            builder.bgOpacity = !jsonNode.isNull() ? this.bgOpacityParser.parse(jsonNode) : null;
                            break;
                        case 6:
                            builder.customized = !jsonNode.isNull() ? this.customizedParser.parse(jsonNode) : null;
                            break;
                        case 7:
                            builder.txtOpacity = !jsonNode.isNull() ? this.txtOpacityParser.parse(jsonNode) : null;
                            break;
                        case 8:
                            builder.txtEdge = !jsonNode.isNull() ? this.txtEdgeParser.parse(jsonNode) : null;
                            break;
                        case 9:
                            builder.bgColor = !jsonNode.isNull() ? this.bgColorParser.parse(jsonNode) : null;
                            break;
                        case 10:
                            builder.transition = !jsonNode.isNull() ? this.transitionParser.parse(jsonNode) : null;
                            break;
                        case 11:
                            builder.txtSize = !jsonNode.isNull() ? this.txtSizeParser.parse(jsonNode) : null;
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing SubtitlePreset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Always builds a preset, even from an empty object or one where every field failed;
            // all such fields come out absent.
            return new SubtitlePreset(builder);
        }

        /**
         * Fails unless the current token is START_OBJECT. Each turn of the loop advances one
         * token, and the loop stops once isInsideObject reports the object has ended.
         */
        private SubtitlePreset parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            String field;
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Tokens that are not field names are passed over here; values are consumed inside
                // the branch, so the next turn normally lands on the next field name.
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    field = parser.getCurrentName();
                    // Moves from the name onto its value, so t is the value's first token and each
                    // value parser starts positioned on it.
                    parser.nextToken();
                    JsonToken t = parser.getCurrentToken();
                    try {
                        // Unknown field names keep -1 and their values are skipped
                        int fieldIndex = -1;
                        switch (field) {
                            case "transition":
                                fieldIndex = 10;
                                break;
                            case "customized":
                                fieldIndex = 6;
                                break;
                            case "bgOpacity":
                                fieldIndex = 5;
                                break;
                            case "txtColor":
                                fieldIndex = 2;
                                break;
                            case "winColor":
                                fieldIndex = 0;
                                break;
                            case "txtEdge":
                                fieldIndex = 8;
                                break;
                            case "txtFont":
                                fieldIndex = 4;
                                break;
                            case "txtSize":
                                fieldIndex = 11;
                                break;
                            case "bgColor":
                                fieldIndex = 9;
                                break;
                            case "uri":
                                fieldIndex = 1;
                                break;
                            case "winOpacity":
                                fieldIndex = 3;
                                break;
                            case "txtOpacity":
                                fieldIndex = 7;
                                break;
                            default:
                                break;
                        }
                        switch (fieldIndex) {
                            case 0:
                                // VALUE_NULL is a single token, so leaving it unconsumed is
                                // enough; the next nextToken steps past it.
                                builder.winColor = t != JsonToken.VALUE_NULL ? this.winColorParser.parse(parser) : null;
                                break;
                            case 1:
                                builder.uri = t != JsonToken.VALUE_NULL ? this.uriParser.parse(parser) : null;
                                break;
                            case 2:
                                builder.txtColor = t != JsonToken.VALUE_NULL ? this.txtColorParser.parse(parser) : null;
                                break;
                            case 3:
                                builder.winOpacity = t != JsonToken.VALUE_NULL ? this.winOpacityParser.parse(parser) : null;
                                break;
                            case 4:
                                builder.txtFont = t != JsonToken.VALUE_NULL ? this.txtFontParser.parse(parser) : null;
                                break;
                            case 5:
                                builder.bgOpacity = t != JsonToken.VALUE_NULL ? this.bgOpacityParser.parse(parser) : null;
                                break;
                            case 6:
                                builder.customized = t != JsonToken.VALUE_NULL ? this.customizedParser.parse(parser) : null;
                                break;
                            case 7:
                                builder.txtOpacity = t != JsonToken.VALUE_NULL ? this.txtOpacityParser.parse(parser) : null;
                                break;
                            case 8:
                                builder.txtEdge = t != JsonToken.VALUE_NULL ? this.txtEdgeParser.parse(parser) : null;
                                break;
                            case 9:
                                builder.bgColor = t != JsonToken.VALUE_NULL ? this.bgColorParser.parse(parser) : null;
                                break;
                            case 10:
                                builder.transition = t != JsonToken.VALUE_NULL ? this.transitionParser.parse(parser) : null;
                                break;
                            case 11:
                                builder.txtSize = t != JsonToken.VALUE_NULL ? this.txtSizeParser.parse(parser) : null;
                                break;
                            // Unknown fields land here. skipChildren moves past a nested object or
                            // array to its closing token and leaves a scalar as it is, so the loop
                            // does not read inner tokens as this object's field names.
                            default:
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing SubtitlePreset so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Reached when the loop sees the end of the object; fields never seen stay absent in
            // the result.
            return new SubtitlePreset(builder);
        }
    }
}

/*
 * Holds an Item subclass with a background image, intent URI, alternate text, clickstream id and
 * optional logo image and trailer URL, and reads it from JSON through either Jackson's streaming
 * API or its tree model. Both Parser paths work the same way. They walk the object's fields and
 * map each known name to an index. They fill a mutable Builder one field at a time, and log and
 * swallow a JsonContractException from any single field so that parsing goes on. They then check
 * the required fields and pass the Builder to the RotatorItem constructor. equals and hashCode
 * fold in the Item result from super, so the two stay consistent with each other.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable once built: every field is final, and the two optional values are held as Guava
 * Optional instead of null.
 */
public class RotatorItem extends Item {
    public final String alternateText;
    public final Image backgroundImage;
    public final String clickstreamId;
    public final String intentURI;
    /**
     * Absent when the Builder's logoImage was null, for example when the JSON had "logoImage":
     * null or no such field.
     */
    public final Optional<Image> logoImage;
    /**
     * Absent when the Builder's trailerURL was null; a JSON null such as "trailerURL": null ends
     * up here as Optional.absent().
     */
    public final Optional<String> trailerURL;

    /**
     * The Void parameter has no use in the body beyond overloading; callers pass null, as both
     * parseInternal methods do. Base fields come from Item via super(builder) before the checks
     * below run. Each required field is then checked and copied. A null in any of them throws
     * NullPointerException with the given message, so a partly filled Builder never yields an
     * instance.
     */
    public RotatorItem(Builder builder, Void unused) {
        super(builder);
        Image image = builder.backgroundImage;
        Preconditions.checkNotNull(image, "Unexpected null field: backgroundImage");
        this.backgroundImage = image;
        String str = builder.intentURI;
        Preconditions.checkNotNull(str, "Unexpected null field: intentURI");
        this.intentURI = str;
        // Optional.fromNullable turns a null Builder value into absent instead of failing, which
        // is why trailerURL and logoImage are the only fields allowed to be missing here.
        this.trailerURL = Optional.fromNullable(builder.trailerURL);
        String str2 = builder.alternateText;
        Preconditions.checkNotNull(str2, "Unexpected null field: alternateText");
        this.alternateText = str2;
        String str3 = builder.clickstreamId;
        Preconditions.checkNotNull(str3, "Unexpected null field: clickstreamId");
        this.clickstreamId = str3;
        this.logoImage = Optional.fromNullable(builder.logoImage);
    }

    /**
     * Equality requires the same class family, the Item part to be equal via super.equals, and all
     * six fields declared here to match. Objects.equal treats two nulls as equal and never throws
     * on null.
     */
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RotatorItem)) {
            return false;
        }
        RotatorItem rotatorItem = (RotatorItem) obj;
        // super.equals is evaluated first, so a difference in the Item fields short-circuits
        // before any of this class's fields are compared.
        if (!super.equals(obj) || !Objects.equal(this.backgroundImage, rotatorItem.backgroundImage) || !Objects.equal(this.intentURI, rotatorItem.intentURI) || !Objects.equal(this.trailerURL, rotatorItem.trailerURL) || !Objects.equal(this.alternateText, rotatorItem.alternateText) || !Objects.equal(this.clickstreamId, rotatorItem.clickstreamId) || !Objects.equal(this.logoImage, rotatorItem.logoImage)) {
            return false;
        }
        equal = true;
        return equal;
    }

    public int hashCode() {
        // The super hash is boxed and placed first in the array, then mixed with the six fields by
        // Arrays.hashCode. Two items that are equal under equals therefore produce the same hash.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.backgroundImage, this.intentURI, this.trailerURL, this.alternateText, this.clickstreamId, this.logoImage});
    }

    /**
     * Lists only the six fields declared in this class, in declaration order of the constructor,
     * for example RotatorItem{backgroundImage=..., intentURI=..., trailerURL=Optional.absent(),
     * ...}; Item's fields are not included because super.toString is not called.
     */
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("backgroundImage", this.backgroundImage);
        stringHelper.add("intentURI", this.intentURI);
        stringHelper.add("trailerURL", this.trailerURL);
        stringHelper.add("alternateText", this.alternateText);
        stringHelper.add("clickstreamId", this.clickstreamId);
        stringHelper.add("logoImage", this.logoImage);
        return stringHelper.toString();
    }

    /**
     * Mutable holder filled by the parsers; any field may be null until the RotatorItem
     * constructor enforces which ones are required.
     */
    public static class Builder extends Item.Builder {
        public String alternateText;
        public Image backgroundImage;
        public String clickstreamId;
        public String intentURI;
        public Image logoImage;
        public String trailerURL;
    }

    /**
     * Reusable parser whose nested parsers are created once in the constructor and shared across
     * every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<RotatorItem> {
        private final Analytics.Parser mAnalyticsParser;
        private final Image.Parser mImageParser;
        /**
         * Converts the "type" value into an ItemType constant.
         */
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<>(ItemType.class);
        private final MapParser<String, String> mStringMapParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * The same ObjectMapper is handed to the nested Analytics and Image parsers, so all levels
         * of one RotatorItem are read with one mapper configuration.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            // Key and value both use the shared string parser, giving the map of strings that the
            // "metadata" field expects.
            this.mStringMapParser = MapParser.newParser(stringParser, stringParser);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mImageParser = new Image.Parser(objectMapper);
            this.mStringParser = stringParser;
        }

        /**
         * Precondition: the parser must sit on the object's START_OBJECT token. Each FIELD_NAME is
         * followed by an advance to its value token before dispatch, so every value parser starts
         * on the value itself. Nested parsers consume their whole value, which keeps the next
         * nextToken on the following field name.
         */
        private RotatorItem parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Fails on any starting token other than START_OBJECT, for example when the caller
            // passes a parser still positioned before the object or on an array.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                // Stops at the first token that JsonValidator does not count as inside the object;
                // tokens that are not field names inside the object are passed over without
                // effect.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                } else if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    // Index of the known field, -1 for unknown fields
                    int fieldIndex = -1;
                    try {
                        // Translates the name into the dispatch index below; a name with no case
                        // leaves the index at -1 and reaches the skip branch.
                        switch (currentName) {
                            case "metadata":
                                fieldIndex = 6;
                                break;
                            case "clickstreamId":
                                fieldIndex = 7;
                                break;
                            case "logoImage":
                                fieldIndex = 9;
                                break;
                            case "analytics":
                                fieldIndex = 8;
                                break;
                            case "intentURI":
                                fieldIndex = 1;
                                break;
                            case "alternateText":
                                fieldIndex = 5;
                                break;
                            case "type":
                                fieldIndex = 2;
                                break;
                            case "debugAttributes":
                                fieldIndex = 10;
                                break;
                            case "version":
                                fieldIndex = 3;
                                break;
                            case "trailerURL":
                                fieldIndex = 4;
                                break;
                            case "backgroundImage":
                                fieldIndex = 0;
                                break;
                            default:
                                break;
                        }
                        // Indices 0, 1 and 2 are tested with if chains and the rest by the switch;
                        // each object-valued branch turns a JSON null into a null Builder field
                        // without calling a nested parser.
                        if (fieldIndex == 0) {
                            builder.backgroundImage = currentToken == JsonToken.VALUE_NULL ? null : this.mImageParser.parse(jsonParser);
                        } else if (fieldIndex != 1) {
                            if (fieldIndex != 2) {
                                switch (fieldIndex) {
                                    case 3:
                                        // version is a primitive int on the wire, so a JSON null
                                        // cannot be stored and is reported as a contract error
                                        // instead. The catch below logs it and leaves version
                                        // unset, and the required-field checks after the loop then
                                        // see it as missing.
                                        if (currentToken != JsonToken.VALUE_NULL) {
                                            builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                            break;
                                        } else {
                                            throw new JsonContractException("primitive field version can't be null");
                                        }
                                    case 4:
                                        builder.trailerURL = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                        break;
                                    case 5:
                                        builder.alternateText = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                        // continue here resumes the outer while loop, which has
                                        // the same effect as break because nothing follows the
                                        // switch in the loop body.
                                        continue;
                                    case 6:
                                        builder.metadata = currentToken == JsonToken.VALUE_NULL ? null : this.mStringMapParser.parse(jsonParser);
                                        continue;
                                    case 7:
                                        builder.clickstreamId = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                        break;
                                    case 8:
                                        builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(jsonParser);
                                        break;
                                    case 9:
                                        builder.logoImage = currentToken == JsonToken.VALUE_NULL ? null : this.mImageParser.parse(jsonParser);
                                        break;
                                    case 10:
                                        builder.debugAttributes = currentToken != JsonToken.VALUE_NULL ? this.mStringParser.parse(jsonParser) : null;
                                        break;
                                    default:
                                        // Unknown fields are skipped with skipChildren, which
                                        // jumps past a nested object or array. Without it the loop
                                        // would read that nested content as fields of this object;
                                        // for a scalar value it does nothing.
                                        jsonParser.skipChildren();
                                        break;
                                }
                            } else {
                                builder.type = currentToken == JsonToken.VALUE_NULL ? null : this.mItemTypeParser.parse(jsonParser);
                            }
                        } else {
                            builder.intentURI = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                        }
                    } catch (JsonContractException e) {
                        // A bad value in one field is logged through ServiceTypesProxy and parsing
                        // continues with the next field. A required field that failed here stays
                        // null and is caught by the checks after the loop.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing RotatorItem so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            // Required fields are validated only after all fields have been read, so their order
            // in the JSON does not matter. trailerURL, logoImage, metadata, analytics and
            // debugAttributes are not checked and may stay null.
            JsonParsingUtils.checkNotNull(builder.backgroundImage, this, "backgroundImage");
            JsonParsingUtils.checkNotNull(builder.intentURI, this, "intentURI");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.alternateText, this, "alternateText");
            JsonParsingUtils.checkNotNull(builder.clickstreamId, this, "clickstreamId");
            // The constructor repeats the null checks on its own fields with Preconditions, so it
            // also rejects a Builder that was filled some other way.
            return new RotatorItem(builder, null);
        }

        /**
         * Wraps the streaming parse in a trace. The finally block ends the trace even when
         * parseInternal throws, so a failed parse never leaves a trace open.
         */
        public RotatorItem parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("RotatorItem:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Tree-model counterpart of the streaming parse, traced under its own name so the two
         * paths can be told apart.
         */
        public RotatorItem parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("RotatorItem:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Same field mapping and required-field checks as the streaming version, but reading from
         * an already built JsonNode. Because values are separate nodes, no token position has to
         * be kept in step and unknown fields need no skipping.
         */
        private RotatorItem parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read, for example an
            // array or a text node.
            JsonParsingUtils.throwIfNotObject(jsonNode, "RotatorItem");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                // get returns the node for this name; a JSON null arrives as a node for which
                // isNull is true, which the branches below map to a null Builder field.
                JsonNode fieldNode = jsonNode.get(fieldName);
                // Index of the known field, -1 for unknown fields
                int fieldIndex = -1;
                try {
                    switch (fieldName) {
                        case "metadata":
                            fieldIndex = 6;
                            break;
                        case "clickstreamId":
                            fieldIndex = 7;
                            break;
                        case "logoImage":
                            fieldIndex = 9;
                            break;
                        case "analytics":
                            fieldIndex = 8;
                            break;
                        case "intentURI":
                            fieldIndex = 1;
                            break;
                        case "alternateText":
                            fieldIndex = 5;
                            break;
                        case "type":
                            fieldIndex = 2;
                            break;
                        case "debugAttributes":
                            fieldIndex = 10;
                            break;
                        case "version":
                            fieldIndex = 3;
                            break;
                        case "trailerURL":
                            fieldIndex = 4;
                            break;
                        case "backgroundImage":
                            fieldIndex = 0;
                            break;
                        default:
                            break;
                    }
                    if (fieldIndex == 0) {
                        builder.backgroundImage = fieldNode.isNull() ? null : this.mImageParser.parse(fieldNode);
                    } else if (fieldIndex != 1) {
                        if (fieldIndex != 2) {
                            // There is no default case, so a name that mapped to -1 falls through
                            // every branch and is ignored without error.
                            switch (fieldIndex) {
                                case 3:
                                    // Same rule as the streaming path: a null version throws a
                                    // contract error, which is logged below and then leads to the
                                    // missing-version check after the loop.
                                    if (!fieldNode.isNull()) {
                                        builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                                        break;
                                    } else {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                case 4:
                                    builder.trailerURL = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                                    break;
                                case 5:
                                    builder.alternateText = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                                    continue;
                                case 6:
                                    builder.metadata = fieldNode.isNull() ? null : this.mStringMapParser.parse(fieldNode);
                                    continue;
                                case 7:
                                    builder.clickstreamId = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                                    break;
                                case 8:
                                    builder.analytics = fieldNode.isNull() ? null : this.mAnalyticsParser.parse(fieldNode);
                                    break;
                                case 9:
                                    builder.logoImage = fieldNode.isNull() ? null : this.mImageParser.parse(fieldNode);
                                    break;
                                case 10:
                                    builder.debugAttributes = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                                    break;
                            }
                        } else {
                            builder.type = fieldNode.isNull() ? null : this.mItemTypeParser.parse(fieldNode);
                        }
                    } else {
                        builder.intentURI = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(fieldName, " failed to parse when parsing RotatorItem so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Checks the same six required fields as the streaming path, so both parse methods
            // accept and reject the same set of inputs for these fields.
            JsonParsingUtils.checkNotNull(builder.backgroundImage, this, "backgroundImage");
            JsonParsingUtils.checkNotNull(builder.intentURI, this, "intentURI");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.alternateText, this, "alternateText");
            JsonParsingUtils.checkNotNull(builder.clickstreamId, this, "clickstreamId");
            return new RotatorItem(builder, null);
        }
    }
}

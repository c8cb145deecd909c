/*
 * Models a checkable answer item that adds text, accessibility and link-action maps plus checked
 * and correct flags to an item with a blueprint, and reads it from JSON as a tree or a token
 * stream. Each public parse opens a trace on the ServiceTypesProxy singleton, runs the matching
 * parseInternal and ends the trace in finally. Both parseInternal methods map each field name to
 * an index, parse the value with the matching sub-parser into a Builder, report and skip fields
 * that break the contract, then check the required fields and call build. The constructor enforces
 * the three maps, while the two flags fall back to false when absent.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Action;
import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.ItemType;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Value type: all its own fields are final, and equals, hashCode and toString are built from them
 * together with the superclass.
 */
public class XrayCheckableAnswerItem extends ItemWithBlueprint {
    /**
     * Public mutable fields let the parsers assign values directly; the booleans start as false,
     * so an item whose JSON has no isChecked or isCorrect ends up false for them.
     */
    public static class Builder extends ItemWithBlueprint.Builder {
        public ImmutableMap<String, String> textMap;
        public boolean isChecked;
        public ImmutableMap<String, String> accessibilityMap;
        public ImmutableMap<String, Action> linkActionMap;
        public boolean isCorrect;
        
        /**
         * Turns a filled builder into an item; the constructor performs the null checks.
         */
        public XrayCheckableAnswerItem build() {
            return new XrayCheckableAnswerItem(this);
        }
    }
    
    /**
     * Holds no state apart from its sub-parsers, which are created once in the constructor and
     * reused for every field and every call.
     */
    public static class Parser extends JacksonJsonParserBase<XrayCheckableAnswerItem> {
        private final MapParser<String, String> mTextMapParser;
        private final MapParser<String, Action> mActionMapParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;
        
        /**
         * textMap and accessibilityMap share mTextMapParser while metadata uses mStringMapParser;
         * both are string-to-string map parsers built from the same shared StringParser instance.
         */
        public Parser(final ObjectMapper parser) {
            super(parser);
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            this.mTextMapParser = MapParser.newParser(stringParser, stringParser);
            // Values in linkActionMap are parsed by a nested Action.Parser that uses the same
            // ObjectMapper.
            this.mActionMapParser = MapParser.newParser(stringParser, new Action.Parser(parser));
            // type values go through an EnumParser bound to ItemType.class.
            this.mItemTypeParser = new EnumParser<>(ItemType.class);
            this.mStringMapParser = MapParser.newParser(stringParser, stringParser);
            this.mAnalyticsParser = new Analytics.Parser(parser);
            this.mStringParser = stringParser;
            this.mBlueprintParser = new Blueprint.Parser(parser);
        }
        
        @Override
        public XrayCheckableAnswerItem parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally keeps begin and end paired even when parseInternal
            // throws.
            Object token = serviceTypesProxy.beginTrace("XrayCheckableAnswerItem:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
        
        private XrayCheckableAnswerItem parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Fails before any field is read if the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(jsonNode, "XrayCheckableAnswerItem");
            XrayCheckableAnswerItem.Builder builder = new XrayCheckableAnswerItem.Builder();
            
            for (Iterator fields = jsonNode.fieldNames(); fields.hasNext(); ) {
                String fieldName = (String) fields.next();
                // Each key is looked up once by get; a JSON null value arrives as a null node, not
                // a Java null, which is why the cases test isNull.
                JsonNode node = jsonNode.get(fieldName);
                
                try {
                    // Scratch variable shared by the three string-map cases, each of which assigns
                    // through this typed local.
                    ImmutableMap<String, String> stringMap;
                    byte index;
                    // The first switch only turns the name into an index, for example "isCorrect"
                    // to 8 and "textMap" to 0; names not listed get -1, which no case in the
                    // second switch handles, so unknown fields are ignored.
                    switch (fieldName) {
                        case "accessibilityMap":
                            index = 5;
                            break;
                        case "analytics":
                            index = 10;
                            break;
                        case "blueprint":
                            index = 6;
                            break;
                        case "debugAttributes":
                            index = 11;
                            break;
                        case "id":
                            index = 3;
                            break;
                        case "isChecked":
                            index = 1;
                            break;
                        case "isCorrect":
                            index = 8;
                            break;
                        case "linkActionMap":
                            index = 7;
                            break;
                        case "metadata":
                            index = 9;
                            break;
                        case "textMap":
                            index = 0;
                            break;
                        case "type":
                            index = 2;
                            break;
                        case "version":
                            index = 4;
                            break;
                        default:
                            index = -1;
                            break;
                    }
                    
                    switch (index) {
                        case 0:
                            stringMap = node.isNull() ? null : this.mTextMapParser.parse(node);
                            builder.textMap = stringMap;
                            break;
                        case 1:
                            // isChecked is a primitive boolean, so null cannot be stored; the
                            // exception jumps to the catch, which reports it and leaves isChecked
                            // at false.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field isChecked can't be null");
                            }
                            
                            builder.isChecked = SimpleParsers.parsePrimitiveBoolean(node);
                            break;
                        case 2:
                            builder.type = node.isNull() ? null : this.mItemTypeParser.parse(node);
                            break;
                        case 3:
                            builder.id = node.isNull() ? null : this.mStringParser.parse(node);
                            break;
                        case 4:
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            
                            // A null version was rejected just above, so only a real JSON value
                            // reaches parsePrimitiveInt.
                            builder.version = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case 5:
                            stringMap = node.isNull() ? null : this.mTextMapParser.parse(node);
                            builder.accessibilityMap = stringMap;
                            break;
                        case 6:
                            builder.blueprint = node.isNull() ? null : this.mBlueprintParser.parse(node);
                            break;
                        case 7:
                            // The map parser's result is cast to ImmutableMap; if it returned some
                            // other map type this cast would throw ClassCastException, which the
                            // JsonContractException catch does not handle.
                            Object actionMap = node.isNull() ? null : this.mActionMapParser.parse(node);
                            builder.linkActionMap = (ImmutableMap<String, Action>) actionMap;
                            break;
                        case 8:
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field isCorrect can't be null");
                            }
                            
                            builder.isCorrect = SimpleParsers.parsePrimitiveBoolean(node);
                            break;
                        case 9:
                            // metadata, analytics and debugAttributes are inherited optional
                            // fields: they are parsed here but never passed to the required checks
                            // below.
                            stringMap = node.isNull() ? null : this.mStringMapParser.parse(node);
                            builder.metadata = stringMap;
                            break;
                        case 10:
                            builder.analytics = node.isNull() ? null : this.mAnalyticsParser.parse(node);
                            break;
                        case 11:
                            builder.debugAttributes = node.isNull() ? null : this.mStringParser.parse(node);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XrayCheckableAnswerItem so we may drop this from " + "the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Required fields are checked by name after the loop, which covers every field that
            // was absent or whose parse failed; isCorrect and the inherited optional fields are
            // not in this list.
            JsonParsingUtils.checkNotNull(builder.textMap, this, "textMap");
            JsonParsingUtils.checkNotNull(builder.isChecked, this, "isChecked");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.accessibilityMap, this, "accessibilityMap");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.linkActionMap, this, "linkActionMap");
            // build runs the constructor, which throws NullPointerException if textMap,
            // accessibilityMap or linkActionMap is still null.
            return builder.build();
            
        }
        
        @Override
        public XrayCheckableAnswerItem parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesProxy.beginTrace("XrayCheckableAnswerItem:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
        
        private XrayCheckableAnswerItem parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            XrayCheckableAnswerItem.Builder builder = new XrayCheckableAnswerItem.Builder();
            // Precondition: the stream must already sit on the START_OBJECT of this item, so the
            // caller has to advance onto it first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            
            while (true) {
                JsonToken token = jsonParser.nextToken();
                // Leaves the loop when the next token is no longer inside the object, stopping at
                // the object's end.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                
                // Only field names start work; the value is consumed by the case that handles it
                // or by skipChildren.
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    // Moves onto the value token; currentToken is captured once so each case can
                    // test for JSON null before parsing.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    
                    try {
                        ImmutableMap<String, String> stringMap;
                        byte index;
                        // Same name-to-index table as the tree parser; the two must be kept in
                        // step when a field is added.
                        switch (fieldName) {
                            case "accessibilityMap":
                                index = 5;
                                break;
                            case "analytics":
                                index = 10;
                                break;
                            case "blueprint":
                                index = 6;
                                break;
                            case "debugAttributes":
                                index = 11;
                                break;
                            case "id":
                                index = 3;
                                break;
                            case "isChecked":
                                index = 1;
                                break;
                            case "isCorrect":
                                index = 8;
                                break;
                            case "linkActionMap":
                                index = 7;
                                break;
                            case "metadata":
                                index = 9;
                                break;
                            case "textMap":
                                index = 0;
                                break;
                            case "type":
                                index = 2;
                                break;
                            case "version":
                                index = 4;
                                break;
                            default:
                                index = -1;
                                break;
                        }
                        
                        switch (index) {
                            case 0:
                                stringMap = currentToken == JsonToken.VALUE_NULL ? null : this.mTextMapParser.parse(jsonParser);
                                builder.textMap = stringMap;
                                break;
                            case 1:
                                // Same null rule as the tree form: a null isChecked is reported by
                                // the catch below and the flag stays false.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field isChecked can't be " + "null");
                                }
                                
                                builder.isChecked = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            case 2:
                                builder.type = currentToken == JsonToken.VALUE_NULL ? null : this.mItemTypeParser.parse(jsonParser);
                                break;
                            case 3:
                                builder.id = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                break;
                            case 4:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                
                                builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            case 5:
                                stringMap = currentToken == JsonToken.VALUE_NULL ? null : this.mTextMapParser.parse(jsonParser);
                                builder.accessibilityMap = stringMap;
                                break;
                            case 6:
                                builder.blueprint = currentToken == JsonToken.VALUE_NULL ? null : this.mBlueprintParser.parse(jsonParser);
                                break;
                            case 7:
                                Object actionMap = currentToken == JsonToken.VALUE_NULL ? null : this.mActionMapParser.parse(jsonParser);
                                builder.linkActionMap = (ImmutableMap<String, Action>) actionMap;
                                break;
                            case 8:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field isCorrect can't be " + "null");
                                }
                                
                                builder.isCorrect = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            case 9:
                                stringMap = currentToken == JsonToken.VALUE_NULL ? null : this.mStringMapParser.parse(jsonParser);
                                builder.metadata = stringMap;
                                break;
                            case 10:
                                builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(jsonParser);
                                break;
                            case 11:
                                builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown names: skipChildren steps over a nested object or array
                                // value so the loop's next token is the following field name; for
                                // a scalar value it does nothing.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Reports and swallows this field's contract failure so later fields are
                        // still read from the stream.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XrayCheckableAnswerItem so we may drop this from " + "the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // Same required list as the tree parser; both paths must stay aligned.
            JsonParsingUtils.checkNotNull(builder.textMap, this, "textMap");
            JsonParsingUtils.checkNotNull(builder.isChecked, this, "isChecked");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.accessibilityMap, this, "accessibilityMap");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.linkActionMap, this, "linkActionMap");
            // The constructor re-checks the three maps, so a missing one ends in
            // NullPointerException here.
            return builder.build();
        }
    }
    
    /**
     * Never null after construction; the three map fields are enforced in the constructor.
     */
    public final ImmutableMap<String, String> textMap;
    public final boolean isChecked;
    public final ImmutableMap<String, String> accessibilityMap;
    public final ImmutableMap<String, Action> linkActionMap;
    public final boolean isCorrect;
    
    public XrayCheckableAnswerItem(final XrayCheckableAnswerItem.Builder builder) {
        // The superclass constructor takes the inherited fields from the same builder before this
        // class copies its own.
        super(builder);
        this.textMap = Preconditions.checkNotNull(builder.textMap, "Unexpected null field: textMap");
        // Primitive flags are copied as they are with no check, so false may mean either false in
        // the JSON or absent.
        this.isChecked = builder.isChecked;
        this.accessibilityMap = Preconditions.checkNotNull(builder.accessibilityMap, "Unexpected null field: accessibilityMap");
        this.linkActionMap = Preconditions.checkNotNull(builder.linkActionMap, "Unexpected null field: linkActionMap");
        this.isCorrect = builder.isCorrect;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof XrayCheckableAnswerItem)) {
            return false;
        } else {
            XrayCheckableAnswerItem other = (XrayCheckableAnswerItem) o;
            // Superclass fields are compared first, then each own field in turn; the booleans are
            // boxed for Objects.equal, which compares their values.
            return !super.equals(o) ? false
                     : (!Objects.equal(this.textMap, other.textMap) ? false
                     : (!Objects.equal(this.isChecked, other.isChecked) ? false
                     : (!Objects.equal(this.accessibilityMap, other.accessibilityMap) ? false
                     : (!Objects.equal(this.linkActionMap, other.linkActionMap) ? false :
                     Objects.equal(this.isCorrect, other.isCorrect)))));
        }
    }
    
    @Override
    public int hashCode() {
        // Hashes the superclass hash plus every field that equals compares, so equal items hash
        // alike.
        return Arrays.hashCode(new Object[]{super.hashCode(), this.textMap, this.isChecked, this.accessibilityMap, this.linkActionMap, this.isCorrect});
    }
    
    @Override
    public String toString() {
        // Prints only this class's five fields; inherited fields do not appear.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("textMap", this.textMap);
        helper.add("isChecked", this.isChecked);
        helper.add("accessibilityMap", this.accessibilityMap);
        helper.add("linkActionMap", this.linkActionMap);
        helper.add("isCorrect", this.isCorrect);
        return helper.toString();
    }
}

/*
 * Holds a widget's optional string, image and link-action maps on top of the fields it inherits
 * from Widget, and reads it from JSON either as a token stream or as an already parsed tree. Both
 * parse methods fill a Builder field by field. Each one maps a known field name to an index and
 * then dispatches on that index. A contract error in one field is logged and swallowed, so that
 * field does not abort the whole widget. After the loop the required version and type are checked,
 * and the private constructor wraps each builder map in an Optional. Equality and hashing combine
 * Widget's versions with the four maps.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The four map fields are final and set only by the private constructor, which only Parser reaches
 * through a Builder, so each map is absent exactly when the JSON omitted it or gave null.
 */
public class DataWidget extends Widget {
    /**
     * Read by the same string-to-string map parser as textMap.
     */
    public final Optional<ImmutableMap<String, String>> accessibilityMap;
    public final Optional<ImmutableMap<String, Image>> imageMap;
    /**
     * Each value is read by NavigationalActionBase.Parser, keyed by a plain string.
     */
    public final Optional<ImmutableMap<String, NavigationalActionBase>> linkActionMap;
    public final Optional<ImmutableMap<String, String>> textMap;

    /**
     * Widget's constructor runs first on the same builder. Each null builder map becomes
     * Optional.absent() and a non-null one is wrapped, e.g. JSON "textMap": null leaves
     * builder.textMap null, so textMap is absent.
     */
    private DataWidget(Builder builder) {
        super(builder);
        this.accessibilityMap = Optional.fromNullable(builder.accessibilityMap);
        this.imageMap = Optional.fromNullable(builder.imageMap);
        this.linkActionMap = Optional.fromNullable(builder.linkActionMap);
        this.textMap = Optional.fromNullable(builder.textMap);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DataWidget)) {
            return false;
        }
        DataWidget dataWidget = (DataWidget) obj;
        // super.equals compares the inherited Widget fields, and the instanceof check above
        // returns false for any object that is not a DataWidget. Optional equality counts two
        // absent maps as equal.
        return super.equals(obj) && Objects.equal(this.accessibilityMap, dataWidget.accessibilityMap) && Objects.equal(this.imageMap, dataWidget.imageMap) && Objects.equal(this.linkActionMap, dataWidget.linkActionMap) && Objects.equal(this.textMap, dataWidget.textMap);
    }

    @Override
    public int hashCode() {
        // Folds Widget's hash in with the four Optionals, so objects that are equal under equals
        // also get equal hashes.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.accessibilityMap, this.imageMap, this.linkActionMap, this.textMap});
    }

    @Override
    public String toString() {
        // Lists only the four map fields; the inherited Widget fields do not appear in this
        // output.
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("accessibilityMap", this.accessibilityMap);
        stringHelper.add("imageMap", this.imageMap);
        stringHelper.add("linkActionMap", this.linkActionMap);
        stringHelper.add("textMap", this.textMap);
        return stringHelper.toString();
    }

    /**
     * Mutable holder filled by Parser, where a null map means the key was missing or null. The
     * parse loops also set the inherited Widget.Builder fields: analytics, version, blueprint,
     * debugAttributes, id and type.
     */
    public static class Builder extends Widget.Builder {
        public ImmutableMap<String, String> accessibilityMap;
        public ImmutableMap<String, Image> imageMap;
        public ImmutableMap<String, NavigationalActionBase> linkActionMap;
        public ImmutableMap<String, String> textMap;
    }

    /**
     * Holds one nested parser per field type. They are built once per Parser, so repeated parse
     * calls reuse them.
     */
    public static class Parser extends JacksonJsonParserBase<DataWidget> {
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;
        private final MapParser<String, Image> mImageMapParser;
        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Field initializers run in declaration order, so mStringParser is already set here and
         * serves as both key and value parser. Swapping these two lines would pass null.
         */
        private final MapParser<String, String> mTextMapParser = MapParser.newParser(this.mStringParser, this.mStringParser);

        /**
         * The image, link-action, analytics and blueprint parsers need the mapper, so they are
         * built here with the same ObjectMapper as this parser.
         */
        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.mImageMapParser = MapParser.newParser(this.mStringParser, new Image.Parser(mapper));
            this.mLinkActionMapParser = MapParser.newParser(this.mStringParser, new NavigationalActionBase.Parser(mapper));
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mBlueprintParser = new Blueprint.Parser(mapper);
        }

        @Override
        public DataWidget parse(JsonParser in) throws IOException, JsonParseException, JsonContractException {
            Object obj;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace opened here is closed in finally, so it ends even when parsing throws.
            Object beginTrace = proxy.beginTrace("DataWidget:Parse");
            try {
                Builder builder = new Builder();
                // Fails at once unless the current token starts an object.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, in.getCurrentToken(), in);
                while (true) {
                    JsonToken token = in.nextToken();
                    if (!JsonValidator.isInsideObject(token)) {
                        break;
                    }
                    // Only a field name starts a field; any other token at this level is passed
                    // over.
                    if (token != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    String currentName = in.getCurrentName();
                    // Moves onto the value, so each branch below starts at the value's first
                    // token, e.g. START_OBJECT for blueprint or VALUE_STRING for id.
                    in.nextToken();
                    JsonToken currentToken = in.getCurrentToken();
                    try {
                        int c = -1;
                        // Maps the field name to an index. Unknown names keep -1 and reach the
                        // default branch of the second switch.
                        switch (currentName) {
                            case "analytics":
                                c = 0;
                                break;
                            case "version":
                                c = 1;
                                break;
                            case "accessibilityMap":
                                c = 2;
                                break;
                            case "imageMap":
                                c = 3;
                                break;
                            case "blueprint":
                                c = 4;
                                break;
                            case "debugAttributes":
                                c = 5;
                                break;
                            case "linkActionMap":
                                c = 6;
                                break;
                            case "id":
                                c = 7;
                                break;
                            case "textMap":
                                c = 8;
                                break;
                            case "type":
                                c = 9;
                                break;
                            default:
                                break;
                        }
                        // Each branch stores its value in the builder and ends in continue, which
                        // returns to the top of the loop for the next token.
                        switch (c) {
                            case 0:
                                // An explicit JSON null clears the field without calling the
                                // nested parser. Every optional field below repeats this pattern.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    obj = null;
                                } else {
                                    obj = this.mAnalyticsParser.parse(in);
                                }
                                builder.analytics = (Analytics) obj;
                                continue;
                            case 1:
                                // version has no null form, so a null value throws here. The catch
                                // below logs it and leaves builder.version unset, which the
                                // required check after the loop then sees.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                // Reads the current value token as an int.
                                builder.version = SimpleParsers.parsePrimitiveInt(in);
                                continue;
                            case 2:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    obj = null;
                                } else {
                                    // accessibilityMap reuses mTextMapParser because it is also a
                                    // string-to-string map.
                                    obj = this.mTextMapParser.parse(in);
                                }
                                // Unchecked cast of the raw ImmutableMap; its element types are
                                // whatever the map parser produced.
                                builder.accessibilityMap = (ImmutableMap) obj;
                                continue;
                            case 3:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    obj = null;
                                } else {
                                    obj = this.mImageMapParser.parse(in);
                                }
                                builder.imageMap = (ImmutableMap) obj;
                                continue;
                            case 4:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    obj = null;
                                } else {
                                    obj = this.mBlueprintParser.parse(in);
                                }
                                builder.blueprint = (Blueprint) obj;
                                continue;
                            case 5:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    obj = null;
                                } else {
                                    obj = this.mStringParser.parse(in);
                                }
                                builder.debugAttributes = (String) obj;
                                continue;
                            case 6:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    obj = null;
                                } else {
                                    obj = this.mLinkActionMapParser.parse(in);
                                }
                                builder.linkActionMap = (ImmutableMap) obj;
                                continue;
                            case 7:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    obj = null;
                                } else {
                                    obj = this.mStringParser.parse(in);
                                }
                                builder.id = (String) obj;
                                continue;
                            case 8:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    obj = null;
                                } else {
                                    obj = this.mTextMapParser.parse(in);
                                }
                                builder.textMap = (ImmutableMap) obj;
                                continue;
                            case 9:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    obj = null;
                                } else {
                                    obj = this.mStringParser.parse(in);
                                }
                                builder.type = (String) obj;
                                continue;
                            // skipChildren jumps past a nested object or array and leaves a scalar
                            // where it is, so the next nextToken lands on the following field
                            // name, e.g. "foo":[1,2] is passed over whole.
                            default:
                                // Unknown field: skip its value
                                in.skipChildren();
                                continue;
                        }
                    } catch (JsonContractException ex) {
                        // Only JsonContractException is caught, per field, so the widget may still
                        // be built without that field. Other exceptions, such as IOException,
                        // leave the method.
                        String message = currentName + " failed to parse when parsing DataWidget so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, message);
                    }
                }
                // The required-field checks run only after every field is read, so a version or
                // type that was absent, null or logged as failed is handed to them here.
                JsonParsingUtils.checkNotNull(builder.version, this, "version");
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                // E.g. {"type":"x","version":2,"textMap":null,"foo":[1]} yields type x, version 2,
                // an absent textMap and no trace of foo.
                return new DataWidget(builder);
            } finally {
                proxy.endTrace(beginTrace);
            }
        }

        @Override
        public DataWidget parse(JsonNode root) throws IOException, JsonContractException {
            Object obj;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = proxy.beginTrace("DataWidget:ParseTree");
            try {
                // Rejects a root that is not a JSON object before any field is read.
                JsonParsingUtils.throwIfNotObject(root, "DataWidget");
                Builder builder = new Builder();
                // Walks the object's field names, and root.get fetches the value node for each
                // one.
                Iterator<String> fieldNames = root.fieldNames();
                while (true) {
                    if (!fieldNames.hasNext()) {
                        break;
                    }
                    String nextName = fieldNames.next();
                    JsonNode node = root.get(nextName);
                    try {
                        int c = -1;
                        switch (nextName) {
                            case "analytics":
                                c = 0;
                                break;
                            case "version":
                                c = 1;
                                break;
                            case "accessibilityMap":
                                c = 2;
                                break;
                            case "imageMap":
                                c = 3;
                                break;
                            case "blueprint":
                                c = 4;
                                break;
                            case "debugAttributes":
                                c = 5;
                                break;
                            case "linkActionMap":
                                c = 6;
                                break;
                            case "id":
                                c = 7;
                                break;
                            case "textMap":
                                c = 8;
                                break;
                            case "type":
                                c = 9;
                                break;
                            default:
                                break;
                        }
                        switch (c) {
                            case 0:
                                if (node.isNull()) {
                                    obj = null;
                                } else {
                                    obj = this.mAnalyticsParser.parse(node);
                                }
                                builder.analytics = (Analytics) obj;
                                continue;
                            case 1:
                                // As on the streaming path, a null version throws and is logged by
                                // the catch, leaving version unset for the later check.
                                if (node.isNull()) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(node);
                                continue;
                            case 2:
                                if (node.isNull()) {
                                    obj = null;
                                } else {
                                    obj = this.mTextMapParser.parse(node);
                                }
                                builder.accessibilityMap = (ImmutableMap) obj;
                                continue;
                            case 3:
                                if (node.isNull()) {
                                    obj = null;
                                } else {
                                    obj = this.mImageMapParser.parse(node);
                                }
                                builder.imageMap = (ImmutableMap) obj;
                                continue;
                            case 4:
                                if (node.isNull()) {
                                    obj = null;
                                } else {
                                    obj = this.mBlueprintParser.parse(node);
                                }
                                builder.blueprint = (Blueprint) obj;
                                continue;
                            case 5:
                                if (node.isNull()) {
                                    obj = null;
                                } else {
                                    obj = this.mStringParser.parse(node);
                                }
                                builder.debugAttributes = (String) obj;
                                continue;
                            case 6:
                                if (node.isNull()) {
                                    obj = null;
                                } else {
                                    obj = this.mLinkActionMapParser.parse(node);
                                }
                                builder.linkActionMap = (ImmutableMap) obj;
                                continue;
                            case 7:
                                if (node.isNull()) {
                                    obj = null;
                                } else {
                                    obj = this.mStringParser.parse(node);
                                }
                                builder.id = (String) obj;
                                continue;
                            case 8:
                                if (node.isNull()) {
                                    obj = null;
                                } else {
                                    obj = this.mTextMapParser.parse(node);
                                }
                                builder.textMap = (ImmutableMap) obj;
                                continue;
                            case 9:
                                if (node.isNull()) {
                                    obj = null;
                                } else {
                                    obj = this.mStringParser.parse(node);
                                }
                                builder.type = (String) obj;
                                continue;
                            default:
                                // Unknown names are ignored; a tree has no cursor, so nothing
                                // needs skipping.
                                continue;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nextName + " failed to parse when parsing DataWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Same required checks as the streaming path, run after all fields are visited.
                JsonParsingUtils.checkNotNull(builder.version, this, "version");
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                return new DataWidget(builder);
            } finally {
                proxy.endTrace(beginTrace);
            }
        }
    }
}

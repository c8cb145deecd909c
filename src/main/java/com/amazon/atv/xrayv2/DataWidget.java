/*
 * Models one data-point widget: optional image, accessibility, text and link-action maps on top of
 * the fields inherited from Widget, read from JSON. The nested Parser builds it either from a
 * streaming JsonParser or from a JsonNode tree. Both paths fill a mutable Builder field by field,
 * log and move past any field whose value breaks its contract, check version and type afterwards,
 * and then pass the Builder to the private constructor, which wraps each map in an Optional. Both
 * paths open a trace span on the ServiceTypesProxy singleton and close it in a finally block.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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
 * It encapsulates all the information needed for one data point
 */
public class DataWidget extends Widget {
    /**
     * Each map is absent when the JSON had no such field or had an explicit null for it; the field
     * itself is never a null reference.
     */
    public final Optional<ImmutableMap<String, Image>> imageMap;
    public final Optional<ImmutableMap<String, String>> accessibilityMap;
    public final Optional<ImmutableMap<String, String>> textMap;
    public final Optional<ImmutableMap<String, NavigationalActionBase>> linkActionMap;

    /**
     * Only the Parser calls this; super(builder) lets Widget take the shared fields before the
     * four maps are wrapped.
     */
    private DataWidget(final Builder builder) {
        super(builder);
        this.imageMap = Optional.fromNullable(builder.imageMap);

        this.accessibilityMap = Optional.fromNullable(builder.accessibilityMap);

        this.textMap = Optional.fromNullable(builder.textMap);

        this.linkActionMap = Optional.fromNullable(builder.linkActionMap);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof DataWidget)) {
            return false;
        }

        final DataWidget o = (DataWidget)other;
        // Widget's equality is checked first, so two DataWidgets with the same maps but different
        // inherited fields are unequal.
        boolean superEnv = super.equals(o);
        if (!superEnv) {
            return false;
        }

        // Absent equals absent, so a missing map and an explicit JSON null for that map count as
        // the same.
        return Objects.equal(this.imageMap, o.imageMap)
            && Objects.equal(this.accessibilityMap, o.accessibilityMap)
            && Objects.equal(this.textMap, o.textMap)
            && Objects.equal(this.linkActionMap, o.linkActionMap);
    }

    @Override
    public int hashCode() {
        // super.hashCode() is folded in alongside the maps, matching equals, which also requires
        // super.equals.
        return Arrays.hashCode(
            new Object[]{
            super.hashCode(),
            this.imageMap,
            this.accessibilityMap,
            this.textMap,
            this.linkActionMap}
        );
    }

    @Override
    public String toString() {
        // Only the four maps are printed; inherited Widget fields do not appear in this output.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("imageMap", imageMap);
        helper.add("accessibilityMap", accessibilityMap);
        helper.add("textMap", textMap);
        helper.add("linkActionMap", linkActionMap);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<DataWidget> {

        /**
         * These are built once per Parser and reused on every parse call; all three map parsers
         * share the single StringParser instance for their keys.
         */
        private final MapParser<String, Image> mImageMapParser;
        private final MapParser<String, String> mTextMapParser;
        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper om) {
            super(om);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mImageMapParser = MapParser.newParser(mStringParser, new Image.Parser(om));
            // This parser serves both accessibilityMap and textMap, since both are
            // string-to-string maps.
            this.mTextMapParser = MapParser.newParser(mStringParser, mStringParser);
            this.mLinkActionMapParser = MapParser.newParser(mStringParser,
                    new NavigationalActionBase.Parser(om));
            this.mAnalyticsParser = new Analytics.Parser(om);
            this.mBlueprintParser = new Blueprint.Parser(om);
        }

        @Override
        public DataWidget parse(final JsonParser xpp) throws IOException, JsonParseException, JsonContractException {
            // The token from beginTrace is closed in the finally block, so the trace ends even
            // when parsing throws.
            ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object tk = st.beginTrace("DataWidget:Parse");
            try {
                DataWidget.Builder builder = new DataWidget.Builder();

                // The parser must already sit on the object's START_OBJECT token, so the caller
                // has to advance to it before calling parse.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, xpp.getCurrentToken(), xpp);
                // Each pass reads one token; the loop ends once isInsideObject rejects that token,
                // and any token that is not a field name is passed over.
                while (true) {
                    final JsonToken curToken = xpp.nextToken();
                    if (!JsonValidator.isInsideObject(curToken)) {
                        break;
                    } else if (curToken != JsonToken.FIELD_NAME) {
                        continue;
                    }

                    final String name = xpp.getCurrentName();
                    // This moves onto the field's value, so the null test and each sub-parser
                    // start at the value's first token.
                    xpp.nextToken();
                    final JsonToken token = xpp.getCurrentToken();

                    // A JsonContractException from one field is caught here, so a bad value leaves
                    // that builder field at its prior value and parsing goes on with the next
                    // field.
                    try {
                        switch(name) {
                            case "imageMap":
                                builder.imageMap = token == JsonToken.VALUE_NULL ? null : mImageMapParser.parse(xpp);
                                break;
                            case "accessibilityMap":
                                builder.accessibilityMap = token == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(xpp);
                                break;
                            case "textMap":
                                builder.textMap = token == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(xpp);
                                break;
                            case "linkActionMap":
                                builder.linkActionMap = token == JsonToken.VALUE_NULL ? null : mLinkActionMapParser.parse(xpp);
                                break;
                            case "type":
                                builder.type = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(xpp);
                                break;
                            case "id":
                                builder.id = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(xpp);
                                break;
                            case "blueprint":
                                builder.blueprint = token == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(xpp);
                                break;
                            case "analytics":
                                builder.analytics = token == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(xpp);
                                break;
                            case "version":
                                // version has no null form. The exception thrown here is caught
                                // below like any other field failure, so {"version": null} is only
                                // logged, and version is left unset for the check after the loop.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(xpp);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(xpp);
                                break;
                            default:
                                // skipChildren passes over a nested object or array value whole,
                                // so the next nextToken lands on the following field name;
                                // continue restarts the while loop.
                                xpp.skipChildren();
                                continue;
                        }
                    } catch (JsonContractException jce) {
                        String err = name;
                        err = err + " failed to parse when parsing DataWidget so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, err);
                    }
                }

                // version and type are the only fields checked here; a field that failed above and
                // was logged reaches this check unset.
                JsonParsingUtils.checkNotNull(builder.version, this, "version");
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                return new DataWidget(builder);
            } finally {
                st.endTrace(tk);
            }
        }

        @Override
        public DataWidget parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object tk = st.beginTrace("DataWidget:ParseTree");
            try {
                // Unlike the streaming path, this path checks up front that the node is an object,
                // and unknown fields need no skipping because the tree is already fully read.
                JsonParsingUtils.throwIfNotObject(jsonNode, "DataWidget");
                DataWidget.Builder builder = new DataWidget.Builder();

                for (final Iterator<String> itr = jsonNode.fieldNames(); itr.hasNext();) {
                    final String name = itr.next();
                    // Each name is looked up again with get(name) to fetch its value node, which
                    // is then tested for JSON null before parsing.
                    final JsonNode node = jsonNode.get(name);
                    try {
                        switch(name) {
                            case "imageMap":
                                builder.imageMap = node.isNull() ? null : mImageMapParser.parse(node);
                                break;
                            case "accessibilityMap":
                                builder.accessibilityMap = node.isNull() ? null : mTextMapParser.parse(node);
                                break;
                            case "textMap":
                                builder.textMap = node.isNull() ? null : mTextMapParser.parse(node);
                                break;
                            case "linkActionMap":
                                builder.linkActionMap = node.isNull() ? null : mLinkActionMapParser.parse(node);
                                break;
                            case "type":
                                builder.type = node.isNull() ? null : mStringParser.parse(node);
                                break;
                            case "id":
                                builder.id = node.isNull() ? null : mStringParser.parse(node);
                                break;
                            case "blueprint":
                                builder.blueprint = node.isNull() ? null : mBlueprintParser.parse(node);
                                break;
                            case "analytics":
                                builder.analytics = node.isNull() ? null : mAnalyticsParser.parse(node);
                                break;
                            case "version":
                                // This follows the same rule as the streaming path: a JSON null
                                // version throws inside the try and is only logged.
                                if (node.isNull()) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(node);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = node.isNull() ? null : mStringParser.parse(node);
                                break;
                            default:
                                break;
                        }
                    } catch (JsonContractException jce) {
                        String err = name;
                        err = err + " failed to parse when parsing DataWidget " +
                                "so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.";
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, err);
                    }
                }

                JsonParsingUtils.checkNotNull(builder.version, this, "version");
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                return new DataWidget(builder);
            } finally {
                st.endTrace(tk);
            }
        }
    }

    /**
     * The Parser fills this mutable holder; any map left null becomes an absent Optional in the
     * constructor.
     */
    public static class Builder extends Widget.Builder {

        public ImmutableMap<String, Image> imageMap;
        public ImmutableMap<String, String> accessibilityMap;
        public ImmutableMap<String, String> textMap;
        public ImmutableMap<String, NavigationalActionBase> linkActionMap;
    }
}

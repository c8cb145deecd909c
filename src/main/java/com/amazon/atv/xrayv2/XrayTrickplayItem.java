/*
 * Represents one X-Ray item meant for trickplay: the fields it inherits from BlueprintedItem, plus
 * a frame position in milliseconds and a time range. The class holds final fields filled from a
 * mutable Builder. Its Parser reads JSON either as a token stream (JsonParser) or as a tree
 * (JsonNode). Both paths copy each known field into a Builder, report a per-field contract failure
 * and keep going, then check the required fields after the whole object is read and call build().
 * The public parse methods wrap this work in a trace begun and ended on the ServiceTypesProxy
 * singleton.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * X-Ray component for representing items that should appear in trickplay.
 */
public class XrayTrickplayItem extends BlueprintedItem {

    /**
     * Position of the trickplay frame, in milliseconds. Because the Builder field is a primitive
     * long, JSON that omits this field leaves it at 0.
     */
    public final long trickplayFramePositionMillis;

    /**
     * Required: the constructor rejects a null value, so every built item carries a time range.
     */
    @Nonnull
    public final TimeRange trickPlayTimeRange;

    /**
     * The builder goes to the superclass first, which sets the inherited fields, and then the two
     * trickplay fields are copied. The builder is only read, so it can be reused or changed after
     * build() without affecting this item.
     */
    private XrayTrickplayItem(@Nonnull final XrayTrickplayItem.Builder builder) {
        super(builder);
        trickplayFramePositionMillis = builder.trickplayFramePositionMillis;
        // Throws NullPointerException with this message when build() is called before
        // trickPlayTimeRange is set.
        trickPlayTimeRange = Preconditions.checkNotNull(builder.trickPlayTimeRange,
                "Unexpected null field: trickPlayTimeRange");
    }


    /**
     * Two items are equal only when the superclass equality holds and both trickplay fields match.
     * Because the test uses instanceof, an instance of a subclass can compare equal to a plain
     * XrayTrickplayItem.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XrayTrickplayItem)) {
            return false;
        }
        XrayTrickplayItem other = (XrayTrickplayItem) obj;
        // The long is autoboxed for Objects.equal, so equal positions compare by value, not by
        // identity.
        return super.equals(other) &&
                Objects.equal(this.trickplayFramePositionMillis, other.trickplayFramePositionMillis) &&
                Objects.equal(this.trickPlayTimeRange, other.trickPlayTimeRange);
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts that equals compares, in a fixed order (superclass hash,
        // position, range), so equal items get equal hashes.
        return Arrays.hashCode(new Object[] { super.hashCode(), trickplayFramePositionMillis, trickPlayTimeRange });
    }

    @Override
    public String toString() {
        // Only the two trickplay fields are printed; the inherited fields do not appear in this
        // string.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("trickplayFramePositionMillis", trickplayFramePositionMillis);
        helper.add("trickPlayTimeRange", trickPlayTimeRange);
        return helper.toString();
    }

    /**
     * A mutable holder whose public fields the Parser sets directly. The inherited fields such as
     * id, type, version and blueprint come from BlueprintedItem.Builder.
     */
    public static class Builder extends BlueprintedItem.Builder {

        public long trickplayFramePositionMillis;

        public TimeRange trickPlayTimeRange;

        public Builder() {
        }

        /**
         * Each call creates a new item from the builder's current values, so repeated calls on an
         * unchanged builder give equal but distinct objects.
         */
        public XrayTrickplayItem build() {
            return new XrayTrickplayItem(this);
        }
    }

    /**
     * Converts JSON into XrayTrickplayItem instances. The sub-parsers are created once in the
     * constructor and reused for every object parsed.
     */
    public static class Parser extends JacksonJsonParserBase<XrayTrickplayItem> {

        private final SimpleParsers.StringParser mStringParser;

        private final EnumParser<ItemType> mItemTypeParser;

        private final MapParser<String, String> mTextMapParser;

        private final MapParser<String, Image> mImageMapParser;

        private final MapParser<String, String> mStringMapParser;

        private final MapParser<String, Icon> mIconMapParser;

        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;

        private final Analytics.Parser mAnalyticsParser;

        private final Blueprint.Parser mBlueprintParser;

        private final TimeRange.Parser mTimeRangeParser;

        /**
         * This parser will use the provided {@link ObjectMapper}.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Every map parser uses the string parser for keys. textMap and accessibilityMap share
            // mTextMapParser, and metadata uses a separately built parser of the same key and
            // value types.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mItemTypeParser = new EnumParser<>(ItemType.class);
            mTextMapParser = MapParser.newParser(mStringParser, mStringParser);
            // The nested parsers for images, icons, link actions, analytics, blueprints and time
            // ranges share this parser's ObjectMapper.
            mImageMapParser = MapParser.newParser(mStringParser, new Image.Parser(mapper));
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mIconMapParser = MapParser.newParser(mStringParser, new Icon.Parser(mapper));
            mLinkActionMapParser = MapParser.newParser(mStringParser, new NavigationalActionBase.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            mBlueprintParser = new Blueprint.Parser(mapper);
            mTimeRangeParser = new TimeRange.Parser(mapper);
        }

        /**
         * Streaming path. The caller must leave jsonParser on the object's START_OBJECT token. The
         * loop consumes tokens up to the end of that object, so afterwards the parser sits on the
         * object's closing token.
         */
        private XrayTrickplayItem parseInternal(final @Nonnull JsonParser jsonParser) throws IOException,
            JsonParseException, JsonContractException {
            final XrayTrickplayItem.Builder builder = new XrayTrickplayItem.Builder();
            // Fails at once if the parser is not on START_OBJECT, before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken token;
            // Only FIELD_NAME tokens are acted on. Each value is fully consumed inside the switch,
            // so the next token read here is either the next field name or the end of the object.
            while (JsonValidator.isInsideObject(token = jsonParser.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves onto the field's value, so each sub-parser starts with that value as
                    // the current token.
                    jsonParser.nextToken();
                    final JsonToken contentToken = jsonParser.getCurrentToken();
                    // Only JsonContractException is caught per field. The bad field keeps whatever
                    // the builder already held, and parsing goes on with the next field;
                    // IOException and JsonParseException still end the whole parse.
                    try {
                        switch (fieldName) {
                            case "id":
                                builder.id = contentToken != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                                break;
                            case "type":
                                builder.type = contentToken != JsonToken.VALUE_NULL ? mItemTypeParser.parse(jsonParser) : null;
                                break;
                            case "version":
                                // version is a primitive and cannot hold null. An explicit null
                                // therefore throws, and the catch below turns that into a reported
                                // failure. For example, {"version": null} logs "version failed to
                                // parse..." and the builder's version stays unchanged.
                                if (contentToken != JsonToken.VALUE_NULL) {
                                    builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                } else {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                break;
                            case "textMap":
                                builder.textMap = contentToken != JsonToken.VALUE_NULL ? mTextMapParser.parse(jsonParser) : null;
                                break;
                            case "metadata":
                                builder.metadata = contentToken != JsonToken.VALUE_NULL ? mStringMapParser.parse(jsonParser) : null;
                                break;
                            case "iconMap":
                                builder.iconMap = contentToken != JsonToken.VALUE_NULL ? mIconMapParser.parse(jsonParser) : null;
                                break;
                            case "linkActionMap":
                                builder.linkActionMap = contentToken != JsonToken.VALUE_NULL ? mLinkActionMapParser.parse(jsonParser) : null;
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = contentToken != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                                break;
                            case "accessibilityMap":
                                builder.accessibilityMap = contentToken != JsonToken.VALUE_NULL ? mTextMapParser.parse(jsonParser) : null;
                                break;
                            case "analytics":
                                builder.analytics = contentToken != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(jsonParser) : null;
                                break;
                            case "imageMap":
                                builder.imageMap = contentToken != JsonToken.VALUE_NULL ? mImageMapParser.parse(jsonParser) : null;
                                break;
                            case "blueprint":
                                builder.blueprint = contentToken != JsonToken.VALUE_NULL ? mBlueprintParser.parse(jsonParser) : null;
                                break;
                            case "trickplayFramePositionMillis":
                                if (contentToken != JsonToken.VALUE_NULL) {
                                    // Same rule as version: a numeric value such as 1500 becomes a
                                    // position of 1500 ms, while null is reported and leaves the
                                    // previous value in place.
                                    builder.trickplayFramePositionMillis = SimpleParsers.parsePrimitiveLong(jsonParser);
                                } else {
                                    throw new JsonContractException("primitive field trickplayFramePositionMillis can't be null");
                                }
                                break;
                            case "trickPlayTimeRange":
                                // Unlike the primitive fields, a null time range is simply stored
                                // as null. It is then caught by the required-field check after the
                                // loop.
                                builder.trickPlayTimeRange = contentToken != JsonToken.VALUE_NULL ? mTimeRangeParser.parse(jsonParser) : null;
                                break;
                            default:
                                // Unknown fields are skipped. For a nested object or array,
                                // skipChildren moves to its matching end token; for example,
                                // "extra": {"a": [1, 2]} is passed over whole. A scalar value
                                // needs no skipping, so the loop resumes at the next field name
                                // either way.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Reports the failure through the ServiceTypesProxy singleton, with the
                        // field name in the message, and does not rethrow.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, String.format("%s failed to parse when parsing XrayTrickplayItem so we may drop this from the response (if field was required). Will try to continue parsing.",
                                fieldName
                        ));
                    }
                }
            }
            // Required fields are checked only after every field has been read, so the order of
            // fields in the JSON does not matter. A required field whose value was null or failed
            // to parse reaches these checks unset.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.trickplayFramePositionMillis, this, "trickplayFramePositionMillis");
            JsonParsingUtils.checkNotNull(builder.trickPlayTimeRange, this, "trickPlayTimeRange");
            return builder.build();
        }

        /**
         * Tree path, with the same field mapping and null rules as the streaming path. The node
         * must be a JSON object; otherwise throwIfNotObject rejects it before any field is read.
         */
        private XrayTrickplayItem parseInternal(@Nonnull final JsonNode jsonNode) throws IOException,
            JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "XrayTrickplayItem");
            final XrayTrickplayItem.Builder builder = new XrayTrickplayItem.Builder();
            // Iterates the object's own field names. Unknown names match no case and are ignored;
            // no skipping is needed because the tree is already fully built.
            for (Iterator<String> fieldNames = jsonNode.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                // The name comes from this node's fieldNames, so get returns that field's value
                // node. A JSON null arrives as a null node, tested with isNull, not as a Java
                // null.
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "id":
                            builder.id = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "type":
                            builder.type = !fieldNode.isNull() ? mItemTypeParser.parse(fieldNode) : null;
                            break;
                        case "version":
                            if (!fieldNode.isNull()) {
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            break;
                        case "textMap":
                            builder.textMap = !fieldNode.isNull() ? mTextMapParser.parse(fieldNode) : null;
                            break;
                        case "metadata":
                            builder.metadata = !fieldNode.isNull() ? mStringMapParser.parse(fieldNode) : null;
                            break;
                        case "iconMap":
                            builder.iconMap = !fieldNode.isNull() ? mIconMapParser.parse(fieldNode) : null;
                            break;
                        case "linkActionMap":
                            builder.linkActionMap = !fieldNode.isNull() ? mLinkActionMapParser.parse(fieldNode) : null;
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "accessibilityMap":
                            builder.accessibilityMap = !fieldNode.isNull() ? mTextMapParser.parse(fieldNode) : null;
                            break;
                        case "analytics":
                            builder.analytics = !fieldNode.isNull() ? mAnalyticsParser.parse(fieldNode) : null;
                            break;
                        case "imageMap":
                            builder.imageMap = !fieldNode.isNull() ? mImageMapParser.parse(fieldNode) : null;
                            break;
                        case "blueprint":
                            builder.blueprint = !fieldNode.isNull() ? mBlueprintParser.parse(fieldNode) : null;
                            break;
                        case "trickplayFramePositionMillis":
                            if (!fieldNode.isNull()) {
                                builder.trickplayFramePositionMillis = SimpleParsers.parsePrimitiveLong(fieldNode);
                            } else {
                                throw new JsonContractException("primitive field trickplayFramePositionMillis can't be null");
                            }
                            break;
                        case "trickPlayTimeRange":
                            builder.trickPlayTimeRange = !fieldNode.isNull() ? mTimeRangeParser.parse(fieldNode) : null;
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, String.format("%s failed to parse when parsing XrayTrickplayItem so we may drop this from the response (if field was required). Will try to continue parsing.",
                            fieldName
                    ));
                }
            }
            // The same required fields as the streaming path are checked after the loop, so both
            // entry points accept and reject the same objects.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.trickplayFramePositionMillis, this, "trickplayFramePositionMillis");
            JsonParsingUtils.checkNotNull(builder.trickPlayTimeRange, this, "trickPlayTimeRange");
            return builder.build();
        }

        @Override
        public XrayTrickplayItem parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException,
            JsonContractException {
            // The trace is opened before parsing and closed in finally, so it is ended whether
            // parseInternal returns or throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("XrayTrickplayItem:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public XrayTrickplayItem parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace name lets tree parsing be told apart from streaming parsing in the
            // recorded traces.
            final Object trace = proxy.beginTrace("XrayTrickplayItem:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

    }

}

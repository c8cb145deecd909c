package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A UI widget that is overlayed at a specific location on the scrubber bar (y axis). The location
 * is determined by an item outside of the widget's Blueprint which is specified by embeddedParentId
 * and the index of the item is specified by the embeddedIndex. This content is not pinned on the
 * widget and is instead declared by a reusable proto. An example is a human at a particular time
 * on the scrubber bar with a specific appearance or a timed trivia with its location and content
 * on the scrubber bar.
 */
public class XRayFloatableWidget  extends com.amazon.atv.xrayv2.Widget {
    /**
     * An Item matching the type of item defined in embeddedParentId within the same Page object.
     * This item does not contain values for all of its fields but it will always contain a
     * timestamp and an optional percentage reference that placing the floatable on the scrubber.
     */
    @Nonnull
    public final com.amazon.atv.xrayv2.Item item;

    /**
     * The index of the item in the embeedId list that coorelates to this floatable widget.
     */
    public final int embeddedIndex;

    /**
     * The type and id of the parent item, prefixed by the type. It prefixed like so:
     * <actual parent item type>:<id>
     * Note that a parentId may not be actual position on the screen but instead the id of an
     * invisible item that declares a timestamp and optional percentage to place where the floating
     * item should be located.
     */
    @Nonnull
    public final String embeddedParentId;

    /**
     * Runs the Widget builder checks first, then rejects a null item or embeddedParentId with a
     * NullPointerException. embeddedIndex is a primitive, so an unset builder leaves it at 0
     * rather than failing.
     */
    private XRayFloatableWidget(@Nonnull final Builder builder) {
        super(builder);
        item = Preconditions.checkNotNull(builder.item, "Unexpected null field: %s", "item");
        embeddedIndex = builder.embeddedIndex;
        embeddedParentId = Preconditions.checkNotNull(builder.embeddedParentId, "Unexpected null field: %s", "embeddedParentId");
    }

    /**
     * Because the check uses instanceof, an instance of a subclass can compare equal. The
     * inherited Widget fields take part through super.equals.
     */
    @Override
    public boolean equals(@Nullable Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof XRayFloatableWidget)) {
            return false;
        }
        XRayFloatableWidget that = (XRayFloatableWidget) other;
        // Objects.equal on embeddedIndex boxes both ints to Integer, so 3 equals 3 by value.
        return super.equals(other) &&
               Objects.equal(this.item, that.item) &&
               Objects.equal(this.embeddedIndex, that.embeddedIndex) &&
               Objects.equal(this.embeddedParentId, that.embeddedParentId);
    }

    /**
     * Mixes super.hashCode() with the same three fields that equals compares, so equal objects
     * always hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { super.hashCode(), this.item, this.embeddedIndex, this.embeddedParentId });
    }

    /**
     * Lists only the fields declared in this class; the inherited Widget fields are not printed.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("item", item);
        stringHelper.add("embeddedIndex", embeddedIndex);
        stringHelper.add("embeddedParentId", embeddedParentId);
        return stringHelper.toString();
    }

    /**
     * Builder for progammatically creating instances of {@link XRayFloatableWidget}
     */
    public static class Builder extends com.amazon.atv.xrayv2.Widget.Builder {
        /**
         * An Item matching the type of item defined in embeddedParentId within the same Page object.
         * This item does not contain values for all of its fields but it will always contain a
         * timestamp and an optional percentage reference that placing the floatable on the scrubber.
         */
        @Nonnull
        public com.amazon.atv.xrayv2.Item item;

        /**
         * The index of the item in the embeedId list that coorelates to this floatable widget.
         */
        public int embeddedIndex;

        /**
         * The type and id of the parent item, prefixed by the type. It prefixed like so:
         * <actual parent item type>:<id>
         * Note that a parentId may not be actual position on the screen but instead the id of an
         * invisible item that declares a timestamp and optional percentage to place where the floating
         * item should be located.
         */
        @Nonnull
        public String embeddedParentId;

    }

    /**
     * Parser for parsing JSON representations of {@link XRayFloatableWidget} instances
     */
    public static class Parser extends JacksonJsonParserBase<XRayFloatableWidget> {
        /**
         * The child parsers are built once per Parser and reused for every object parsed with it.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final com.amazon.atv.xrayv2.Item.Parser mItemParser;
        private final Blueprint.Parser mBlueprintParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Every child parser that takes a mapper receives this same mapper.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mItemParser = new com.amazon.atv.xrayv2.Item.Parser(mapper);
            mBlueprintParser = new Blueprint.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree form of the parse. Fields are read in the node's own order, and unknown names are
         * ignored. A field that throws JsonContractException is logged and skipped. The builder
         * keeps its earlier value for it, which is null for objects and 0 for ints. Required
         * fields are then checked after the loop.
         */
        private XRayFloatableWidget parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "XRayFloatableWidget");
            XRayFloatableWidget.Builder builderResult = new XRayFloatableWidget.Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "analytics":
                        // An explicit JSON null stores null instead of being handed to the child
                        // parser.
                        builderResult.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode); 
                        break;
                    case "blueprint":
                        builderResult.blueprint = fieldNode.isNull() ? null : mBlueprintParser.parse(fieldNode); 
                        break;
                    case "item":
                        // Storing null here is allowed during the loop. It is rejected afterwards
                        // by the required-field check and again by the constructor.
                        builderResult.item = fieldNode.isNull() ? null : mItemParser.parse(fieldNode); 
                        break;
                    case "embeddedIndex":
                        // A primitive int cannot hold null, so an explicit null counts as a
                        // contract error. It is caught below, and embeddedIndex stays 0.
                        if (fieldNode.isNull()) {
                            throw new JsonContractException("primitive field embeddedIndex can't be null");
                        }
                        builderResult.embeddedIndex = SimpleParsers.parsePrimitiveInt(fieldNode);
                        break;
                    case "debugAttributes":
                        builderResult.debugAttributes = fieldNode.isNull() ? null : mStringParser.parse(fieldNode); 
                        break;
                    case "version":
                        // Same rule as embeddedIndex: a null version is logged and leaves version
                        // at 0.
                        if (fieldNode.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builderResult.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                        break;
                    case "type":
                        builderResult.type = fieldNode.isNull() ? null : mStringParser.parse(fieldNode); 
                        break;
                    case "embeddedParentId":
                        builderResult.embeddedParentId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode); 
                        break;
                    case "id":
                        builderResult.id = fieldNode.isNull() ? null : mStringParser.parse(fieldNode); 
                        break;
                    default:
                        break;
                    }
                } catch (JsonContractException lException) {
                    // Only JsonContractException is absorbed here; IOException still aborts the
                    // whole parse. Continuing lets the remaining fields still be read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(lException,  fieldName + " failed to parse when parsing XRayFloatableWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required field -- must not be null
            JsonParsingUtils.checkNotNull(builderResult.item, this, "item");
            // Required field -- must not be null
            JsonParsingUtils.checkNotNull(builderResult.embeddedIndex, this, "embeddedIndex");
            // Required field -- must not be null
            JsonParsingUtils.checkNotNull(builderResult.version, this, "version");
            // Required field -- must not be null
            JsonParsingUtils.checkNotNull(builderResult.type, this, "type");
            // Required field -- must not be null
            JsonParsingUtils.checkNotNull(builderResult.embeddedParentId, this, "embeddedParentId");
            // The constructor repeats the null checks on item and embeddedParentId, so a builder
            // that passed the checks above cannot yield a widget without them.
            return new XRayFloatableWidget(builderResult);
        }

        /**
         * Streaming entry point. endTrace runs in finally, so the trace is closed even when
         * parsing throws.
         */
        @Override
        public XRayFloatableWidget parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("XRayFloatableWidget:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Tree entry point. It is traced under its own label so tree and streaming parses can be
         * told apart.
         */
        @Override
        public XRayFloatableWidget parse(@Nonnull JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("XRayFloatableWidget:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * The parser must be positioned on START_OBJECT, and each value is consumed starting at
         * its own first token. Tokens other than field names are passed over.
         */
        private XRayFloatableWidget parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            XRayFloatableWidget.Builder builderResult = new XRayFloatableWidget.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so the token tested below is the
                // value's first token.
                jp.nextToken();
                JsonToken token = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "analytics":
                        builderResult.analytics = token == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp); 
                        break;
                    case "blueprint":
                        builderResult.blueprint = token == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(jp); 
                        break;
                    case "item":
                        builderResult.item = token == JsonToken.VALUE_NULL ? null : mItemParser.parse(jp); 
                        break;
                    case "embeddedIndex":
                        if (token == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field embeddedIndex can't be null");
                        }
                        builderResult.embeddedIndex = SimpleParsers.parsePrimitiveInt(jp);
                        break;
                    case "debugAttributes":
                        builderResult.debugAttributes = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp); 
                        break;
                    case "version":
                        if (token == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builderResult.version = SimpleParsers.parsePrimitiveInt(jp);
                        break;
                    case "type":
                        builderResult.type = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp); 
                        break;
                    case "embeddedParentId":
                        builderResult.embeddedParentId = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp); 
                        break;
                    case "id":
                        builderResult.id = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp); 
                        break;
                    default:
                        // Consumes the whole value of an unknown field when it is an object or
                        // array; for a scalar value this does nothing. Without it, the loop would
                        // read the nested field names as fields of this widget.
                        jp.skipChildren();
                    }
                } catch (JsonContractException lException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(lException,  fieldName + " failed to parse when parsing XRayFloatableWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required field -- must not be null
            JsonParsingUtils.checkNotNull(builderResult.item, this, "item");
            // Required field -- must not be null
            JsonParsingUtils.checkNotNull(builderResult.embeddedIndex, this, "embeddedIndex");
            // Required field -- must not be null
            JsonParsingUtils.checkNotNull(builderResult.version, this, "version");
            // Required field -- must not be null
            JsonParsingUtils.checkNotNull(builderResult.type, this, "type");
            // Required field -- must not be null
            JsonParsingUtils.checkNotNull(builderResult.embeddedParentId, this, "embeddedParentId");
            return new XRayFloatableWidget(builderResult);
        }

    }

}

/*
 * Models a widget that carries a nested Widgets collection on top of the fields it inherits from
 * Widget, and builds one from JSON. Its Parser has two entry points, one over a Jackson JsonNode
 * tree and one over a streaming JsonParser. Each entry point wraps a private parseInternal in a
 * trace span, fills a WidgetGroup.Builder field by field and hands the builder to the constructor.
 * The widgets value goes to Widgets.Parser, analytics and blueprint go to their own parsers, and
 * id, type and debugAttributes go to the shared string parser. A field that breaks the contract is
 * logged and skipped rather than ending the parse.
 */
package com.amazon.atv.discovery;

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
 * WidgetGroup represents a Widget that holds a group of Widgets.
 */
public class WidgetGroup extends Widget {
    /** The collection of Widgets managed by this WidgetGroup. */
    @Nonnull public final Widgets widgets;

    /**
     * Widget's constructor sets the inherited fields first. widgets must be non-null or
     * Preconditions throws a NullPointerException naming the field, so a Builder that never
     * received widgets cannot produce an instance.
     */
    public WidgetGroup(@Nonnull final WidgetGroup.Builder builder) {
        super(builder);
        this.widgets = (Widgets)Preconditions.checkNotNull(builder.widgets, "Unexpected null field: widgets");
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Subclasses of WidgetGroup also pass this check. Equality then also requires the
        // inherited Widget fields to match through super.equals.
        if (!(obj instanceof WidgetGroup)) {
            return false;
        }
        final WidgetGroup other = (WidgetGroup)obj;
        // Two groups with equal inherited fields but different widget collections compare unequal,
        // because both parts must hold.
        return super.equals(obj) && Objects.equal(this.widgets, other.widgets);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Mixes the inherited hash with widgets, so the hash stays consistent with equals, which
        // compares both.
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            this.widgets
        });
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only widgets is added here, so fields inherited from Widget do not appear in the output.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("widgets", this.widgets);
        return toStringHelper.toString();
    }

    /**
     * The child parsers are built once from the same ObjectMapper and reused for every object this
     * Parser reads.
     */
    public static class Parser extends JacksonJsonParserBase<WidgetGroup> {
        private final com.amazon.atv.discovery.Widgets.Parser mWidgetsParser;
        private final com.amazon.atv.discovery.Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final com.amazon.atv.discovery.Blueprint.Parser mBlueprintParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mWidgetsParser = new com.amazon.atv.discovery.Widgets.Parser(mapper);
            this.mAnalyticsParser = new com.amazon.atv.discovery.Analytics.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mBlueprintParser = new com.amazon.atv.discovery.Blueprint.Parser(mapper);
        }

        /**
         * Tree path. throwIfNotObject rejects a non-object node before any field is read. Each
         * field name is then dispatched, and names not listed in the switch fall through with no
         * effect, so unknown fields are ignored.
         */
        private com.amazon.atv.discovery.WidgetGroup parseInternal(final JsonNode parser) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(parser, "WidgetGroup");

            final Builder builder = new WidgetGroup.Builder();
            Iterator<String> it = parser.fieldNames();
            while (it.hasNext()) {
                final String fieldName = (String)it.next();
                final JsonNode value = parser.get(fieldName);
                try {
                    switch (fieldName) {
                    case "analytics":
                        // An explicit JSON null sets analytics to null without calling the child
                        // parser. The same pattern applies to blueprint, the string fields and
                        // widgets.
                        builder.analytics = (value.isNull()) ? null : this.mAnalyticsParser.parse(value);
                        break;
                    case "version":
                        if (value.isNull()) {
                            // version is a primitive, so null is refused. The throw sits inside
                            // the try, so the catch below logs it and the loop continues, leaving
                            // version at whatever the builder already held.
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(value);
                        break;
                    case "blueprint":
                        builder.blueprint = (value.isNull()) ? null : this.mBlueprintParser.parse(value);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = (value.isNull()) ? null : this.mStringParser.parse(value);
                        break;
                    case "id":
                        builder.id = (value.isNull()) ? null : this.mStringParser.parse(value);
                        break;
                    case "widgets":
                        builder.widgets = (value.isNull()) ? null : this.mWidgetsParser.parse(value);
                        break;
                    case "type":
                        builder.type = (value.isNull()) ? null : this.mStringParser.parse(value);
                        break;
                    }
                } catch (JsonContractException e) {
                    // A JsonContractException from one field is reported through ServiceTypesProxy
                    // and swallowed. That field keeps its earlier builder value and the remaining
                    // fields are still parsed. An IOException is not caught and ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing WidgetGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // The required checks run only after every field has been seen, so field order in the
            // JSON does not matter. A widgets field that was absent, explicitly null or failed to
            // parse reaches this check as null.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return new WidgetGroup(builder);
        }

        /**
         * Streaming path. The parser must already sit on START_OBJECT. Each loop step advances one
         * token, and only FIELD_NAME tokens start a field.
         */
        private com.amazon.atv.discovery.WidgetGroup parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new WidgetGroup.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // This moves the current token onto the value, so the null checks and child
                    // parsers below see the value rather than the field name.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try {
                        // If the same name appears twice in the stream, the later value overwrites
                        // the earlier one in the builder.
                        switch (fieldName) {
                        case "analytics":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.analytics = null;
                            } else {
                                builder.analytics = this.mAnalyticsParser.parse(parser);
                            }
                            break;
                        case "version":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "blueprint":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.blueprint = null;
                            } else {
                                builder.blueprint = this.mBlueprintParser.parse(parser);
                            }
                            break;
                        case "debugAttributes":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.debugAttributes = null;
                            } else {
                                builder.debugAttributes = (java.lang.String)this.mStringParser.parse(parser);
                            }
                            break;
                        case "id":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.id = null;
                            } else {
                                builder.id = (java.lang.String)this.mStringParser.parse(parser);
                            }
                            break;
                        case "widgets":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.widgets = null;
                            } else {
                                builder.widgets = this.mWidgetsParser.parse(parser);
                            }
                            break;
                        case "type":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.type = null;
                            } else {
                                builder.type = (java.lang.String)this.mStringParser.parse(parser);
                            }
                            break;
                        default:
                            // skipChildren steps over a whole nested object or array, so the loop
                            // resumes at the next sibling field. For a scalar value it does
                            // nothing.
                            parser.skipChildren();
                            break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing WidgetGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
                        continue;
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            
            return new WidgetGroup(builder);
        }

        @Override
        public com.amazon.atv.discovery.WidgetGroup parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Opens a trace for the streaming path. The finally block ends it whether
            // parseInternal returns or throws.
            Object handle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("WidgetGroup:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(handle);
            }
        }

        @Override
        public com.amazon.atv.discovery.WidgetGroup parse(final JsonNode parser) throws IOException, JsonContractException {
            // The tree path uses the same wrapping under a separate trace name, so the two paths
            // can be told apart.
            Object handle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("WidgetGroup:ParseTree");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(handle);
            }
        }
    }

    /**
     * Mutable holder filled by the parser. It adds widgets to the fields inherited from
     * Widget.Builder, and widgets stays null until assigned.
     */
    public static class Builder extends com.amazon.atv.discovery.Widget.Builder {
        @Nullable public com.amazon.atv.discovery.Widgets widgets;
    }
}

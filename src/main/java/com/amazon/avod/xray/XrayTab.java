/*
 * Models one X-ray tab as an immutable WidgetGroup that adds a tab type, an accessibility
 * description and a navigation-bar flag, and builds it from service JSON. The nested Parser reads
 * either a Jackson JsonNode tree or a streaming JsonParser. Both paths walk the object's fields
 * into a mutable Builder, log a field that breaks its contract but keep going, then check the
 * required fields before calling build(). The constructor is private, so Builder is the only way
 * to create an instance. equals and hashCode fold in the superclass result; toString lists only
 * the three tab fields.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.WidgetGroup;
import com.amazon.atv.discovery.Widgets;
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

public class XrayTab extends WidgetGroup {
    /**
     * The type of tab.
     */
    public final String tabType;

    /**
     * The accessibility description of the tab.
     */
    public final String accessibilityDescription;

    /**
     * Whether to hide the navigation bar for this tab.
     */
    public final boolean hideNavigationBar;

    // Use XrayTab.Builder to instantiate.
    private XrayTab(XrayTab.Builder builder) {
        super(builder);
        // Preconditions.checkNotNull throws NullPointerException with this message, so a Builder
        // whose tabType was never set fails here rather than producing a half-filled tab.
        this.tabType = Preconditions.checkNotNull(builder.tabType, "Unexpected null field: tabType");
        this.accessibilityDescription = Preconditions.checkNotNull(builder.accessibilityDescription, "Unexpected null field: accessibilityDescription");
        // A primitive, so a Builder that never set the flag yields false rather than failing.
        this.hideNavigationBar = builder.hideNavigationBar;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof XrayTab)) return false;
        XrayTab that = (XrayTab)obj;
        // The instanceof check also admits subclasses of XrayTab. Objects.equal on the boolean
        // autoboxes both sides and compares by value, so two tabs differing only in the flag are
        // unequal.
        return super.equals(obj)  &&  Objects.equal(this.tabType, that.tabType)  &&  Objects.equal(this.accessibilityDescription, that.accessibilityDescription)  &&  Objects.equal(this.hideNavigationBar, that.hideNavigationBar);
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash in with the same three fields equals compares, which keeps
        // equal tabs hashing alike. Arrays.hashCode tolerates null elements, though the
        // constructor already rules those out for the two strings.
        return Arrays.hashCode(new Object[] { super.hashCode(), tabType, accessibilityDescription, hideNavigationBar });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tabType", tabType)
                .add("accessibilityDescription", accessibilityDescription)
                .add("hideNavigationBar", hideNavigationBar)
                .toString();
    }

    /**
     * Public mutable fields are set directly by the parsers; build() reads them at call time, so a
     * builder reused after build() affects only later instances.
     */
    public static class Builder extends WidgetGroup.Builder {
        /**
         * The type of tab.
         */
        public String tabType;

        /**
         * The accessibility description of the tab.
         */
        public String accessibilityDescription;

        /**
         * Whether to hide the navigation bar for this tab.
         */
        public boolean hideNavigationBar;

        /**
         * Throws if tabType or accessibilityDescription is still null; see the constructor checks.
         */
        public XrayTab build() { return new XrayTab(this); }
    }

    /**
     * The two parse entry points each wrap the matching parseInternal in a trace span. Both apply
     * the same per-key rules and the same required-field checks, so a change to one field usually
     * has to be made in both.
     */
    public static class Parser extends JacksonJsonParserBase<XrayTab> {
        /**
         * Nested parsers are created once per Parser, from the same ObjectMapper, and reused for
         * every tab this instance parses.
         */
        private final Widgets.Parser mWidgetsParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mWidgetsParser = new Widgets.Parser(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // The string parser is a shared singleton rather than a per-instance object.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(objectMapper);
        }

        @Override
        public XrayTab parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in finally so the span is closed even when parsing throws an
            // IOException or a contract failure.
            Object trace = proxy.beginTrace("XrayTab:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public XrayTab parse(final JsonNode treeRoot) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("XrayTab:ParseTree");
            try {
                return parseInternal(treeRoot);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * The tree path is used when the JSON is already materialised as a JsonNode. A non-object
         * root is rejected before a Builder is made.
         */
        private XrayTab parseInternal(final JsonNode treeRoot) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(treeRoot, "XrayTab");
            final XrayTab.Builder builder = new XrayTab.Builder();

            // fieldNames yields each key of the object node once, so there is no duplicate-key
            // handling here.
            for (final Iterator<String> i = treeRoot.fieldNames(); i.hasNext(); ) {
                final String key = i.next();
                final JsonNode value = treeRoot.get(key);

                try {
                    switch (key) {
                        case "version":
                        {
                            // Primitive fields have no null to store, so a JSON null is treated as
                            // a contract failure; the catch below logs it and leaves the builder
                            // value unset.
                            if (value.isNull()) throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        }
                        case "tabType":
                        {
                            // For object-typed fields a JSON null just stores null; whether that
                            // is acceptable is decided by the required-field checks after the
                            // loop.
                            builder.tabType = value.isNull() ? null
                                                             : mStringParser.parse(value);
                            break;
                        }
                        case "accessibilityDescription":
                        {
                            builder.accessibilityDescription = value.isNull() ? null
                                                             : mStringParser.parse(value);
                            break;
                        }
                        case "widgets":
                        {
                            builder.widgets = value.isNull() ? null
                                                             : mWidgetsParser.parse(value);
                            break;
                        }
                        case "analytics":
                        {
                            builder.analytics = value.isNull() ? null
                                                             : mAnalyticsParser.parse(value);
                            break;
                        }
                        case "blueprint":
                        {
                            builder.blueprint = value.isNull() ? null
                                                             : mBlueprintParser.parse(value);
                            break;
                        }
                        case "debugAttributes":
                        {
                            builder.debugAttributes = value.isNull() ? null
                                                             : mStringParser.parse(value);
                            break;
                        }
                        case "id":
                        {
                            builder.id = value.isNull() ? null
                                                             : mStringParser.parse(value);
                            break;
                        }
                        case "hideNavigationBar":
                        {
                            if (value.isNull()) throw new JsonContractException("primitive field hideNavigationBar can't be null");
                            builder.hideNavigationBar = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        }
                        case "type":
                        {
                            builder.type = value.isNull() ? null
                                                             : mStringParser.parse(value);
                            // There is no default branch, so keys this tab does not know are
                            // ignored; the tree is already fully built, so nothing has to be
                            // consumed.
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    // Report the failed field and keep parsing the rest.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex, key + " failed to parse when parsing XrayTab so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs after every field has been seen, so key order in the JSON never matters. A
            // required field that was absent, null, or failed and was logged in the loop is caught
            // here. analytics, blueprint, debugAttributes and id are not checked and may stay
            // null.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.tabType, this, "tabType");
            JsonParsingUtils.checkNotNull(builder.accessibilityDescription, this, "accessibilityDescription");
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.hideNavigationBar, this, "hideNavigationBar");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            // The checks above cover tabType and accessibilityDescription, so the constructor's
            // own null checks should not fire on this path.
            return builder.build();
        }

        /**
         * The streaming path expects the parser positioned on the object's START_OBJECT token. It
         * consumes tokens up to the matching end of the object.
         */
        private XrayTab parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final XrayTab.Builder builder = new XrayTab.Builder();

            // Fails fast when the caller has not advanced the parser onto the object start, for
            // example when it still sits on the field name that holds this tab.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start a key/value pair; other tokens at this level are passed
                // over.
                if (token != JsonToken.FIELD_NAME) continue;

                final String key = parser.getCurrentName();
                // Moves onto the value so each field parser begins at its value's first token, for
                // example START_OBJECT for widgets or VALUE_STRING for tabType.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    // A repeated key in the stream is parsed each time and the last occurrence
                    // wins, because each case simply overwrites the builder field.
                    switch (key) {
                        case "version":
                        {
                            if (valueToken == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        }
                        case "tabType":
                        {
                            builder.tabType = valueToken == JsonToken.VALUE_NULL ? null
                                                             : mStringParser.parse(parser);
                            break;
                        }
                        case "accessibilityDescription":
                        {
                            builder.accessibilityDescription = valueToken == JsonToken.VALUE_NULL ? null
                                                             : mStringParser.parse(parser);
                            break;
                        }
                        case "widgets":
                        {
                            builder.widgets = valueToken == JsonToken.VALUE_NULL ? null
                                                             : mWidgetsParser.parse(parser);
                            break;
                        }
                        case "analytics":
                        {
                            builder.analytics = valueToken == JsonToken.VALUE_NULL ? null
                                                             : mAnalyticsParser.parse(parser);
                            break;
                        }
                        case "blueprint":
                        {
                            builder.blueprint = valueToken == JsonToken.VALUE_NULL ? null
                                                             : mBlueprintParser.parse(parser);
                            break;
                        }
                        case "debugAttributes":
                        {
                            builder.debugAttributes = valueToken == JsonToken.VALUE_NULL ? null
                                                             : mStringParser.parse(parser);
                            break;
                        }
                        case "id":
                        {
                            builder.id = valueToken == JsonToken.VALUE_NULL ? null
                                                             : mStringParser.parse(parser);
                            break;
                        }
                        case "hideNavigationBar":
                        {
                            if (valueToken == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field hideNavigationBar can't be null");
                            builder.hideNavigationBar = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        }
                        case "type":
                        {
                            builder.type = valueToken == JsonToken.VALUE_NULL ? null
                                                             : mStringParser.parse(parser);
                            break;
                        }
                        default:
                            // Unknown keys must still be consumed: skipChildren jumps past a
                            // nested object or array (and does nothing for a scalar), so the next
                            // nextToken lands on the following field name rather than inside the
                            // skipped value.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Report the failed field and keep parsing the rest.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex, key + " failed to parse when parsing XrayTab so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the tree path. A tab whose tabType failed to parse
            // above is reported here instead of reaching the constructor.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.tabType, this, "tabType");
            JsonParsingUtils.checkNotNull(builder.accessibilityDescription, this, "accessibilityDescription");
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.hideNavigationBar, this, "hideNavigationBar");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }
    }
}

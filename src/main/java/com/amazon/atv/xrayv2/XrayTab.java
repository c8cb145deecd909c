/*
 * Defines XrayTab, an immutable widget group that adds a tab type, an accessibility description
 * and a hide-navigation-bar flag, and turns JSON into it. The nested Parser reads either a Jackson
 * tree or a token stream and fills a mutable Builder one field at a time. It then checks the
 * required fields and calls build, which hands the Builder to the private constructor. Both read
 * paths share the same field names, null rules and per-field error handling, and each is wrapped
 * by a public parse that opens and closes a trace. Widgets, version, type, id and the other shared
 * fields are set through the inherited Builder fields and handled by WidgetGroup.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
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
 * Instances come only from Builder.build, because the constructor is private, so the parent fields
 * and these three fields are fixed once the constructor returns.
 */
public class XrayTab extends WidgetGroup {
    public final String accessibilityDescription;
    public final boolean hideNavigationBar;
    public final String tabType;

    /**
     * The parent constructor runs first, so any checks in WidgetGroup happen before the two string
     * checks here.
     */
    private XrayTab(Builder builder) {
        super(builder);
        String str = builder.tabType;
        // Preconditions.checkNotNull throws NullPointerException with this message when the
        // builder left tabType unset, so a Builder with a null tabType can never build.
        Preconditions.checkNotNull(str, "Unexpected null field: tabType");
        this.tabType = str;
        String str2 = builder.accessibilityDescription;
        Preconditions.checkNotNull(str2, "Unexpected null field: accessibilityDescription");
        this.accessibilityDescription = str2;
        // No null check is needed because the flag is a primitive; a Builder that never set it
        // yields false.
        this.hideNavigationBar = builder.hideNavigationBar;
    }

    /**
     * Two tabs are equal only if the parent's equality holds and all three fields here match; the
     * flag is boxed only so Objects.equal can compare it like the strings.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XrayTab)) {
            return false;
        }
        XrayTab xrayTab = (XrayTab) obj;
        // The parent equality is checked first, so tabs whose shared widget-group state differs
        // are unequal even when all three fields here match.
        if (!super.equals(obj) || !Objects.equal(this.tabType, xrayTab.tabType) || !Objects.equal(this.accessibilityDescription, xrayTab.accessibilityDescription) || !Objects.equal(Boolean.valueOf(this.hideNavigationBar), Boolean.valueOf(xrayTab.hideNavigationBar))) {
            return false;
        }
        return true;
    }

    /**
     * Mixes the parent's hash with the same three fields that equals compares, so equal tabs give
     * equal hashes.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.tabType, this.accessibilityDescription, Boolean.valueOf(this.hideNavigationBar)});
    }

    /**
     * Only the three fields declared here go into the text; parent state such as widgets or id
     * does not appear.
     */
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("tabType", this.tabType);
        stringHelper.add("accessibilityDescription", this.accessibilityDescription);
        stringHelper.add("hideNavigationBar", this.hideNavigationBar);
        return stringHelper.toString();
    }

    /**
     * Adds public, mutable fields for the three tab values on top of the inherited ones; the
     * parser writes them directly and a later write replaces an earlier one.
     */
    public static class Builder extends com.amazon.atv.xrayv2.WidgetGroup.Builder {
        public String accessibilityDescription;
        public boolean hideNavigationBar;
        public String tabType;

        /**
         * Fails with NullPointerException if tabType or accessibilityDescription is still null,
         * per the constructor.
         */
        public XrayTab build() {
            return new XrayTab(this);
        }
    }

    /**
     * Holds one child parser per nested type, built once per Parser, so reading many tabs reuses
     * the same child parsers.
     */
    public static class Parser extends JacksonJsonParserBase<XrayTab> {
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Widgets.Parser mWidgetsParser;

        /**
         * Every child parser gets the same ObjectMapper as this one.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mWidgetsParser = new Widgets.Parser(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mBlueprintParser = new Blueprint.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Opens the "XrayTab:ParseTree" trace and closes it in finally, so the trace ends even
         * when parsing throws.
         */
        public XrayTab parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("XrayTab:ParseTree");
            try {
                XrayTab parseInternal = parseInternal(jsonNode);
                return parseInternal;
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Walks the object's fields in iteration order, parses each into the Builder, reports and
         * skips any field whose value breaks its contract, and then enforces the required fields.
         */
        private XrayTab parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            JsonNode jsonNode2 = jsonNode;
            // Rejects input that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode2, "XrayTab");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String str = fieldNames.next();
                JsonNode jsonNode3 = jsonNode2.get(str);
                try {
                    // Maps the field name to a case index, then dispatches on that index; for
                    // example "hideNavigationBar" gives 8 and "tabType" gives 3.
                    int c = -1;
                    switch (str) {
                        case "analytics":
                            c = 0;
                            break;
                        case "hideNavigationBar":
                            c = 8;
                            break;
                        case "tabType":
                            c = 3;
                            break;
                        case "accessibilityDescription":
                            c = 5;
                            break;
                        case "id":
                            c = 9;
                            break;
                        case "type":
                            c = 7;
                            break;
                        case "version":
                            c = 6;
                            break;
                        case "widgets":
                            c = 2;
                            break;
                        case "blueprint":
                            c = 1;
                            break;
                        case "debugAttributes":
                            c = 4;
                            break;
                        // Unknown names keep index -1, which matches no case below, so such a
                        // field is ignored; a tree needs no skipping.
                        default:
                            break;
                    }
                    // Shared by the string cases, so a JSON null leaves it null and the matching
                    // Builder field is set to null rather than keeping an earlier value.
                    String str2 = null;
                    switch (c) {
                        case 0:
                            // A JSON null clears the field; any other value goes to the child
                            // parser, whose JsonContractException is caught below for this field
                            // only.
                            builder.analytics = !jsonNode3.isNull() ? this.mAnalyticsParser.parse(jsonNode3) : null;
                            break;
                        case 1:
                            builder.blueprint = !jsonNode3.isNull() ? this.mBlueprintParser.parse(jsonNode3) : null;
                            break;
                        case 2:
                            builder.widgets = !jsonNode3.isNull() ? this.mWidgetsParser.parse(jsonNode3) : null;
                            break;
                        case 3:
                            SimpleParsers.StringParser stringParser = this.mStringParser;
                            // Only a non-null node is parsed as a string, so "tabType": null
                            // stores null and the required-field check after the loop sees it.
                            if (!jsonNode3.isNull()) {
                                str2 = stringParser.parse(jsonNode3);
                            }
                            builder.tabType = str2;
                            break;
                        case 4:
                            SimpleParsers.StringParser stringParser2 = this.mStringParser;
                            if (!jsonNode3.isNull()) {
                                str2 = stringParser2.parse(jsonNode3);
                            }
                            builder.debugAttributes = str2;
                            break;
                        case 5:
                            SimpleParsers.StringParser stringParser3 = this.mStringParser;
                            if (!jsonNode3.isNull()) {
                                str2 = stringParser3.parse(jsonNode3);
                            }
                            builder.accessibilityDescription = str2;
                            break;
                        case 6:
                            // Version cannot hold null, so a null value is a contract error; the
                            // catch reports it and the version keeps whatever the Builder already
                            // had.
                            if (jsonNode3.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonNode3);
                            break;
                        case 7:
                            SimpleParsers.StringParser stringParser4 = this.mStringParser;
                            if (!jsonNode3.isNull()) {
                                str2 = stringParser4.parse(jsonNode3);
                            }
                            builder.type = str2;
                            break;
                        case 8:
                            // Same rule for the flag: with "hideNavigationBar": null the exception
                            // is reported and the flag stays at its previous value, false if never
                            // set.
                            if (jsonNode3.isNull()) {
                                throw new JsonContractException("primitive field hideNavigationBar can't be null");
                            }
                            builder.hideNavigationBar = SimpleParsers.parsePrimitiveBoolean(jsonNode3);
                            break;
                        case 9:
                            SimpleParsers.StringParser stringParser5 = this.mStringParser;
                            if (!jsonNode3.isNull()) {
                                str2 = stringParser5.parse(jsonNode3);
                            }
                            builder.id = str2;
                            break;
                    }
                } catch (JsonContractException e) {
                    // Hands the exception to the proxy's exception method along with a message
                    // made from the failing field name, then lets the loop go on to the next field
                    // instead of aborting the whole tab.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(str, " failed to parse when parsing XrayTab so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Checks run after all fields are read, so a required field may appear anywhere in the
            // object; analytics, blueprint, debugAttributes and id are not checked here and may
            // stay null.
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.tabType, this, "tabType");
            JsonParsingUtils.checkNotNull(builder.accessibilityDescription, this, "accessibilityDescription");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.hideNavigationBar, this, "hideNavigationBar");
            // Building also runs the constructor's own null checks for tabType and
            // accessibilityDescription.
            return builder.build();
        }

        /**
         * Opens the "XrayTab:Parse" trace around the streaming path and ends it in finally on both
         * success and failure.
         */
        public XrayTab parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("XrayTab:Parse");
            try {
                XrayTab parseInternal = parseInternal(jsonParser);
                return parseInternal;
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Streaming counterpart of the tree path; it must be called with the parser positioned on
         * the object's opening brace, and it reads tokens until JsonValidator.isInsideObject
         * rejects one.
         */
        private XrayTab parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            JsonParser jsonParser2 = jsonParser;
            Builder builder = new Builder();
            // Enforces that precondition: the current token has to be START_OBJECT before any
            // field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                // Stops at the first token that JsonValidator.isInsideObject rejects; only
                // FIELD_NAME tokens are acted on below.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                } else if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    // Moves from the name to its value, so each case below starts on the value's
                    // first token and reads it from there.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        // Same name-to-index mapping as the tree path; a key that appears twice is
                        // parsed twice, and the later value overwrites the earlier one in the
                        // Builder.
                        int c = -1;
                        switch (currentName) {
                            case "analytics":
                                c = 0;
                                break;
                            case "hideNavigationBar":
                                c = 8;
                                break;
                            case "tabType":
                                c = 3;
                                break;
                            case "accessibilityDescription":
                                c = 5;
                                break;
                            case "id":
                                c = 9;
                                break;
                            case "type":
                                c = 7;
                                break;
                            case "version":
                                c = 6;
                                break;
                            case "widgets":
                                c = 2;
                                break;
                            case "blueprint":
                                c = 1;
                                break;
                            case "debugAttributes":
                                c = 4;
                                break;
                            default:
                                break;
                        }
                        // Reset for each field, so a null string value stores null instead of the
                        // previous field's text.
                        String str = null;
                        switch (c) {
                            case 0:
                                // A VALUE_NULL token is a scalar, so leaving it unread is enough;
                                // the next nextToken call moves past it.
                                builder.analytics = currentToken != JsonToken.VALUE_NULL ? this.mAnalyticsParser.parse(jsonParser2) : null;
                                break;
                            case 1:
                                builder.blueprint = currentToken != JsonToken.VALUE_NULL ? this.mBlueprintParser.parse(jsonParser2) : null;
                                break;
                            case 2:
                                builder.widgets = currentToken != JsonToken.VALUE_NULL ? this.mWidgetsParser.parse(jsonParser2) : null;
                                break;
                            case 3:
                                SimpleParsers.StringParser stringParser = this.mStringParser;
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    str = stringParser.parse(jsonParser2);
                                }
                                builder.tabType = str;
                                break;
                            case 4:
                                SimpleParsers.StringParser stringParser2 = this.mStringParser;
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    str = stringParser2.parse(jsonParser2);
                                }
                                builder.debugAttributes = str;
                                break;
                            case 5:
                                SimpleParsers.StringParser stringParser3 = this.mStringParser;
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    str = stringParser3.parse(jsonParser2);
                                }
                                builder.accessibilityDescription = str;
                                break;
                            case 6:
                                // Rejects null for the primitive version the same way the tree
                                // path does; the catch below reports it.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jsonParser2);
                                break;
                            case 7:
                                SimpleParsers.StringParser stringParser4 = this.mStringParser;
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    str = stringParser4.parse(jsonParser2);
                                }
                                builder.type = str;
                                break;
                            case 8:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field hideNavigationBar can't be null");
                                }
                                builder.hideNavigationBar = SimpleParsers.parsePrimitiveBoolean(jsonParser2);
                                break;
                            case 9:
                                SimpleParsers.StringParser stringParser5 = this.mStringParser;
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    str = stringParser5.parse(jsonParser2);
                                }
                                builder.id = str;
                                break;
                            default:
                                // Unknown fields must be consumed so that the next token read is
                                // the next field name; skipChildren passes over a whole nested
                                // object or array and does nothing for a scalar.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Same per-field reporting as the tree path; parsing continues with the
                        // next token after the exception is recorded.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing XrayTab so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            // Same required fields as the tree path, so both input forms accept and reject the
            // same objects.
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.tabType, this, "tabType");
            JsonParsingUtils.checkNotNull(builder.accessibilityDescription, this, "accessibilityDescription");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.hideNavigationBar, this, "hideNavigationBar");
            // Hands the filled Builder to the private constructor, whose checks on tabType and
            // accessibilityDescription also apply here.
            return builder.build();
        }
    }
}

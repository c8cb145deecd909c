/*
 * Holds an immutable value read from a JSON object of string fields, four of them required and
 * five optional. Parser fills a Builder in one of two ways: by streaming tokens from a JsonParser
 * or by walking a JsonNode tree. In both, a field whose value fails to parse is logged and
 * skipped, and widgetId, pageType, serviceToken and pageId are checked only after the whole object
 * is read, before the private constructor runs. Each parse opens a trace on entry and closes it in
 * a finally block, so the trace ends even when parsing throws.
 */
package com.amazon.avod.xray;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * POJO representation of a XrayLink in Xray.
 */
public class XrayLink {

    /** Number of items per paged request. */
    public final Optional<String> pageSize;

    /** UID of the widget. */
    public final String widgetId;

    /** UID of the item. */
    public final Optional<String> itemId;

    /**
     * Optional; absent when the JSON omitted the field or gave it as null.
     */
    public final Optional<String> sectionType;

    /**
     * Required; checked both by the parsers and by the constructor.
     */
    public final String pageType;

    public final String serviceToken;

    /** Index of item on page to start from. */
    public final Optional<String> startIndex;

    public final Optional<String> instanceId;

    public final String pageId;

    /**
     * Optional fields go through Optional.fromNullable, so a null in the builder becomes an absent
     * value. The four required fields go through checkNotNull, which throws NullPointerException
     * with the field name, so a Builder filled by hand cannot produce a link missing one of them.
     */
    private XrayLink(final Builder builder) {
        this.pageSize = Optional.fromNullable(builder.pageSize);
        this.widgetId = Preconditions.checkNotNull(builder.widgetId, "Unexpected null field: widgetId");
        this.itemId = Optional.fromNullable(builder.itemId);
        this.sectionType = Optional.fromNullable(builder.sectionType);
        this.pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        this.serviceToken = Preconditions.checkNotNull(builder.serviceToken, "Unexpected null field: serviceToken");
        this.startIndex = Optional.fromNullable(builder.startIndex);
        this.instanceId = Optional.fromNullable(builder.instanceId);
        this.pageId = Preconditions.checkNotNull(builder.pageId, "Unexpected null field: pageId");
    }

    /**
     * Compares all nine fields. Optionals compare by content, so a link parsed with itemId missing
     * equals one parsed with itemId set to null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof XrayLink)) {
            return false;
        }
        final XrayLink other = (XrayLink)o;
        return Objects.equal(pageSize, other.pageSize) &&
                Objects.equal(widgetId, other.widgetId) &&
                Objects.equal(itemId, other.itemId) &&
                Objects.equal(sectionType, other.sectionType) &&
                Objects.equal(pageType, other.pageType) &&
                Objects.equal(serviceToken, other.serviceToken) &&
                Objects.equal(startIndex, other.startIndex) &&
                Objects.equal(instanceId, other.instanceId) &&
                Objects.equal(pageId, other.pageId);
    }

    /**
     * Hashes the same nine fields that equals compares, so equal links hash alike; adding a field
     * to one method means adding it to the other.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
            pageSize, widgetId, itemId, sectionType, pageType, serviceToken,
            startIndex, instanceId, pageId
        });
    }

    /**
     * Lists every field in declaration order, serviceToken included. Optionals print in Optional's
     * own string form rather than as the bare value.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("pageSize", pageSize);
        toStringHelper.add("widgetId", widgetId);
        toStringHelper.add("itemId", itemId);
        toStringHelper.add("sectionType", sectionType);
        toStringHelper.add("pageType", pageType);
        toStringHelper.add("serviceToken", serviceToken);
        toStringHelper.add("startIndex", startIndex);
        toStringHelper.add("instanceId", instanceId);
        toStringHelper.add("pageId", pageId);
        return toStringHelper.toString();
    }

    /**
     * Parser for XrayLink objects.
     */
    public static class Parser extends JacksonJsonParserBase<XrayLink> {

        /** Parser that will parse a response as a string. */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * One shared StringParser serves all nine fields, since every field is a string.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming path: the parser must already sit on the object's START_OBJECT token. The
         * method then reads up to the matching end, leaving the parser there.
         */
        @Override
        public XrayLink parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("XrayLink:Parse");

            try {
                final Builder builder = new Builder();
                // No nextToken is called before this check, so a caller positioned before the
                // object will fail here.
                final JsonToken first = parser.getCurrentToken();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, first, parser);

                // Each pass advances one token, and non-name tokens are skipped by the continue
                // below. Every value must therefore be consumed fully inside the switch, or by
                // skipChildren; otherwise the inner field names of a nested object would be read
                // as this link's fields.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token != JsonToken.FIELD_NAME) {
                        continue;
                    }

                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so the string parser and
                    // skipChildren start at the value token.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "pageSize":
                                // A JSON null leaves the builder field null, which the constructor
                                // turns into an absent Optional. A later duplicate key overwrites
                                // an earlier one.
                                builder.pageSize = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            case "widgetId":
                                builder.widgetId = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            case "itemId":
                                builder.itemId = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            case "sectionType":
                                builder.sectionType = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            case "pageType":
                                builder.pageType = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            case "serviceToken":
                                builder.serviceToken = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            case "startIndex":
                                builder.startIndex = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            case "instanceId":
                                builder.instanceId = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            case "pageId":
                                builder.pageId = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            default:
                                // Unknown keys are skipped whole, nested objects and arrays
                                // included, so extra server fields don't disturb the loop.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A contract failure on one field is logged and swallowed. The builder
                        // field keeps its earlier value, null if it was never set, and the loop
                        // continues.
                        ServiceTypesProxy serviceTypesProxyForException = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        serviceTypesProxyForException.exception(e,
                                fieldName + " failed to parse when parsing XrayLink" +
                                " so we may drop this from the response (if field was required). Will try to" +
                                " continue parsing.");
                    }
                }

                // The check runs only here, after the loop, so a required field that was absent,
                // null, or failed to parse above is caught at this point.
                JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
                JsonParsingUtils.checkNotNull(builder.pageType, this, "pageType");
                JsonParsingUtils.checkNotNull(builder.serviceToken, this, "serviceToken");
                JsonParsingUtils.checkNotNull(builder.pageId, this, "pageId");
                // Reached only when all four required fields are non-null, so the constructor's
                // own checks cannot fire on this path.
                return new XrayLink(builder);
            } finally {
                // Runs on normal return and on any exception, so each beginTrace is paired with
                // one endTrace.
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Tree path: it handles fields the same way as the streaming path, but over an
         * already-built node. No token positioning is needed, and field order is that of the
         * node's field names.
         */
        @Override
        public XrayLink parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("XrayLink:ParseTree");

            try {
                // Rejects anything that is not an object, such as an array or a string, before its
                // field names are iterated.
                JsonParsingUtils.throwIfNotObject(jsonNode, "XrayLink");

                final Builder builder = new Builder();

                final Iterator<String> fields = jsonNode.fieldNames();
                while (fields.hasNext()) {
                    final String fieldName = fields.next();
                    // The name comes from fieldNames, so get returns the node stored under it.
                    final JsonNode fieldJson = jsonNode.get(fieldName);

                    try {
                        switch (fieldName) {
                            case "pageSize":
                                builder.pageSize = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            case "widgetId":
                                builder.widgetId = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            case "itemId":
                                builder.itemId = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            case "sectionType":
                                builder.sectionType = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            case "pageType":
                                builder.pageType = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            case "serviceToken":
                                builder.serviceToken = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            case "startIndex":
                                builder.startIndex = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            case "instanceId":
                                builder.instanceId = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            case "pageId":
                                builder.pageId = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            default:
                                // Nothing needs skipping, since the tree already holds the whole
                                // value of an unknown key.
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy serviceTypesProxyForException = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        serviceTypesProxyForException.exception(e,
                                fieldName + " failed to parse when parsing XrayLink" +
                                " so we may drop this from the response (if field was required). Will try to" +
                                " continue parsing.");
                    }
                }

                // As in the streaming path, a required field that failed to parse in the loop is
                // caught here.
                JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
                JsonParsingUtils.checkNotNull(builder.pageType, this, "pageType");
                JsonParsingUtils.checkNotNull(builder.serviceToken, this, "serviceToken");
                JsonParsingUtils.checkNotNull(builder.pageId, this, "pageId");
                return new XrayLink(builder);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

    /** Builder to construct XrayLink objects. */
    public static class Builder {
        /**
         * These are plain mutable holders with no checks; every field stays null until set, and
         * validation happens only when XrayLink is constructed.
         */
        public String pageSize;
        public String widgetId;
        public String itemId;
        public String sectionType;
        public String pageType;
        public String serviceToken;
        public String startIndex;
        public String instanceId;
        public String pageId;
    }
}

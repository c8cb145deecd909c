/*
 * Reads a JSON object with two required strings, filterKey and widgetId, into an immutable
 * NavigationFilterLink. The nested Parser accepts either a streaming JsonParser or a JsonNode
 * tree, and each public parse wraps its parseInternal call in a trace on the shared
 * ServiceTypesProxy that is ended in finally. Both paths fill a mutable Builder, log and continue
 * past fields that fail to parse, and check both fields for null. They then hand the builder to
 * the constructor, which rejects nulls again with Preconditions.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class NavigationFilterLink {
    /**
     * Staging area for the parser; both fields may be null here until the constructor checks them.
     */
    public static class Builder {
        public String filterKey;

        public String widgetId;
    }

    public static class Parser extends JacksonJsonParserBase<NavigationFilterLink> {
        /**
         * One shared StringParser instance serves both fields.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public NavigationFilterLink parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace on both a normal return and an exception.
            Object traceToken = proxy.beginTrace("NavigationFilterLink:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public NavigationFilterLink parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a label distinct from the streaming overload.
            Object traceToken = proxy.beginTrace("NavigationFilterLink:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private NavigationFilterLink parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            NavigationFilterLink.Builder builder = new NavigationFilterLink.Builder();

            // The current token must be START_OBJECT; this is checked before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Runs while JsonValidator.isInsideObject accepts the token, and acts only on
            // FIELD_NAME tokens.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String name = jp.getCurrentName();
                // Advances to the value. A JSON null sets the field to null without calling the
                // string parser. For {"filterKey":"a","widgetId":null}, filterKey becomes "a" and
                // widgetId stays null, so widgetId is the field found null by the checks after the
                // loop.
                token = jp.nextToken();
                JsonToken t = jp.getCurrentToken();
                try {
                    switch (name) {
                    case "filterKey":
                        builder.filterKey = t != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                        break;
                    case "widgetId":
                        builder.widgetId = t != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                        break;
                    default:
                        // For an unknown field, skipChildren skips a nested object or array value
                        // in full and leaves a scalar in place for the next nextToken.
                        jp.skipChildren();
                        break;
                }
                } catch (JsonContractException ce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ce, name + " failed to parse when parsing NavigationFilterLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Both fields are required. A field that is missing, null or failed to parse reaches
            // these checks as null.
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
            return new NavigationFilterLink(builder);
        }

        private NavigationFilterLink parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, NavigationFilterLink.class.getSimpleName());

            NavigationFilterLink.Builder builder = new NavigationFilterLink.Builder();

            // The tree overload walks the field names directly; unknown names are ignored because
            // there is nothing to skip.
            for (Iterator<String> itr = node.fieldNames(); itr.hasNext(); ) {
                String name = itr.next();
                JsonNode child = node.get(name);
                try {
                    switch (name) {
                    case "filterKey":
                        // Same null rule as the streaming overload, using child.isNull() in place
                        // of the VALUE_NULL token.
                        builder.filterKey = child.isNull() ? null : mStringParser.parse(child);
                        break;
                    case "widgetId":
                        builder.widgetId = child.isNull() ? null : mStringParser.parse(child);
                        break;
                    default:
                        // Ignore unknown fields.
                        break;
                }
                } catch (JsonContractException ce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ce, name + " failed to parse when parsing NavigationFilterLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
            return new NavigationFilterLink(builder);
        }
    }

    public final String filterKey;

    public final String widgetId;

    /**
     * Final null guard: a Builder filled by hand still throws NullPointerException if either field
     * is null.
     */
    public NavigationFilterLink(NavigationFilterLink.Builder builder) {
        this.filterKey = Preconditions.checkNotNull(builder.filterKey, "Unexpected null field: filterKey");
        this.widgetId = Preconditions.checkNotNull(builder.widgetId, "Unexpected null field: widgetId");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof NavigationFilterLink)) {
            return false;
        }
        final NavigationFilterLink obj2 = (NavigationFilterLink) obj;
        // Value equality over both fields. Objects.equal treats two nulls as equal, although the
        // constructor never lets a null through.
        return Objects.equal(filterKey, obj2.filterKey) && Objects.equal(widgetId, obj2.widgetId);
    }

    @Override
    public int hashCode() {
        // Hashes both fields in order, consistent with equals.
        return Arrays.hashCode(new Object[] { filterKey, widgetId });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("filterKey", filterKey).add("widgetId", widgetId).toString();
    }
}

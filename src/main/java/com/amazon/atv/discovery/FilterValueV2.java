/*
 * Holds one filter value and builds it from JSON: FilterValueV2 adds a required link to what
 * FilterValueBase keeps, and its Parser fills a Builder either from a streaming JsonParser or from
 * an already-read JsonNode tree. Both paths walk the object's fields and hand each known name to a
 * nested parser. A JsonContractException for a single field is logged and swallowed, and the walk
 * goes on. After the walk, link, text and value are checked before the private constructor takes
 * the builder. Each public parse call is wrapped in a begin/end trace on the shared
 * ServiceTypesProxy singleton.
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

/**
 * Contains the data about the filter value.
 *
 * <h3>Schema</h3>
 * <pre>
 *     {@code
 *         FilterValueV2 = {
 *             NavigationalActionBase link,  //Object
 *             string text,  //String
 *             boolean currentlyApplied,  //Boolean
 *             int version,  //Integer
 *             PrefetchPolicy prefetchPolicy,  //Object
 *             Analytics analytics,  //Object
 *             string value,  //String
 *             int expectedItemCount,  //Integer
 *             boolean enabled  //Boolean
 *          }
 *     }
 * </pre>
 */
public class FilterValueV2 extends FilterValueBase {
    /**
     * Required in every built instance: the constructor rejects a null link, so readers of this
     * field can rely on it being set.
     */
    public final NavigationalActionBase link;

    private FilterValueV2(final FilterValueV2.Builder builder) {
        super(builder);
        // Guava's checkNotNull throws NullPointerException with this message if the builder's link
        // is null; super(builder) has already run by then.
        this.link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof FilterValueV2)) {
            return false;
        }
        final FilterValueV2 other = (FilterValueV2) that;
        // The inherited state, compared through FilterValueBase.equals, and link must both match.
        return super.equals(that) && Objects.equal(link, other.link);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode gives 31 * (31 + h(super)) + h(link), built from the same two parts
        // equals compares, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{super.hashCode(), link});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("link", link);
        return helper.toString();
    }

    /**
     * Owns one nested parser per object or string field, created once in the constructor and
     * reused by both parse paths on every call.
     */
    public static class Parser extends JacksonJsonParserBase<FilterValueV2> {
        private final Analytics.Parser mAnalyticsParser;
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        private final SimpleParsers.StringParser mStringParser;
        private final NavigationalActionBase.Parser mNavigationalActionBaseParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mNavigationalActionBaseParser = (new NavigationalActionBase.Parser(objectMapper));
        }

        @Override
        public FilterValueV2 parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token from beginTrace must go back to endTrace; the finally block does so even
            // when parsing throws.
            Object token = serviceTypesProxy.beginTrace("FilterValueV2:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public FilterValueV2 parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesProxy.beginTrace("FilterValueV2:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        private FilterValueV2 parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            FilterValueV2.Builder builder = new FilterValueV2.Builder();
            // Fails at once unless the current token is START_OBJECT, so callers must advance jp
            // to it before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken currentToken;
            // Each pass reads one token, and the walk lasts as long as
            // JsonValidator.isInsideObject accepts the next one.
            while (JsonValidator.isInsideObject(currentToken = jp.nextToken())) {
                // Only field names start a step; any other token reaching here is passed over.
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                String fieldName = jp.getCurrentName();
                // Moves from the name to its value, so the null checks, value parsers and
                // skipChildren below all see the value token.
                jp.nextToken();
                currentToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "link":
                        // For object and string fields, a JSON null leaves the builder field null.
                        // Link, text and value then reach the checkNotNull calls after the loop;
                        // prefetchPolicy and analytics aren't checked here.
                        builder.link = (currentToken != JsonToken.VALUE_NULL) ? mNavigationalActionBaseParser.parse(jp) : null;
                        break;
                    case "text":
                        builder.text = (currentToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jp) : null;
                        break;
                    case "currentlyApplied":
                        // A primitive field can't hold null, so a JSON null becomes a
                        // JsonContractException. The catch below logs it and the builder keeps its
                        // previous value. For example, {"version": null} with link, text and value
                        // present still yields an object.
                        if (currentToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field currentlyApplied can't be null");
                        }

                        builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(jp);
                        break;
                    case "version":
                        if (currentToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }

                        builder.version = SimpleParsers.parsePrimitiveInt(jp);
                        break;
                    case "prefetchPolicy":
                        builder.prefetchPolicy = (currentToken != JsonToken.VALUE_NULL) ? mPrefetchPolicyParser.parse(jp) : null;
                        break;
                    case "analytics":
                        builder.analytics = (currentToken != JsonToken.VALUE_NULL) ? mAnalyticsParser.parse(jp) : null;
                        break;
                    case "value":
                        builder.value = (currentToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jp) : null;
                        break;
                    case "expectedItemCount":
                        if (currentToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field expectedItemCount can't be null");
                        }

                        builder.expectedItemCount = SimpleParsers.parsePrimitiveInt(jp);
                        break;
                    case "enabled":
                        if (currentToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field enabled can't be null");
                        }

                        builder.enabled = SimpleParsers.parsePrimitiveBoolean(jp);
                        break;
                    default:
                        // Unknown names are skipped: skipChildren consumes a whole nested object
                        // or array and does nothing for a scalar, so jp stays aligned for the next
                        // field name.
                        jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // A contract failure in one field is reported through the proxy, and parsing
                    // moves on to the next field instead of abandoning the object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing FilterValueV2 so we may drop this from the response " + "(if field was required). Will try to continue parsing.");
                }
            }

            // These checks run after every field has been read, so field order in the JSON doesn't
            // matter, and a missing required field and a null one arrive here alike.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.value, this, "value");
            return new FilterValueV2(builder);
        }

        /**
         * Tree counterpart of the streaming method with the same field rules, except that values
         * come from child nodes, so nothing needs skipping.
         */
        private FilterValueV2 parseInternal(JsonNode root) throws IOException, JsonContractException {
            // Rejects a root that isn't a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "FilterValueV2");
            FilterValueV2.Builder builder = new FilterValueV2.Builder();

            Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                // The name comes from this node's own iterator, so get returns a node here; a JSON
                // null shows up as a node whose isNull is true.
                JsonNode node = root.get(fieldName);

                try {
                    switch (fieldName) {
                    case "link":
                        builder.link = (!node.isNull()) ? mNavigationalActionBaseParser.parse(node) : null;
                        break;
                    case "text":
                        builder.text = (!node.isNull()) ? mStringParser.parse(node) : null;
                        break;
                    case "currentlyApplied":
                        if (node.isNull()) {
                            throw new JsonContractException("primitive field currentlyApplied can't be null");
                        }

                        builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(node);
                        break;
                    case "version":
                        if (node.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }

                        builder.version = SimpleParsers.parsePrimitiveInt(node);
                        break;
                    case "prefetchPolicy":
                        builder.prefetchPolicy = (!node.isNull()) ? mPrefetchPolicyParser.parse(node) : null;
                        break;
                    case "analytics":
                        builder.analytics = (!node.isNull()) ? mAnalyticsParser.parse(node) : null;
                        break;
                    case "value":
                        builder.value = (!node.isNull()) ? mStringParser.parse(node) : null;
                        break;
                    case "expectedItemCount":
                        if (node.isNull()) {
                            throw new JsonContractException("primitive field expectedItemCount can't be null");
                        }

                        builder.expectedItemCount = SimpleParsers.parsePrimitiveInt(node);
                        break;
                    case "enabled":
                        if (node.isNull()) {
                            throw new JsonContractException("primitive field enabled can't be null");
                        }

                        builder.enabled = SimpleParsers.parsePrimitiveBoolean(node);
                        break;
                    default:
                        // Unknown fields are ignored; unlike the streaming path there is no parser
                        // position to move past.
                        break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing FilterValueV2 so we may drop this from the response " + "(if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.value, this, "value");
            return new FilterValueV2(builder);
        }
    }

    /**
     * Mutable holder the Parser fills field by field; only the private constructor reads it.
     */
    public static class Builder extends FilterValueBase.Builder {
        /**
         * Stays null until a non-null link is parsed; the constructor refuses to build with it
         * null.
         */
        public NavigationalActionBase link;

        public Builder() {
        }
    }
}

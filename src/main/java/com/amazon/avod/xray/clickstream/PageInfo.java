/*
 * Holds four required strings describing a page and reads them from JSON, either from a streaming
 * JsonParser or from a JsonNode tree that has already been read. Both Parser paths fill a mutable
 * Builder one field at a time. They report and swallow a JsonContractException for any single
 * field, then run a required-field check before calling the private constructor, which repeats the
 * null check with Guava Preconditions. The public parse overloads wrap the work in a trace that is
 * begun and ended on the ServiceTypesProxy singleton. The resulting object is immutable and has
 * value-based equals and hashCode.
 */
package com.amazon.avod.xray.clickstream;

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

public class PageInfo {
        
    /**
     * All four fields are final and cannot be null after construction, because the only
     * constructor rejects a null in any of them.
     */
    public final String subPageType;

    public final String pageTypeIdSource;

    public final String pageType;

    public final String pageTypeId;

    
        /**
         * Mutable holder with public fields and no validation of its own; a field that is never
         * set, or is set from a JSON null, stays null until the parser's required check and the
         * constructor reject it.
         */
        public static class Builder {
        public String subPageType;
        public String pageTypeIdSource;
        public String pageType;
        public String pageTypeId;
    }

    /**
     * Private, so instances come only from Parser; Preconditions.checkNotNull throws
     * NullPointerException with the given message for the first null field, in declaration order.
     */
    private PageInfo(final PageInfo.Builder builder) {
        subPageType = Preconditions.checkNotNull(builder.subPageType, "Unexpected null field: subPageType");
        pageTypeIdSource = Preconditions.checkNotNull(builder.pageTypeIdSource, "Unexpected null field: pageTypeIdSource");
        pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        pageTypeId = Preconditions.checkNotNull(builder.pageTypeId, "Unexpected null field: pageTypeId");
        }

    /**
     * Compares all four fields by value; because instanceof is false for null, equals(null)
     * returns false.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof PageInfo)) {
            return false;
        }

        final PageInfo rhs = (PageInfo)o;
        return Objects.equal(subPageType, rhs.subPageType) &&
                               Objects.equal(pageTypeIdSource, rhs.pageTypeIdSource) &&
                               Objects.equal(pageType, rhs.pageType) &&
                               Objects.equal(pageTypeId, rhs.pageTypeId);
    }

    /**
     * Hashes the same four fields that equals compares, so equal objects get equal hashes;
     * Arrays.hashCode starts at 1 and, for each element in order, computes 31 times the running
     * result plus that element's hash.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            subPageType, pageTypeIdSource, pageType, pageTypeId });
    }

    /**
     * Output lists the fields in declaration order, for example PageInfo{subPageType=a,
     * pageTypeIdSource=b, pageType=c, pageTypeId=d}.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("subPageType", subPageType);
        helper.add("pageTypeIdSource", pageTypeIdSource);
        helper.add("pageType", pageType);
        helper.add("pageTypeId", pageTypeId);
        return helper.toString();
    }

    
        /**
         * Holds no per-call state apart from the shared string parser, so one Parser can be
         * reused; each parse call builds its own Builder.
         */
        public static class Parser extends JacksonJsonParserBase<PageInfo> {
                private final SimpleParsers.StringParser mStringParser =
                        SimpleParsers.StringParser.INSTANCE;
                public Parser(final ObjectMapper objectMapper) {
                        super(objectMapper);
                        }

                /**
                 * Tree path: rejects a non-object root first, then walks the object's keys in
                 * order; unknown keys need no skipping because the whole tree is already in
                 * memory.
                 */
                private PageInfo parseInternal(final JsonNode root) throws IOException,
                        JsonContractException {
                        JsonParsingUtils.throwIfNotObject(root, "PageInfo");

                        final PageInfo.Builder builder = new Builder();

                        // Check fields in PageInfo
                        final Iterator<String> fieldNameIterator = root.fieldNames();
                        while (fieldNameIterator.hasNext()) {
                                final String currentFieldName = fieldNameIterator.next();
                                final JsonNode currentNode = root.get(currentFieldName);

                                // A failure on one field is reported through the proxy and
                                // swallowed, so the loop moves on to the remaining keys; the
                                // failed field keeps its earlier value, which is null if the key
                                // was not seen before.
                                try {
                                        switch (currentFieldName) {
                                        case "subPageType":
                                                        // An explicit JSON null is stored as null instead of
                                                        // being parsed, so the key counts as present but
                                                        // still fails the required-field check after the
                                                        // loop.
                                                        builder.subPageType = currentNode.isNull() ? null : mStringParser.parse(
                                                                currentNode);
                                                break;
                                        case "pageTypeIdSource":
                                                        builder.pageTypeIdSource = currentNode.isNull() ? null : mStringParser.parse(
                                                                currentNode);
                                                break;
                                        case "pageType":
                                                        builder.pageType = currentNode.isNull() ? null : mStringParser.parse(
                                                                currentNode);
                                                break;
                                        case "pageTypeId":
                                                        builder.pageTypeId = currentNode.isNull() ? null : mStringParser.parse(
                                                                currentNode);
                                                break;
                                        // Keys other than the four known ones are ignored.
                                        default:
                                        }
                                } catch (final JsonContractException e) {
                                        // Field can be dropped if it's not required. Try to parse other fields.
                                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing PageInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                                }
                        }

                        // Check required fields
                        JsonParsingUtils.checkNotNull(builder.subPageType, this, "subPageType");
                        // These checks run after the whole object has been read, so a required
                        // field that was missing, null or unparsable is detected here with this
                        // parser and the field name, before the constructor's NullPointerException
                        // could be reached.
                        JsonParsingUtils.checkNotNull(builder.pageTypeIdSource, this, "pageTypeIdSource");
                        JsonParsingUtils.checkNotNull(builder.pageType, this, "pageType");
                        JsonParsingUtils.checkNotNull(builder.pageTypeId, this, "pageTypeId");

                        // Create the PageInfo
                        return new PageInfo(builder);
                }

                /**
                 * Streaming entry point; the trace begun here is ended in finally, so it is closed
                 * whether parsing returns or throws.
                 */
                @Override
                public PageInfo parse(final JsonParser parser) throws IOException,
                        JsonParseException, JsonContractException {
                                ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                                Object token = proxy.beginTrace("PageInfo:Parse");
                                try {
                                        return parseInternal(parser);
                                }
                                finally {
                                    proxy.endTrace(token);
                                }
                }

                /**
                 * Tree entry point, traced under a different label from the streaming path so the
                 * two can be told apart.
                 */
                @Override
                public PageInfo parse(final JsonNode root) throws IOException,
                        JsonContractException {
                                ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                                Object token = proxy.beginTrace("PageInfo:ParseTree");
                                try {
                                        return parseInternal(root);
                                }
                                finally {
                                    proxy.endTrace(token);
                                }
                }

                /**
                 * The parser must already be positioned on this value's START_OBJECT;
                 * JsonValidator.checkEqual verifies that before any token is consumed.
                 */
                private PageInfo parseInternal(final JsonParser parser) throws IOException,
                        JsonParseException, JsonContractException {
                        final PageInfo.Builder builder = new Builder();

                        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                        JsonToken currentToken;
                        // Iterate all child tokens, except for skipped children in unknown fields.
                        while ((JsonValidator.isInsideObject(currentToken = parser.nextToken()))) {

                                // Only a FIELD_NAME token starts a field, so any other token
                                // reached here is passed over.
                                if (currentToken != JsonToken.FIELD_NAME) {
                                        continue;
                                }

                                // Check fields in PageInfo
                                final String currentFieldName = parser.getCurrentName();
                                // Moves from the key to its value so the switch sees the value
                                // token; VALUE_NULL stores null, and if a key appears twice the
                                // later value overwrites the earlier one.
                                parser.nextToken();
                                currentToken = parser.getCurrentToken();

                                try {
                                        switch (currentFieldName) {
                                        case "subPageType":
                                                        builder.subPageType = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                                break;
                                        case "pageTypeIdSource":
                                                        builder.pageTypeIdSource = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                                break;
                                        case "pageType":
                                                        builder.pageType = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                                break;
                                        case "pageTypeId":
                                                        builder.pageTypeId = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                                break;
                                        default:
                                                // Skips the whole nested object or array of an
                                                // unknown key so that its inner field names are not
                                                // mistaken for PageInfo fields; for a scalar value
                                                // skipChildren does nothing.
                                                parser.skipChildren();
                                        }
                                } catch (final JsonContractException e) {
                                        // Field can be dropped if it's not required. Try to parse other fields.
                                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing PageInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                                }
                        }
                        // Check required fields
                        JsonParsingUtils.checkNotNull(builder.subPageType, this, "subPageType");
                        // Same required-field checks as the tree path; any key that did not appear
                        // before the object ended leaves its Builder field null and is caught
                        // here.
                        JsonParsingUtils.checkNotNull(builder.pageTypeIdSource, this, "pageTypeIdSource");
                        JsonParsingUtils.checkNotNull(builder.pageType, this, "pageType");
                        JsonParsingUtils.checkNotNull(builder.pageTypeId, this, "pageTypeId");

                        // Create the PageInfo
                        return new PageInfo(builder);
                }
        }
        }

/*
 * Holds a link made of three required strings (product type, application id and asin) and builds
 * it from JSON, either by streaming a JsonParser or by walking a JsonNode tree. Both parse paths
 * fill a mutable Builder field by field, log and move past any field whose value fails to parse,
 * and run JsonParsingUtils.checkNotNull on all three fields before passing the Builder to the
 * constructor. The constructor checks each field again with Preconditions.checkNotNull, so a
 * hand-filled Builder with a null field also fails. Each public parse method runs its
 * parseInternal inside a trace that is ended in a finally block.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExternalApplicationLink {

    /**
     * Fields are checked in declaration order, so the first null one throws a NullPointerException
     * whose message names it, and the later fields are not looked at.
     */
    public ExternalApplicationLink(final com.amazon.avod.xray.ExternalApplicationLink.Builder builder) {
        this.productType = Preconditions.checkNotNull(builder.productType, "Unexpected null field: productType");
        this.applicationId = Preconditions.checkNotNull(builder.applicationId, "Unexpected null field: applicationId");
        this.asin = Preconditions.checkNotNull(builder.asin, "Unexpected null field: asin");
    }

    /**
     * Never null on a constructed instance, because the constructor rejects null for each of the
     * three fields.
     */
    public final String productType;

    public final String applicationId;

    public final String asin;

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ExternalApplicationLink)) {
            return false;
        }
        final ExternalApplicationLink that = (ExternalApplicationLink) obj;
        return Objects.equal(this.productType, that.productType) &&
                Objects.equal(this.applicationId, that.applicationId) &&
                Objects.equal(this.asin, that.asin);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal links always give equal hash
        // codes.
        return Arrays.hashCode(new Object[] {
                productType, applicationId, asin
        });
    }

    @Override
    public String toString() {
        // Produces text such as ExternalApplicationLink{productType=a, applicationId=b, asin=c},
        // using the simple class name.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("productType", productType);
        toStringHelper.add("applicationId", applicationId);
        toStringHelper.add("asin", asin);
        return toStringHelper.toString();
    }

    /**
     * Builder for ExternalApplicationLink.
     */
    public static class Builder {
        /**
         * Each field starts null and is set by the parsers; any field still null when the Builder
         * reaches the constructor makes construction throw.
         */
        public String productType;
        public String applicationId;
        public String asin;
    }

    /**
     * Parser for ExternalApplicationLink.
     */
    public static class Parser extends JacksonJsonParserBase<ExternalApplicationLink> {

        /**
         * One string parser instance serves all three fields.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the parser to be positioned on the START_OBJECT token of this link; the loop
         * then advances token by token while isInsideObject holds and acts only on FIELD_NAME
         * tokens.
         */
        private ExternalApplicationLink parseInternal(@Nonnull final JsonParser currentParser) throws IOException, JsonParseException, JsonContractException {
            final ExternalApplicationLink.Builder builder = new ExternalApplicationLink.Builder();
            JsonValidator.checkEqual(
                    JsonToken.START_OBJECT,
                    currentParser.getCurrentToken(),
                    currentParser);
            for (JsonToken currentToken = currentParser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = currentParser
                    .nextToken()) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = currentParser.getCurrentName();
                // Moves onto the field's value, so the string parser and skipChildren both start
                // from the value token rather than from the name.
                currentParser.nextToken();
                final JsonToken fieldToken = currentParser.getCurrentToken();
                // A JsonContractException from one field is caught below so the remaining fields
                // still parse; the failed field keeps its earlier value, which is null unless the
                // same name appeared before.
                try {
                    switch (fieldName) {
                        case "productType":
                            // A JSON null stores null without calling the string parser. If a name
                            // repeats, the later value overwrites the earlier one:
                            // {"asin":"A","asin":"B"} leaves asin as B.
                            builder.productType = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(currentParser) : null;
                            break;
                        case "applicationId":
                            builder.applicationId = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(currentParser) : null;
                            break;
                        case "asin":
                            builder.asin = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(currentParser) : null;
                            break;
                        default:
                            // Skips unknown fields; skipChildren passes over a nested object or
                            // array whole, so its inner names are not read as fields of this link,
                            // and it does nothing for a scalar value.
                            currentParser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    // We log the exception and then continue parsing this object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ExternalApplicationLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs only after the whole object has been read, so a field that was absent, null or
            // failed to parse is checked only here.
            JsonParsingUtils.checkNotNull(builder.productType, this, "productType");
            JsonParsingUtils.checkNotNull(builder.applicationId, this, "applicationId");
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            return new ExternalApplicationLink(builder);
        }

        @Override
        public ExternalApplicationLink parse(@Nonnull final JsonParser currentParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Because endTrace sits in the finally block, the trace is closed whether parsing
            // returns or throws.
            final Object trace = serviceTypesProxy.beginTrace("ExternalApplicationLink:Parse");
            try {
                return parseInternal(currentParser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Tree variant: it rejects a root that is not an object, then visits every field name the
         * node reports.
         */
        private ExternalApplicationLink parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "ExternalApplicationLink");
            final ExternalApplicationLink.Builder builder = new ExternalApplicationLink.Builder();
            Iterator<String> fieldNames = rootNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "productType":
                            builder.productType = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "applicationId":
                            builder.applicationId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "asin":
                            builder.asin = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        // Unknown names are simply ignored; the value is already a tree node, so
                        // there is nothing to skip.
                        default:
                    }
                } catch (final JsonContractException e) {
                    // We log the exception and then continue parsing this object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ExternalApplicationLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.productType, this, "productType");
            JsonParsingUtils.checkNotNull(builder.applicationId, this, "applicationId");
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            return new ExternalApplicationLink(builder);
        }

        @Override
        public ExternalApplicationLink parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name ends in ParseTree, unlike the streaming path's Parse, so the two
            // paths stay apart in traces.
            final Object trace = serviceTypesProxy.beginTrace("ExternalApplicationLink:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}

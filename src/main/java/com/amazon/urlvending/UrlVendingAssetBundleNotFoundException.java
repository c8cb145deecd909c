/*
 * Represents the error response for a missing asset bundle, carrying only the message and debInfo
 * fields defined in UrlVendingBaseException, together with a parser for it. The parser follows the
 * same pattern as UrlSets.Parser. Each public parse call traces through ServiceTypesProxy, and the
 * private parseInternal reads "message" and "debInfo" into a Builder, logging and skipping any
 * field whose sub-parser throws JsonContractException. The Builder is then passed to the base
 * constructor. Here debInfo is a map from string keys to DebStep lists rather than a flat list.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * URL vending error reporting that the requested asset bundle was not found.
 */
public class UrlVendingAssetBundleNotFoundException extends UrlVendingBaseException {

    public static class Parser extends JacksonJsonParserBase<UrlVendingAssetBundleNotFoundException> {

        /**
         * Each key is read as a string and each value as a list parsed by DebStep.Parser.
         */
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // One string parser instance serves both the map keys and the "message" field.
            final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            mDebInfoMapParser = MapParser.newParser(stringParser, ListParser.newParser(new DebStep.Parser(mapper)));
            mStringParser = stringParser;
        }

        @Override
        public UrlVendingAssetBundleNotFoundException parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token must reach endTrace, which the finally block below guarantees even when
            // parsing throws.
            Object token = serviceTypesApi.beginTrace("UrlVendingAssetBundleNotFoundException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesApi.endTrace(token);
            }
        }

        @Override
        public UrlVendingAssetBundleNotFoundException parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesApi.beginTrace("UrlVendingAssetBundleNotFoundException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesApi.endTrace(token);
            }

        }

        /**
         * Fields are dispatched by name in tree order. A missing or null field leaves its Builder
         * slot null, and unknown names are ignored.
         */
        private UrlVendingAssetBundleNotFoundException parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Rejects a non-object tree before any fields are read.
            JsonParsingUtils.throwIfNotObject(tree, "UrlVendingAssetBundleNotFoundException");
            final Builder builder = new Builder();
            for (Iterator<String> itr = tree.fieldNames(); itr.hasNext(); ) {
                final String currentName = itr.next();
                final JsonNode currentField = tree.get(currentName);

                try {
                    switch (currentName) {
                        case "message":
                            builder.message = currentField.isNull() ? null : mStringParser.parse(currentField);
                            break;
                        case "debInfo":
                            builder.debInfo = currentField.isNull() ? null : mDebInfoMapParser.parse(currentField);
                            break;
                        // This is the last label, so control simply leaves the switch.
                        default:
                            // Skip it
                    }
                } catch (final JsonContractException ex) {
                    // Only contract failures are caught here, while an IOException still aborts
                    // the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing UrlVendingAssetBundleNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new UrlVendingAssetBundleNotFoundException(builder);
        }


        /**
         * Expects the parser to be on START_OBJECT and consumes tokens until the object ends,
         * advancing from each field name onto its value before dispatching.
         */
        private UrlVendingAssetBundleNotFoundException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken currentToken = parser.nextToken();
                    JsonValidator.isInsideObject(currentToken);
                    currentToken = parser.nextToken()) {
                // Skip it
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentName = parser.getCurrentName();
                // The value token becomes current, which is the token both the null check and the
                // sub-parsers read.
                currentToken = parser.nextToken();
                try {
                    switch (currentName) {
                        case "message":
                            builder.message = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "debInfo":
                            builder.debInfo = currentToken == JsonToken.VALUE_NULL ? null : mDebInfoMapParser.parse(parser);
                            break;
                        default:
                            // Consumes a nested object or array under an unknown name so the loop
                            // resumes at the next field name.
                            parser.skipChildren();
                            break;
                    }
                }
                catch (final JsonContractException ex)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing UrlVendingAssetBundleNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new UrlVendingAssetBundleNotFoundException(builder);
        }
    }

    /**
     * The base Builder is abstract, so this empty subclass exists so the parser can instantiate
     * one.
     */
    public static class Builder extends UrlVendingBaseException.Builder
    {
    }

    /**
     * Private, so instances come only from the nested Parser. All field handling is done in the
     * base constructor.
     */
    private UrlVendingAssetBundleNotFoundException(@Nonnull final Builder builder) {
        super(builder);
    }

    /**
     * Rejects objects that are not this type before deferring to the base comparison of message
     * and debInfo.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UrlVendingAssetBundleNotFoundException)) {
            return false;
        }
        final UrlVendingAssetBundleNotFoundException other = (UrlVendingAssetBundleNotFoundException)obj;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wraps the base hash in a one-element array, giving 31 plus the base value. For a base
        // hash of 7, the result is 38. Equal objects still hash equally.
        return Arrays.hashCode(new Object[] {
                super.hashCode()
                });
    }

    @Override
    public String toString() {
        // No fields are added, so the text is only the simple class name with empty braces, and
        // message and debInfo are not shown.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        return toStringHelper.toString();
    }
}

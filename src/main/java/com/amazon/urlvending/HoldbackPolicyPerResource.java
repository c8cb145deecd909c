/*
 * Holds one resource's holdback policy, an optional list of asset identifiers and an optional
 * IncludeOrExclude type, and parses it from JSON. The nested Parser fills a mutable Builder from
 * either a Jackson tree node or a streaming JsonParser. The private constructor then wraps each
 * builder field in an Optional, so a missing key, a JSON null and a field whose parse failed all
 * end up absent. Each public parse method wraps its matching parseInternal in a trace span, and
 * equality, hashing and toString cover both fields.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.IncludeOrExclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class HoldbackPolicyPerResource {
    public final Optional<ImmutableList<String>> assetIdentifiers;
    public final Optional<IncludeOrExclude> type;

    /**
     * Each builder field that is still null becomes Optional.absent(), and each non-null one is
     * wrapped as it is.
     */
    private HoldbackPolicyPerResource(final Builder builder) {
        assetIdentifiers = Optional.fromNullable(builder.assetIdentifiers);
        type = Optional.fromNullable(builder.type);
    }

    /**
     * Filled one field at a time during parsing; a field left unset, or reset by a JSON null, is
     * read as absent by the constructor.
     */
    public static class Builder {
        public ImmutableList<String> assetIdentifiers;
        public IncludeOrExclude type;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof HoldbackPolicyPerResource)) { return false; }
        HoldbackPolicyPerResource that = (HoldbackPolicyPerResource)obj;
        return Objects.equal(this.assetIdentifiers, that.assetIdentifiers) &&
               Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same two Optionals, in the same order, that equals compares, so equal objects
        // give equal hashes.
        return Arrays.hashCode(new Object[]{assetIdentifiers,type});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("assetIdentifiers", assetIdentifiers);
        stringHelper.add("type", type);
        return stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<HoldbackPolicyPerResource> {
        private final EnumParser<IncludeOrExclude> mIncludeOrExcludeParser;
        /**
         * Parses the assetIdentifiers value as a list of strings.
         */
        private final ListParser<String> mLanguageListParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            mIncludeOrExcludeParser = new EnumParser<>(IncludeOrExclude.class);
            mLanguageListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        }

        private HoldbackPolicyPerResource parseInternal(final JsonNode rootNode)
                throws IOException, JsonContractException {

            JsonParsingUtils.throwIfNotObject(rootNode, "HoldbackPolicyPerResource");

            final HoldbackPolicyPerResource.Builder builder = new HoldbackPolicyPerResource.Builder();

            // The switch has no default, so an unknown key is ignored. The tree is already built,
            // so nothing has to be skipped.
            for (Iterator<String> it = rootNode.fieldNames(); it.hasNext();)
            {
                String key = it.next();
                JsonNode value = rootNode.get(key);

                try {
                    switch (key) {
                        case "assetIdentifiers":
                            // Example: {"assetIdentifiers": ["a","b"], "type": null} gives
                            // assetIdentifiers Optional.of([a, b]) and an absent type.
                            builder.assetIdentifiers = value.isNull() ? null : mLanguageListParser.parse(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : mIncludeOrExcludeParser.parse(value);
                            break;
                    }
                }
                catch (JsonContractException e)
                {
                    // A contract failure on one field is reported through the proxy and swallowed,
                    // so only that field ends up absent and the loop goes on with the next key. An
                    // IOException is not caught and ends the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse " +
                                    "when parsing HoldbackPolicyPerResource so we may drop this from the response " +
                                    "(if field was required). Will try to continue parsing.");
                }
            }

            return new HoldbackPolicyPerResource(builder);
        }

        @Override
        public HoldbackPolicyPerResource parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in finally so the trace span closes even when parsing throws.
            Object token = proxy.beginTrace("HoldbackPolicyPerResource:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public HoldbackPolicyPerResource parse(final JsonNode rootNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = proxy.beginTrace("HoldbackPolicyPerResource:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * The caller must leave the parser on the object's START_OBJECT token, which checkEqual
         * enforces; tokens are then read until JsonValidator.isInsideObject reports that the
         * object has ended.
         */
        private HoldbackPolicyPerResource parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final HoldbackPolicyPerResource.Builder builder = new HoldbackPolicyPerResource.Builder();

            // First token should be object start, so move to next
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = jsonParser.nextToken()))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String key = jsonParser.getCurrentName();
                    // Moves onto the value so that the null check sees the value token and each
                    // sub-parser starts at its own value.
                    jsonParser.nextToken(); // Get value token
                    token = jsonParser.getCurrentToken();

                    try {
                        switch (key) {
                            case "assetIdentifiers":
                                // A repeated key overwrites the earlier value, and a later null
                                // clears it again.
                                builder.assetIdentifiers = token == JsonToken.VALUE_NULL ? null : mLanguageListParser.parse(jsonParser);
                                break;
                            case "type":
                                builder.type = token == JsonToken.VALUE_NULL ? null : mIncludeOrExcludeParser.parse(jsonParser);
                                break;
                            default:
                                // The whole value of an unknown key is skipped. Without this, the
                                // tokens of a nested object or array would be read by the loop as
                                // fields of this object.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse " +
                                        "when parsing HoldbackPolicyPerResource so we may drop this from the response " +
                                        "(if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Reached once the loop leaves the object, including for an empty object {}, which
            // gives both fields absent.
            return new HoldbackPolicyPerResource(builder);
        }
    }
}

/*
 * Holds holdback diagnostics, an optional map from string keys to per-resource holdback policies
 * plus an optional list of audio/video language strings, and parses it from JSON. Parsing follows
 * the same pattern as HoldbackPolicyPerResource: a mutable Builder is filled from a tree node or a
 * token stream, and the private constructor turns null fields into absent Optionals. Each map
 * value is delegated to HoldbackPolicyPerResource.Parser, so this parser drives that one for every
 * entry. Each public parse method traces its call, and equals, hashCode and toString cover both
 * fields.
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class HoldbacksDiagnostics {
    public final Optional<ImmutableMap<String, HoldbackPolicyPerResource>> holdbacks;
    public final Optional<ImmutableList<String>> audioVideoLanguages;

    /**
     * A null builder field, caused by a missing key, a JSON null or a failed parse, becomes an
     * absent Optional.
     */
    private HoldbacksDiagnostics(final Builder builder) {
        holdbacks = Optional.fromNullable(builder.holdbacks);
        audioVideoLanguages = Optional.fromNullable(builder.audioVideoLanguages);
    }

    /**
     * Filled one field at a time during parsing and read only by the private constructor.
     */
    public static class Builder {
        public ImmutableMap<String, HoldbackPolicyPerResource> holdbacks;
        public ImmutableList<String> audioVideoLanguages;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof HoldbacksDiagnostics)) { return false; }
        HoldbacksDiagnostics that = (HoldbacksDiagnostics)obj;
        return Objects.equal(this.holdbacks, that.holdbacks) &&
               Objects.equal(this.audioVideoLanguages, that.audioVideoLanguages);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields, in the same order, as equals, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{holdbacks,audioVideoLanguages});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("holdbacks", holdbacks);
        stringHelper.add("audioVideoLanguages", audioVideoLanguages);
        return stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<HoldbacksDiagnostics> {
        private final ListParser<String> mLanguageListParser;
        /**
         * Keys are parsed as strings and each value as a HoldbackPolicyPerResource.
         */
        private final MapParser<String, HoldbackPolicyPerResource> mHoldbacksVerboseParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            mLanguageListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            // The nested policy parser shares this mapper. It catches its own field failures, so a
            // bad field inside one policy leaves that field absent in that policy instead of
            // failing the whole holdbacks map.
            mHoldbacksVerboseParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new HoldbackPolicyPerResource.Parser(mapper));
        }

        private HoldbacksDiagnostics parseInternal(final JsonNode rootNode)
                throws IOException, JsonContractException {

            // Tree mode requires an object node before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "HoldbacksDiagnostics");

            final HoldbacksDiagnostics.Builder builder = new HoldbacksDiagnostics.Builder();

            // The switch has no default, so any key other than holdbacks and audioVideoLanguages
            // is ignored.
            for (Iterator<String> it = rootNode.fieldNames(); it.hasNext();)
            {
                String key = it.next();
                JsonNode value = rootNode.get(key);

                try {
                    switch (key) {
                        case "holdbacks":
                            // Example: {"holdbacks": {"r1": {"type": null}}} gives a one-entry map
                            // whose r1 policy has both fields absent, and audioVideoLanguages
                            // absent.
                            builder.holdbacks = value.isNull() ? null : mHoldbacksVerboseParser.parse(value);
                            break;
                        case "audioVideoLanguages":
                            builder.audioVideoLanguages = value.isNull() ? null : mLanguageListParser.parse(value);
                            break;
                    }
                } catch (JsonContractException e) {
                    // The failure is reported and swallowed, so the field stays unset and the next
                    // key is still parsed. An IOException is not caught and escapes to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse " +
                                    "when parsing HoldbacksDiagnostics so we may drop this from the response " +
                                    "(if field was required). Will try to continue parsing.");
                }
            }

            return new HoldbacksDiagnostics(builder);
        }

        @Override
        public HoldbacksDiagnostics parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally so the span ends even when parseInternal throws.
            Object token = proxy.beginTrace("HoldbacksDiagnostics:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public HoldbacksDiagnostics parse(final JsonNode rootNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = proxy.beginTrace("HoldbacksDiagnostics:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * Requires the parser to be positioned on START_OBJECT, which checkEqual enforces, and
         * consumes tokens until JsonValidator.isInsideObject reports the object's end.
         */
        private HoldbacksDiagnostics parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final HoldbacksDiagnostics.Builder builder = new HoldbacksDiagnostics.Builder();

            // First token should be object start, so move to next
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = jsonParser.nextToken()))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String key = jsonParser.getCurrentName();
                    // Steps onto the value so the null test and the sub-parsers see the value
                    // rather than the field name.
                    jsonParser.nextToken(); // Get value token
                    token = jsonParser.getCurrentToken();

                    try {
                        switch (key) {
                            case "holdbacks":
                                // The map parser consumes the whole holdbacks object, running the
                                // nested policy parser on each entry. A repeated key replaces the
                                // earlier map.
                                builder.holdbacks = token == JsonToken.VALUE_NULL ? null : mHoldbacksVerboseParser.parse(jsonParser);
                                break;
                            case "audioVideoLanguages":
                                builder.audioVideoLanguages = token == JsonToken.VALUE_NULL ? null : mLanguageListParser.parse(jsonParser);
                                break;
                            default:
                                // Skips the entire value of an unknown key, nested objects and
                                // arrays included, so the loop's next token is the next field of
                                // this object.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse " +
                                        "when parsing HoldbacksDiagnostics so we may drop this from the response " +
                                        "(if field was required). Will try to continue parsing.");
                    }
                }
            }

            // An empty object {} leaves both builder fields null and yields a result with both
            // Optionals absent.
            return new HoldbacksDiagnostics(builder);
        }
    }
}

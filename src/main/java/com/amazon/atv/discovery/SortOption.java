/*
 * Models one sort choice: a map of string parameters, plus the text, order, version, optional
 * prefetch policy and analytics, and the currentlyApplied flag kept by SortOptionBase.
 * SortOption.Parser reads it from either a streaming JsonParser or a JsonNode tree. Both paths
 * walk the object's fields into a SortOption.Builder and report any field that breaks the contract
 * without stopping. They then check text, order and parameters before calling the private
 * constructor. Sort.Parser wraps this parser in a ListParser to read its sortOptionList array.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SortOption extends SortOptionBase {
    public final ImmutableMap<String, String> parameters;

    /**
     * SortOptionBase checks text and order first; a null parameters map is rejected after that
     * with a NullPointerException naming the field.
     */
    private SortOption(final Builder builder) {
        super(builder);
        this.parameters = Preconditions.checkNotNull(builder.parameters,
                "Unexpected null field: parameters");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SortOption)) {
            return false;
        }
        final SortOption other = (SortOption) obj;
        // super.equals covers text, version, order, prefetchPolicy, analytics and
        // currentlyApplied, so equality needs all of them plus an equal parameters map; map
        // equality ignores entry order.
        return super.equals(obj) &&
                Objects.equal(this.parameters, other.parameters);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                super.hashCode(), this.parameters
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Only the parameters map is printed; the SortOptionBase fields are left out of the
        // output.
        helper.add("parameters", this.parameters);
        return helper.toString();
    }

    /**
     * Expected JSON format:
     * <pre>{@code <JSON Object> : {
     *     "parameters" : <JSON Object (Map to String) , optional=false >
     * } }</pre>
     */
    public static class Parser extends JacksonJsonParserBase<SortOption> {
        /**
         * Turns the order value into a SortOrder constant.
         */
        private final EnumParser<SortOrder> mSortOrderParser;

        /**
         * Reads parameters as a JSON object whose keys and values are both parsed as strings.
         */
        private final MapParser<String, String> mStringMapParser;

        /**
         * The nested parsers for the analytics and prefetchPolicy objects are built with the same
         * ObjectMapper as this parser.
         */
        private final Analytics.Parser mAnalyticsParser;

        private final PrefetchPolicy.Parser mPrefetchPolicyParser;

        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mSortOrderParser = new EnumParser<>(SortOrder.class);
            this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    SimpleParsers.StringParser.INSTANCE);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public SortOption parse(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Brackets the streaming parse with a trace; ending it in finally closes the trace
            // even when parsing throws.
            final Object trace = stp.beginTrace("SortOption:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(trace);
            }
        }

        @Override
        public SortOption parse(final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = stp.beginTrace("SortOption:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                stp.endTrace(trace);
            }
        }

        /**
         * Tree-based parse: rejects a non-object node, then visits each field name present; names
         * not listed in the switch fall through to the empty default and are ignored.
         */
        private SortOption parseInternal(final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn, "SortOption");
            final SortOption.Builder builder = new SortOption.Builder();
            final Iterator<String> iter = jn.fieldNames();
            while (iter.hasNext()) {
                final String field = iter.next();
                final JsonNode jv = jn.get(field);
                try {
                    switch(field) {
                        case "analytics":
                            // analytics and prefetchPolicy are optional: a null or missing value
                            // stays null in the builder and becomes an absent Optional in
                            // SortOptionBase.
                            builder.analytics =
                                    jv.isNull() ? null : mAnalyticsParser.parse(jv);
                            break;
                        case "currentlyApplied":
                            // currentlyApplied is a primitive boolean, so a JSON null throws. The
                            // catch below reports it, and the builder keeps false if the field was
                            // not set earlier. Example: "currentlyApplied": null produces an
                            // option with currentlyApplied false.
                            if (jv.isNull()) {
                                throw new JsonContractException(
                                        "primitive field currentlyApplied can't be null");
                            }
                            builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(jv);
                            break;
                        case "order":
                            // A null or missing order leaves builder.order null, which the checks
                            // after the loop and the SortOptionBase constructor treat as an error.
                            builder.order =
                                    jv.isNull() ? null : mSortOrderParser.parse(jv);
                            break;
                        case "parameters":
                            builder.parameters =
                                    jv.isNull() ? null : mStringMapParser.parse(jv);
                            break;
                        case "prefetchPolicy":
                            builder.prefetchPolicy =
                                    jv.isNull() ? null : mPrefetchPolicyParser.parse(jv);
                            break;
                        case "text":
                            builder.text = jv.isNull() ? null : mStringParser.parse(jv);
                            break;
                        case "version":
                            if (jv.isNull()) {
                                throw new JsonContractException(
                                        "primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jv);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            field + " failed to parse when parsing SortOption so we may drop this from "
                            + "the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks follow the loop, so JSON field order does not matter; with the
            // constructor's Preconditions checks they ensure no SortOption is built without text,
            // order and parameters. Example: an object holding only valid text, order and
            // parameters passes and yields version 0, currentlyApplied false, and absent
            // prefetchPolicy and analytics.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.order, this, "order");
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            return new SortOption(builder);
        }

        private SortOption parseInternal(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final SortOption.Builder builder = new SortOption.Builder();
            // Streaming parse: the parser must sit on the object's START_OBJECT token; the loop
            // then consumes tokens through the end of that object, passing over any token that is
            // not a field name.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String field = jp.getCurrentName();
                // Moves from the field name onto its value, so the null test and each sub-parser
                // see the value's first token.
                token = jp.nextToken();
                try {
                    // If a field name repeats, each occurrence is parsed and the last one that
                    // parses successfully is kept, since every case simply overwrites the builder
                    // field.
                    switch(field) {
                        case "analytics":
                            builder.analytics =
                                    token == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                            break;
                        case "currentlyApplied":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                        "primitive field currentlyApplied can't be null");
                            }
                            builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "order":
                            builder.order =
                                    token == JsonToken.VALUE_NULL ? null : mSortOrderParser.parse(jp);
                            break;
                        case "parameters":
                            builder.parameters =
                                    token == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
                            break;
                        case "prefetchPolicy":
                            builder.prefetchPolicy =
                                    token == JsonToken.VALUE_NULL ? null : mPrefetchPolicyParser.parse(jp);
                            break;
                        case "text":
                            builder.text = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "version":
                            // Same rule as the tree path: a null version throws, the catch reports
                            // it, and version stays 0 unless it was set earlier.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                        "primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        default:
                            // Unknown fields are consumed here; skipChildren passes over a nested
                            // object or array, so its inner field names are not mistaken for
                            // SortOption fields.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            field + " failed to parse when parsing SortOption so we may drop this from "
                            + "the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.order, this, "order");
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            return new SortOption(builder);
        }
    }

    /**
     * Mutable holder the parser fills; parameters is the one field this subclass adds to
     * SortOptionBase.Builder, and it must be non-null before construction.
     */
    public static class Builder extends SortOptionBase.Builder {
        public ImmutableMap<String, String> parameters;
    }
}

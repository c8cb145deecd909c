/*
 * Turns one JSON object into an immutable computed fragment that holds an optional map from string
 * keys to booleans, plus the version and validUntil strings kept by the base builder. The input
 * can be a streaming Jackson parser or an already built tree. Each public parse opens a trace,
 * hands off to the matching parseInternal, and closes the trace in a finally block. Each
 * parseInternal fills a mutable Builder one field at a time and then passes it to the private
 * constructor. The constructor wraps the map in an Optional, so callers never see a null field.
 */
package com.amazon.atv.title.v1.fragment.computed.v1;

import com.amazon.atv.title.v1.ComputedFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A <code>ComputedFragmentV1</code> contains runtime evaluations associated with the defining <code>TitleFragment</code>.
 */
public class ComputedFragmentV1 extends ComputedFragment {

    /**
     * Absent when the JSON has no simple key, when its value is JSON null, or when it failed to
     * parse and was only logged. Equality and hashing cannot tell these cases apart.
     */
    public final Optional<ImmutableMap<String,Boolean>> simple;

    private ComputedFragmentV1(final Builder builder) {
        super(builder);
        this.simple = Optional.fromNullable(builder.simple);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ComputedFragmentV1)) {
            return false;
        }
        final ComputedFragmentV1 other = (ComputedFragmentV1) obj;
        // Adds the map to the base class's equality, and hashCode below mixes that same field into
        // super.hashCode(), so equal instances hash alike.
        return super.equals(obj)
            && Objects.equal(simple, other.simple);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            simple
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        // Only the simple field is added here, so the inherited version and validUntil do not
        // appear in this string.
        toStringHelper.add("simple", simple);
        return toStringHelper.toString();
    }

    /**
     * Parser for {@link ComputedFragmentV1}.
     */
    public static class Parser extends JacksonJsonParserBase<ComputedFragmentV1> {

        /**
         * Built once for each Parser and reused by every parse call on it. Keys go through the
         * string parser and values through the boolean parser.
         */
        private final MapParser<String, Boolean> mSimpleResultsParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.BooleanParser.INSTANCE);

        private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * validUntil is kept as the raw string read from JSON, and no timestamp conversion happens
         * in this class.
         */
        private final SimpleParsers.StringParser mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * @param objectMapper The {@link ObjectMapper} to use for parsing.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public ComputedFragmentV1 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token from beginTrace must be handed back to endTrace, and the finally block
            // does that even when parseInternal throws.
            final Object traceToken = serviceTypes.beginTrace("ComputedFragmentV1:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes.endTrace(traceToken);
            }
        }

        @Override
        public ComputedFragmentV1 parse(final JsonNode parseTree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = serviceTypes.beginTrace("ComputedFragmentV1:ParseTree");
            try {
                return parseInternal(parseTree);
            } finally {
                serviceTypes.endTrace(traceToken);
            }
        }

        private ComputedFragmentV1 parseInternal(final JsonNode parseTree) throws IOException, JsonContractException {
            // The tree must be an object node. Tree field names are unique, so each known key
            // below is assigned at most once, and unknown keys fall to default and are ignored.
            JsonParsingUtils.throwIfNotObject(parseTree, "ComputedFragmentV1");
            final Builder builder = new Builder();

            for (final Iterator<String> fieldNames = parseTree.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = parseTree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "simple":
                            // A JSON null is stored as null, which the constructor turns into an
                            // absent Optional.
                            builder.simple = fieldValue.isNull() ? null :
                                mSimpleResultsParser.parse(fieldValue);
                            break;
                        case "version":
                            builder.version = fieldValue.isNull() ? null :
                                mFragmentVersionParser.parse(fieldValue);
                            break;
                        case "validUntil":
                            builder.validUntil = fieldValue.isNull() ? null :
                                mValidUntilTimestampParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // A contract failure in one field is logged and the loop goes on, leaving that
                    // builder field as it was. IOException is not caught here and ends the whole
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing ComputedFragmentV1 " +
                        "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs only after every field has been visited, so a version that was missing, JSON
            // null, or logged as a parse failure reaches this check as null.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new ComputedFragmentV1(builder);
        }

        private ComputedFragmentV1 parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave the parser on the object's START_OBJECT token, not before it.
            // From there each turn of the loop moves one token forward.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // first element is actually the root itself, so nextToken() here has to be called on the first field name.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only FIELD_NAME tokens start a field, and any other token reached here is passed
                // over.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // The cursor now sits on the value's first token. The VALUE_NULL test below reads
                // that token before any sub-parser consumes the value.
                parser.nextToken(); //need to proceed one token further to advance stream cursor
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "simple":
                            // In a stream a key can repeat, and a later occurrence overwrites the
                            // earlier builder value.
                            builder.simple = fieldValueToken == JsonToken.VALUE_NULL ? null :
                                mSimpleResultsParser.parse(parser);
                            break;
                        case "version":
                            builder.version = fieldValueToken == JsonToken.VALUE_NULL ? null :
                                mFragmentVersionParser.parse(parser);
                            break;
                        case "validUntil":
                            builder.validUntil = fieldValueToken == JsonToken.VALUE_NULL ? null : 
                                mValidUntilTimestampParser.parse(parser);
                            break;
                        // For {"version":"2","extra":{"simple":{}}}, the object under extra is
                        // skipped whole, so its inner simple key is never taken as this object's
                        // field. For a scalar value, skipChildren leaves the cursor where it is.
                        default:
                            // detect and skip unmapped field and its children if it is object or array
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing ComputedFragmentV1 " +
                        "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The stream path applies the same version check as the tree path, so both inputs fail
            // or succeed alike.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new ComputedFragmentV1(builder);
        }
    }

    /**
     * Builder class for {@link ComputedFragmentV1}.
     */
    public static class Builder extends ComputedFragment.Builder {

        /**
         * Public and mutable so the parser can assign it directly. Null here becomes an absent
         * Optional on the built instance.
         */
        public ImmutableMap<String,Boolean> simple;
    }
}

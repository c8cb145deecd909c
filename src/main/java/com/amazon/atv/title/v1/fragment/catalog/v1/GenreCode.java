/*
 * Holds an optional string code and an optional integer level, and reads them from a JSON object
 * either through a streaming Jackson JsonParser or from a JsonNode tree. Each path fills a mutable
 * Builder for the keys "code" and "level", and the private constructor wraps both in Optional. As
 * a result, a missing key, a JSON null and a value that failed to parse all become absent. A
 * JsonContractException on one field is reported through ServiceTypesProxy and parsing continues
 * with the remaining keys, while unknown keys are ignored.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GenreCode {

    public final Optional<String> code;
    public final Optional<Integer> level;

    /**
     * Instantiates a new GenreCode
     *
     * @param builder the builder
     */
    private GenreCode(final Builder builder) {
        // A null Builder field becomes Optional.absent(); for example {"code": "x"} alone yields a
        // present code and an absent level.
        code = Optional.fromNullable(builder.code);
        level = Optional.fromNullable(builder.level);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof GenreCode)) {
            return false;
        }
        final GenreCode thatObj = (GenreCode)that;
        // Absent equals absent, so a level from a missing key and one from a JSON null compare
        // equal.
        return Objects.equal(code, thatObj.code) &&
               Objects.equal(level, thatObj.level);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            code,
            level,
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("code", code)
            .add("level", level)
            .toString();
    }

    /**
     * A builder class for the {@link GenreCode} class
     */
    public static class Builder {

        public String code;
        /**
         * Boxed Integer so that null can mark a level that is unset or null, which a primitive int
         * could not represent.
         */
        public Integer level;
    }

    /**
     * JSON parser for the GenreCode class.
     */
    public static class Parser extends JacksonJsonParserBase<GenreCode> {

        /**
         * Shared across calls; JSON null levels never reach it because both callers test for null
         * first.
         */
        private final SimpleParsers.IntegerParser mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public GenreCode parse(final JsonParser rootParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = serviceTypesProxy.beginTrace("GenreCode:Parse");
            try {
                return parseInternal(rootParser);
            } finally {
                serviceTypesProxy.endTrace(traceContext);
            }
        }

        @Override
        public GenreCode parse(final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = serviceTypesProxy.beginTrace("GenreCode:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypesProxy.endTrace(traceContext);
            }
        }

        private GenreCode parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already be positioned on START_OBJECT before the first
            // key is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken parserToken = parser.nextToken();
                if (!JsonValidator.isInsideObject(parserToken)) {
                    break;
                }
                if (parserToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentFieldName = parser.getCurrentName();
                // Moves onto the value so its token can be tested: VALUE_NULL stores null without
                // calling a parser, and any other token is handed to the string or integer parser
                // positioned at that value.
                parser.nextToken();
                final JsonToken fieldNameToken = parser.getCurrentToken();
                try {
                    switch (currentFieldName) {
                        case "code":
                            builder.code = fieldNameToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "level":
                            builder.level = fieldNameToken == JsonToken.VALUE_NULL ? null : mNullableIntegerParser.parse(parser);
                            break;
                        default:
                            // Skips the whole object or array under an unknown key so that its
                            // inner field names are not taken for this object's keys; for example,
                            // a nested {"code": "y"} under an unknown key is never read as the
                            // genre code.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Only the failed field stays unset; if the same key appears again later in
                    // the object, it can still fill the field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing GenreCode so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GenreCode(builder);
        }

        private GenreCode parseInternal(final JsonNode parser) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(parser, "GenreCode");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNameItr = parser.fieldNames(); fieldNameItr.hasNext(); ) {
                String currentFieldName = fieldNameItr.next();
                // For a key whose value is JSON null, get returns a null node rather than Java
                // null, which is why isNull is checked before parsing.
                JsonNode currentFieldValue = parser.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "code":
                            builder.code = currentFieldValue.isNull() ? null : mStringParser.parse(currentFieldValue);
                            break;
                        case "level":
                            builder.level = currentFieldValue.isNull() ? null : mNullableIntegerParser.parse(currentFieldValue);
                            break;
                        default:
                            // Ignore unknown fields.
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing GenreCode so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GenreCode(builder);
        }
    }
}

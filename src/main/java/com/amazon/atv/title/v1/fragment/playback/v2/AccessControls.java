/*
 * Describes access limits read from JSON, an optional PIN length and an optional list of
 * Restriction entries, and parses them from either a streaming JsonParser or a JsonNode tree. Both
 * paths write into a fresh Builder one field at a time and finish by wrapping its nullable fields
 * in Optionals through the private constructor. A contract error on one field is reported through
 * the ServiceTypesProxy singleton and parsing moves on to the next field. The public parse methods
 * open and close a trace around each call.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class AccessControls {
    /**
     * Absent when pinLength is missing, JSON null, or failed to parse as an integer.
     */
    public final Optional<Integer> pinLength;
    /**
     * An explicit JSON null gives absent; any other value is handed to the list parser.
     */
    public final Optional<ImmutableList<Restriction>> restrictions;

    private AccessControls(Builder builder) {
        this.pinLength = Optional.fromNullable(builder.pinLength);
        this.restrictions = Optional.fromNullable(builder.restrictions);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof AccessControls)) { return false; }
        final AccessControls other = (AccessControls) obj;
        // Compares both Optionals by content, so two instances with both fields absent are equal.
        return Objects.equal(this.pinLength, other.pinLength) && Objects.equal(this.restrictions, other.restrictions);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals uses, keeping equal instances at equal hash codes.
        return Arrays.hashCode(new Object[] {this.pinLength, this.restrictions});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("pinLength", this.pinLength);
        toStringHelper.add("restrictions", this.restrictions);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<AccessControls> {
        /**
         * Wraps a Restriction.Parser so each element of the restrictions array is parsed by it;
         * built once and reused for every call.
         */
        private final ListParser<Restriction> mRestrictionListParser;

        /**
         * Shared singleton integer parser, taken once in the constructor.
         */
        private final SimpleParsers.IntegerParser mNullableIntegerParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mRestrictionListParser = ListParser.newParser(new Restriction.Parser(objectMapper));
            mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        private AccessControls parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on START_OBJECT; any other current token is
            // rejected up front.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            // Each pass reads one token; only field names lead into the switch, and the loop stops
            // once JsonValidator reports the token is no longer inside the object.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (JsonToken.FIELD_NAME != token) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Steps from the field name onto its value, which the null check and the value
                // parsers need as the current token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "pinLength":
                            { builder.pinLength = (currentToken == JsonToken.VALUE_NULL ? null : (Integer)mNullableIntegerParser.parse((JsonParser)parser)); break;}
                        // A JSON null is caught before the list parser runs, so that parser only
                        // ever sees a non-null value.
                        case "restrictions":
                            { builder.restrictions = (currentToken == JsonToken.VALUE_NULL ? null : (ImmutableList<Restriction>)mRestrictionListParser.parse((JsonParser)parser)); break;}
                        // skipChildren consumes a whole nested object or array under an unknown
                        // key so the loop resumes at the next field name.
                        default:
                            { parser.skipChildren(); break;}
                    }
                } catch(JsonContractException jce) {
                    // Only JsonContractException is caught; stream and I/O errors still propagate.
                    // For example, {"pinLength": 4, "restrictions": <bad>} reports the
                    // restrictions failure and still returns pinLength as Optional.of(4).
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing AccessControls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AccessControls(builder);
        }

        private AccessControls parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is examined.
            JsonParsingUtils.throwIfNotObject(jsonNode, "AccessControls");
            final Builder builder = new Builder();

            // Unknown keys match no case and are dropped; unlike the streaming path, there is no
            // cursor to advance past them.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()){
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);

                try {
                    switch(fieldName){
                        case "pinLength":
                            { builder.pinLength = (fieldValue.isNull() ? null : (Integer)mNullableIntegerParser.parse(fieldValue)); break;}
                        case "restrictions":
                            { builder.restrictions = (fieldValue.isNull() ? null : (ImmutableList<Restriction>)mRestrictionListParser.parse(fieldValue)); break;}
                    }
                } catch(JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing AccessControls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AccessControls(builder);
        }

        @Override
        public AccessControls parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The "Parse" and "ParseTree" trace names tell streaming and tree parses apart.
            final Object trace = proxy.beginTrace("AccessControls:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Ends the trace in finally so it closes even when parsing throws.
                proxy.endTrace(trace);
            }
        }

        @Override
        public AccessControls parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("AccessControls:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Plain mutable holder; each parseInternal call creates its own, and null fields become absent
     * Optionals in the constructor.
     */
    public static class Builder {
        public Integer pinLength;
        public ImmutableList<Restriction> restrictions;
    }
}

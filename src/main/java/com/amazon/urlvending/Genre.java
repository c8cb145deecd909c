package com.amazon.urlvending;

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

/**
 * A genre with a code and optional sub-genres.
 */
public class Genre {
    /**
     * A recursive list of genres.
    */
    public final Optional<ImmutableList<Genre>> subGenres;

    /**
     * The code.
    */
    public final Optional<String> code;

    /**
     * Unset or null builder fields become absent, so a missing "subGenres" and "subGenres": null
     * produce the same object.
     */
    private Genre(final Builder builder) {
        subGenres = Optional.fromNullable(builder.subGenres);
        code = Optional.fromNullable(builder.code);
    }

    /**
    * Builder for Genre.
    */
    public static class Builder {
        /**
         * Holds Genre objects, so a tree of genres nests to whatever depth the JSON has.
         */
        public ImmutableList<Genre> subGenres;
        public String code;
    }

    /************* Object methods *************/

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Genre)) {
            return false;
        }
        Genre other = (Genre)obj;
        // equals recurses through subGenres and compares each nested genre in list order. Its cost
        // grows with the size of the whole tree.
        return Objects.equal(subGenres, other.subGenres) &&
            Objects.equal(code, other.code);
    }

    @Override
    public int hashCode() {
        // hashCode also walks the whole sub-genre tree through the list's hash. Keep the same
        // fields here as in equals.
        return Arrays.hashCode(new Object[]{ subGenres, code });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Nested genres print through their own toString, so the output size follows the full
        // tree.
        helper.add("subGenres", subGenres);
        helper.add("code", code);

        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<Genre> {
        /**
         * Constructor takes the {@link ObjectMapper} which this parser will use to parse a given stream.
         *
         * @param objectMapper The {@link ObjectMapper} that the parser should use.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Passes this parser as the element parser, so each sub-genre is read by these same parse
         * methods. The initializer runs after super(objectMapper). Every level of nesting adds a
         * recursive call, so very deep input deepens the call stack.
         */
        private final ListParser<Genre> mGenresParser =
            ListParser.<Genre>newParser(this);

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Parse a Genre from a Jackson JsonParser. Consume all tokens in the object and return a partially initialized object even if some fields fail to parse.
         *
         * @param jp The JsonParser to consume when providing the source data.
         * @return A partially initialized Genre that should have the same values as were present in the serialized representation.
         * @throws IOException Propagated IOException from problems reading the stream.
         * @throws JsonContractException Thrown if the serialized representation does not match the expected contract.
         * @throws JsonParseException If the object passed in is malformed JSON not just failing to contain a field expected by the R-Type.
         */
        @Override
        public Genre parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // Each nested genre opens and closes its own trace inside its parent's trace. The
            // finally block closes it on every path.
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Genre:Parse");
            try {
                final Builder builder = new Builder();

                // Precondition: the current token is this genre's START_OBJECT. A nested call
                // returns on its own END_OBJECT, so the parent loop continues with its next field.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

                // The contract of this method (and parse() in general) is to consume all of the tokens in an object so we keep the state strongly deterministic. This
                // parse() method will be called with the JsonParser current token at the start of the object this parser is expected to parse, and we are expected to
                // leave the current token at the END_OBJECT token for this particular sub-object being parsed. So, move to the next token before the loop so we don't
                // immediately exit out of the while loop.
                while (JsonValidator.isInsideObject(jp.nextToken())) {
                    final JsonToken currentToken = jp.getCurrentToken();
                    if (currentToken != JsonToken.FIELD_NAME) {
                        // Skip any non-FIELD_NAME token.
                        continue;
                    }
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    // After stepping past the name, token is the value's first token.
                    final JsonToken token = jp.getCurrentToken();

                    // Only JsonContractException is caught. The field keeps its prior builder
                    // value and the loop moves on. Field errors inside a nested genre are caught
                    // by that nested call, so they do not cost the parent its subGenres.
                    try {
                        switch (fieldName) {
                            case "subGenres":
                                // A JSON null stores null, which becomes absent. A repeated field
                                // keeps the last value.
                                builder.subGenres = ((token == JsonToken.VALUE_NULL) ? null :
                                    mGenresParser.parse(jp));
                                break;
                            case "code":
                                builder.code = ((token == JsonToken.VALUE_NULL) ? null :
                                    mStringParser.parse(jp));
                                break;
                            default:
                                // For an unknown field, skipChildren passes over a nested value.
                                // It is a no-op on scalars.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // From this point we don't know if the object missed a required field or if the entire response was missing, so we'll proxy. This will either a) remove
                        // the response in R-Type Proxy if the field was required, or b) not affect the response if the field was optional as it will have been dropped anyway.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing Genre so we may drop this from the" +
                            " response (if field was required). Will try to continue parsing.");
                    }
                }
                // Returned even if no field parsed, and then both fields are absent.
                return new Genre(builder);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        /**
         * Parse a Genre from a Jackson JsonNode. Return a partially initialized object even if some fields fail to parse.
         *
         * @param jn The JsonNode to consume when providing the source data.
         * @return A partially initialized Genre that should have the same values as were present in the serialized representation.
         * @throws IOException Propagated IOException from problems reading from the JsonNode.
         * @throws JsonContractException Thrown if the node is not an object.
         */
        @Override
        public Genre parse(final JsonNode jn) throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Genre:ParseTree");
            try {
                // Rejects a non-object node before any field is read.
                JsonParsingUtils.throwIfNotObject(jn, "Genre");
                final Builder builder = new Builder();

                Iterator<String> iter = jn.fieldNames();
                while (iter.hasNext()) {
                    String field = iter.next();
                    // Never null, because the name came from the node's own field names. A JSON
                    // null is a NullNode and is caught by isNull().
                    JsonNode token = jn.get(field);
                    try {
                        switch (field) {
                            case "subGenres":
                                builder.subGenres = ((token.isNull()) ? null :
                                    mGenresParser.parse(token));
                                break;
                            case "code":
                                builder.code = ((token.isNull()) ? null :
                                    mStringParser.parse(token));
                                break;
                            // Unknown names are ignored.
                            default:
                        }
                    } catch (final JsonContractException ex) {
                        // From this point we don't know if the object missed a required field or if the entire response was missing, so we'll proxy. This will either a) remove
                        // the response in R-Type Proxy if the field was required, or b) not affect the response if the field was optional as it will have been dropped anyway.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing Genre so we may drop this from the" +
                            " response (if field was required). Will try to continue parsing.");
                    }
                }
                return new Genre(builder);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }
    }
}

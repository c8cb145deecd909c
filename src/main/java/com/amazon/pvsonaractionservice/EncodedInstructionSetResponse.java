/*
 * Wraps one encoded instruction set string in an immutable response and reads it from JSON. The
 * nested Parser takes either a streaming JsonParser or a JsonNode tree and fills a Builder with
 * the encodedInstructionSet value. It then checks that value and passes the Builder straight to
 * the constructor, which refuses a null string. Each parse runs inside a ServiceTypesProxy trace,
 * and a field that fails to parse is reported to the proxy rather than ending the loop.
 */
package com.amazon.pvsonaractionservice;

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

/**
 * Represents a response carrying an encoded instruction set
 */
public class EncodedInstructionSetResponse {

    public final String encodedInstructionSet;

    /**
     * Create a new EncodedInstructionSetResponse from its builder
     *
     * @param builder        EncodedInstructionSetResponse builder
     */
    public EncodedInstructionSetResponse(final Builder builder) {
        // Guava's checkNotNull throws a NullPointerException with this message, so a constructed
        // response always holds a non-null string.
        this.encodedInstructionSet = Preconditions.checkNotNull(builder.encodedInstructionSet,
            "Unexpected null field: encodedInstructionSet");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof EncodedInstructionSetResponse)) {
            return false;
        }
        final EncodedInstructionSetResponse that = (EncodedInstructionSetResponse) other;
        // Equality and the hash below both rest only on the one string, so two responses with the
        // same text are equal and hash alike.
        return  Objects.equal(encodedInstructionSet, that.encodedInstructionSet);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { encodedInstructionSet });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        helper.add("encodedInstructionSet", this.encodedInstructionSet);

        return helper.toString();
    }

    /*
     * Parser class for this type.
     */
    public static class Parser extends JacksonJsonParserBase<EncodedInstructionSetResponse> {

        /**
         * Shared string reader used by both parse paths to turn the field's value into a String.
         */
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructor.
         * @param objectMapper ObjectMapper used to parse the objects.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private EncodedInstructionSetResponse parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new EncodedInstructionSetResponse.Builder();
            // The caller must leave the parser on the object's START_OBJECT token, or this check
            // fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;

            // Loops while JsonValidator.isInsideObject accepts the next token, acting only on
            // field names.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String key = jp.getCurrentName();

                // Steps from the key to its value token so the parsers below read the value and
                // not the name.
                token = jp.nextToken();

                final JsonToken fieldToken = jp.getCurrentToken();

                try {
                    switch (key) {
                        // A JSON null stores null here, which the check after the loop and the
                        // constructor then deal with.
                        case "encodedInstructionSet": builder.encodedInstructionSet = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp); break;
                        // Any other key has its value skipped, nested content included, so the
                        // loop resumes at the next key.
                        default: jp.skipChildren();
                    }
                } catch (final JsonContractException e){
                    // Reports the failing key and keeps going, so one bad field does not abort the
                    // read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing EncodedInstructionSetResponse so we may drop this from the response (if field was required). " +
                                                          "Will try to continue parsing.");
                }
            }

            // Checked only after every key is read, so a key repeated in the stream is judged by
            // its last value.
            JsonParsingUtils.checkNotNull(builder.encodedInstructionSet, this, "encodedInstructionSet");

            // Builder has no build method, so the parser calls the constructor directly.
            return new EncodedInstructionSetResponse(builder);
        }

        @Override
        public EncodedInstructionSetResponse parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing throws.
            Object traceToken = proxy.beginTrace("EncodedInstructionSetResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Override
        public EncodedInstructionSetResponse parse(final JsonNode tree)
                throws IOException, JsonContractException {

            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = proxy.beginTrace("EncodedInstructionSetResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private EncodedInstructionSetResponse parseInternal(JsonNode tree) throws IOException, JsonContractException {
            // Fails at once if the tree is not a JSON object.
            JsonParsingUtils.throwIfNotObject(tree, "EncodedInstructionSetResponse");

            final Builder builder = new EncodedInstructionSetResponse.Builder();

            for (final Iterator<String> i = tree.fieldNames(); i.hasNext(); ) {
                final String key = i.next();
                final JsonNode value = tree.get(key);

                try {
                    switch (key) {
                        // Keys other than encodedInstructionSet are ignored on the tree path, as
                        // there are no tokens to skip.
                        case "encodedInstructionSet": builder.encodedInstructionSet = value.isNull() ? null : stringParser.parse(value); break;
                    }
                } catch (final JsonContractException e){
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing EncodedInstructionSetResponse so we may drop this from the response (if field was required). " +
                                                          "Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.encodedInstructionSet, this, "encodedInstructionSet");

            return new EncodedInstructionSetResponse(builder);
        }
    }

    /**
     * Plain holder the parser fills one field at a time before the constructor reads it.
     */
    public static class Builder {

        public String encodedInstructionSet;
    }
}

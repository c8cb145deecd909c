/*
 * Wraps the outcome of a traceroute as two optional parts, an error and a response result, and
 * converts it to and from JSON. Parser reads either a streaming JsonParser or a JsonNode tree into
 * a Builder, delegating each part to the nested TracerouteError and TracerouteResponseResult
 * parsers built from the same ObjectMapper. The private constructor turns null Builder fields into
 * absent Optionals. Generator writes only the parts that are present. Neither side requires either
 * part, so an empty JSON object maps to a response with both parts absent, and that response
 * writes back as an empty object.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonGenerator;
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

/**
 * Both parts, one part or neither may be present; the code places no rule on the combination.
 */
public class TracerouteResponse {

    public final Optional<TracerouteError> error;
    public final Optional<TracerouteResponseResult> response;

    /**
     * Optional.fromNullable gives absent for null, so a part that is missing, explicitly null or
     * failed to parse all ends up as Optional.absent() rather than null.
     */
    private TracerouteResponse(Builder builder) {
        error = Optional.fromNullable(builder.error);
        response = Optional.fromNullable(builder.response);
    }

    // ==== Methods from java.lang.Object ====

    /**
     * @return {@code true} if the other object is a instance of {@link TracerouteResponse} and all
     *     fields have the same value; {@code false} otherwise.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TracerouteResponse)) {
            return false;
        }

        final TracerouteResponse rhs = (TracerouteResponse) other;
        // Optional.equals compares presence and the contained values, so two responses with both
        // parts absent are equal.
        return Objects.equal(this.error, rhs.error) && Objects.equal(this.response, rhs.response);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {this.error, this.response});
    }

    /**
     * @return A string of the form: {@code ClassName{fieldName1=value1, fieldName2=value2}}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper =
                MoreObjects.toStringHelper(this)
                        .add("error", this.error)
                        .add("response", this.response);
        return toStringHelper.toString();
    }

    /**
     * The nested generators are created once in the constructor and reused by every generate call.
     */
    public static class Generator implements JacksonJsonGenerator<TracerouteResponse> {

        public final TracerouteResponseResult.Generator mTracerouteResponseResultGenerator;
        public final TracerouteError.Generator mTracerouteErrorGenerator;

        public Generator() {
            mTracerouteResponseResultGenerator =
                    new TracerouteResponseResult.Generator();
            mTracerouteErrorGenerator =
                    new TracerouteError.Generator();
        }

        @Override
        public void generate(TracerouteResponse valueObj, JsonGenerator out) throws IOException {

            out.writeStartObject();
            // An absent part is left out entirely rather than written as JSON null. The parser
            // treats a missing key and a null value the same way, so both forms read back as
            // absent.
            if (valueObj.error.isPresent()) {
                out.writeFieldName("error");
                // The error object is written as {"message": ...}
                TracerouteError errorObj = valueObj.error.get();
                // Instead of calling mTracerouteErrorGenerator.generate, this writes the nested
                // object itself and borrows only that generator's public string generator for the
                // message value.
                out.writeStartObject();
                out.writeFieldName("message");
                mTracerouteErrorGenerator.mStringGenerator.generate(errorObj.message, out);
                out.writeEndObject();
            }

            if (valueObj.response.isPresent()) {
                out.writeFieldName("response");
                // The result part is delegated whole to the nested generator, which writes the
                // value that follows the "response" key.
                mTracerouteResponseResultGenerator.generate(valueObj.response.get(), out);
            }
            out.writeEndObject();
        }
    }

    /**
     * Both entry points handle fields the same way. A JSON null or a missing key leaves a part
     * unset, and unknown keys are ignored. A JsonContractException from a nested parser is logged,
     * so the other part can still be read.
     */
    public static class Parser extends JacksonJsonParserBase<TracerouteResponse> {

        private final TracerouteResponseResult.Parser mTracerouteResponseResultParser;
        private final TracerouteError.Parser mTracerouteErrorParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);

            mTracerouteResponseResultParser =
                    new TracerouteResponseResult.Parser(objectMapper);
            mTracerouteErrorParser = new TracerouteError.Parser(objectMapper);
        }

        private TracerouteResponse parseInternal(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            TracerouteResponse.Builder builder = new TracerouteResponse.Builder();
            // Requires the parser to be on START_OBJECT. The loop then advances through the
            // object, and each nested parse is handed the parser positioned on the value token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = null;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String currentFieldName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (currentFieldName) {
                        case "error":
                            {

                                if (currentToken != JsonToken.VALUE_NULL) {
                                    builder.error = mTracerouteErrorParser.parse(parser);
                                } else {
                                    builder.error = null;
                                }

                                break;
                            }
                        case "response":
                            {

                                if (currentToken != JsonToken.VALUE_NULL) {
                                    builder.response = mTracerouteResponseResultParser.parse(parser);
                                } else {
                                    builder.response = null;
                                }

                                break;
                            }
                        default:
                            {
                                // skipChildren steps over an unknown key's nested object or array,
                                // so the loop resumes at the next key.
                                parser.skipChildren();
                                break;
                            }
                    }
                } catch (JsonContractException parsingException) {
                    // If a nested parse throws, the Builder field keeps its prior value, null
                    // unless an earlier key of the same name set it, so that part comes out
                    // absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            parsingException,
                            currentFieldName
                                    + " failed to parse when parsing TracerouteResponse so we may drop this from the"
                                    + " response (if field was required). Will try to continue parsing.");
                }
            }

            // There are no required-field checks here, unlike TracerouteRequest; any combination
            // of parts is accepted.
            return new TracerouteResponse(builder);
        }

        @Override
        public TracerouteResponse parse(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally even when parsing throws.
            Object methodTracer =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TracerouteResponse:Parse");
            try {

                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTracer);
            }
        }

        @Override
        public TracerouteResponse parse(JsonNode tree) throws IOException, JsonContractException {
            Object methodTracer =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TracerouteResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTracer);
            }
        }

        private TracerouteResponse parseInternal(JsonNode tree)
                throws IOException, JsonContractException {

            // Rejects a non-object node before iterating. After that, unknown keys need no
            // skipping because the tree has already been fully read.
            JsonParsingUtils.throwIfNotObject(tree, "TracerouteResponse");

            TracerouteResponse.Builder builder = new TracerouteResponse.Builder();
            for (Iterator<String> itr = tree.fieldNames(); itr.hasNext(); ) {
                String currentFieldName = itr.next();
                JsonNode currentTree = tree.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "error":
                            {

                                if (!currentTree.isNull()) {
                                    builder.error = mTracerouteErrorParser.parse(currentTree);
                                } else {
                                    builder.error = null;
                                }

                                break;
                            }
                        case "response":
                            {

                                if (!currentTree.isNull()) {
                                    builder.response = mTracerouteResponseResultParser.parse(currentTree);
                                } else {
                                    builder.response = null;
                                }

                                break;
                            }
                        default:
                            {
                                break;
                            }
                    }
                } catch (JsonContractException parsingException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            parsingException,
                            currentFieldName
                                    + " failed to parse when parsing TracerouteResponse so we may drop this from the"
                                    + " response (if field was required). Will try to continue parsing.");
                }
            }

            return new TracerouteResponse(builder);
        }
    }

    /**
     * Mutable holder read once by the constructor; leaving a field null yields an absent Optional.
     */
    public static class Builder {

        public TracerouteError error;
        public TracerouteResponseResult response;

        public Builder() {}
    }
}

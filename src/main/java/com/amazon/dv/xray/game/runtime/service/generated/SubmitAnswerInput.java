/*
 * Holds a submitted answer (a question id, a chosen option id and a nested payload) as an
 * immutable value, and turns JSON objects into it. The nested Parser has two entry points, one
 * reading a streaming JsonParser and one reading a JsonNode tree. Each wraps its work in a
 * begin/end trace pair and fills a mutable Builder field by field. A field whose value fails to
 * parse is reported and skipped, so the rest of the object is still read. All three fields are
 * then checked for null before the constructor copies them from the Builder.
 */
package com.amazon.dv.xray.game.runtime.service.generated;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.dv.xray.game.runtime.service.shared.SubmitAnswerInputPayload;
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
 * Equality, hashing and the string form all use the same three fields, so two instances parsed
 * from JSON with the same values compare equal.
 */
public class SubmitAnswerInput {
    public final String selectedOptionId;

    public final SubmitAnswerInputPayload payload;

    public final String questionId;

    /**
     * Reached only through the Parser, which passes a filled Builder. Each
     * Preconditions.checkNotNull throws NullPointerException with the given message if that
     * Builder field is null, so a built instance never holds a null field.
     */
    private SubmitAnswerInput(Builder builder) {
        this.selectedOptionId = Preconditions.checkNotNull(builder.selectedOptionId, "Unexpected null field: selectedOptionId");
        this.payload = Preconditions.checkNotNull(builder.payload, "Unexpected null field: payload");
        this.questionId = Preconditions.checkNotNull(builder.questionId, "Unexpected null field: questionId");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SubmitAnswerInput)) {
            return false;
        }

        final SubmitAnswerInput rhs = (SubmitAnswerInput)obj;
        return Objects.equal(this.selectedOptionId, rhs.selectedOptionId) &&
               Objects.equal(this.payload, rhs.payload) &&
               Objects.equal(this.questionId, rhs.questionId);
    }

    /**
     * Hashes exactly the fields that equals compares, which keeps the equals/hashCode contract.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            selectedOptionId,
            payload,
            questionId
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
              .add("selectedOptionId", selectedOptionId)
              .add("payload", payload)
              .add("questionId", questionId)
              .toString();
    }

    public static class Parser extends JacksonJsonParserBase<SubmitAnswerInput> {
        
        /**
         * Built once per Parser from the same ObjectMapper and reused for every nested payload
         * value this Parser reads.
         */
        private final SubmitAnswerInputPayload.Parser mSubmitAnswerInputPayloadParser;

        private final SimpleParsers.StringParser mStringValueParser;

        public Parser(final ObjectMapper om) {
            super(om);
            mSubmitAnswerInputPayloadParser = new SubmitAnswerInputPayload.Parser(om);
            mStringValueParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree form: anything that is not a JSON object is rejected first, then the object's field
         * names are walked. Unknown names fall into the empty default and are ignored. An explicit
         * JSON null stores null, which the checks after the loop treat the same as a missing
         * field; for example, {"questionId":null,...} stops at the questionId check rather than in
         * a field parser.
         */
        private SubmitAnswerInput parseInternal(final JsonNode top) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(top, "SubmitAnswerInput");
            final Builder builder = new Builder();
            String jsonPropName;
            JsonNode jsonNode;
            for (final Iterator<String> it = top.fieldNames(); it.hasNext();) {
                jsonPropName = it.next();
                jsonNode = top.get(jsonPropName);
                try {
                    switch(jsonPropName) {
                        case "payload":
                            builder.payload = jsonNode.isNull() ? null : mSubmitAnswerInputPayloadParser.parse(jsonNode);
                            break;
                        case "questionId":
                            builder.questionId = jsonNode.isNull() ? null : mStringValueParser.parse(jsonNode);
                            break;
                        case "selectedOptionId":
                            builder.selectedOptionId = jsonNode.isNull() ? null : mStringValueParser.parse(jsonNode);
                            break;
                        default:
                    }
                } catch(final JsonContractException e) {
                    // A contract failure in one field is only reported here. The field keeps
                    // whatever it held before (null if not yet seen) and the loop moves on to the
                    // next name, so one bad value does not stop the others from being read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, jsonPropName + " failed to parse when parsing "
                        + "SubmitAnswerInput so we may drop this from the response (if field was required). Will try "
                        + "to continue parsing.");
                }
            }
            // These run only after every field has been visited, so the three properties may
            // appear in any order. Each call passes the name of the field it checks.
            JsonParsingUtils.checkNotNull(builder.selectedOptionId, this/*parser*/, "selectedOptionId");
            JsonParsingUtils.checkNotNull(builder.payload, this/*parser*/, "payload");
            JsonParsingUtils.checkNotNull(builder.questionId, this/*parser*/, "questionId");
            return new SubmitAnswerInput(builder);
        }

        @Override
        public SubmitAnswerInput parse(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            // The tag from beginTrace is ended in finally, so the trace is closed whether parsing
            // returns or throws.
            Object tag = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SubmitAnswerInput:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tag);
            }
        }

        @Override
        public SubmitAnswerInput parse(final JsonNode top) throws IOException, JsonContractException {
            // Same trace pairing as the streaming entry point, under its own name so tree parses
            // can be told apart from streaming ones.
            Object tag = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SubmitAnswerInput:ParseTree");
            try {
                return parseInternal(top);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tag);
            }
        }

        /**
         * Streaming form: the caller must leave the parser on the object's START_OBJECT token.
         * Reading stops at the first token for which isInsideObject is false.
         */
        private SubmitAnswerInput parseInternal(final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            String jsonPropName;
            JsonToken nextToken;
            while (JsonValidator.isInsideObject(nextToken = parser.nextToken())) {
                // Only a field name starts a property; any other token at this level is passed
                // over.
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                jsonPropName = parser.getCurrentName();
                // Moves from the name onto its value, so the field parsers or skipChildren start
                // at the value token.
                parser.nextToken();
                nextToken = parser.getCurrentToken();
                try {
                    // If a name repeats, the later value overwrites the earlier one in the
                    // Builder.
                    switch(jsonPropName) {
                        case "payload":
                            builder.payload = nextToken == JsonToken.VALUE_NULL ? null : mSubmitAnswerInputPayloadParser.parse(parser);
                            break;
                        case "questionId":
                            builder.questionId = nextToken == JsonToken.VALUE_NULL ? null : mStringValueParser.parse(parser);
                            break;
                        case "selectedOptionId":
                            builder.selectedOptionId = nextToken == JsonToken.VALUE_NULL ? null : mStringValueParser.parse(parser);
                            break;
                        default:
                            // Unknown fields are skipped whole. skipChildren jumps past a nested
                            // object or array and does nothing for a scalar, so the next loop turn
                            // lands on the following field name.
                            parser.skipChildren();
                    }
                } catch(final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, jsonPropName + " failed to parse when parsing "
                        + "SubmitAnswerInput so we may drop this from the response (if field was required). Will try "
                        + "to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.selectedOptionId, this/*parser*/, "selectedOptionId");
            JsonParsingUtils.checkNotNull(builder.payload, this/*parser*/, "payload");
            JsonParsingUtils.checkNotNull(builder.questionId, this/*parser*/, "questionId");
            return new SubmitAnswerInput(builder);
        }
    }

    /**
     * Mutable holder filled by the Parser. Its fields start as null and are checked only when
     * parsing finishes.
     */
    public static class Builder {
        public String selectedOptionId;
        public SubmitAnswerInputPayload payload;
        public String questionId;
    }

}

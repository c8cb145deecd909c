/*
 * Wraps an optional message string for a question-not-found error and reads it from JSON,
 * supporting both a streaming JsonParser and an in-memory JsonNode. Each public parse method opens
 * a trace, delegates to the matching private parseInternal, and closes the trace in finally. The
 * parse fills a new Builder and passes it to the private constructor, which converts a null
 * message to an absent Optional. Fields that fail their contract are reported and skipped, and
 * parsing carries on with the next field.
 */
package com.amazon.dv.xray.game.runtime.service.generated;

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

/**
 * Has no superclass, so it is a plain value rather than a throwable; outside code obtains
 * instances through the Parser because the constructor is private.
 */
public class QuestionNotFoundException {
    /**
     * Absent when the key is missing, its value is JSON null, or it failed to parse as a string.
     */
    public final Optional<String> message;

    /**
     * Optional.fromNullable maps a null builder.message to absent, so this field is never null
     * itself.
     */
    private QuestionNotFoundException(final Builder builder) {
        message = Optional.fromNullable(builder.message);
    }

    /**
     * Equality depends on message alone, compared by Optional value equality.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof QuestionNotFoundException)) {
            return false;
        } else {
            QuestionNotFoundException rhs = (QuestionNotFoundException) object;
            return Objects.equal(this.message, rhs.message);
        }
    }

    /**
     * Arrays.hashCode over one element gives 31 + message.hashCode(), in line with equals.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{message});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("message", message);
        return helper.toString();
    }

    /**
     * Per-parse scratch object; a repeated message key replaces whatever was stored from the
     * earlier key.
     */
    public static class Builder {
        public String message;
    }

    /**
     * Builds instances from JSON; the ObjectMapper is just forwarded to the base class.
     */
    public static class Parser extends JacksonJsonParserBase<QuestionNotFoundException> {
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Streaming entry; the parser must already be positioned on START_OBJECT.
         */
        @Override
        public QuestionNotFoundException parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so a failed parse still ends it.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("QuestionNotFoundException:Parse");

            QuestionNotFoundException result;
            try {
                result = parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }

            return result;
        }

        /**
         * Tree entry for an already built node, traced with a label separate from the streaming
         * path.
         */
        @Override
        public QuestionNotFoundException parse(final JsonNode node) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("QuestionNotFoundException:ParseTree");

            QuestionNotFoundException result;
            try {
                result = parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }

            return result;
        }

        /**
         * Loops over each field name of the node, ignoring every name other than message.
         */
        private QuestionNotFoundException parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Fails at once if the node is not an object, before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "QuestionNotFoundException");
            Builder builder = new Builder();

            String fieldName;
            Iterator fields;
            JsonNode fieldNode;
            for(fields = node.fieldNames(); fields.hasNext(); fieldName = null) {
                fieldName = (String)fields.next();
                fieldNode = node.get(fieldName);

                try {
                    byte fieldIndex = -1;
                    // The hash case only narrows the name; equals confirms it, so a name that
                    // merely shares the hash keeps index -1.
                    switch(fieldName.hashCode()) {
                        case 954925063:
                            if (fieldName.equals("message")) {
                                fieldIndex = 0;
                            }
                            break;
                    }


                    switch(fieldIndex) {
                        case 0:
                            // A JSON null is stored as null without calling the string parser,
                            // which the constructor turns into an absent message.
                            String messageVal = fieldNode.isNull() ? null : merrorMessageParser.parse(fieldNode);

                            builder.message = messageVal;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Per-field JsonContractException is reported with the field name and the loop
                    // goes on; IOException is not caught here.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing QuestionNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new QuestionNotFoundException(builder);
        }

        /**
         * Reads tokens following START_OBJECT and stops once isInsideObject rejects a token.
         */
        private QuestionNotFoundException parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for(JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    // Moves onto the value so its token can be tested for VALUE_NULL before the
                    // string parser runs.
                    jsonParser.nextToken();
                    JsonToken value = jsonParser.getCurrentToken();

                    try {
                        byte fieldIndex = -1;
                        switch(fieldName.hashCode()) {
                            case 954925063:
                                if (fieldName.equals("message")) {
                                    fieldIndex = 0;
                                }
                                break;
                        }

                        switch(fieldIndex) {
                            case 0:
                                String messageVal = value == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jsonParser);

                                builder.message = messageVal;
                                break;
                            default:
                                // An unknown field is skipped whole, nested object or array
                                // included, so the next token read is the next field name.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing QuestionNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new QuestionNotFoundException(builder);
        }
    }
}

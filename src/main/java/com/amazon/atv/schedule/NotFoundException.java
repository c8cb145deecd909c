/*
 * Represents a not-found error reply with an optional message and parses it from JSON. It takes
 * either a token stream from JsonParser or a ready JsonNode tree. Both public parse methods trace
 * the call and close the trace in finally, and each hands off to a parseInternal that fills a
 * Builder with the "message" field only. The constructor then wraps that value in an Optional. If
 * a field's value breaks its contract, the failure is reported and the remaining fields are still
 * parsed.
 */
package com.amazon.atv.schedule;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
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

public class NotFoundException {
    /**
     * Absent when "message" is missing, null in the JSON, or could not be parsed.
     */
    public final Optional<String> message;

    /**
     * Copies the builder's message once; the unused second argument is passed as null by both
     * parsers.
     */
    public NotFoundException(Builder builder, Void unused) {
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NotFoundException)) {
            return false;
        }
        NotFoundException that = (NotFoundException) o;
        // Message-only equality; absent equals absent.
        return Objects.equal(this.message, that.message);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals so hash codes agree with equality.
        return Arrays.hashCode(new Object[]{this.message});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("message", this.message);
        return toStringHelper.toString();
    }

    /**
     * Mutable holder populated during parsing; a null message becomes an absent Optional in the
     * constructor.
     */
    public static class Builder {
        public String message;
    }

    public static class Parser extends JacksonJsonParserBase<NotFoundException> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public NotFoundException parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The finally block guarantees endTrace runs even if parseInternal throws.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NotFoundException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public NotFoundException parse(JsonNode node) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NotFoundException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        private NotFoundException parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must position the parser on the object's opening token before calling
            // parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken currentToken = parser.nextToken();
                // The first token rejected by isInsideObject ends the loop; any token inside the
                // object that is not a field name is ignored.
                if (!JsonValidator.isInsideObject(currentToken)) {
                    break;
                } else if (currentToken == JsonToken.FIELD_NAME) {
                    String field = parser.getCurrentName();
                    // Steps from the name to its value token.
                    parser.nextToken();
                    JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        // 0 selects "message", and 65535 means unrecognised. For "message" both
                        // the hash and equals tests pass, so index 0 reads the value; any other
                        // name is skipped.
                        char fieldIndex = 65535;
                        if (field.hashCode() == 954925063 && field.equals("message")) {
                            fieldIndex = 0;
                        }
                        if (fieldIndex != 0) {
                            // Consumes an unknown value fully, including nested structures, so the
                            // next field name is read correctly.
                            parser.skipChildren();
                        } else {
                            // JSON null gives a null message and so an absent Optional; a later
                            // duplicate "message" replaces an earlier one.
                            builder.message = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                        }
                    } catch (JsonContractException ex) {
                        // The exception is reported rather than thrown, leaving message as it was
                        // and continuing with the next field.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, GeneratedOutlineSupport.outline26(field, " failed to parse when parsing NotFoundException so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            return new NotFoundException(builder, null);
        }

        private NotFoundException parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Throws before building anything if the node is not an object.
            JsonParsingUtils.throwIfNotObject(node, "NotFoundException");
            Builder builder = new Builder();
            Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                String field = fieldNameIter.next();
                JsonNode value = node.get(field);
                try {
                    char fieldIndex = 65535;
                    if (field.hashCode() == 954925063 && field.equals("message")) {
                        fieldIndex = 0;
                    }
                    // Other field names are ignored; nothing needs skipping in a tree.
                    if (fieldIndex == 0) {
                        // Null JSON values produce an absent message, matching the streaming
                        // parser.
                        builder.message = value.isNull() ? null : this.mStringParser.parse(value);
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, GeneratedOutlineSupport.outline26(field, " failed to parse when parsing NotFoundException so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            return new NotFoundException(builder, null);
        }
    }
}

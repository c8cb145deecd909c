/*
 * Holds the optional message of an internal-service error reply and builds it from JSON, either by
 * streaming tokens from a JsonParser or by walking a JsonNode tree that is already built. Each
 * public parse method opens a trace, hands off to the matching parseInternal, and closes the trace
 * in a finally block. Each parseInternal fills a mutable Builder, reading only the "message" field
 * and ignoring every other field, then passes the builder to the constructor. The constructor
 * wraps the value in an Optional. A field that breaks its JSON contract is reported and passed
 * over, so the rest of the object is still read.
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

public class InternalServiceException {
    /**
     * Absent when the JSON had no "message" field, gave it as JSON null, or its value failed to
     * parse.
     */
    public final Optional<String> message;

    /**
     * Reads the builder's message once, at construction. The second parameter is unused, and both
     * parseInternal methods pass null.
     */
    public InternalServiceException(Builder builder, Void unused) {
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InternalServiceException)) {
            return false;
        }
        InternalServiceException that = (InternalServiceException) o;
        // Equal when both messages are absent, or both hold equal strings.
        return Objects.equal(this.message, that.message);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal objects get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{this.message});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("message", this.message);
        return toStringHelper.toString();
    }

    /**
     * Mutable scratch object that parseInternal fills before the constructor reads it; a null
     * message means none was set.
     */
    public static class Builder {
        public String message;
    }

    public static class Parser extends JacksonJsonParserBase<InternalServiceException> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public InternalServiceException parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it is closed even when parsing throws.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InternalServiceException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public InternalServiceException parse(JsonNode node) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InternalServiceException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        private InternalServiceException parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must already sit on the object's opening token; the loop below begins by
            // advancing past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken currentToken = parser.nextToken();
                // Leaves the loop at the first token that isInsideObject rejects; tokens inside
                // the object other than FIELD_NAME fall through and are ignored.
                if (!JsonValidator.isInsideObject(currentToken)) {
                    break;
                } else if (currentToken == JsonToken.FIELD_NAME) {
                    String field = parser.getCurrentName();
                    // Moves from the field name onto its value, so the value can be read or
                    // skipped.
                    parser.nextToken();
                    JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        // 65535 marks an unmatched field, and only "message" maps to index 0. The
                        // hash comparison is a cheap test before equals. For example, a field
                        // "code" keeps 65535 and goes to the skip branch.
                        char fieldIndex = 65535;
                        if (field.hashCode() == 954925063 && field.equals("message")) {
                            fieldIndex = 0;
                        }
                        if (fieldIndex != 0) {
                            // skipChildren steps over a nested object or array in one call, so the
                            // next nextToken lands on the following field; for a scalar value it
                            // does nothing.
                            parser.skipChildren();
                        } else {
                            // JSON null leaves message null, which the constructor turns into an
                            // absent Optional. A repeated "message" field overwrites the earlier
                            // value.
                            builder.message = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                        }
                    } catch (JsonContractException ex) {
                        // The contract failure is reported and swallowed, so the remaining fields
                        // can still be read; message keeps whatever value it held before.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, GeneratedOutlineSupport.outline26(field, " failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            return new InternalServiceException(builder, null);
        }

        private InternalServiceException parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "InternalServiceException");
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
                    // Fields other than "message" are just passed over; the tree is already built,
                    // so nothing has to be skipped.
                    if (fieldIndex == 0) {
                        // A JSON null value, like a missing field, ends up as an absent message.
                        builder.message = value.isNull() ? null : this.mStringParser.parse(value);
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, GeneratedOutlineSupport.outline26(field, " failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            return new InternalServiceException(builder, null);
        }
    }
}

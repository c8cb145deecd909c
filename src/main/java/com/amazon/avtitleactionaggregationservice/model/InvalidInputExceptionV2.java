/*
 * Gives the non-retryable exception base type a distinct subtype and reads it from JSON. The
 * nested Builder adds nothing to the base builder, so the only field the parsers set is the
 * inherited message, and the constructor hands the builder straight to the superclass. Both parse
 * paths follow the usual pattern: reject anything that is not an object, fill the builder field by
 * field, skip unknown keys, report and skip fields that fail to parse, and close a trace in
 * finally. equals first demands the same subtype and then defers to the superclass, and hashCode
 * wraps the superclass hash.
 */
package com.amazon.avtitleactionaggregationservice.model;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class InvalidInputExceptionV2 extends TitleActionAggregationNonRetryableException {
    /**
     * Nothing is stored here; the superclass constructor takes the message from the builder.
     */
    public InvalidInputExceptionV2(@Nonnull Builder builder) {
        super(builder);
    }
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // This check makes any object that is not an InvalidInputExceptionV2 unequal here,
        // whatever the superclass comparison alone would say.
        if (!(obj instanceof InvalidInputExceptionV2)) {
            return false;
        }
        final InvalidInputExceptionV2 other = (InvalidInputExceptionV2) obj;
        return  super.equals(obj);
    }
    @Override
    public int hashCode() {
        // Wraps the superclass hash in a one-element array, giving 31 plus that hash; equal
        // objects still match because equals also defers to the superclass.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        // No fields are added to the helper, so the result is just the simple class name with
        // empty braces, e.g. InvalidInputExceptionV2{}.
        return stringHelper.toString();
    }

    /**
     * An empty subclass, so the parsers can create a builder of this type; the message field they
     * assign comes from the base builder.
     */
    public static class Builder extends TitleActionAggregationNonRetryableException.Builder {
    }
    public static class Parser extends JacksonJsonParserBase<InvalidInputExceptionV2> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }
        private InvalidInputExceptionV2 parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            InvalidInputExceptionV2.Builder builder = new InvalidInputExceptionV2.Builder();
            // The caller must have moved the parser onto this object's START_OBJECT token before
            // calling; any other current token fails this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass starts on a field name and ends on the last token of its value, so
            // nextToken moves to the next field or to the closing END_OBJECT, which ends the loop.
            for (JsonToken jt = jp.nextToken(); JsonValidator.isInsideObject(jt); jt = jp.nextToken()) {
                if (jt != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Steps from the field name onto its value token, which the switch reads.
                jt = jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "message":
                            // An explicit JSON null is caught from the token and leaves the
                            // message null; any other value goes to the string parser, whose
                            // contract failures land in the catch below.
                            builder.message = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;
                        default:
                            // Skip parsing this Json value since it is not in the defined json model
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only a contract failure is swallowed here; an IOException still propagates.
                    // After the report, the message keeps its earlier value, which is null if none
                    // was set.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing InvalidInputExceptionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new InvalidInputExceptionV2(builder);
        }
        @Nonnull
        @Override
        public InvalidInputExceptionV2 parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it is closed on both return and
            // exception.
            final Object token = proxy.beginTrace("InvalidInputExceptionV2:Parse");
            try {
                return this.parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }
        @Nonnull
        @Override
        public InvalidInputExceptionV2 parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("InvalidInputExceptionV2:ParseTree");
            try {
                // The tree path checks the node type once up front and throws for a non-object,
                // where the streaming path checks the start token instead.
                JsonParsingUtils.throwIfNotObject(jsonNode, "InvalidInputExceptionV2");
                InvalidInputExceptionV2.Builder builder = new InvalidInputExceptionV2.Builder();
                // Iterates the keys of the already parsed tree, so unknown keys are ignored
                // without any skipping.
                for (Iterator<String> fieldNames = jsonNode.fieldNames(); fieldNames.hasNext();) {
                    final String fieldName = fieldNames.next();
                    final JsonNode fieldValue = jsonNode.get(fieldName);
                    try {
                        switch (fieldName) {
                            case "message":
                                // fieldValue.isNull() tests for a JSON null node, so
                                // {"message":null} leaves the message unset, just like a missing
                                // key.
                                builder.message = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                                break;
                            default:
                                // Skip parsing this Json value since it is not in the defined json model
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                fieldName + " failed to parse when parsing InvalidInputExceptionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                return new InvalidInputExceptionV2(builder);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}

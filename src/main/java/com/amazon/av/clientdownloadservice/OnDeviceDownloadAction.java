/*
 * Turns one JSON object describing an on-device download action into an immutable value with five
 * optional fields: status, nested action data, title id, error code and action. The nested Parser
 * reads either a Jackson tree node or a streaming JsonParser, and the two paths share the same
 * field rules. Each entry point opens a trace, delegates to the matching parseInternal, and closes
 * the trace in a finally block. Both paths fill a mutable Builder field by field and then hand it
 * to the private constructor, which wraps each field in an Optional.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 * Value type with no setters; equals, hashCode and toString all cover the same five fields, so two
 * parsed results compare equal exactly when every Optional matches.
 */
public class OnDeviceDownloadAction {
    
    /**
     * An absent Optional covers three cases: the key was missing from the JSON, its value was JSON
     * null, or its value failed to parse and the error was logged.
     */
    public final Optional<String> status;
    public final Optional<OnDeviceDownloadActionData> actionData;
    public final Optional<String> titleId;
    public final Optional<ErrorCodeType> errorCode;
    public final Optional<String> action;

    /**
     * Instances are built only from a Builder, normally by Parser; Optional.fromNullable turns
     * each null builder field into Optional.absent(). Changing the builder afterwards does not
     * change this object, because its fields were read once, here.
     */
    private OnDeviceDownloadAction(Builder builder) {
        
        this.status = Optional.fromNullable(builder.status);
        this.actionData = Optional.fromNullable(builder.actionData);
        this.titleId = Optional.fromNullable(builder.titleId);
        this.errorCode = Optional.fromNullable(builder.errorCode);
        this.action = Optional.fromNullable(builder.action);
        
    }

    @Override
    public boolean equals(final Object other) {
        
        if (other == this) {
            return true;
        }

        if (!(other instanceof OnDeviceDownloadAction)) {
            return false;
        }

        final OnDeviceDownloadAction that = (OnDeviceDownloadAction) other;

        // Guava Objects.equal is null-safe, and absent Optionals compare equal to each other, so
        // two actions that both lack an error code can still be equal.
        return    Objects.equal(status, that.status)
               && Objects.equal(actionData, that.actionData)
               && Objects.equal(titleId, that.titleId)
               && Objects.equal(errorCode, that.errorCode)
               && Objects.equal(action, that.action)
               ;

    }

    @Override
    public int hashCode() {
        

        // Hashes the same five fields that equals compares, in a fixed order, which keeps equal
        // objects on equal hash codes.
        return Arrays.hashCode(new Object[] {
            status,
            actionData,
            titleId,
            errorCode,
            action
        });

    }

    @Override
    public String toString() {
        
        // Prints each Optional as it is, so absent fields show up in the output and are not
        // dropped.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("status", status);
        helper.add("actionData", actionData);
        helper.add("titleId", titleId);
        helper.add("errorCode", errorCode);
        helper.add("action", action);
        return helper.toString();

    }




    /**
     * Converts JSON into OnDeviceDownloadAction and builds the parsers for the nested types once
     * per instance, so one Parser can be reused across many documents that share the same
     * ObjectMapper.
     */
    public static class Parser extends JacksonJsonParserBase<OnDeviceDownloadAction>
    {
        private final EnumParser<ErrorCodeType> errorCodeTypeParser;
        private final SimpleParsers.StringParser stringTypeParser;
        private final SimpleParsers.StringParser titleIdentifierTypeParser;
        private final OnDeviceDownloadActionData.Parser onDeviceDownloadActionDataParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            this.errorCodeTypeParser = new EnumParser<>(ErrorCodeType.class);
            this.stringTypeParser = SimpleParsers.StringParser.INSTANCE;
            // titleId uses the same string parser instance as status and action, so a title id is
            // read as a plain string with no extra checks.
            this.titleIdentifierTypeParser = stringTypeParser;
            this.onDeviceDownloadActionDataParser = new OnDeviceDownloadActionData.Parser(mapper);
        }

        
        
        /**
         * Tree path: iterates the object's field names and looks up each value. Each name occurs
         * once in an ObjectNode, so every field is assigned at most once here. A value that is not
         * an object is rejected up front, before any builder field is set.
         */
        private OnDeviceDownloadAction parseInternal(final JsonNode objNode) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(objNode, "OnDeviceDownloadAction");

            final OnDeviceDownloadAction.Builder builder = new OnDeviceDownloadAction.Builder();

            final Iterator<String> iter = objNode.fieldNames();
            while (iter.hasNext())
            {
                String fieldName = iter.next();
                JsonNode fieldValue = objNode.get(fieldName);

                try
                {
                    switch (fieldName)
                    {
                        case "status":
                            // A JSON null is stored as Java null without calling the sub-parser,
                            // so {"status": null} gives an absent status and never reaches a parse
                            // error.
                            builder.status = fieldValue.isNull() ? null : stringTypeParser.parse(fieldValue);
                            break;

                        case "actionData":
                            builder.actionData = fieldValue.isNull() ? null : onDeviceDownloadActionDataParser.parse(fieldValue);
                            break;

                        case "titleId":
                            builder.titleId = fieldValue.isNull() ? null : titleIdentifierTypeParser.parse(fieldValue);
                            break;

                        case "errorCode":
                            builder.errorCode = fieldValue.isNull() ? null : errorCodeTypeParser.parse(fieldValue);
                            break;

                        case "action":
                            builder.action = fieldValue.isNull() ? null : stringTypeParser.parse(fieldValue);
                            break;

                        // Unknown fields are ignored
                        default:
                            // continue moves straight to the next field name. Inside this loop
                            // that acts like break, because nothing runs after the switch.
                            continue;
                    }
                }
                catch (final JsonContractException ex)
                {
                    // Only JsonContractException is caught. The field that failed stays null, so
                    // it becomes absent, and the loop goes on with the next field. IOException
                    // still propagates and aborts the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing OnDeviceDownloadAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new OnDeviceDownloadAction(builder);
        }

        @Override
        public OnDeviceDownloadAction parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it is closed even when parsing throws. The labels
            // Parse and ParseTree tell the streaming entry point apart from the tree entry point.
            final Object token = service.beginTrace("OnDeviceDownloadAction:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                service.endTrace(token);
            }
        }

        @Override
        public OnDeviceDownloadAction parse(final JsonNode objNode) throws IOException, JsonContractException
        {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = service.beginTrace("OnDeviceDownloadAction:ParseTree");
            try
            {
                return parseInternal(objNode);
            }
            finally
            {
                service.endTrace(token);
            }
        }
        
        
        /**
         * Streaming path: consumes tokens from the parser's current START_OBJECT until the loop
         * condition rejects the token just read. Fields arrive in document order, so a repeated
         * key overwrites the value set by its earlier occurrence.
         */
        private OnDeviceDownloadAction parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            final OnDeviceDownloadAction.Builder builder = new OnDeviceDownloadAction.Builder();

            // The caller must leave the parser positioned on the object's opening token; the check
            // compares it with START_OBJECT before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            while (JsonValidator.isInsideObject(jsonParser.nextToken()))
            {
                // Only FIELD_NAME tokens begin a field, so any other token seen at this level is
                // passed over.
                if (JsonToken.FIELD_NAME != jsonParser.getCurrentToken())
                {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Advances from the field name to its value, so the sub-parsers below start on the
                // value's first token. For example, with {"action":"x"} the parser is now on
                // VALUE_STRING "x".
                jsonParser.nextToken();

                final JsonToken token = jsonParser.getCurrentToken();

                try
                {
                    switch (fieldName)
                    {
                        case "status":
                            // A VALUE_NULL token yields null and the sub-parser is not called. For
                            // example, {"errorCode": null, "status": "ok"} gives an absent
                            // errorCode and a status of "ok".
                            builder.status = (token == JsonToken.VALUE_NULL) ? null : this.stringTypeParser.parse(jsonParser);
                            break;

                        case "actionData":
                            builder.actionData = (token == JsonToken.VALUE_NULL) ? null : this.onDeviceDownloadActionDataParser.parse(jsonParser);
                            break;

                        case "titleId":
                            builder.titleId = (token == JsonToken.VALUE_NULL) ? null : this.titleIdentifierTypeParser.parse(jsonParser);
                            break;

                        case "errorCode":
                            builder.errorCode = (token == JsonToken.VALUE_NULL) ? null : this.errorCodeTypeParser.parse(jsonParser);
                            break;

                        case "action":
                            builder.action = (token == JsonToken.VALUE_NULL) ? null : this.stringTypeParser.parse(jsonParser);
                            break;

                        // Unknown fields are skipped, including any nested content
                        default:
                            // For an unknown key whose value is an object or array, skipChildren
                            // moves past its whole nested content, so the next nextToken lands on
                            // the following field. For a scalar value it does nothing.
                            jsonParser.skipChildren();
                            break;
                    }
                }
                catch (final JsonContractException ex)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing OnDeviceDownloadAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new OnDeviceDownloadAction(builder);
        }
    }

    /**
     * Mutable holder the parsers fill in. Any field left null becomes an absent Optional once the
     * private constructor runs.
     */
    public static class Builder
    {
        
        
        public String status;
        public OnDeviceDownloadActionData actionData;
        public String titleId;
        public ErrorCodeType errorCode;
        public String action;

        
    }
}

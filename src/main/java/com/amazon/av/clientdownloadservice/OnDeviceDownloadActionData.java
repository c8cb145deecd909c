/*
 * Turns the JSON object that OnDeviceDownloadAction stores under actionData into an immutable
 * value with an optional reason string and an optional immutable list of Message values. The
 * nested Parser has a tree entry point and a streaming entry point. Each opens a trace, delegates
 * to its parseInternal, and ends the trace in finally. Both fill a mutable Builder, and the
 * private constructor wraps its fields in Optionals, so a missing, null or unparseable field comes
 * out absent.
 */
package com.amazon.av.clientdownloadservice;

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

public class OnDeviceDownloadActionData {
    
    public final Optional<String> reason;
    /**
     * Absent means no usable messages array. A JSON empty array still goes through the list
     * parser, so it is kept distinct from absence.
     */
    public final Optional<ImmutableList<Message>> messages;

    /**
     * Reads the builder once; Optional.fromNullable maps null fields to absent.
     */
    private OnDeviceDownloadActionData(Builder builder) {
        
        this.reason = Optional.fromNullable(builder.reason);
        this.messages = Optional.fromNullable(builder.messages);
        
    }

    @Override
    public boolean equals(final Object other) {
        
        if (other == this) {
            return true;
        }

        if (!(other instanceof OnDeviceDownloadActionData)) {
            return false;
        }

        final OnDeviceDownloadActionData that = (OnDeviceDownloadActionData) other;

        // Compares the two Optionals null-safely, so two instances that both lack messages are
        // equal when their reasons match.
        return    Objects.equal(reason, that.reason)
               && Objects.equal(messages, that.messages)
               ;

    }

    @Override
    public int hashCode() {
        

        // Hashes reason and messages, the same fields equals compares, so equal instances share a
        // hash code.
        return Arrays.hashCode(new Object[] {
            reason,
            messages
        });

    }

    @Override
    public String toString() {
        
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("reason", reason);
        helper.add("messages", messages);
        return helper.toString();

    }




    public static class Parser extends JacksonJsonParserBase<OnDeviceDownloadActionData>
    {
        /**
         * Built once in the constructor by wrapping a Message parser, which the list parser uses
         * for each array element. The same list parser then serves every parse call on this
         * Parser.
         */
        private final ListParser<Message> messageListParser;
        private final SimpleParsers.StringParser stringTypeParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            this.messageListParser = ListParser.newParser(new Message.Parser(mapper));
            this.stringTypeParser = SimpleParsers.StringParser.INSTANCE;
        }

        
        
        /**
         * Tree path: rejects a node that is not an object, then visits each field name once and
         * fills the builder. Field order in the node does not affect the result.
         */
        private OnDeviceDownloadActionData parseInternal(final JsonNode objNode) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(objNode, "OnDeviceDownloadActionData");

            final OnDeviceDownloadActionData.Builder builder = new OnDeviceDownloadActionData.Builder();

            final Iterator<String> iter = objNode.fieldNames();
            while (iter.hasNext())
            {
                String fieldName = iter.next();
                JsonNode fieldValue = objNode.get(fieldName);

                try
                {
                    switch (fieldName)
                    {
                        case "reason":
                            // JSON null is stored as null without calling the string parser, so it
                            // ends up as an absent reason.
                            builder.reason = fieldValue.isNull() ? null : stringTypeParser.parse(fieldValue);
                            break;

                        case "messages":
                            builder.messages = fieldValue.isNull() ? null : messageListParser.parse(fieldValue);
                            break;

                        // Unknown fields are ignored
                        default:
                            // Ignores unknown keys; continue goes to the next field name because
                            // nothing follows the switch inside the loop.
                            continue;
                    }
                }
                catch (final JsonContractException ex)
                {
                    // Only contract errors are caught. The failed field stays null, so it becomes
                    // absent, and the remaining fields are still read. IOException ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing OnDeviceDownloadActionData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new OnDeviceDownloadActionData(builder);
        }

        @Override
        public OnDeviceDownloadActionData parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Opens a trace around the streaming parse and ends it in finally, even when
            // parseInternal throws.
            final Object token = service.beginTrace("OnDeviceDownloadActionData:Parse");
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
        public OnDeviceDownloadActionData parse(final JsonNode objNode) throws IOException, JsonContractException
        {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming entry point, under a separate label for the tree path.
            final Object token = service.beginTrace("OnDeviceDownloadActionData:ParseTree");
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
         * Streaming path: the parser must start on this object's START_OBJECT. A key that appears
         * twice ends up with the value from its last occurrence.
         */
        private OnDeviceDownloadActionData parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            final OnDeviceDownloadActionData.Builder builder = new OnDeviceDownloadActionData.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each pass reads one token and stops when the loop condition rejects it. Tokens other
            // than field names are passed over by the check below.
            while (JsonValidator.isInsideObject(jsonParser.nextToken()))
            {
                if (JsonToken.FIELD_NAME != jsonParser.getCurrentToken())
                {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Moves onto the value token, so the null check and the sub-parsers see the value
                // rather than the field name.
                jsonParser.nextToken();

                final JsonToken token = jsonParser.getCurrentToken();

                try
                {
                    switch (fieldName)
                    {
                        case "reason":
                            builder.reason = (token == JsonToken.VALUE_NULL) ? null : this.stringTypeParser.parse(jsonParser);
                            break;

                        case "messages":
                            // The list parser starts on the array's first token. For example,
                            // "messages": [] goes to the list parser, while "messages": null goes
                            // straight to null.
                            builder.messages = (token == JsonToken.VALUE_NULL) ? null : this.messageListParser.parse(jsonParser);
                            break;

                        // Unknown fields are skipped, including any nested content
                        default:
                            // Skips the whole nested object or array under an unknown key, so its
                            // inner field names are never mistaken for fields of this object.
                            jsonParser.skipChildren();
                            break;
                    }
                }
                catch (final JsonContractException ex)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing OnDeviceDownloadActionData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new OnDeviceDownloadActionData(builder);
        }
    }

    /**
     * Mutable holder filled by the parsers; null fields become absent Optionals in the built
     * object.
     */
    public static class Builder
    {
        
        
        public String reason;
        public ImmutableList<Message> messages;

        
    }
}

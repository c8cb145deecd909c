/*
 * Holds one required event type, read from JSON under the name updateOnEvent. Its nested Parser
 * builds it either from a Jackson tree (JsonNode) or from a streaming JsonParser. Both paths fill
 * a Builder field by field, and a field whose value fails with JsonContractException is logged and
 * skipped. Both then check the required value and call the constructor, which rejects null a
 * second time. Each public parse method wraps its path in a begin/end trace pair from
 * ServiceTypesProxy.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.android.tools.r8.GeneratedOutlineSupport;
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

public class ActionConsequence {
    public final EventType updateOnEvent;

    public static class Parser extends JacksonJsonParserBase<ActionConsequence> {
        /**
         * Both paths use this parser to turn the updateOnEvent value into an EventType.
         */
        private final EnumParser<EventType> mEventTypeParser = new EnumParser<>(EventType.class);

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree path. A node that is not an object fails at once; otherwise fields are visited in
         * node order. Any name other than updateOnEvent is ignored, because the tree already holds
         * every value and nothing has to be consumed.
         */
        private ActionConsequence parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "ActionConsequence");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    // The hash test is only a quick pre-check and the equals call decides. A name
                    // whose hash collides still fails equals and reaches continue.
                    if (((fieldName.hashCode() == 1449255666 && fieldName.equals("updateOnEvent")) ? 0 : -1) != 0) {
                        continue;
                    } else if (!fieldNode.isNull()) {
                        EventType eventType = this.mEventTypeParser.parse(fieldNode);
                        builder.updateOnEvent = eventType;
                    } else {
                        builder.updateOnEvent = null;
                    }
                } catch (JsonContractException e) {
                    // The failure is reported through ServiceTypesProxy with a message built from
                    // the field name, and the loop moves on. A bad updateOnEvent therefore leaves
                    // the builder field null.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(fieldName, " failed to parse when parsing ActionConsequence so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Required-field check before construction. The constructor repeats the check with
            // Guava's checkNotNull, which throws NullPointerException on null.
            JsonParsingUtils.checkNotNull(builder.updateOnEvent, this, "updateOnEvent");
            return new ActionConsequence(builder, null);
        }

        public ActionConsequence parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace even when parsing throws, so each beginTrace here
            // is paired with an endTrace.
            Object beginTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ActionConsequence:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(beginTrace);
            }
        }

        public ActionConsequence parse(JsonNode jsonNode) throws IOException, JsonContractException {
            // Same begin/finally-end pattern as the streaming overload, under its own trace name.
            Object beginTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ActionConsequence:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(beginTrace);
            }
        }

        /**
         * Streaming path. The parser must already sit on START_OBJECT when this is called. The
         * loop reads tokens until isInsideObject reports false, then validates and builds.
         */
        private ActionConsequence parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                if (JsonValidator.isInsideObject(nextToken)) {
                    if (nextToken == JsonToken.FIELD_NAME) {
                        String currentName = jsonParser.getCurrentName();
                        // Moves from the field name to the first token of its value. The null test
                        // and the EventType parser both read from this position.
                        jsonParser.nextToken();
                        JsonToken currentToken = jsonParser.getCurrentToken();
                        try {
                            if (((currentName.hashCode() == 1449255666 && currentName.equals("updateOnEvent")) ? 0 : -1) != 0) {
                                // For an unknown name the whole value, including any nested object
                                // or array, must be consumed, or the next turn of the loop would
                                // read inside it. For a scalar value skipChildren does nothing.
                                jsonParser.skipChildren();
                            } else if (currentToken != JsonToken.VALUE_NULL) {
                                EventType eventType = this.mEventTypeParser.parse(jsonParser);
                                builder.updateOnEvent = eventType;
                            } else {
                                builder.updateOnEvent = null;
                            }
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing ActionConsequence so we may drop this from the response (if field was required). Will try to continue parsing."));
                        }
                    }
                } else {
                    // Reached at the token that ends the object. If updateOnEvent appears twice,
                    // the builder holds the last value that parsed without an exception.
                    JsonParsingUtils.checkNotNull(builder.updateOnEvent, this, "updateOnEvent");
                    return new ActionConsequence(builder, null);
                }
            }
        }
    }

    public static class Builder {
        public EventType updateOnEvent;
    }

    /**
     * The Void parameter can only be null, and both parse paths pass null.
     */
    public ActionConsequence(Builder builder, Void unused) {
        this.updateOnEvent = (EventType) Preconditions.checkNotNull(builder.updateOnEvent, "Unexpected null field: updateOnEvent");
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ActionConsequence)) {
            return false;
        }
        return Objects.equal(this.updateOnEvent, ((ActionConsequence) obj).updateOnEvent);
    }

    public int hashCode() {
        // Arrays.hashCode over one element gives 31 plus that element's hash. This stays
        // consistent with equals, which compares the same single field.
        return Arrays.hashCode(new Object[]{this.updateOnEvent});
    }

    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("updateOnEvent", this.updateOnEvent);
        return stringHelper.toString();
    }
}

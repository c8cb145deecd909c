/*
 * Represents what follows from applying an action, which here is a single required event type to
 * update on. Parser builds it from JSON either by streaming tokens or from an already parsed tree.
 * Both paths fill a Builder field by field, log and skip a field whose value breaks the contract,
 * and then run the required-field check before the constructor, which itself rejects a null
 * updateOnEvent. Each public parse wraps its work in a trace begun and ended through the
 * ServiceTypesProxy singleton.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
 * The resulting consequence for the application of an action.
 */
public class ActionConsequence {

    public final EventType updateOnEvent;

    private ActionConsequence(final Builder builder) {
        this.updateOnEvent = Preconditions.checkNotNull(builder.updateOnEvent, "Unexpected null field: updateOnEvent");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ActionConsequence)) {
            return false;
        }
        final ActionConsequence other = (ActionConsequence) obj;
        return Objects.equal(updateOnEvent, other.updateOnEvent);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {updateOnEvent});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("updateOnEvent", updateOnEvent)
                .toString();
    }

    public static class Builder {
        public EventType updateOnEvent;
    }

    public static class Parser extends JacksonJsonParserBase<ActionConsequence> {

        /**
         * Turns the updateOnEvent value into an EventType; it is created once per Parser and
         * reused for every parse.
         */
        private final EnumParser<EventType> mEventTypeParser =
                new EnumParser<>(EventType.class);

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public ActionConsequence parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends this trace even when parseInternal throws, so every begin has
            // a matching end.
            final Object traceMarker = proxy.beginTrace("ActionConsequence:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceMarker);
            }
        }

        @Override
        public ActionConsequence parse(final JsonNode jp) throws IOException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceMarker = proxy.beginTrace("ActionConsequence:ParseTree");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceMarker);
            }
        }

        private ActionConsequence parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The parser must already sit on the object's opening brace; the caller, not this
            // method, advances onto it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {

                // Only field names drive the loop; any other token here is passed over.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves onto the value so its token can be tested for null before a sub-parser
                // reads it.
                jp.nextToken();
                final JsonToken token = jp.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "updateOnEvent":
                            builder.updateOnEvent = (token == JsonToken.VALUE_NULL) ? null : mEventTypeParser.parse(jp);
                            break;
                        default:
                            // Unknown fields are skipped whole: for
                            // {"extra":{"updateOnEvent":"x"}}, skipChildren jumps past the nested
                            // object, so its inner updateOnEvent is never read as this object's
                            // field.
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // A bad field is logged, not rethrown, and the loop goes on; a failed
                    // updateOnEvent stays null and is caught by the check after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ActionConsequence so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.updateOnEvent, this, "updateOnEvent");

            return new ActionConsequence(builder);
        }

        private ActionConsequence parseInternal(final JsonNode jp) throws IOException, JsonContractException {

            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(jp, "ActionConsequence");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = jp.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The name comes from fieldNames, so the node exists; only an explicit JSON null
                // takes the null branch.
                final JsonNode node = jp.get(fieldName);
                try {
                    // No default case is needed here: other fields are simply ignored, since the
                    // tree has already been read.
                    switch(fieldName) {
                        case "updateOnEvent":
                            builder.updateOnEvent = (node.isNull()) ? null : mEventTypeParser.parse(node);
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ActionConsequence so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.updateOnEvent, this, "updateOnEvent");

            return new ActionConsequence(builder);
        }
    }
}

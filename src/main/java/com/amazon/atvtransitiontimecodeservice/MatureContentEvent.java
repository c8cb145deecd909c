/*
 * Holds one mature-content event as three optional parts, a timecode, an action and event data,
 * and builds it from JSON through the nested Parser. Each public parse call opens a trace and
 * hands off to a parseInternal overload: one walks a tree node, the other steps through a
 * streaming token parser. Both fill a mutable Builder field by field and then construct the
 * immutable event from it. A field that is missing, JSON null or fails its own sub-parser stays
 * null in the Builder and becomes absent in the event, so one bad field alone does not stop the
 * parse.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.atvtransitiontimecodeservice.types.ActionToPerform;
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable value whose fields are all Optional, so callers test presence instead of checking for
 * null.
 */
public class MatureContentEvent {

    public final Optional<EventTimecode> when;

    public final Optional<ActionToPerform> action;

    public final Optional<EventData> data;

    /**
     * Reads each Builder field once and wraps it with Optional.fromNullable, turning null into
     * absent; the Builder is not stored, so later changes to it do not reach this event.
     */
    public MatureContentEvent(final Builder builder) {
        this.when = Optional.fromNullable(builder.when);
        this.action = Optional.fromNullable(builder.action);
        this.data = Optional.fromNullable(builder.data);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof MatureContentEvent)) {
            return false;
        }

        final MatureContentEvent other = (MatureContentEvent)obj;
        // Absent equals absent and present values compare by their own equals; hashCode below uses
        // the same three fields, so the two agree.
        return Objects.equal(when, other.when)
                && Objects.equal(action, other.action)
                && Objects.equal(data, other.data);    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {when, action, data});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("when", when);
        stringHelper.add("action", action);
        stringHelper.add("data", data);
        return stringHelper.toString();
    }

    /**
     * Mutable scratch holder filled by the parser; fields start null, and any still null at
     * construction become absent.
     */
    public static class Builder {

        public EventTimecode when;

        public ActionToPerform action;

        public EventData data;
    }

    /**
     * Creates one sub-parser per field in its constructor and reuses them for every event it
     * parses.
     */
    public static class Parser extends JacksonJsonParserBase<MatureContentEvent> {

        private final EventTimecode.Parser mEventTimecodeParser;
        private final EnumParser<ActionToPerform> mActionToPerformParser;
        private final EventData.Parser mEventDataParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mEventTimecodeParser = new EventTimecode.Parser(mapper);
            mActionToPerformParser = new EnumParser<>(ActionToPerform.class);
            mEventDataParser = new EventData.Parser(mapper);
        }

        @Override
        public MatureContentEvent parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            Object traceData = proxy.beginTrace("MatureContentEvent:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceData);
            }
        }

        @Override
        public MatureContentEvent parse(final JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceData = proxy.beginTrace("MatureContentEvent:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceData);
            }

        }

        private MatureContentEvent parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // Checks that the root is a JSON object before any Builder is made or any field is
            // read.
            JsonParsingUtils.throwIfNotObject(rootNode, "MatureContentEvent");

            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = rootNode.fieldNames();
            // Field names are matched exactly; names not listed fall to the default branch and are
            // ignored.
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode subNode = rootNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "when":
                            // A JSON null is stored as null rather than handed to the sub-parser,
                            // which leaves when absent in the built event.
                            builder.when = subNode.isNull() ? null : mEventTimecodeParser.parse(subNode);
                            break;
                        case "action":
                            builder.action = subNode.isNull() ? null : mActionToPerformParser.parse(subNode);
                            break;
                        case "data":
                            builder.data = subNode.isNull() ? null : mEventDataParser.parse(subNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing MatureContentEvent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            return new MatureContentEvent(builder);
        }

        private MatureContentEvent parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The streaming parser must already sit on the opening token of the object when this
            // is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each pass advances one token; the loop stops once the token is no longer inside this
            // object.
            while (JsonValidator.isInsideObject(jp.nextToken())) {

                final JsonToken token = jp.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so the null test sees the value's
                // token and the sub-parser starts on the value.
                jp.nextToken();
                final JsonToken subToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "when":
                            // A field that appears twice is parsed twice, and the later value
                            // overwrites the earlier one.
                            builder.when = subToken == JsonToken.VALUE_NULL ? null : mEventTimecodeParser.parse(jp);
                            break;
                        case "action":
                            builder.action = subToken == JsonToken.VALUE_NULL ? null : mActionToPerformParser.parse(jp);
                            break;
                        case "data":
                            builder.data = subToken == JsonToken.VALUE_NULL ? null : mEventDataParser.parse(jp);
                            break;
                        default:
                            // Unknown fields are stepped over with skipChildren, so a nested
                            // object or array is passed whole and its inner names are not read as
                            // this event's fields; on a scalar it does nothing.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing MatureContentEvent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new MatureContentEvent(builder);
        }
    }
}

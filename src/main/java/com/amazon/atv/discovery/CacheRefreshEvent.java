/*
 * Holds one parsed cache refresh event (an enum event type, optional string qualifiers and an enum
 * update policy) and reads it from JSON token by token or from a tree. Each public parse wraps the
 * matching parseInternal in a ServiceTypesProxy trace that is closed in a finally block. Both
 * parseInternal variants fill a mutable Builder per field, log and skip a field whose nested parse
 * throws JsonContractException, check that eventType and updatePolicy were set, and hand the
 * Builder to the private constructor. CacheControlPolicy.Parser reads lists of these events
 * through this Parser.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * An event that refreshes a cached response.
 */
public class CacheRefreshEvent {
    /**
     * Type of the event.
     * Required.
     */
    public final EventType eventType;
    /**
     * Qualifiers of the event.
     * Omittable.
     */
    public final Optional<ImmutableList<String>> qualifiers;
    /**
     * Policy for updating the response on this event.
     * Required.
     */
    public final UpdatePolicyType updatePolicy;

    /**
     * Guava's checkNotNull throws NullPointerException if eventType or updatePolicy is still null.
     * A null qualifiers list becomes Optional.absent().
     */
    private CacheRefreshEvent(final Builder builder) {
        eventType = Preconditions.checkNotNull(builder.eventType, "Unexpected null field: eventType");
        qualifiers = Optional.fromNullable(builder.qualifiers);
        updatePolicy = Preconditions.checkNotNull(builder.updatePolicy, "Unexpected null field: updatePolicy");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CacheRefreshEvent)) {
            return false;
        }
        final CacheRefreshEvent localrhs = (CacheRefreshEvent) obj;
        // Compares the same three fields that hashCode hashes, so equal events share a hash code.
        // An absent qualifiers list equals only another absent one.
        return Objects.equal(eventType, localrhs.eventType)
                && Objects.equal(qualifiers, localrhs.qualifiers)
                && Objects.equal(updatePolicy, localrhs.updatePolicy);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{eventType, qualifiers, updatePolicy});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("eventType", eventType);
        helper.add("qualifiers", qualifiers);
        helper.add("updatePolicy", updatePolicy);
        return helper.toString();
    }

    /**
     * Mutable holder filled by the parser. Every field starts as null, so a field missing from the
     * JSON stays null.
     */
    public static class Builder {
        public EventType eventType;
        public ImmutableList<String> qualifiers;
        public UpdatePolicyType updatePolicy;
    }

    /**
     * Both enum parsers are built from the enum classes, and the list parser wraps the shared
     * string parser instance. All three are reused on every call.
     */
    public static class Parser extends JacksonJsonParserBase<CacheRefreshEvent> {
        private final EnumParser<UpdatePolicyType> mUpdatePolicyTypeParser;
        private final ListParser<String> mStringListParser;
        private final EnumParser<EventType> mEventTypeParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mUpdatePolicyTypeParser = new EnumParser<UpdatePolicyType>(UpdatePolicyType.class);
            // Reads qualifiers as a JSON array of strings.
            mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mEventTypeParser = new EnumParser<EventType>(EventType.class);
        }

        @Override
        public CacheRefreshEvent parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace in the finally block closes this trace even when parseInternal throws.
            Object parseTrace = serviceTypesProxy.beginTrace("CacheRefreshEvent:Parse");

            try {
                return this.parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(parseTrace);
            }
        }

        @Override
        public CacheRefreshEvent parse(final JsonNode dataNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object parseTrace = serviceTypesProxy.beginTrace("CacheRefreshEvent:ParseTree");

            try {
                return this.parseInternal(dataNode);
            } finally {
                serviceTypesProxy.endTrace(parseTrace);
            }
        }

        private CacheRefreshEvent parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final CacheRefreshEvent.Builder builder = new CacheRefreshEvent.Builder();

            // should already be at the object level
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // The caller must leave the parser on START_OBJECT. Tokens that are not field names
            // are skipped. After a value is consumed, the next nextToken moves to the following
            // field name or to the object's end. A field repeated in the JSON overwrites the
            // earlier value.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                String fieldName = parser.getCurrentName();

                // Advance parser to cursor will be at the field value.
                parser.nextToken();

                // The cursor now sits on the value. An explicit JSON null is stored as null
                // without calling a nested parser.
                JsonToken currentToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "eventType":
                            // If the enum parser throws JsonContractException, the catch below
                            // logs it and eventType stays null, so the required-field check after
                            // the loop sees it missing.
                            builder.eventType = (currentToken == JsonToken.VALUE_NULL) ? null : mEventTypeParser.parse(parser);
                            break;
                        case "qualifiers":
                            builder.qualifiers = (currentToken == JsonToken.VALUE_NULL) ? null : mStringListParser.parse(parser);
                            break;
                        case "updatePolicy":
                            builder.updatePolicy = (currentToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mUpdatePolicyTypeParser.parse(parser);
                            break;
                        default:
                            // skipChildren steps over an unknown nested object or array as a whole
                            // and leaves a scalar as it is, keeping the loop aligned on field
                            // names.
                            parser.skipChildren(); // unknown field
                    }
                } catch (JsonContractException e) {
                    // Logging instead of rethrowing lets the other fields still parse. Example: a
                    // bad qualifiers value is logged and qualifiers stays null, which the
                    // constructor turns into Optional.absent().
                    ServiceTypesProxy.SingletonHolder
                            .INSTANCE
                            .exception(e, fieldName + " failed to parse when parsing CacheRefreshEvent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs only after all fields are read, so eventType and updatePolicy may appear in any
            // order. qualifiers is not checked because it may be omitted.
            JsonParsingUtils.checkNotNull(builder.eventType, this, "eventType");
            JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");

            return new CacheRefreshEvent(builder);
        }

        private CacheRefreshEvent parseInternal(final JsonNode dataNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before the builder is filled.
            JsonParsingUtils.throwIfNotObject(dataNode, "CacheRefreshEvent");

            final CacheRefreshEvent.Builder builder = new CacheRefreshEvent.Builder();

            // A field name without a matching case falls through the switch with no effect, so
            // unknown fields are ignored, as skipChildren ignores them in the streaming variant.
            for(Iterator<String> fieldName = dataNode.fieldNames(); fieldName.hasNext(); ) {
                String field = fieldName.next();
                JsonNode subNode = dataNode.get(field);

                try {
                    switch (field) {
                        case "eventType":
                            // subNode.isNull() is true for an explicit JSON null, mirroring the
                            // VALUE_NULL test in the streaming variant.
                            builder.eventType = (subNode.isNull()) ? null : mEventTypeParser.parse(subNode);
                            break;
                        case "qualifiers":
                            builder.qualifiers = (subNode.isNull()) ? null : mStringListParser.parse(subNode);
                            break;
                        case "updatePolicy":
                            builder.updatePolicy = (subNode.isNull()) ? null : mUpdatePolicyTypeParser.parse(subNode);
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing CacheRefreshEvent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.eventType, this, "eventType");
            JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");

            return new CacheRefreshEvent(builder);
        }
    }
}

/*
 * Carries a time window and a count of upcoming airings as primitive values and reads them from
 * JSON. Parser offers a streaming JsonParser path and a JsonNode tree path, and each public parse
 * wraps its parseInternal in a trace on the ServiceTypesProxy singleton. Both paths fill a mutable
 * Builder and treat a null for any of the three fields as a contract error that is logged rather
 * than thrown. They then pass startTime and endTime to JsonParsingUtils.checkNotNull before
 * building. Because the fields are primitives, a field that is missing, null or rejected as a
 * contract error keeps its Builder default of zero.
 */
package com.amazon.atv.schedule.distribution;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * POJO that represents com.amazon.atv.schedule.distribution#AiringsRequest.
 */
public class AiringsRequest {
    /**
     * Window bounds as read from JSON; zero when the field was absent or rejected.
     */
    public final long startTime;
    public final long endTime;
    /**
     * Zero when missing, null or rejected, since the builder's int default is kept.
     */
    public final int numberOfUpcomingAirings;

    public AiringsRequest(Builder builder) {
        startTime = builder.startTime;
        endTime = builder.endTime;
        numberOfUpcomingAirings = builder.numberOfUpcomingAirings;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof AiringsRequest))
            return false;
        final AiringsRequest that = (AiringsRequest) other;
        // Objects.equal boxes each primitive, so this gives the same result as comparing the long
        // and int values with ==.
        return
            Objects.equal(this.startTime, that.startTime) &&
            Objects.equal(this.endTime, that.endTime) &&
            Objects.equal(this.numberOfUpcomingAirings, that.numberOfUpcomingAirings);
    }
    @Override
    public int hashCode() {
        // Boxes the three primitives into an array so the hash covers exactly the fields equals
        // compares.
        return Arrays.hashCode(
            new Object[] {
                startTime, endTime, numberOfUpcomingAirings
            }
        );
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("startTime", startTime);
        helper.add("endTime", endTime);
        helper.add("numberOfUpcomingAirings", numberOfUpcomingAirings);
        return helper.toString();
    }

    /**
     * Primitive fields start at zero, and the built request carries that zero for any field the
     * JSON does not set.
     */
    public static class Builder {
        public long startTime;
        public long endTime;
        public int numberOfUpcomingAirings;
    }

    /**
     * Parser for {@link AiringsRequest}s.
     */
    public static class Parser extends JacksonJsonParserBase<AiringsRequest> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public AiringsRequest parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace on both normal return and exception.
            final Object trace = proxy.beginTrace("AiringsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private AiringsRequest parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final AiringsRequest.Builder builder = new Builder();
            // Precondition: the parser must already sit on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldname = parser.getCurrentName();
                    // Advances from the field name to its value so the null test below looks at
                    // the value.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try {
                        switch (fieldname) {
                            case "startTime": {
                                // A JSON null cannot be stored in a long, so it becomes a contract
                                // error; the catch below logs it and startTime keeps 0, e.g.
                                // {"startTime":null,"endTime":5} builds startTime 0, endTime 5,
                                // numberOfUpcomingAirings 0.
                                if (token == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field startTime can't be null");
                                // The break sits inside the braces, ending the switch right after
                                // the assignment.
                                builder.startTime = SimpleParsers.parsePrimitiveLong(parser); break;
                            }
                            case "endTime": {
                                if (token == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field endTime can't be null");
                                builder.endTime = SimpleParsers.parsePrimitiveLong(parser); break;
                            }
                            case "numberOfUpcomingAirings": {
                                if (token == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field numberOfUpcomingAirings can't be null");
                                builder.numberOfUpcomingAirings = SimpleParsers.parsePrimitiveInt(parser); break;
                            }
                            // Unknown fields are skipped whole, including nested objects or
                            // arrays, so the loop resumes at the next field name.
                            default: parser.skipChildren();
                        }
                    } catch (JsonContractException cex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(cex, String.format(
                            "%s failed to parse when parsing AiringsRequest so we may drop this from the response (if field was required). Will try to continue parsing.", fieldname));
                    }
                }
            }
            // Runs after the loop, on whatever values the builder holds once every field has been
            // read.
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
            JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");
            return new AiringsRequest(builder);
        }

        @Override
        public AiringsRequest parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path has its own trace name, separate from the streaming path's.
            final Object trace = proxy.beginTrace("AiringsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private AiringsRequest parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Refuses a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "AiringsRequest");
            final AiringsRequest.Builder builder = new Builder();
            final Iterator<String> itr = node.fieldNames();
            while (itr.hasNext()) {
                final String fieldname = itr.next();
                // Looks up each member by the name the iterator yields, in the node's own field
                // order.
                final JsonNode member = node.get(fieldname);
                try {
                    switch (fieldname) {
                        case "startTime": {
                            // Same null rule as the streaming path, so both paths agree on input
                            // such as {"endTime":null}.
                            if (member.isNull()) throw new JsonContractException("primitive field startTime can't be null");
                            builder.startTime = SimpleParsers.parsePrimitiveLong(member); break;
                        }
                        case "endTime": {
                            if (member.isNull()) throw new JsonContractException("primitive field endTime can't be null");
                            builder.endTime = SimpleParsers.parsePrimitiveLong(member); break;
                        }
                        case "numberOfUpcomingAirings": {
                            if (member.isNull()) throw new JsonContractException("primitive field numberOfUpcomingAirings can't be null");
                            builder.numberOfUpcomingAirings = SimpleParsers.parsePrimitiveInt(member); break;
                        }
                        // Unknown members are ignored; a built tree needs no skipping.
                        default:
                    }
                } catch (JsonContractException cex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(cex, String.format(
                        "%s failed to parse when parsing AiringsRequest so we may drop this from the response (if field was required). Will try to continue parsing.", fieldname));
                }
            }
            // Same post-loop checks as the streaming path, run after all members have been
            // visited.
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
            JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");
            return new AiringsRequest(builder);
        }
    }
}

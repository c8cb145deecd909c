/*
 * Reads a JSON object into an optional list of LinearAiring entries and an optional LinearStation,
 * and keeps them as an immutable value. The nested Parser accepts either a Jackson JsonNode tree
 * or a streaming JsonParser. Both paths fill a mutable Builder one field at a time, handing the
 * list and the station to their own sub-parsers, and then pass the Builder to the constructor. The
 * constructor wraps each Builder field with Optional.fromNullable, so a missing field, a JSON null
 * and a field whose parse failed all end up absent. Each public parse method wraps its work in a
 * trace opened and closed through ServiceTypesProxy's singleton.
 */
package com.amazon.atv.schedule.distribution;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

/**
 * Both fields are final and are read from the Builder once, so reassigning Builder fields after
 * construction leaves an existing instance unchanged.
 */
public class LinearStationAirings {

    public final Optional<ImmutableList<LinearAiring>> linearAirings;
    public final Optional<LinearStation> station;

    /**
     * A null Builder field becomes Optional.absent(), and a non-null one becomes Optional.of that
     * value, so neither public field is ever null.
     */
    public LinearStationAirings(final Builder builder) {
        this.linearAirings = Optional.fromNullable(builder.linearAirings);
        this.station = Optional.fromNullable(builder.station);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinearStationAirings)) {
            return false;
        }

        final LinearStationAirings data = (LinearStationAirings)o;
        // Optional equality compares the wrapped values, so two instances built from empty
        // Builders are equal.
        return Objects.equal(linearAirings, data.linearAirings)
            && Objects.equal(station, data.station);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances produce equal hash
        // codes.
        return Arrays.hashCode(new Object[] { linearAirings, station });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this)
            .add("linearAirings", linearAirings)
            .add("station", station);
        return sb.toString();
    }

    /**
     * Public mutable holder that the Parser fills. A field that is never assigned stays null and
     * later reads as absent.
     */
    public static class Builder {

        public ImmutableList<LinearAiring> linearAirings;
        public LinearStation station;

    }

    public static class Parser extends JacksonJsonParserBase<LinearStationAirings> {

        /**
         * Created once per Parser around a LinearAiring.Parser that shares this mapper. It is
         * reused for every linearAirings value this Parser reads.
         */
        private final ListParser<LinearAiring> mLinearAiringListParser;
        private final LinearStation.Parser mLinearStationParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mLinearAiringListParser = ListParser.newParser(new LinearAiring.Parser(mapper));
            this.mLinearStationParser = new LinearStation.Parser(mapper);
        }

        /**
         * Fails with throwIfNotObject on a tree that is not an object. Field names not listed in
         * the switch fall through without a default case and are ignored, because a tree needs no
         * skipping.
         */
        private LinearStationAirings parseInternal(final JsonNode jsonTree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonTree, "LinearStationAirings");
            final Builder builder = new Builder();
            for (final Iterator<String> iterator = jsonTree.fieldNames(); iterator.hasNext();) {
                final String name = iterator.next();
                final JsonNode jsonNode = jsonTree.get(name);
                try {
                    switch (name) {
                        case "linearAirings":
                            // A JSON null is stored as null rather than being passed to the list
                            // parser, so it reads as absent.
                            builder.linearAirings = jsonNode.isNull() ? null : mLinearAiringListParser.parse(jsonNode);
                            break;
                        case "station":
                            builder.station = jsonNode.isNull() ? null : mLinearStationParser.parse(jsonNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name
                        + " failed to parse when parsing LinearStationAirings"
                        + " so we may drop this from the response (if field was required). Will try to continue"
                        + " parsing.");
                }
            }
            return new LinearStationAirings(builder);
        }

        @Override
        public LinearStationAirings parse(final JsonParser jp) throws IOException, JsonParseException,
                                                                      JsonContractException {
            // The trace token is handed back in the finally block, so the trace is closed whether
            // parseInternal returns or throws.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LinearStationAirings:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public LinearStationAirings parse(final JsonNode jsonTree) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LinearStationAirings:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Precondition: the stream must already be on this object's START_OBJECT token, which
         * checkEqual enforces. The caller advances to that token first.
         */
        private LinearStationAirings parseInternal(final JsonParser jp) throws IOException, JsonParseException,
                                                                              JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken event = jp.nextToken(); JsonValidator.isInsideObject(event); event = jp.nextToken()) {
                switch (event) {
                    case FIELD_NAME:
                        final String name = jp.getCurrentName();
                        // Moves from the field name to its value, so valueToken and the
                        // sub-parsers see the value's first token, for example START_ARRAY for
                        // linearAirings.
                        jp.nextToken();
                        final JsonToken valueToken = jp.getCurrentToken();
                        try {
                            switch (name) {
                                case "linearAirings":
                                    // If the same name appears twice, the later occurrence
                                    // overwrites the earlier one.
                                    builder.linearAirings =
                                        valueToken == JsonToken.VALUE_NULL ? null : mLinearAiringListParser.parse(jp);
                                    break;
                                case "station":
                                    builder.station =
                                        valueToken == JsonToken.VALUE_NULL ? null : mLinearStationParser.parse(jp);
                                    break;
                                default:
                                    // Consumes the whole nested object or array of an unknown
                                    // field, so its inner FIELD_NAME tokens are not read as fields
                                    // of this object. On a scalar value it does nothing.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name
                                                                 + " failed to parse when parsing"
                                                                 + " LinearStationAirings so we may drop this from"
                                                                 + " the response (if field was required). Will try to"
                                                                 + " continue parsing.");
                        }
                        break;
                }
            }

            return new LinearStationAirings(builder);
        }
    }
}

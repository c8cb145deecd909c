/*
 * Turns a JSON object into an immutable response for one channel's schedule. The response holds
 * the inherited expiry and now timestamps and an optional list of channel schedules. Parser has
 * two entry paths: a streamed JsonParser and an already-built JsonNode tree. Each public parse
 * wraps a private parseInternal in a begin/end trace pair, and each parseInternal fills a mutable
 * Builder key by key before passing it to the constructor. A field that fails its contract check
 * is reported to the ServiceTypesProxy singleton and left unset, and parsing goes on with the
 * remaining keys.
 */
package com.amazon.atv.schedule;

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
import java.util.Iterator;

/**
 * Wrapper for when a client calls getScheduleForChannel. The wrapper holds the scheduled program
 * for a particular channel
 */
public class GetScheduleForChannelResponse extends ScheduleResponse {
    /**
     * Absent when the JSON had no result key, had an explicit null, or had a result whose list
     * failed to parse; present otherwise.
     */
    public final Optional<ImmutableList<ChannelSchedule>> result;

    public static class Parser extends JacksonJsonParserBase<GetScheduleForChannelResponse>
    {
        /**
         * Built once per Parser from the same ObjectMapper and reused on every parse call, one
         * ChannelSchedule.Parser for each array element.
         */
        private final ListParser<ChannelSchedule> mChannelScheduleListParser;
        /**
         * Shared singleton used for both timestamp keys, expiry and now.
         */
        private final SimpleParsers.DateParser mTimestampParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            mChannelScheduleListParser = ListParser.newParser(new ChannelSchedule.Parser(mapper));
            mTimestampParser = SimpleParsers.DateParser.INSTANCE;
        }

        private GetScheduleForChannelResponse parseInternal(final JsonNode node)
        throws IOException, JsonContractException
        {
            // Rejects a non-object root before any key is read; the label names this type for the
            // error.
            JsonParsingUtils.throwIfNotObject(node, "GetScheduleForChannelResponse");

            final Builder builder = new Builder();
            // Tree path: keys with no matching case fall through the switch untouched, so nothing
            // has to be skipped as on the streaming path.
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                JsonNode property = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "expiry": {
                            // An explicit JSON null is stored as null without calling the value
                            // parser; expiry and now are fields the Builder inherits from the
                            // parent builder.
                            builder.expiry = property.isNull() ? null : mTimestampParser.parse(property);
                            break;
                        }
                        case "now": {
                            builder.now = property.isNull() ? null : mTimestampParser.parse(property);
                            break;
                        }
                        case "result": {
                            builder.result = property.isNull() ? null : mChannelScheduleListParser.parse(property);
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    // Only JsonContractException is caught here; the field keeps its earlier
                    // value, which is null unless a previous key set it, and the loop moves on.
                    // IOException still propagates to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, fieldName + " failed to parse when parsing GetScheduleForChannelResponse "
                                    + "so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                }
            }

            return new GetScheduleForChannelResponse(builder);
        }

        @Override
        public GetScheduleForChannelResponse parse(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token from beginTrace must be handed back to endTrace; the finally block closes
            // it even when parsing throws. The label Parse marks the streaming path and ParseTree
            // the tree path.
            final Object traceObject = proxy.beginTrace("GetScheduleForChannelResponse:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        @Override
        public GetScheduleForChannelResponse parse(final JsonNode node)
        throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = proxy.beginTrace("GetScheduleForChannelResponse:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        private GetScheduleForChannelResponse parseInternal(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the caller has already placed the parser on this object's START_OBJECT
            // token; the loop starts by stepping past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Advances one token per turn and stops once isInsideObject rejects the token. Tokens
            // that are not field names are stepped over by the check below.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value, so the null check and the value
                // parsers see the value token.
                parser.nextToken();
                final JsonToken nextToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "expiry": {
                            // On the streaming path a repeated key overwrites the value read for
                            // its earlier occurrence.
                            builder.expiry = nextToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(parser);
                            break;
                        }
                        case "now": {
                            builder.now = nextToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(parser);
                            break;
                        }
                        case "result": {
                            builder.result = nextToken == JsonToken.VALUE_NULL ? null : mChannelScheduleListParser.parse(parser);
                            break;
                        }
                        default: {
                            // Unknown key: skipChildren jumps over a nested object or array to its
                            // closing token and does nothing for a scalar, so the next nextToken
                            // lands on the following field name.
                            parser.skipChildren();
                        }
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, fieldName + " failed to parse when parsing GetScheduleForChannelResponse "
                                    + "so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                }
            }

            return new GetScheduleForChannelResponse(builder);
        }
    }

    /**
     * Adds result to the inherited expiry and now fields. All are public and mutable, filled by
     * the parser and read once by the constructor.
     */
    public static class Builder extends ScheduleResponse.Builder {
        public ImmutableList<ChannelSchedule> result;
    }

    public GetScheduleForChannelResponse(final Builder builder) {
        super(builder);
        
        // A null builder.result becomes Optional.absent(), so callers test presence instead of
        // null.
        this.result = Optional.fromNullable(builder.result);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Only result is listed; this method adds none of the inherited fields.
        helper.add("result", result);
        return helper.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetScheduleForChannelResponse)) {
            return false;
        }

        final GetScheduleForChannelResponse rhs = (GetScheduleForChannelResponse) obj;
        // Both equality and hashCode fold in the parent's state, which keeps the two consistent.
        return super.equals(rhs)
                && Objects.equal(this.result, rhs.result);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), result);
    }
}

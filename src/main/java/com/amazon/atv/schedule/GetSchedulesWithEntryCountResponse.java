/*
 * Reads a JSON object holding a list of channel schedules into an immutable response whose only
 * field, result, is optional. Parser accepts a streamed JsonParser or a JsonNode tree, wraps each
 * in a begin/end trace, and fills a Builder before constructing. Only the result key is read:
 * other keys are ignored on the tree path and skipped on the streaming path. A contract failure on
 * result is logged through the ServiceTypesProxy singleton and leaves the response without a
 * result rather than failing the parse.
 */
package com.amazon.atv.schedule;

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
import java.util.Iterator;

/**
 * Wrapper for when a client gets the schedules of multiple channels
 */
public class GetSchedulesWithEntryCountResponse {
    
    public static class Parser extends JacksonJsonParserBase<GetSchedulesWithEntryCountResponse>
    {
        /**
         * Created once per Parser with the same ObjectMapper and reused for every call; each array
         * element goes through a ChannelSchedule.Parser.
         */
        private final ListParser<ChannelSchedule> mChannelScheduleListParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            mChannelScheduleListParser = ListParser.newParser(new ChannelSchedule.Parser(mapper));
        }

        private GetSchedulesWithEntryCountResponse parseInternal(final JsonNode node)
        throws IOException, JsonContractException
        {
            // The root must be a JSON object; anything else is rejected before the builder is
            // used.
            JsonParsingUtils.throwIfNotObject(node, "GetSchedulesWithEntryCountResponse");

            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                JsonNode property = node.get(fieldName);

                try {
                    switch (fieldName) {
                        // An explicit null and a missing key both end as Optional.absent(); any
                        // other value goes through the list parser.
                        case "result": {
                            builder.result = property.isNull() ? null : mChannelScheduleListParser.parse(property);
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    // Swallows only JsonContractException, so a bad result list yields a response
                    // with result absent; IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, fieldName + " failed to parse when parsing GetSchedulesWithEntryCountResponse "
                                    + "so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                }
            }

            return new GetSchedulesWithEntryCountResponse(builder);
        }

        @Override
        public GetSchedulesWithEntryCountResponse parse(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // beginTrace's token is passed back to endTrace in finally, so the trace closes even
            // on an exception.
            final Object traceObject = proxy.beginTrace("GetSchedulesWithEntryCountResponse:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        @Override
        public GetSchedulesWithEntryCountResponse parse(final JsonNode node)
        throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = proxy.beginTrace("GetSchedulesWithEntryCountResponse:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        private GetSchedulesWithEntryCountResponse parseInternal(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the caller must have positioned the parser on START_OBJECT; the first
            // nextToken then moves inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Walks token by token until isInsideObject rejects one, acting only on field-name
            // tokens.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves onto the value token so the VALUE_NULL test and the list parser start at
                // the value.
                parser.nextToken();
                final JsonToken nextToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "result": {
                            builder.result = nextToken == JsonToken.VALUE_NULL ? null : mChannelScheduleListParser.parse(parser);
                            break;
                        }
                        default: {
                            // Any key but result is skipped: skipChildren passes a nested object
                            // or array whole and is a no-op on a scalar value.
                            parser.skipChildren();
                        }
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, fieldName + " failed to parse when parsing GetSchedulesWithEntryCountResponse "
                                    + "so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                }
            }

            return new GetSchedulesWithEntryCountResponse(builder);
        }
    }

    /**
     * Mutable staging holder for the parser; result may stay null.
     */
    public static class Builder {
        public ImmutableList<ChannelSchedule> result;
    }

    public final Optional<ImmutableList<ChannelSchedule>> result;

    /**
     * No field is required: an input of {} yields a response whose result is absent.
     */
    public GetSchedulesWithEntryCountResponse(final Builder builder) {
        
        this.result = Optional.fromNullable(builder.result);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("result", result);
        return helper.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetSchedulesWithEntryCountResponse)) {
            return false;
        }

        final GetSchedulesWithEntryCountResponse rhs = (GetSchedulesWithEntryCountResponse) obj;
        // Equality rests on result alone, compared as Optional, so two responses without a result
        // are equal.
        return Objects.equal(this.result, rhs.result);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares.
        return Objects.hashCode(result);
    }
}

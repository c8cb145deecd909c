/*
 * Represents a request for a channel's restrictions over a time range: a channel identifier plus
 * start and end times in milliseconds after the epoch, added to the fields of
 * InternationalCustomerRequest. All three fields are required. The Parser reads them from a JSON
 * tree node or a streaming JsonParser into a Builder, runs JsonParsingUtils.checkNotNull on each,
 * and only then calls the private constructor, which checks them again with Guava Preconditions. A
 * field value that fails to parse is reported to ServiceTypesProxy and left null, so the problem
 * shows up at the required-field checks. equals and hashCode also take in the superclass's own
 * results.
 */
package com.amazon.atv.parentalcontrols;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/** <p>The request for retrieving linear restrictions.</p> */
public class GetLinearRestrictionsRequest extends InternationalCustomerRequest {
    /** The end time of the time range for which the restrictions are sought in milliseconds after the epoch. */
    public final Long endTime;
    /** The identifier for the channel for which the restrictions are sought. */
    public final String channelId;
    /** The start time of the time range for which the restrictions are sought in milliseconds after the epoch. */
    public final Long startTime;

    /**
     * super(builder) has to run first, as Java requires, and gets the same Builder so the
     * superclass can take its own fields from it. Each of the three fields here is then copied
     * into a local, null-checked and assigned.
     */
    private GetLinearRestrictionsRequest(final Builder builder) {
        super(builder);
        Long tmpendTime = builder.endTime;
        // Preconditions.checkNotNull throws NullPointerException with the given message. For
        // example, a builder with startTime unset fails with "Unexpected null field: startTime".
        // The checks run in the order endTime, channelId, startTime, so the first missing field in
        // that order is the one named.
        Preconditions.checkNotNull(tmpendTime, "Unexpected null field: endTime");
        endTime = tmpendTime;
        String tmpchannelId = builder.channelId;
        Preconditions.checkNotNull(tmpchannelId, "Unexpected null field: channelId");
        channelId = tmpchannelId;
        Long tmpstartTime = builder.startTime;
        Preconditions.checkNotNull(tmpstartTime, "Unexpected null field: startTime");
        startTime = tmpstartTime;
    }

    /**
     * Checks the type, then requires super.equals to agree as well as all three local fields;
     * Objects.equal handles nulls, though the constructor already rules out null values here.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetLinearRestrictionsRequest)) {
            return false;
        }
        final GetLinearRestrictionsRequest other = (GetLinearRestrictionsRequest)obj;
        return super.equals(obj) && Objects.equal(endTime, other.endTime) && Objects.equal(channelId, other.channelId) && Objects.equal(startTime, other.startTime);
    }

    @Override
    public int hashCode() {
        // super.hashCode() goes into the array next to the local fields, so instances that equals
        // treats as equal (same superclass state and same fields) hash alike.
        return Arrays.hashCode(new Object[] {super.hashCode(), endTime, channelId, startTime
        });
    }

    @Override
    public String toString() {
        // Lists the three fields declared in this class.
        final MoreObjects.ToStringHelper ts = MoreObjects.toStringHelper(this);
        ts.add("endTime", endTime);
        ts.add("channelId", channelId);
        ts.add("startTime", startTime);
        return ts.toString();
    }

    /** <p>Builder for the GetLinearRestrictionsRequest data fields.</p> */
    public static class Builder extends InternationalCustomerRequest.Builder {
        /**
         * Builder fields start as null; the parser sets them from JSON and the constructor rejects
         * any that are still null.
         */
        public Long endTime;
        public String channelId;
        public Long startTime;
    }

    /** <p>Parser for the GetLinearRestrictionsRequest data fields.</p> */
    public static class Parser extends JacksonJsonParserBase<GetLinearRestrictionsRequest> {
        /**
         * The same LongParser singleton handles both startTime and endTime; channelId uses the
         * StringParser singleton.
         */
        private final SimpleParsers.LongParser mepochMilliParser;
        private final SimpleParsers.StringParser midentifierParser;

        /** <p>Constructor for the parser.</p> */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mepochMilliParser = SimpleParsers.LongParser.INSTANCE;
            midentifierParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GetLinearRestrictionsRequest parse(final JsonParser processor) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy metrics = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metricsHandle = metrics.beginTrace("GetLinearRestrictionsRequest:Parse");
            try {
                return parseInternal(processor);
            } finally {
                metrics.endTrace(metricsHandle);
            }
        }

        @Override
        public GetLinearRestrictionsRequest parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy metrics = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metricsHandle = metrics.beginTrace("GetLinearRestrictionsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                metrics.endTrace(metricsHandle);
            }
        }

        /**
         * Tree path: rejects a non-object node, fills the Builder from the three known keys,
         * ignores any other key, then requires all three to be set before building. For example,
         * {"channelId":"c1","startTime":1000,"endTime":5000} gives a request with startTime 1000
         * and endTime 5000, while {"channelId":"c1","endTime":5000} never produces a request
         * because startTime is still null at the checks.
         */
        private GetLinearRestrictionsRequest parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetLinearRestrictionsRequest");
            final Builder rootBuilder = new Builder();
            for (final Iterator<String> fieldIter = node.fieldNames(); fieldIter.hasNext();)
            {
                final String fieldName = fieldIter.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "endTime":
                            // An explicit null is stored as null rather than parsed, so it fails
                            // the required check after the loop, just like a missing key.
                            if (!fieldNode.isNull()) {
                                final Long newValue = mepochMilliParser.parse(fieldNode);
                                rootBuilder.endTime = newValue;
                            }
                            else {
                                rootBuilder.endTime = null;
                            }
                            break;
                        case "channelId":
                            if (!fieldNode.isNull()) {
                                final String newValue = midentifierParser.parse(fieldNode);
                                rootBuilder.channelId = newValue;
                            }
                            else {
                                rootBuilder.channelId = null;
                            }
                            break;
                        case "startTime":
                            if (!fieldNode.isNull()) {
                                final Long newValue = mepochMilliParser.parse(fieldNode);
                                rootBuilder.startTime = newValue;
                            }
                            else {
                                rootBuilder.startTime = null;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetLinearRestrictionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after the loop rather than per key, because a field can appear
            // anywhere in the JSON object or not at all.
            JsonParsingUtils.checkNotNull(rootBuilder.endTime, this, "endTime");
            JsonParsingUtils.checkNotNull(rootBuilder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(rootBuilder.startTime, this, "startTime");
            return new GetLinearRestrictionsRequest(rootBuilder);
        }

        /**
         * Streaming path: expects the parser on START_OBJECT, reads until the object closes, and
         * applies the same required-field checks as the tree path before building.
         */
        private GetLinearRestrictionsRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder rootBuilder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value; fieldToken is that value's first
                    // token and is what the null test looks at.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "endTime":
                                // VALUE_NULL clears the field. A repeated key overwrites the
                                // earlier value, so {"startTime":1000,"startTime":null} ends with
                                // startTime null and fails the check below.
                                if (fieldToken != JsonToken.VALUE_NULL) {
                                    final Long newValue = mepochMilliParser.parse(parser);
                                    rootBuilder.endTime = newValue;
                                }
                                else {
                                    rootBuilder.endTime = null;
                                }
                                break;
                            case "channelId":
                                if (fieldToken != JsonToken.VALUE_NULL) {
                                    final String newValue = midentifierParser.parse(parser);
                                    rootBuilder.channelId = newValue;
                                }
                                else {
                                    rootBuilder.channelId = null;
                                }
                                break;
                            case "startTime":
                                if (fieldToken != JsonToken.VALUE_NULL) {
                                    final Long newValue = mepochMilliParser.parse(parser);
                                    rootBuilder.startTime = newValue;
                                }
                                else {
                                    rootBuilder.startTime = null;
                                }
                                break;
                            default:
                                // An unknown key's value is skipped whole, including nested
                                // objects or arrays, so the parser stays lined up on the next
                                // field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetLinearRestrictionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Same required-field checks as the tree path, run once the closing token has been
            // reached.
            JsonParsingUtils.checkNotNull(rootBuilder.endTime, this, "endTime");
            JsonParsingUtils.checkNotNull(rootBuilder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(rootBuilder.startTime, this, "startTime");
            return new GetLinearRestrictionsRequest(rootBuilder);
        }
    }
}

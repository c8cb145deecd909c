/*
 * Holds the result of a submitted answer, a single long timestamp, as an immutable value and reads
 * it from JSON. Its Parser mirrors the input type: a streaming entry point and a tree entry point,
 * each traced, fill a Builder and then construct the value. Nothing is checked after the loop, so
 * a missing or unreadable timestamp yields an instance whose timestamp is the long default of 0
 * rather than a failure.
 */
package com.amazon.dv.xray.game.runtime.service.generated;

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

public class SubmitAnswerOutput {
    /**
     * A primitive long, so it can never be null. 0 is also what an absent or unreadable value
     * produces, so those cases cannot be told apart from a real 0.
     */
    public final long lastUserUpdatedTimestamp;

    private SubmitAnswerOutput(Builder builder) {
        this.lastUserUpdatedTimestamp = builder.lastUserUpdatedTimestamp;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SubmitAnswerOutput)) {
            return false;
        }

        final SubmitAnswerOutput rhs = (SubmitAnswerOutput)obj;
        // Objects.equal boxes both longs and compares the Long values, which gives the same result
        // as == on the primitives.
        return Objects.equal(this.lastUserUpdatedTimestamp, rhs.lastUserUpdatedTimestamp);
    }

    @Override
    public int hashCode() {
        // A one-element array hashes to 31 + Long.hashCode(value); for example, a timestamp of 5
        // gives 36.
        return Arrays.hashCode(new Object[] {
            lastUserUpdatedTimestamp
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
              .add("lastUserUpdatedTimestamp", lastUserUpdatedTimestamp)
              .toString();
    }

    public static class Parser extends JacksonJsonParserBase<SubmitAnswerOutput> {
        
        /**
         * Needs no nested parsers, because the only field is read with the static
         * SimpleParsers.parsePrimitiveLong.
         */
        public Parser(final ObjectMapper om) {
            super(om);
        }

        private SubmitAnswerOutput parseInternal(final JsonNode top) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(top, "SubmitAnswerOutput");
            final Builder builder = new Builder();
            String jsonPropName;
            JsonNode jsonNode;
            for (final Iterator<String> it = top.fieldNames(); it.hasNext();) {
                jsonPropName = it.next();
                jsonNode = top.get(jsonPropName);
                try {
                    switch(jsonPropName) {
                        case "lastUserUpdatedTimestamp":
                            // A JSON null cannot go into a long, so it becomes a contract failure.
                            // The catch below only reports it, and the timestamp keeps its
                            // previous value, which is 0 if none was set.
                            if (jsonNode.isNull()) {
                                throw new JsonContractException("primitive field lastUserUpdatedTimestamp can't be null");
                            }
                            builder.lastUserUpdatedTimestamp = SimpleParsers.parsePrimitiveLong(jsonNode);
                            break;
                        default:
                    }
                } catch(final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, jsonPropName + " failed to parse when parsing "
                        + "SubmitAnswerOutput so we may drop this from the response (if field was required). Will try "
                        + "to continue parsing.");
                }
            }
            // There is no required-field check here; for example, {} or {"other":1} still returns
            // an instance with timestamp 0.
            return new SubmitAnswerOutput(builder);
        }

        @Override
        public SubmitAnswerOutput parse(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            // The trace is closed in finally whether parsing returns or throws.
            Object tag = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SubmitAnswerOutput:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tag);
            }
        }

        @Override
        public SubmitAnswerOutput parse(final JsonNode top) throws IOException, JsonContractException {
            Object tag = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SubmitAnswerOutput:ParseTree");
            try {
                return parseInternal(top);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tag);
            }
        }

        private SubmitAnswerOutput parseInternal(final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            String jsonPropName;
            JsonToken nextToken;
            // Reads fields until the object ends; the parser must start on START_OBJECT, as
            // checked just above.
            while (JsonValidator.isInsideObject(nextToken = parser.nextToken())) {
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                jsonPropName = parser.getCurrentName();
                parser.nextToken();
                nextToken = parser.getCurrentToken();
                try {
                    switch(jsonPropName) {
                        case "lastUserUpdatedTimestamp":
                            // Tested on the value token before any parsing, matching the tree
                            // form's isNull test.
                            if (nextToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field lastUserUpdatedTimestamp can't be null");
                            }
                            builder.lastUserUpdatedTimestamp = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        default:
                            // Unknown fields are skipped, including any nested object or array, so
                            // the loop resumes at the next field name.
                            parser.skipChildren();
                    }
                } catch(final JsonContractException e) {
                    // A reported failure leaves the Builder as it was. With repeated names, the
                    // last value that parses wins.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, jsonPropName + " failed to parse when parsing "
                        + "SubmitAnswerOutput so we may drop this from the response (if field was required). Will try "
                        + "to continue parsing.");
                }
            }
            
            return new SubmitAnswerOutput(builder);
        }
    }

    public static class Builder {
        /**
         * Stays 0 until a value parses successfully.
         */
        public long lastUserUpdatedTimestamp;
    }

}

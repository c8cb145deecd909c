/*
 * Pairs an optional CSSException with an optional airing id and reads both from a JSON object. Its
 * Parser holds a CSSException.Parser and delegates the nested exception to it. In tree mode it
 * hands over the child node; in streaming mode it hands over the parser while it sits on the
 * nested object's start token. Each path traces its work on the shared ServiceTypesProxy, collects
 * keys in a mutable Builder and ends by calling the constructor, which turns nulls into absent
 * Optionals. A contract failure on one key, including one raised inside the nested parser, is
 * reported, and the other keys are still read.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Error {
    /**
     * Absent when the key is missing, is null, or holds something other than an object. A present
     * value may still carry an absent message.
     */
    public final Optional<CSSException> exception;
    public final Optional<String> airingId;

    public Error(Builder builder) {
        // fromNullable maps every field the parser left unset to absent, so an input of {} yields
        // an Error with both fields absent.
        this.exception = Optional.fromNullable(builder.exception);
        this.airingId = Optional.fromNullable(builder.airingId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Error)) {
            return false;
        }
        Error that = (Error)obj;
        // Both fields must match. Comparing the nested exception uses CSSException.equals, which
        // compares the message Optionals.
        return  Objects.equal(this.exception, that.exception)
            &&  Objects.equal(this.airingId, that.airingId);
    }

    @Override
    public int hashCode() {
        // With field hashes a and b, the result is 31*(31 + a) + b. For example, a = 1 and b = 2
        // give 31*32 + 2 = 994, and swapping the two values gives a different hash.
        return Arrays.hashCode(new Object[] {
                exception,
                airingId
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("exception", this.exception);
        toStringHelper.add("airingId", this.airingId);
        return toStringHelper.toString();
    }


    public static class Builder {
        public CSSException exception;
        public String airingId;
    }

    public static class Parser extends JacksonJsonParserBase<Error> {

        /**
         * Created once per Error.Parser with the same ObjectMapper and reused for every exception
         * value it reads.
         */
        private final CSSException.Parser mCSSExceptionParser;
        private final SimpleParsers.StringParser mAiringIdParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mCSSExceptionParser = new CSSException.Parser(objectMapper);
            mAiringIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        private com.amazon.atv.schedule.distribution.Error parseInternal(JsonNode node)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Error");
            final Builder builder = new com.amazon.atv.schedule.distribution.Error.Builder();
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext(); ) {
                final String fieldName = iterator.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "exception":
                            builder.exception = fieldValue.isNull() ? null
                                    : mCSSExceptionParser.parse(fieldValue);
                            break;
                        case "airingId":
                            builder.airingId = fieldValue.isNull() ? null
                                    : mAiringIdParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught, so I/O problems still abort the whole
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Error so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }
            return new com.amazon.atv.schedule.distribution.Error(builder);
        }

        @Override
        public com.amazon.atv.schedule.distribution.Error parse(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("Error:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public com.amazon.atv.schedule.distribution.Error parse(JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("Error:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private com.amazon.atv.schedule.distribution.Error parseInternal(JsonParser parser)
                throws IOException, JsonParseException,
                JsonContractException {
            final Builder builder = new com.amazon.atv.schedule.distribution.Error.Builder();

            // Precondition: the parser must be positioned on this object's START_OBJECT before the
            // loop starts advancing.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            boolean atObject = true;

            while (atObject) {
                JsonToken event = parser.nextToken();

                // Check if we've reached the end of our object
                if (!JsonValidator.isInsideObject(event)) {
                    atObject = false;
                    break;
                }

                switch (event) {
                    case FIELD_NAME :
                        final String fieldName = parser.getCurrentName();
                        parser.nextToken();
                        final JsonToken fieldValue = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                            case "exception":
                                builder.exception =
                                        fieldValue == JsonToken.VALUE_NULL ? null
                                                : mCSSExceptionParser.parse(parser);
                                break;
                            case "airingId":
                                builder.airingId =
                                        fieldValue == JsonToken.VALUE_NULL ? null
                                                : mAiringIdParser.parse(parser);
                                break;
                            default:
                            // Unknown values, including nested objects and arrays, are skipped as
                            // a whole so that their inner keys are not mistaken for keys of this
                            // Error.
                            parser.skipChildren();
                            break;
                            }
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Error so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }

                        break;
                    default :
                        break;
                }
            }
            return new com.amazon.atv.schedule.distribution.Error(builder);
        }
    }
}

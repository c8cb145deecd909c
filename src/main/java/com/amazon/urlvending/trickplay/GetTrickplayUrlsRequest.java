/*
 * Holds a trickplay URL request as an immutable value and reads it from JSON. Parser offers two
 * entry points: one pulls tokens from a streaming JsonParser, the other walks an already built
 * JsonNode tree. Each entry point opens a trace on the shared ServiceTypesProxy singleton,
 * delegates to the matching parseInternal, and closes the trace in a finally block. Both
 * parseInternal versions fill a mutable Builder field by field and hand it to the private
 * constructor, which wraps the nullable object fields in Guava Optional. A field that breaks its
 * contract is reported to the proxy and left at its Builder value instead of aborting the whole
 * parse.
 */
package com.amazon.urlvending.trickplay;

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

/**
 * Class representing GetTrickplayUrlsRequest.
 */
public class GetTrickplayUrlsRequest {
    /**
     * Defaults to false when the key is absent or its value failed to parse, because the Builder's
     * primitive boolean starts false. A JSON null is rejected rather than read as false.
     */
    public final boolean withDebugInfo;
    /**
     * Absent when the key is missing, explicitly null, or the nested object failed its contract
     * check.
     */
    public final Optional<GetTrickplayUrlsCustomerInfo> customer;
    public final Optional<String> playbackSessionTicket;

    /**
     * Reached only through Parser. A null Builder reference becomes Optional.absent(), so readers
     * of the public fields never see null.
     */
    private GetTrickplayUrlsRequest(Builder builder) {
        this.withDebugInfo = builder.withDebugInfo;
        this.customer = Optional.fromNullable(builder.customer);
        this.playbackSessionTicket = Optional.fromNullable(builder.playbackSessionTicket);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetTrickplayUrlsRequest)) {
            return false;
        }
        GetTrickplayUrlsRequest other = (GetTrickplayUrlsRequest) obj;
        // Objects.equal boxes withDebugInfo and compares the Optionals by content. Two requests
        // built from the same values therefore compare equal whatever order their JSON keys came
        // in.
        return  Objects.equal(withDebugInfo, other.withDebugInfo) &&
                Objects.equal(customer, other.customer) &&
                Objects.equal(playbackSessionTicket, other.playbackSessionTicket);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, which keeps the equals/hashCode
        // contract.
        return Arrays.hashCode(new Object[]{
                withDebugInfo,
                customer,
                playbackSessionTicket
        });
    }

    @Override
    public String toString() {
        // Guava renders each Optional as Optional.of(value) or Optional.absent(), so a missing
        // field is distinguishable from an empty string in the output.
        MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        toString.add("withDebugInfo", withDebugInfo);
        toString.add("customer", customer);
        toString.add("playbackSessionTicket", playbackSessionTicket);
        return toString.toString();
    }

    /**
     * Scratch holder written by Parser through its public fields. Object fields that are never
     * assigned stay null and end up absent.
     */
    public static class Builder {
        public boolean withDebugInfo;
        public GetTrickplayUrlsCustomerInfo customer;
        public String playbackSessionTicket;
    }

    /**
     * Json parser for GetTrickplayUrlsRequest.
     */
    public static class Parser extends JacksonJsonParserBase<GetTrickplayUrlsRequest> {
        private final GetTrickplayUrlsCustomerInfo.Parser mGetTrickplayUrlsCustomerInfoParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Built once per Parser with the same ObjectMapper and reused for every customer
            // object parsed afterwards.
            mGetTrickplayUrlsCustomerInfoParser = new GetTrickplayUrlsCustomerInfo.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GetTrickplayUrlsRequest parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so every beginTrace is paired with endTrace even when
            // parseInternal throws.
            Object interSvcCallLog = proxy.beginTrace("GetTrickplayUrlsRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(interSvcCallLog);
            }
        }

        @Override
        public GetTrickplayUrlsRequest parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object interSvcCallLog = proxy.beginTrace("GetTrickplayUrlsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(interSvcCallLog);
            }
        }

        /**
         * Expects the parser to sit on this object's START_OBJECT; checkEqual enforces that before
         * any field is read.
         */
        private GetTrickplayUrlsRequest parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // advance from START_OBJECT to FIELD_NAME (or END_OBJECT)
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass advances one token, and the loop stops once isInsideObject reports the
            // object has closed. For {} the result is withDebugInfo false with both Optionals
            // absent.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                JsonToken token = jp.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) {
                    // Skip all non field name tokens
                    continue;
                }
                // The name must be captured here, because the next call to nextToken moves the
                // parser onto the value.
                final String fieldName = jp.getCurrentName();
                // move to value
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try{
                    // A repeated key is handled again and overwrites the earlier Builder value, so
                    // the last successful occurrence wins.
                    switch (fieldName) {
                        case "withDebugInfo":
                            // The thrown exception is caught below and logged, and withDebugInfo
                            // keeps its previous value, which is false unless an earlier duplicate
                            // key set it.
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field withDebugInfo can't be null");
                            }
                            builder.withDebugInfo = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "customer":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.customer = null;
                                break;
                            }
                            // The nested parser starts on the customer's START_OBJECT and consumes
                            // that object, leaving the outer loop ready to read the following key.
                            builder.customer = mGetTrickplayUrlsCustomerInfoParser.parse(jp);
                            break;
                        case "playbackSessionTicket":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.playbackSessionTicket = null;
                                break;
                            }
                            builder.playbackSessionTicket = mStringParser.parse(jp);
                            break;
                        // skipChildren jumps over an unknown object or array as a whole, so its
                        // inner keys are not mistaken for fields of this object. For a scalar
                        // value it does nothing.
                        default:
                            // extra fields are skipped
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Only contract violations are swallowed here. IOException and
                    // JsonParseException from malformed input still propagate to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetTrickplayUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GetTrickplayUrlsRequest(builder);
        }

        /**
         * Tree variant. The whole value is already in memory, so unknown keys need no skipping and
         * nested values are passed on as subtrees.
         */
        private GetTrickplayUrlsRequest parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // A non-object root fails the whole parse, unlike field-level errors, which are only
            // logged.
            JsonParsingUtils.throwIfNotObject(node, "GetTrickplayUrlsRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldIter = node.fieldNames();
            while (fieldIter.hasNext()) {
               final String fieldName = fieldIter.next();
               // A name taken from fieldNames always resolves, so fieldValue is non-null. A JSON
               // null arrives as a node whose isNull() is true.
               final JsonNode fieldValue = node.get(fieldName);
               try{
                   switch (fieldName) {
                        case "withDebugInfo":
                            // Applies the same null rule as the streaming path, keeping the two
                            // entry points consistent.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field withDebugInfo can't be null");
                            }
                            builder.withDebugInfo = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                        case "customer":
                            if (fieldValue.isNull()) {
                                builder.customer = null;
                                break;
                            }
                            builder.customer = mGetTrickplayUrlsCustomerInfoParser.parse(fieldValue);
                            break;
                        case "playbackSessionTicket":
                            if (fieldValue.isNull()) {
                                builder.playbackSessionTicket = null;
                                break;
                            }
                            builder.playbackSessionTicket = mStringParser.parse(fieldValue);
                            break;
                       default:
                            // extra fields are ignored
                            break;
                   }
               } catch (JsonContractException ex) {
                   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetTrickplayUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
            // Returns a request even if every field failed, with withDebugInfo false and absent
            // Optionals.
            return new GetTrickplayUrlsRequest(builder);
        }
    }
}

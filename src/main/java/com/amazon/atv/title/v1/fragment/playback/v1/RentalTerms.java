/*
 * Holds rental playback state read from JSON (a remaining-time value, a started flag and a
 * watch-window length) and builds it from either a streaming JsonParser or an already-built
 * JsonNode tree. Both parse paths fill a mutable Builder one field at a time, then the private
 * constructor copies it into final fields and turns nulls into absent Optionals. A field whose
 * value breaks the contract is reported through the ServiceTypesProxy singleton and skipped, so
 * one bad field does not abort the whole object. Each public parse call wraps the work in a
 * begin/end trace pair.
 */
package com.amazon.atv.title.v1.fragment.playback.v1;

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

public class RentalTerms {
    /**
     * Absent when the key is missing, holds JSON null, or its nested parse failed with a contract
     * error.
     */
    public final Optional<ExpirationTimestamp> timeRemaining;
    /**
     * Primitive, so it has no absent state: a missing, null or failed value all leave the Builder
     * default of false.
     */
    public final boolean isStarted;
    public final Optional<Long> watchWindowMillis;

    /**
     * Fields are copied out of the builder here, so reassigning builder fields afterwards does not
     * change this instance.
     */
    private RentalTerms(Builder builder) {
        this.timeRemaining = Optional.fromNullable(builder.timeRemaining);
        this.isStarted = builder.isStarted;
        this.watchWindowMillis = Optional.fromNullable(builder.watchWindowMillis);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof RentalTerms)) { return false; }
        final RentalTerms other = (RentalTerms) obj;
        // Objects.equal boxes isStarted so it compares by value, and Optionals compare their
        // contents, so two absent fields count as equal.
        return Objects.equal(this.timeRemaining, other.timeRemaining) && Objects.equal(this.isStarted, other.isStarted) && Objects.equal(this.watchWindowMillis, other.watchWindowMillis);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(new Object[] {this.timeRemaining, this.isStarted, this.watchWindowMillis});
    }

    @Override
    public String toString() {
        // Optionals print as Optional.of(...) or Optional.absent(), so a missing value stays
        // distinguishable from a present one in logs.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("timeRemaining", this.timeRemaining);
        toStringHelper.add("isStarted", this.isStarted);
        toStringHelper.add("watchWindowMillis", this.watchWindowMillis);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<RentalTerms> {
        /**
         * Built once per Parser and reused for every object it parses; it shares this parser's
         * ObjectMapper.
         */
        private final ExpirationTimestamp.Parser mExpirationTimestampParser;

        private final SimpleParsers.LongParser mLongParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mExpirationTimestampParser = new ExpirationTimestamp.Parser(objectMapper);
            mLongParser = SimpleParsers.LongParser.INSTANCE;
        }

        private RentalTerms parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must have positioned the parser on the object's
            // START_OBJECT token, otherwise JsonValidator rejects it before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // Only a field name starts a field; the tokens of each value are consumed inside
                // the switch below.
                if (JsonToken.FIELD_NAME != token) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves onto the value so the null checks and value parsers below see its first
                // token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "timeRemaining":
                            { builder.timeRemaining = (currentToken == JsonToken.VALUE_NULL ? null : (ExpirationTimestamp)mExpirationTimestampParser.parse((JsonParser)parser)); break;}
                        // The throw is caught below. For example, {"isStarted": null,
                        // "watchWindowMillis": 7200000} reports the isStarted error, keeps
                        // isStarted false and still yields watchWindowMillis as
                        // Optional.of(7200000).
                        case "isStarted":
                            { if (currentToken == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field isStarted can't be null"); builder.isStarted = SimpleParsers.parsePrimitiveBoolean((JsonParser) parser); break;}
                        case "watchWindowMillis":
                            { builder.watchWindowMillis = (currentToken == JsonToken.VALUE_NULL ? null : (Long)mLongParser.parse((JsonParser)parser)); break;}
                        // For an unknown key, skipChildren steps past a nested object or array so
                        // the next nextToken lands on the following field; a scalar needs no
                        // skipping.
                        default:
                            { parser.skipChildren(); break;}
                    }
                } catch(JsonContractException jce) {
                    // Only contract errors are absorbed; IOException and JsonParseException from
                    // malformed input propagate and end the parse. The failed field keeps whatever
                    // the builder already held.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing RentalTerms so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RentalTerms(builder);
        }

        private RentalTerms parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // A non-object node is rejected before the builder is created.
            JsonParsingUtils.throwIfNotObject(jsonNode, "RentalTerms");
            final Builder builder = new Builder();

            // Tree iteration needs no skipping: an unknown key simply matches no case and is
            // ignored.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()){
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);

                try {
                    switch(fieldName){
                        case "timeRemaining":
                            { builder.timeRemaining = (fieldValue.isNull() ? null : (ExpirationTimestamp)mExpirationTimestampParser.parse(fieldValue)); break;}
                        case "isStarted":
                            { if (fieldValue.isNull()) throw new JsonContractException("primitive field isStarted can't be null"); builder.isStarted = SimpleParsers.parsePrimitiveBoolean(fieldValue); break;}
                        case "watchWindowMillis":
                            { builder.watchWindowMillis = (fieldValue.isNull() ? null : (Long)mLongParser.parse(fieldValue)); break;}
                    }
                } catch(JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing RentalTerms so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RentalTerms(builder);
        }

        @Override
        public RentalTerms parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name separates streaming parses ("Parse") from tree parses ("ParseTree").
            final Object trace = proxy.beginTrace("RentalTerms:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Runs in finally so the trace is ended even when parseInternal throws.
                proxy.endTrace(trace);
            }
        }

        @Override
        public RentalTerms parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("RentalTerms:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Mutable holder filled by parseInternal; each call creates its own, so builders are never
     * shared between parses.
     */
    public static class Builder {
        public ExpirationTimestamp timeRemaining;
        public boolean isStarted;
        public Long watchWindowMillis;
    }
}

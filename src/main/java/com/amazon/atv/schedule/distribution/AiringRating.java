/*
 * Holds an airing's optional list of ratings and optional airing id, and reads them from JSON.
 * Parser builds one ListParser around a Rating.Parser, and both the streaming JsonParser path and
 * the JsonNode tree path send the ratings array through it and the id through the string parser.
 * Each public parse wraps its parseInternal in a trace on the ServiceTypesProxy singleton. Each
 * path fills a mutable Builder, logs and drops fields that break the contract, then hands the
 * builder to the constructor, which wraps each value in Optional.
 */
package com.amazon.atv.schedule.distribution;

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
import java.util.Arrays;
import java.util.Iterator;

/**
 * POJO that represents com.amazon.atv.schedule.distribution#AiringRating.
 */
public class AiringRating {
    /**
     * Absent when the field was missing, was null, or was dropped after a contract error.
     */
    public final Optional<ImmutableList<Rating>> ratings;
    public final Optional<String> airingId;

    public AiringRating(Builder builder) {
        // fromNullable turns builder nulls into Optional.absent(), so these fields themselves are
        // never null.
        ratings = Optional.fromNullable(builder.ratings);
        airingId = Optional.fromNullable(builder.airingId);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof AiringRating))
            return false;
        final AiringRating that = (AiringRating) other;
        // Compares the Optional wrappers, so absent equals absent and present values compare by
        // their contents.
        return
            Objects.equal(this.ratings, that.ratings) &&
            Objects.equal(this.airingId, that.airingId);
    }
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(
            new Object[] {
                ratings, airingId
            }
        );
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("ratings", ratings);
        helper.add("airingId", airingId);
        return helper.toString();
    }

    /**
     * Mutable holder the parser fills field by field; a field left unset stays null and becomes
     * absent in the built object.
     */
    public static class Builder {
        public ImmutableList<Rating> ratings;
        public String airingId;
    }

    /**
     * Parser for {@link AiringRating}s.
     */
    public static class Parser extends JacksonJsonParserBase<AiringRating> {
        /**
         * Built once per Parser from the same ObjectMapper, so each array element is read by a
         * Rating.Parser.
         */
        private final ListParser<Rating> mRatingListParser;
        private final SimpleParsers.StringParser mAiringIdParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mRatingListParser = ListParser.newParser(new Rating.Parser(objectMapper));
            mAiringIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public AiringRating parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block closes the trace on both return and exception.
            final Object trace = proxy.beginTrace("AiringRating:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private AiringRating parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final AiringRating.Builder builder = new Builder();
            // The parser must already be on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldname = parser.getCurrentName();
                    // Steps from the field name to its value before the null check and the value
                    // parse.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try {
                        switch (fieldname) {
                            // A null value leaves ratings null, hence absent; otherwise the whole
                            // array goes to the list parser.
                            case "ratings": builder.ratings = token == JsonToken.VALUE_NULL ? null : mRatingListParser.parse(parser); break;
                            case "airingId": builder.airingId = token == JsonToken.VALUE_NULL ? null : mAiringIdParser.parse(parser); break;
                            // Unknown fields are skipped whole, nested structures included, so the
                            // loop lands on the next field name.
                            default: parser.skipChildren();
                        }
                    } catch (JsonContractException cex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(cex, String.format(
                            "%s failed to parse when parsing AiringRating so we may drop this from the response (if field was required). Will try to continue parsing.", fieldname));
                    }
                }
            }
            // No field is required here, so an empty object {} yields an AiringRating with both
            // fields absent.
            return new AiringRating(builder);
        }

        @Override
        public AiringRating parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("AiringRating:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private AiringRating parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Non-object nodes are refused before a builder is made.
            JsonParsingUtils.throwIfNotObject(node, "AiringRating");
            final AiringRating.Builder builder = new Builder();
            final Iterator<String> itr = node.fieldNames();
            while (itr.hasNext()) {
                final String fieldname = itr.next();
                final JsonNode member = node.get(fieldname);
                try {
                    switch (fieldname) {
                        // Same mapping as the streaming path: null becomes absent, anything else
                        // goes to the list parser.
                        case "ratings": builder.ratings = member.isNull() ? null : mRatingListParser.parse(member); break;
                        case "airingId": builder.airingId = member.isNull() ? null : mAiringIdParser.parse(member); break;
                        // Unknown members are ignored; nothing needs skipping in an already built
                        // tree.
                        default:
                    }
                } catch (JsonContractException cex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(cex, String.format(
                        "%s failed to parse when parsing AiringRating so we may drop this from the response (if field was required). Will try to continue parsing.", fieldname));
                }
            }
            return new AiringRating(builder);
        }
    }
}

/*
 * Wraps an optional list of PrimeAcquisition offers read from a JSON object under the key
 * "offers". Its parser builds a ListParser around a PrimeAcquisition.Parser, so each list element
 * goes through that parser, and the result is stored as an ImmutableList. As with the other types,
 * a Builder is filled from either a Jackson stream or a JsonNode tree, a null becomes an absent
 * Optional, and a contract failure on a key is reported without stopping the parse.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class PrimeAcquisitions {

    /**
     * Absent when "offers" is missing, null or failed to parse; an empty JSON array is a separate
     * case from absent.
     */
    public final Optional<ImmutableList<PrimeAcquisition>> offers;

    private PrimeAcquisitions(Builder builder) {
        // The constructor is private, so only the Parser below can create a PrimeAcquisitions.
        this.offers = Optional.fromNullable(builder.offers);
    }

    // Override: java.lang.Object

    @Override
    public boolean equals(Object other_) {
        if (other_ == this) {
            return true;
        }
        if (!(other_ instanceof PrimeAcquisitions)) {
            return false;
        }
        PrimeAcquisitions that_ = (PrimeAcquisitions)other_;

        // Two instances are equal only when their offers lists hold equal elements in the same
        // order, per List equality.
        return com.google.common.base.Objects.equal(this.offers, that_.offers);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            this.offers,
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper_ = MoreObjects.toStringHelper(this);
        helper_.add("offers", this.offers);
        return helper_.toString();
    }

    public static class Parser extends JacksonJsonParserBase<PrimeAcquisitions> {

        /**
         * Built once in the constructor and reused for every parse call, with the same mapper as
         * this parser.
         */
        private final ListParser<PrimeAcquisition> mPrimeAcquisitionListParser;

        public Parser(ObjectMapper mapper_) {
            super(mapper_);
            this.mPrimeAcquisitionListParser = ListParser.newParser(new PrimeAcquisition.Parser(mapper_));
        }

        @Override
        public PrimeAcquisitions parse(JsonParser jp_)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy lens_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace on both success and failure.
            final Object trace_ = lens_.beginTrace("PrimeAcquisitions:Parse");
            try {
                return parseInternal(jp_);
            } finally {
                lens_.endTrace(trace_);
            }
        }

        @Override
        public PrimeAcquisitions parse(JsonNode tree_)
            throws IOException, JsonContractException {
            final ServiceTypesProxy lens_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace_ = lens_.beginTrace("PrimeAcquisitions:ParseTree");
            try {
                return parseInternal(tree_);
            } finally {
                lens_.endTrace(trace_);
            }
        }

        private PrimeAcquisitions parseInternal(JsonParser jp_)
            throws IOException, JsonParseException, JsonContractException {
            final Builder b_ = new Builder();

            // The stream must be on START_OBJECT at entry.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp_.getCurrentToken(), jp_);

            JsonToken subToken_;

            while (JsonValidator.isInsideObject(subToken_ = jp_.nextToken())) {
                if (subToken_ != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName_ = jp_.getCurrentName();
                jp_.nextToken();
                final JsonToken fieldValue_ = jp_.getCurrentToken();
                try {
                    switch (fieldName_) {
                        case "offers":
                            // The list parser consumes the whole array of offer objects, e.g.
                            // {"offers":[{"rank":1},{"rank":2}]} yields a two-element list.
                            b_.offers = fieldValue_ == JsonToken.VALUE_NULL ? null : mPrimeAcquisitionListParser.parse(jp_);
                            break;
                        default:
                            // Any key other than offers, with any nested content, is skipped.
                            jp_.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName_ + " failed to parse when parsing PrimeAcquisitions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PrimeAcquisitions(b_);
        }

        private PrimeAcquisitions parseInternal(JsonNode tree_)
            throws IOException, JsonContractException {

            // Only an object node is accepted; other JSON kinds are rejected before any key is
            // read.
            JsonParsingUtils.throwIfNotObject(tree_, "PrimeAcquisitions");
            final Builder b_ = new Builder();

            Iterator<String> fieldNames_ = tree_.fieldNames();

            while (fieldNames_.hasNext()) {
                final String fieldName_ = fieldNames_.next();
                final JsonNode fieldValue_ = tree_.get(fieldName_);
                try {
                    switch (fieldName_) {
                        case "offers":
                            // For a tree node, the list parser reads the array node directly; JSON
                            // null leaves offers absent.
                            b_.offers = fieldValue_.isNull() ? null : mPrimeAcquisitionListParser.parse(fieldValue_);
                            break;
                        default:
                            continue;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName_ + " failed to parse when parsing PrimeAcquisitions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PrimeAcquisitions(b_);
        }
    }

    public static class Builder {

        /**
         * Left null unless the parser set it, which makes offers absent.
         */
        public ImmutableList<PrimeAcquisition> offers;
    }
}

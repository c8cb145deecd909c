/*
 * Holds one optional benefit identifier read from JSON, with value equality, hashing and a
 * readable string form. The Builder collects the raw nullable value, and the private constructor
 * wraps it in a Guava Optional, so a missing or JSON-null benefitId becomes absent. The Parser has
 * two entry points, one over a streaming JsonParser and one over a Jackson tree node. Each wraps
 * its parseInternal in a trace that is ended in finally, and each reports and skips a field that
 * fails to parse instead of abandoning the object.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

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

public class Benefit {
    /**
     * Absent when the JSON omitted benefitId, gave null, or gave a value the string parser
     * rejected.
     */
    public final Optional<String> benefitId;

    private Benefit(final Builder builder) {
        benefitId = Optional.fromNullable(builder.benefitId);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Benefit)) return false;

        Benefit other = (Benefit) o;

        return  Objects.equal(benefitId, other.benefitId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal instances hash alike.
        return Arrays.hashCode(new Object[]{
            benefitId
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("benefitId", benefitId);
        return toStringHelper.toString();
    }

    /**
     * Mutable scratch holder filled by the parser; its field starts null, and Benefit's
     * constructor turns null into absent.
     */
    public static class Builder {
        public String benefitId;

        public Builder() {
            benefitId = null;
        }
    }

    public static class Parser extends JacksonJsonParserBase<Benefit> {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private Benefit parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already sit on the object's opening brace; the loop below advances
            // from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) continue;
                final String fieldName = jp.getCurrentName();
                // Steps onto the value so its token can be tested for JSON null before a parser is
                // chosen.
                jp.nextToken();
                final JsonToken token = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "benefitId":
                            // JSON null is stored as null without calling the string parser.
                            builder.benefitId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;
                        default:
                            // Unknown fields are skipped whole, including nested objects or
                            // arrays, so their inner field names are not read as Benefit's own.
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // A contract failure on one field is reported and swallowed; the field keeps
                    // its prior value, here null, and the loop carries on.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Benefit so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }

            return new Benefit(builder);
        }

        @Override
        public Benefit parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so it ends even when parsing throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Benefit:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        private Benefit parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects non-object input before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "Benefit");

            final Builder builder = new Builder();

            final Iterator<String> properties = node.fieldNames();

            while (properties.hasNext()) {
                final String fieldName = properties.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "benefitId":
                            builder.benefitId = (fieldNode.isNull()) ? null : mStringParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown fields are ignored; the tree is already built, so nothing
                            // needs skipping.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Benefit so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Benefit(builder);
        }

        @Override
        public Benefit parse(final JsonNode node) throws IOException, JsonContractException {
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Benefit:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

    }
}

/*
 * Holds a product's international ratings, one decision rating and an identifier, each optional,
 * and parses them from JSON given either as a Jackson tree or through a streaming Jackson parser.
 * Both parse paths fill a mutable Builder field by field and then hand it to the constructor,
 * which wraps every value in a Guava Optional so that a missing or null field becomes absent. Each
 * field is parsed inside its own try block, so a JsonContractException on one field is reported
 * through the ServiceTypesProxy singleton and parsing carries on with the rest. No field is
 * required, so an empty object yields a product whose three values are all absent.
 */
package com.amazon.atv.catalog.ratings;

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

public class InternationalProduct {
    /**
     * Absent when the JSON field was missing, explicitly null or failed to parse; otherwise holds
     * the list built by the list parser over InternationalRating.Parser.
     */
    public final Optional<ImmutableList<InternationalRating>> availableRatings;
    public final Optional<Rating> decisionRating;
    public final Optional<String> identifier;

    // The second parameter is an unused marker and is always passed as null.
    public InternationalProduct(Builder builder, Void unused) {
        // fromNullable maps the Builder's null defaults to Optional.absent(), so the public fields
        // themselves are never null.
        this.availableRatings = Optional.fromNullable(builder.availableRatings);
        this.decisionRating = Optional.fromNullable(builder.decisionRating);
        this.identifier = Optional.fromNullable(builder.identifier);
    }

    public boolean equals(Object the_other) {
        if (the_other == this) {
            return true;
        }
        if (!(the_other instanceof InternationalProduct)) {
            return false;
        }
        InternationalProduct other = (InternationalProduct) the_other;
        // Guava Objects.equal compares the Optionals with equals, so two absent values match and
        // present values compare by their contents.
        if (!Objects.equal(this.availableRatings, other.availableRatings) || !Objects.equal(this.decisionRating, other.decisionRating) || !Objects.equal(this.identifier, other.identifier)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Hashes the same three fields that equals compares, in a fixed order, so equal products
        // share a hash code.
        return Arrays.hashCode(new Object[]{this.availableRatings, this.decisionRating, this.identifier});
    }

    public String toString() {
        // The Optionals are printed as they are, so an absent field shows as Optional.absent()
        // instead of being left out.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper((Object) this);
        helper.add("availableRatings", this.availableRatings);
        helper.add("decisionRating", this.decisionRating);
        helper.add("identifier", this.identifier);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<InternationalProduct> {
        /**
         * The string parser is a shared singleton, while the rating parser and list parser are
         * built for each Parser from the given ObjectMapper.
         */
        private final SimpleParsers.StringParser midentifierParser = SimpleParsers.StringParser.INSTANCE;
        private final ListParser<InternationalRating> minternationalRatingListParser;
        private final Rating.Parser mRatingParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.mRatingParser = new Rating.Parser(mapper);
            // Wraps a new InternationalRating.Parser so that each array element is parsed as one
            // InternationalRating.
            this.minternationalRatingListParser = ListParser.newParser(new InternationalRating.Parser(mapper));
        }

        private InternationalProduct parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects anything that is not a JSON object before any Builder state is created.
            JsonParsingUtils.throwIfNotObject(node, "InternationalProduct");
            Builder builder = new Builder();
            // Walks the object's own keys and looks each value up by name.
            Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "availableRatings":
                            ImmutableList<InternationalRating> availableRatings;
                            // An explicit JSON null is kept as null, which the constructor turns
                            // into an absent Optional, and is never passed to the list parser.
                            if (fieldValue.isNull()) {
                                availableRatings = null;
                            } else {
                                availableRatings = this.minternationalRatingListParser.parse(fieldValue);
                            }
                            builder.availableRatings = availableRatings;
                            break;
                        case "decisionRating":
                            Rating decisionRating;
                            if (fieldValue.isNull()) {
                                decisionRating = null;
                            } else {
                                decisionRating = this.mRatingParser.parse(fieldValue);
                            }
                            builder.decisionRating = decisionRating;
                            break;
                        case "identifier":
                            String identifier;
                            if (fieldValue.isNull()) {
                                identifier = null;
                            } else {
                                identifier = this.midentifierParser.parse(fieldValue);
                            }
                            builder.identifier = identifier;
                            break;
                        // Unknown keys are ignored; in tree mode nothing needs skipping because
                        // the node is already fully built.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Report the bad field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternationalProduct so we may drop " + "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The null argument only fills the unused Void marker parameter.
            return new InternationalProduct(builder, null);
        }

        @Override
        public InternationalProduct parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name marks the streaming path, and endTrace in the finally block closes
            // the trace even when parsing throws.
            Object trace = proxy.beginTrace("InternationalProduct:Parse");
            try {
                InternationalProduct parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public InternationalProduct parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Traced the same way as the streaming entry point, but under a separate name so that
            // tree parses can be told apart.
            Object trace = proxy.beginTrace("InternationalProduct:ParseTree");
            try {
                InternationalProduct parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                proxy.endTrace(trace);
            }
        }

        private InternationalProduct parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            JsonToken token;
            Builder builder = new Builder();
            // The caller must leave the parser on this value's START_OBJECT token; the loop below
            // then reads the fields with nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                token = parser.nextToken();
                // Any token not counted as inside the object ends the loop and builds the result
                // from whatever fields were collected.
                if (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        String fieldName = parser.getCurrentName();
                        // Moves from the field name onto its value, so each sub-parser starts on
                        // the value's first token, for example START_ARRAY for availableRatings.
                        parser.nextToken();
                        token = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                                case "availableRatings":
                                    ImmutableList<InternationalRating> availableRatings;
                                    if (token == JsonToken.VALUE_NULL) {
                                        availableRatings = null;
                                    } else {
                                        availableRatings = this.minternationalRatingListParser.parse(parser);
                                    }
                                    builder.availableRatings = availableRatings;
                                    break;
                                case "decisionRating":
                                    Rating decisionRating;
                                    if (token == JsonToken.VALUE_NULL) {
                                        decisionRating = null;
                                    } else {
                                        decisionRating = this.mRatingParser.parse(parser);
                                    }
                                    builder.decisionRating = decisionRating;
                                    break;
                                case "identifier":
                                    String identifier;
                                    if (token == JsonToken.VALUE_NULL) {
                                        identifier = null;
                                    } else {
                                        identifier = this.midentifierParser.parse(parser);
                                    }
                                    builder.identifier = identifier;
                                    break;
                                default:
                                    // For an unknown field, skipChildren jumps past a nested
                                    // object or array and does nothing for a scalar, so the next
                                    // nextToken lands on the following field name.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            // A failed field keeps its Builder value, which is null unless it was
                            // set earlier; for example, if decisionRating fails, the product is
                            // still returned with decisionRating absent.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternationalProduct so we may drop " + "this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                } else {
                    return new InternationalProduct(builder, null);
                }
            }
        }
    }

    /**
     * Mutable holder that both parse paths fill; every field starts as null, meaning the field was
     * not seen.
     */
    public static class Builder {
        public ImmutableList<InternationalRating> availableRatings;
        public Rating decisionRating;
        public String identifier;
    }
}

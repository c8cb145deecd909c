/*
 * Extends Product with an adult flag, a list of ratings, one simplified rating and a title, and
 * parses these from JSON through either a Jackson tree or a streaming parser. Each path fills a
 * Builder field by field, with asin inherited from Product.Builder. A JsonContractException on any
 * single field is reported through the ServiceTypesProxy singleton without stopping the parse.
 * After all fields are read, asin and adult are checked and build() passes the Builder to the
 * constructor, which wraps the nullable values in Guava Optionals; adult is a primitive boolean
 * and stays false unless the JSON sets it.
 */
package com.amazon.atv.catalog.ratings;

import com.amazon.atv.catalog.Product;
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

public class RatedProduct extends Product {
    /**
     * A plain boolean rather than an Optional, so it is false when the JSON omits adult or when
     * its value fails to parse.
     */
    public final boolean adult;
    public final Optional<ImmutableList<Rating>> ratings;
    public final Optional<Rating> simplifiedRating;
    public final Optional<String> title;

    // The second parameter is an unused marker and is always passed as null.
    public RatedProduct(Builder builder, Void unused) {
        // Passes the same Builder up so that Product can take the inherited values from it.
        super(builder);
        this.simplifiedRating = Optional.fromNullable(builder.simplifiedRating);
        this.title = Optional.fromNullable(builder.title);
        this.ratings = Optional.fromNullable(builder.ratings);
        // Copied as it is, since a primitive has no absent state.
        this.adult = builder.adult;
    }

    public boolean equals(Object the_other) {
        if (the_other == this) {
            return true;
        }
        if (!(the_other instanceof RatedProduct)) {
            return false;
        }
        RatedProduct other = (RatedProduct) the_other;
        // Requires Product equality plus equal optional fields and the same adult flag;
        // Objects.equal on the boxed booleans compares their values.
        if (super.equals(the_other) && Objects.equal(this.simplifiedRating, other.simplifiedRating) && Objects.equal(this.title, other.title) && Objects.equal(this.ratings, other.ratings) && Objects.equal(Boolean.valueOf(this.adult), Boolean.valueOf(other.adult))) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Combines the inherited hash with the same four fields that equals checks, so equal
        // objects hash alike.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.simplifiedRating, this.title, this.ratings, Boolean.valueOf(this.adult)});
    }

    public String toString() {
        // Only this class's fields are printed; inherited values are not added.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper((Object) this);
        helper.add("simplifiedRating", this.simplifiedRating);
        helper.add("title", this.title);
        helper.add("ratings", this.ratings);
        helper.add("adult", this.adult);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<RatedProduct> {
        private final SimpleParsers.StringParser mbasicStringParser;
        /**
         * The ratings list and the single simplifiedRating use separate Rating.Parser instances
         * built from the same mapper.
         */
        private final ListParser<Rating> mratingsListParser;
        private final Rating.Parser mRatingParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mRatingParser = new Rating.Parser(mapper);
            this.mratingsListParser = ListParser.newParser(new Rating.Parser(mapper));
        }

        private RatedProduct parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Non-object input is rejected before any Builder state is created.
            JsonParsingUtils.throwIfNotObject(node, "RatedProduct");
            Builder builder = new Builder();
            Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode fieldValue = node.get(fieldName);
                try {
                    // Reset for every key, so a null JSON value, which skips the parse call,
                    // assigns null to the Builder.
                    Rating rating = null;
                    String str = null;
                    ImmutableList<Rating> immutableList = null;
                    switch (fieldName) {
                        case "asin":
                            builder.asin = fieldValue.isNull() ? null : this.mbasicStringParser.parse(fieldValue);
                            break;
                        case "adult":
                            // A null adult throws inside the try, so it is reported like any other
                            // bad field and adult keeps its earlier value, which is false by
                            // default; for example, {"asin": "x", "adult": null} reaches the
                            // checks below with adult false.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field adult can't be null");
                            }
                            builder.adult = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                        case "ratings":
                            if (!fieldValue.isNull()) {
                                immutableList = this.mratingsListParser.parse(fieldValue);
                            }
                            // An explicit null leaves immutableList null, so ratings is absent
                            // after build().
                            builder.ratings = immutableList;
                            break;
                        case "simplifiedRating":
                            if (!fieldValue.isNull()) {
                                rating = this.mRatingParser.parse(fieldValue);
                            }
                            builder.simplifiedRating = rating;
                            break;
                        case "title":
                            if (!fieldValue.isNull()) {
                                str = this.mbasicStringParser.parse(fieldValue);
                            }
                            builder.title = str;
                            break;
                        // Keys other than the five listed cases are ignored.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Report the bad field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing RatedProduct so we may drop this from the " + "response (if field was required). Will try to continue parsing.");
                }
            }
            // asin and adult are the fields checked before building; an asin that was null or
            // failed to parse is still null here, and the primitive adult is boxed for this call.
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            JsonParsingUtils.checkNotNull(builder.adult, this, "adult");
            // build() passes this Builder to the constructor along with the null marker argument.
            return builder.build();
        }

        @Override
        public RatedProduct parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace in the finally block closes the trace even when parsing throws.
            Object trace = proxy.beginTrace("RatedProduct:Parse");
            try {
                RatedProduct parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public RatedProduct parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming entry point, but named ParseTree for tree input.
            Object trace = proxy.beginTrace("RatedProduct:ParseTree");
            try {
                RatedProduct parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                proxy.endTrace(trace);
            }
        }

        private RatedProduct parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            JsonToken token;
            Builder builder = new Builder();
            // The caller must leave the parser on this object's START_OBJECT token before calling
            // parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                token = parser.nextToken();
                // Any token not counted as inside the object ends the loop; the required-field
                // checks and build() run only then.
                if (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        JsonToken currentToken;
                        String fieldName = parser.getCurrentName();
                        // Moves onto the field's value so that the null test and the sub-parsers
                        // start on its first token.
                        parser.nextToken();
                        currentToken = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                                case "asin":
                                    String asin;
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        asin = null;
                                    } else {
                                        asin = this.mbasicStringParser.parse(parser);
                                    }
                                    builder.asin = asin;
                                    break;
                                case "adult":
                                    // Same null rule as the tree path: the exception is caught
                                    // below and adult keeps its default of false.
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field adult can't be null");
                                    }
                                    builder.adult = SimpleParsers.parsePrimitiveBoolean(parser);
                                    break;
                                case "ratings":
                                    ImmutableList<Rating> ratings;
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        ratings = null;
                                    } else {
                                        ratings = this.mratingsListParser.parse(parser);
                                    }
                                    builder.ratings = ratings;
                                    break;
                                case "simplifiedRating":
                                    Rating rating;
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        rating = null;
                                    } else {
                                        rating = this.mRatingParser.parse(parser);
                                    }
                                    builder.simplifiedRating = rating;
                                    break;
                                case "title":
                                    String title;
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        title = null;
                                    } else {
                                        title = this.mbasicStringParser.parse(parser);
                                    }
                                    builder.title = title;
                                    break;
                                default:
                                    // Skips the whole value of an unknown field, nested objects
                                    // and arrays included, so the next nextToken lands on the
                                    // following field name.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            // Reports the failed field and moves on to the next token; the field's
                            // Builder value stays as it was, null or false by default.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing RatedProduct so we may drop this from the " + "response (if field was required). Will try to continue parsing.");
                        }
                    }
                } else {
                    // The same checks as the tree path, applied once the stream leaves the object.
                    JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
                    JsonParsingUtils.checkNotNull(builder.adult, this, "adult");
                    return builder.build();
                }
            }
        }
    }

    public static class Builder extends Product.Builder {
        /**
         * Defaults to false, and that is the value the product gets when adult is missing, null or
         * fails to parse.
         */
        public boolean adult;
        /**
         * Null until a ratings field is parsed; the constructor turns null into an absent
         * Optional.
         */
        public ImmutableList<Rating> ratings;
        public Rating simplifiedRating;
        public String title;

        public RatedProduct build() {
            // The null argument only fills the constructor's unused Void marker parameter.
            return new RatedProduct(this, null);
        }
    }
}

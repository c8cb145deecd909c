/*
 * Reads one JSON object into an immutable Offer that holds an optional price, display treatments,
 * metadata and two strings, and compares Offers by those five values. The nested Parser reads
 * either from a streaming JsonParser or from a JsonNode tree. Both paths fill a mutable Builder
 * one field at a time, pass nested objects to the Price, DisplayTreatments and Metadata parsers,
 * and then hand the Builder to the constructor. When a field fails with a JsonContractException,
 * the failure is reported and the field is left unset, and parsing goes on, so a partial Offer is
 * still returned.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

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

public class Offer {
    /**
     * Each field is absent when its key was missing, was JSON null, or failed to parse, and
     * calling get() on an absent Guava Optional throws, so check isPresent() first.
     */
    public final Optional<Price> currentPrice;
    public final Optional<DisplayTreatments> displayTreatments;
    public final Optional<Metadata> metadata;
    public final Optional<String> offerAsin;
    public final Optional<String> offerToken;

    /**
     * Reads the Builder's values once, so later changes to the Builder do not reach this Offer;
     * the nested objects themselves are held by reference.
     */
    public Offer(final Builder builder) {
        currentPrice = Optional.fromNullable(builder.currentPrice);
        displayTreatments = Optional.fromNullable(builder.displayTreatments);
        metadata = Optional.fromNullable(builder.metadata);
        offerAsin = Optional.fromNullable(builder.offerAsin);
        offerToken = Optional.fromNullable(builder.offerToken);
    }

    @Override
    public boolean equals(Object otherObj) {
        if (otherObj == this) {
            return true;
        }

        if (!(otherObj instanceof Offer)) {
            return false;
        }

        final Offer otherInstance = (Offer)otherObj;

        // Gives false as soon as any of the five fields differs and true only when all match;
        // Optional equality compares the wrapped values, so two absent fields count as equal.
        return !Objects.equal(currentPrice, otherInstance.currentPrice)
            || !Objects.equal(displayTreatments, otherInstance.displayTreatments)
            || !Objects.equal(metadata, otherInstance.metadata)
            || !Objects.equal(offerAsin, otherInstance.offerAsin)
            || !Objects.equal(offerToken, otherInstance.offerToken)
        ? false
            : true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal Offers always get equal hash
        // codes.
        return Arrays.hashCode(
            new Object [] {
                currentPrice,
                displayTreatments,
                metadata,
                offerAsin,
                offerToken
            }
        );
    }

    @Override
    public String toString() {
        // Each Optional prints as Optional.of(...) or Optional.absent(), so the output shows which
        // keys were actually set.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this)
            .add("currentPrice", currentPrice)
            .add("displayTreatments", displayTreatments)
            .add("metadata", metadata)
            .add("offerAsin", offerAsin)
            .add("offerToken", offerToken);

        return toStringHelper.toString();
    }

    /**
     * Mutable holder filled by the parser; any field still null when the Offer is built becomes an
     * absent Optional.
     */
    public static class Builder {
        public Price currentPrice;
        public DisplayTreatments displayTreatments;
        public Metadata metadata;
        public String offerAsin;
        public String offerToken;
    }

    /** Parser implementation for Offer. */
    public static class Parser extends JacksonJsonParserBase<Offer> {

        /**
         * Construct a new parser for Offer.
         *
         * @param objectMapper The mapper to use to connect the two parsers.
         */
        public Parser(final ObjectMapper objectMapper) {
            // Creates each child parser once, so every Offer parsed by this instance reuses them.
            super(objectMapper);

            mPriceParser = new Price.Parser(objectMapper);
            mMetadataParser = new Metadata.Parser(objectMapper);
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
            mDisplayTreatmentsParser = new DisplayTreatments.Parser(objectMapper);
        }

        /** {@inheritDoc} */
        @Override
        public Offer parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            // Runs the streaming parse inside a trace span, and the finally block closes the span
            // even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObj = proxy.beginTrace("Offer:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceObj);
            }
        }

        /** {@inheritDoc} */
        @Override
        public Offer parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name differs from the streaming path's, so tree parses can be told apart
            // in traces.
            final Object traceObj = proxy.beginTrace("Offer:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObj);
            }
        }

        /**
         * Requires the parser to be positioned on the object's opening brace, then advances one
         * token at a time until JsonValidator.isInsideObject rejects the next token.
         */
        private Offer parseInternal(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Get the {
            // Since this is a field, it is likely that the start token has already been handled by the parent type.
            // But we may be getting it from an array of this object, in which case we must do this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // All fields require a FIELD NAME token, so we move to that and get the current field name.
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves from the field name onto its value, so currentToken is the value's first
                // token, for example START_OBJECT for a price or VALUE_NULL for null.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "currentPrice":
                            // An explicit JSON null stores null without calling the child parser;
                            // if the key appears twice, the later occurrence overwrites the
                            // earlier one, including with null.
                            builder.currentPrice = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mPriceParser.parse(jsonParser);
                            break;
                        case "displayTreatments":
                            builder.displayTreatments = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mDisplayTreatmentsParser.parse(jsonParser);
                            break;
                        case "metadata":
                            builder.metadata = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mMetadataParser.parse(jsonParser);
                            break;
                        case "offerAsin":
                            // offerAsin and offerToken are both read by the same string parser.
                            builder.offerAsin = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mbasicStringParser.parse(jsonParser);
                            break;
                        case "offerToken":
                            builder.offerToken = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mbasicStringParser.parse(jsonParser);
                            break;
                        default:
                            // Unknown keys are skipped whole: skipChildren jumps past a nested
                            // object or array so its inner names are not taken as Offer fields,
                            // and it does nothing for a scalar.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only contract failures are caught, and only for one field at a time; the
                    // failed field keeps its earlier value (null unless an earlier duplicate key
                    // set it), while I/O and JSON syntax errors still propagate out of parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        fieldName + " failed to parse when parsing Offer so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing."
                        );
                }
            }
            // The Offer is built even when every field was missing or failed, in which case all
            // five fields are absent.
            return new Offer(builder);
        }

        private Offer parseInternal(final JsonNode jsonNode)
            throws IOException, JsonContractException {
            // Rejects a node that is not an object before doing any work, which the streaming path
            // does through its START_OBJECT check.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Offer");
            final Builder builder = new Builder();

            // A tree object keeps one value per key, so unlike the streaming path there are no
            // duplicate keys to overwrite.
            for (final Iterator<String> iterator = jsonNode.fieldNames(); iterator.hasNext();) {
                final String elementName = iterator.next();
                // get finds a value here because the name came from this same node's own field
                // names.
                final JsonNode elementValue = jsonNode.get(elementName);

                try {
                    switch (elementName) {
                        case "currentPrice":
                            builder.currentPrice = (elementValue.isNull()) ? null : mPriceParser.parse(elementValue);
                            break;
                        case "displayTreatments":
                            builder.displayTreatments = (elementValue.isNull())
                                ? null
                                : mDisplayTreatmentsParser.parse(elementValue);
                            break;
                        case "metadata":
                            builder.metadata = (elementValue.isNull()) ? null : mMetadataParser.parse(elementValue);
                            break;
                        case "offerAsin":
                            builder.offerAsin = (elementValue.isNull()) ? null : mbasicStringParser.parse(elementValue);
                            break;
                        case "offerToken":
                            builder.offerToken = (elementValue.isNull()) ? null : mbasicStringParser.parse(elementValue);
                            break;
                        // Nothing needs to be skipped in a tree, because iterating field names
                        // never goes down into a child's contents.
                        default:
                            // Do nothing.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Recovers from a failed field the same way the streaming path does, logging
                    // the failure and moving on to the next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        elementName + " failed to parse when parsing Offer so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing."
                        );
                }
            }
            return new Offer(builder);
        }

        // Members of Offer.
        private final Price.Parser mPriceParser;
        private final Metadata.Parser mMetadataParser;
        /**
         * One string parser instance serves both offerAsin and offerToken.
         */
        private final SimpleParsers.StringParser mbasicStringParser;
        private final DisplayTreatments.Parser mDisplayTreatmentsParser;
    }
}

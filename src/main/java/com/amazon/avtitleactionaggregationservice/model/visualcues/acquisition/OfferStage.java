/*
 * Turns one JSON object into an immutable OfferStage holding an optional price, settings, period
 * and stage type. The nested Parser has two entry points: one for a streaming Jackson JsonParser
 * and one for an already built JsonNode tree. Each entry point wraps its own private parseInternal
 * in a trace on the proxy singleton. Both paths fill a mutable Builder one field at a time, hand
 * nested values to the Price, Settings and Period parsers and an enum parser, then pass the
 * Builder to the private constructor. A JsonContractException on one field is reported and
 * skipped, so a partly bad object still yields an OfferStage with that field absent.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OfferStage {

    /**
     * The price for this offer
     */
    @Nonnull
    public final Optional<Price> price;

    /**
     * Settings applied to a price
     */
    @Nonnull
    public final Optional<Settings> settings;

    /**
     * The period this stage applies to
     */
    @Nonnull
    public final Optional<Period> period;

    /**
     * The type of this offer stage
     */
    @Nonnull
    public final Optional<OfferStageType> type;

    /**
     * Each null Builder field becomes Optional.absent(), so a key missing from the JSON and a key
     * sent as JSON null give the same result. Because the constructor is private, only code inside
     * OfferStage, such as its Parser, can build instances.
     */
    private OfferStage(@Nonnull final Builder builder) {
        this.price = Optional.fromNullable(builder.price);
        this.settings = Optional.fromNullable(builder.settings);
        this.period = Optional.fromNullable(builder.period);
        this.type = Optional.fromNullable(builder.type);
    }

    /**
     * Two stages are equal when all four Optionals are equal, which for Guava Optionals means both
     * absent or both present with equal contents.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof OfferStage)) {
            return false;
        } else {
            final OfferStage o = (OfferStage) obj;
            return Objects.equal(price, o.price)
                    && Objects.equal(settings, o.settings)
                    && Objects.equal(period, o.period)
                    && Objects.equal(type, o.type);
        }
    }

    /**
     * Hashes the same four fields that equals compares, so equal stages give equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{ price, settings, period, type });
    }

    /**
     * Prints every field in its Optional form, so an unset field shows as absent instead of being
     * left out.
     */
    @SuppressWarnings({"checkstyle:MissingJavadocMethod", "PMD.GuavaUnnecessaryMethodReturns"})
    @Nonnull
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("price", price);
        helper.add("settings", settings);
        helper.add("period", period);
        helper.add("type", type);
        return helper.toString();
    }

    /**
     * Mutable holder whose public fields the parsers fill one key at a time; it does no
     * validation, and any field left null ends up absent in the built OfferStage.
     */
    public static class Builder {
        @Nullable
        public Price price;

        @Nullable
        public Settings settings;

        @Nullable
        public Period period;

        @Nullable
        public OfferStageType type;
    }

    public static class Parser extends JacksonJsonParserBase<OfferStage> {
        private final EnumParser<OfferStageType> mOfferStageTypeParser =
                new EnumParser<OfferStageType>(OfferStageType.class);
        private final Price.Parser mPriceParser;
        private final Settings.Parser mSettingsParser;
        private final Period.Parser mPeriodParser;

        /**
         * All three child parsers share this ObjectMapper and are built once here, then reused on
         * every parse call.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mPriceParser = new Price.Parser(objectMapper);
            mSettingsParser = new Settings.Parser(objectMapper);
            mPeriodParser = new Period.Parser(objectMapper);
        }

        /**
         * Tree path: walks every field name of the object, sends known keys to the matching child
         * parser and ignores the rest. For example, {"price": null, "type": "PERIODIC", "extra":
         * 1} leaves price absent, passes the "type" node to the enum parser and drops "extra".
         */
        @Nonnull
        private OfferStage parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Runs before the per-field try block, so anything this check throws reaches the
            // caller instead of being reported and skipped.
            JsonParsingUtils.throwIfNotObject(node, "OfferStage");
            final Builder builder = new Builder();
            final Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {
                final String currentName = iter.next();
                JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "price":
                            // An explicit JSON null is never handed to the child parser; the field
                            // is set to null and ends up absent.
                            if (!value.isNull()) {
                                builder.price = mPriceParser.parse(value);
                            } else {
                                builder.price = null;
                            }
                            break;
                        case "settings":
                            if (!value.isNull()) {
                                builder.settings = mSettingsParser.parse(value);
                            } else {
                                builder.settings = null;
                            }
                            break;
                        case "period":
                            if (!value.isNull()) {
                                builder.period = mPeriodParser.parse(value);
                            } else {
                                builder.period = null;
                            }
                            break;
                        case "type":
                            if (!value.isNull()) {
                                builder.type = mOfferStageTypeParser.parse(value);
                            } else {
                                builder.type = null;
                            }
                            break;
                        // Unknown keys need no skipping here because the tree is already fully
                        // built.
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught. The failing key is reported and the
                    // loop moves on, so the Builder keeps what that field held before: null,
                    // unless an earlier duplicate key set it. IOException still ends the whole
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, currentName + " failed to parse when parsing OfferStage so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }
            return new OfferStage(builder);
        }

        /**
         * Streaming entry point; the trace is ended in finally, so it closes even when parsing
         * throws.
         */
        @Nonnull
        public OfferStage parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("OfferStage:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree entry point, traced under its own label so the two paths can be told apart.
         */
        @Nonnull
        public OfferStage parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("OfferStage:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Streaming path: the parser must already sit on this stage's START_OBJECT token; the loop
         * then reads one field name and its value per pass.
         */
        @Nonnull
        private OfferStage parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // A caller that has not advanced onto the object fails here, before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass advances exactly one token and keeps going while
            // JsonValidator.isInsideObject accepts it.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Tokens other than a field name are passed over, so each handled pass starts at
                // one key.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps from the field name onto its value, so the child parser or skipChildren
                // below starts at the value's first token.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();
                try {
                    switch (currentName) {
                        case "price":
                            if (value != JsonToken.VALUE_NULL) {
                                builder.price = mPriceParser.parse(parser);
                            } else {
                                builder.price = null;
                            }
                            break;
                        case "settings":
                            if (value != JsonToken.VALUE_NULL) {
                                builder.settings = mSettingsParser.parse(parser);
                            } else {
                                builder.settings = null;
                            }
                            break;
                        case "period":
                            if (value != JsonToken.VALUE_NULL) {
                                builder.period = mPeriodParser.parse(parser);
                            } else {
                                builder.period = null;
                            }
                            break;
                        case "type":
                            if (value != JsonToken.VALUE_NULL) {
                                builder.type = mOfferStageTypeParser.parse(parser);
                            } else {
                                builder.type = null;
                            }
                            break;
                        default:
                            // Consumes an unknown value whole, including any nested object or
                            // array; without this, the loop would read that value's inner keys as
                            // keys of this stage. For a scalar value skipChildren does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, currentName + " failed to parse when parsing OfferStage so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }
            // Any key that was not seen, or that failed to parse, is left absent.
            return new OfferStage(builder);
        }
    }
}

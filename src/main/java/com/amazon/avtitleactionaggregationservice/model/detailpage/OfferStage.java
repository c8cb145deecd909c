/*
 * Represents one offer stage as an immutable value with optional period, stage type, promotion,
 * settings and price, and reads it from JSON. Parser creates one sub-parser per field at
 * construction and hands each recognised key to it, filling the mutable Builder. The constructor
 * wraps every builder slot with Optional.fromNullable. Parsing runs over either a streaming
 * JsonParser, which must sit on the object's START_OBJECT, or a JsonNode tree, and both run inside
 * a trace span. Unknown keys are ignored; a JSON null, or a field whose sub-parser throws
 * JsonContractException, leaves that member absent while the rest of the stage is still built.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition.OfferStageType;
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

public class OfferStage {
    
    // POJO members
    public final Optional<Period> period;
    /**
     * Decoded by an EnumParser over OfferStageType rather than by a nested object parser.
     */
    public final Optional<OfferStageType> type;
    public final Optional<Promotion> promotion;
    public final Optional<Settings> settings;
    public final Optional<Price> price;

    /**  Users of this class shouldn't rely on the signature of the constructor. */
    public OfferStage(Builder builder) {
        
        // Each line converts a possibly null builder slot to an Optional, so all five members are
        // non-null and an empty Builder yields a stage with every member absent.
        period = Optional.fromNullable(builder.period);
        
        type = Optional.fromNullable(builder.type);
        
        promotion = Optional.fromNullable(builder.promotion);
        
        settings = Optional.fromNullable(builder.settings);
        
        price = Optional.fromNullable(builder.price);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OfferStage)) {
            return false;
        }
        final OfferStage other = (OfferStage) obj;
        // Two stages are equal only when all five Optionals match, so a present member never
        // equals an absent one.
        return Objects.equal(period, other.period)
                && Objects.equal(type, other.type)
                && Objects.equal(promotion, other.promotion)
                && Objects.equal(settings, other.settings)
                && Objects.equal(price, other.price);
    }

    @Override
    public int hashCode() {
        // Combines the five Optional hash codes in declaration order; because each component is
        // consistent with equals, so is the result.
        return Arrays.hashCode(
                new int[] {period.hashCode(), type.hashCode(), promotion.hashCode(), settings.hashCode(), price.hashCode()});
    }

    @Override
    public String toString() {
        // Note, toStringHelper() returns a ToStringHelper object, not a String. 
        // Another call to toString() is required to convert the ToStringHelper object into String
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("period", period);
        helper.add("type", type);
        helper.add("promotion", promotion);
        helper.add("settings", settings);
        helper.add("price", price);
        return helper.toString();
    }
    
    /**
     * Builder for OfferStage
     */
    public static class Builder {
    
        /**
         * Slots start as null, which the constructor maps to absent; Parser assigns them as it
         * meets each key.
         */
        public Period period;
        
        public OfferStageType type;
        
        public Promotion promotion;
        
        public Settings settings;
        
        public Price price;
    }
    
    public static class Parser extends JacksonJsonParserBase<OfferStage> {

        private final Period.Parser mPeriodParser;
        private final EnumParser<OfferStageType> mOfferStageTypeParser;
        private final Promotion.Parser mPromotionParser;
        private final Settings.Parser mSettingsParser;
        private final Price.Parser mPriceParser;

        /**
         * All sub-parsers share the given ObjectMapper and are created once, so one Parser
         * instance can be reused across many stages.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mPeriodParser = new Period.Parser(mapper);
            mOfferStageTypeParser = new EnumParser<>(OfferStageType.class);
            mPromotionParser = new Promotion.Parser(mapper);
            mSettingsParser = new Settings.Parser(mapper);
            mPriceParser = new Price.Parser(mapper);
        }

        /** 
         * @return an object representing the JSON response.
         **/
        @Override
        public OfferStage parse(final JsonParser jp) 
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in finally, so the span closes whether parseInternal returns or
            // throws.
            final Object traceMe = proxy.beginTrace("OfferStage:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceMe);
            }
        }

        @Override
        public OfferStage parse(final JsonNode node)
            throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceMe = proxy.beginTrace("OfferStage:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceMe);
            }
        }

        private OfferStage parseInternal(final JsonNode node)
            throws IOException, JsonContractException {
            // Fails the whole parse for a non-object node before the builder is touched.
            JsonParsingUtils.throwIfNotObject(node, "OfferStage");
            final OfferStage.Builder builder = new OfferStage.Builder();
            final Iterator<String> fieldNameItr = node.fieldNames();
            
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                final JsonNode jsonValue = node.get(fieldName);
                try {
                    // Each case hands the value node to the matching sub-parser, and keys outside
                    // these five are ignored. For example, {"type": null, "price": {...}} yields
                    // type absent, price set to whatever Price.Parser returns, and period,
                    // promotion and settings absent.
                    switch (fieldName) {
                        case "period":
                            builder.period = jsonValue.isNull() ? (Period)null : (Period)mPeriodParser.parse(jsonValue);
                            break;
                        
                        case "type":
                            // If the EnumParser throws JsonContractException for a string it
                            // cannot map, the catch below reports it and type stays absent.
                            builder.type = jsonValue.isNull() ? (OfferStageType)null : (OfferStageType)mOfferStageTypeParser.parse(jsonValue);
                            break;
                        
                        case "promotion":
                            builder.promotion = jsonValue.isNull() ? (Promotion)null : (Promotion)mPromotionParser.parse(jsonValue);
                            break;
                        
                        case "settings":
                            builder.settings = jsonValue.isNull() ? (Settings)null : (Settings)mSettingsParser.parse(jsonValue);
                            break;
                        
                        case "price":
                            builder.price = jsonValue.isNull() ? (Price)null : (Price)mPriceParser.parse(jsonValue);
                            break;
                        
                    }
                } catch (final JsonContractException e) {
                    // Reports the failing field by name and continues with the next key, so one
                    // bad member does not discard the stage.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing OfferStage so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new OfferStage(builder);
        }

        private OfferStage parseInternal(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            final OfferStage.Builder builder = new OfferStage.Builder();

            // Precondition: jp must already be positioned on START_OBJECT; the sub-parsers below
            // rely on the same positioning for nested objects.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Advances one token per pass; only FIELD_NAME tokens are acted on, and a sub-parser
            // leaves jp on the last token of the value it read.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the key to its value so the null check and the sub-parser both
                    // see the value's first token.
                    jp.nextToken();
                    final JsonToken jsonValue = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "period":
                                builder.period = jsonValue == JsonToken.VALUE_NULL ? (Period)null : (Period)mPeriodParser.parse(jp);
                                break;
                        
                            case "type":
                                // The VALUE_NULL test is made on the current token before any
                                // sub-parser runs, so a null never reaches the EnumParser.
                                builder.type = jsonValue == JsonToken.VALUE_NULL ? (OfferStageType)null : (OfferStageType)mOfferStageTypeParser.parse(jp);
                                break;
                        
                            case "promotion":
                                builder.promotion = jsonValue == JsonToken.VALUE_NULL ? (Promotion)null : (Promotion)mPromotionParser.parse(jp);
                                break;
                        
                            case "settings":
                                builder.settings = jsonValue == JsonToken.VALUE_NULL ? (Settings)null : (Settings)mSettingsParser.parse(jp);
                                break;
                        
                            case "price":
                                builder.price = jsonValue == JsonToken.VALUE_NULL ? (Price)null : (Price)mPriceParser.parse(jp);
                                break;
                        
                            default:
                                // Skips an unrecognised value of any shape: a nested object or
                                // array is passed over entirely, and a scalar is already consumed.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                                + " failed to parse when parsing OfferStage so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Slots never assigned, or whose parse failed, become absent here.
            return new OfferStage(builder);
        }
    }
}

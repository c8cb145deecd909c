/*
 * Holds one offer stage as four optional parts: a Price, Settings, a Period and an OfferStageType.
 * All four are read from JSON by the nested Parser, from either a Jackson token stream or a
 * JsonNode tree. Both paths fill the mutable Builder key by key and pass it to the constructor,
 * which wraps each value in a Guava Optional so missing or JSON-null keys become absent. Each part
 * goes to its own sub-parser, created once per Parser. A JsonContractException in one key is
 * reported to the ServiceTypesProxy singleton, that field stays unset, and parsing continues.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OfferStage {

    @Nonnull
    public final com.google.common.base.Optional<Price> price;

    @Nonnull
    public final com.google.common.base.Optional<Settings> settings;

    @Nonnull
    public final com.google.common.base.Optional<Period> period;

    /**
     * Absent unless a non-null type value was read; when present it is PERIODIC or FIXED_DATE.
     */
    @Nonnull
    public final com.google.common.base.Optional<OfferStageType> type;

    /**
     * fromNullable turns every null builder field into Optional.absent(), so none of the four
     * public fields is null.
     */
    public OfferStage(@Nonnull final Builder builder) {
        this.price = com.google.common.base.Optional.fromNullable(builder.price);
        this.settings = com.google.common.base.Optional.fromNullable(builder.settings);
        this.period = com.google.common.base.Optional.fromNullable(builder.period);
        this.type = com.google.common.base.Optional.fromNullable(builder.type);
    }

    /**
     * Fields start null and are set as keys appear; a repeated key overwrites the earlier value.
     */
    @Nonnull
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

        private final Price.Parser mPriceParser;
        private final Settings.Parser mSettingsParser;
        /**
         * Maps the type value onto the OfferStageType constants; unlike the other three, it is
         * built from the enum class instead of the ObjectMapper.
         */
        private final EnumParser<OfferStageType> mOfferStageTypeParser;
        private final Period.Parser mPeriodParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPriceParser = new Price.Parser(objectMapper);
            this.mSettingsParser = new Settings.Parser(objectMapper);
            this.mOfferStageTypeParser = new EnumParser<>(OfferStageType.class);
            this.mPeriodParser = new Period.Parser(objectMapper);
        }

        /**
         * Requires the parser to be positioned on START_OBJECT, or checkEqual fails before any key
         * is read. For each FIELD_NAME it steps onto the value, hands the parser to the matching
         * sub-parser and then advances with the trailing nextToken. That advance relies on the
         * sub-parser ending on the value's last token.
         */
        @Nonnull
        private OfferStage parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    currentToken = parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "price":
                                    // A JSON null skips the sub-parser entirely, so {"price":
                                    // null} gives the same absent price as a missing key.
                                    builder.price = (currentToken == JsonToken.VALUE_NULL) ? null : mPriceParser.parse(parser);
                                break;
                            case "settings":
                                    builder.settings = (currentToken == JsonToken.VALUE_NULL) ? null : mSettingsParser.parse(parser);
                                break;
                            case "period":
                                    builder.period = (currentToken == JsonToken.VALUE_NULL) ? null : mPeriodParser.parse(parser);
                                break;
                            case "type":
                                    // Same null rule for type: a JSON null never reaches the enum
                                    // parser.
                                    builder.type = (currentToken == JsonToken.VALUE_NULL) ?
                                                       null :
                                                       mOfferStageTypeParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are stepped over: skipChildren consumes a nested
                                // object or array up to its end token and does nothing for a
                                // scalar.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Only JsonContractException is absorbed, so one bad part drops just that
                        // field (it keeps its prior builder value). An IOException from any
                        // sub-parser still aborts the whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing OfferStage so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }
            return new OfferStage(builder);
        }

        /**
         * endTrace sits in finally, so the OfferStage:Parse trace closes whether parseInternal
         * returns or throws.
         */
        @Nonnull
        @Override
        public OfferStage parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metricTracker = proxy.beginTrace("OfferStage:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(metricTracker);
            }
        }

        /**
         * Tree version of the same dispatch. throwIfNotObject rejects a non-object node first;
         * each key's node is then checked for null and passed to the same sub-parsers, and
         * failures are handled the same way.
         */
        @Nonnull
        private OfferStage parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "OfferStage");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode valueNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "price":
                                builder.price = valueNode.isNull() ? null : mPriceParser.parse(valueNode);
                            break;
                        case "settings":
                                builder.settings = valueNode.isNull() ? null : mSettingsParser.parse(valueNode);
                            break;
                        case "period":
                                builder.period = valueNode.isNull() ? null : mPeriodParser.parse(valueNode);
                            break;
                        case "type":
                                builder.type = valueNode.isNull() ? null : mOfferStageTypeParser.parse(valueNode);
                            break;
                        default:
                            // Unknown keys need no work here, since the tree already holds their
                            // values.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing OfferStage so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new OfferStage(builder);
        }

        /**
         * Traced as OfferStage:ParseTree, keeping tree parses separate from token-stream parses.
         */
        @Nonnull
        @Override
        public OfferStage parse(@Nonnull final JsonNode valueNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metricTracker = proxy.beginTrace("OfferStage:ParseTree");
            try {
                return parseInternal(valueNode);
            } finally {
                proxy.endTrace(metricTracker);
            }
        }
    }

    /**
     * Compares all four Optionals. Two stages with equal prices, settings and periods still differ
     * if one has type absent and the other has PERIODIC.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof OfferStage)) {
            return false;
        }
        OfferStage o = (OfferStage) other;
        return Objects.equal(price, o.price)
                && Objects.equal(settings, o.settings)
                && Objects.equal(period, o.period)
                && Objects.equal(type, o.type);
    }

    /**
     * Hashes the same four Optionals that equals compares, so equal stages share a hash code.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{price, settings, period, type});
    }

    /**
     * Each part is printed as its Optional, so an unset part appears as Optional.absent().
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("price", price);
        helper.add("settings", settings);
        helper.add("period", period);
        helper.add("type", type);
        return helper.toString();
    }
}

/*
 * Parses a JSON object into an immutable holder of four optional Boolean flags and an optional
 * offer filter that maps each OfferCategory to a list of OfferFeature values. Its structure
 * matches TitleActionsCuesResponse. A nested Parser reads either a Jackson tree node or a
 * streaming JsonParser and fills a mutable Builder from each recognised key. It then passes the
 * Builder to the private constructor, which wraps each field in Optional. Per-field contract
 * failures are logged through ServiceTypesProxy and skipped, so the result keeps whatever fields
 * parsed successfully.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.OfferCategory;
import com.amazon.avtitleactionaggregationservice.model.OfferFeature;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class VisualCuesFeatures
{
    /**
     * A flag is absent when its key was missing, was JSON null, or failed to parse, so an absent
     * flag is kept distinct from an explicit false.
     */
    public final Optional<Boolean> supportsMultiTierBundleOffers;
    public final Optional<Boolean> supportsLinearData;
    public final Optional<Boolean> entitlementDetails;
    /**
     * Keys and list elements are both decoded by EnumParser. A map is stored only if the whole
     * value parses; otherwise the field stays absent.
     */
    public final Optional<ImmutableMap<OfferCategory, ImmutableList<OfferFeature>>> offerFilter;
    public final Optional<Boolean> accessMessaging;

    /**
     * Private, so only code inside this class, here the Parser, can build instances. Wrapping each
     * Builder field with Optional.fromNullable means none of the public fields is null.
     */
    private VisualCuesFeatures(final Builder builder)
    {
        supportsMultiTierBundleOffers = Optional.fromNullable(builder.supportsMultiTierBundleOffers);
        supportsLinearData = Optional.fromNullable(builder.supportsLinearData);
        entitlementDetails = Optional.fromNullable(builder.entitlementDetails);
        offerFilter = Optional.fromNullable(builder.offerFilter);
        accessMessaging = Optional.fromNullable(builder.accessMessaging);
    }

    /**
     * All five Optionals must match, so an absent flag does not equal one holding false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof VisualCuesFeatures)) return false;
        VisualCuesFeatures other = (VisualCuesFeatures) o;
        return Objects.equal(supportsMultiTierBundleOffers, other.supportsMultiTierBundleOffers) && Objects.equal(supportsLinearData, other.supportsLinearData) && Objects.equal(entitlementDetails, other.entitlementDetails) && Objects.equal(offerFilter, other.offerFilter) && Objects.equal(accessMessaging, other.accessMessaging);
    }

    @Override
    public int hashCode() {
        // Covers the same five fields as equals, keeping hashCode consistent with it.
        return Arrays.hashCode(
                new Object[] {
                        supportsMultiTierBundleOffers, supportsLinearData, entitlementDetails, offerFilter, accessMessaging
                }
        );
    }

    @Override
    public String toString() {
        // Absent values are printed as Optional.absent() rather than left out, which shows which
        // keys were missing or null.
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("supportsMultiTierBundleOffers", supportsMultiTierBundleOffers);
        stringHelper.add("supportsLinearData", supportsLinearData);
        stringHelper.add("entitlementDetails", entitlementDetails);
        stringHelper.add("offerFilter", offerFilter);
        stringHelper.add("accessMessaging", accessMessaging);
        return stringHelper.toString();
    }

    /**
     * Unchecked mutable fields where null means not set. The Parser writes them, and the private
     * constructor reads them once.
     */
    public static class Builder
    {
        public Boolean supportsMultiTierBundleOffers;
        public Boolean supportsLinearData;
        public Boolean entitlementDetails;
        public ImmutableMap<OfferCategory, ImmutableList<OfferFeature>> offerFilter;
        public Boolean accessMessaging;
    }

    public static class Parser extends JacksonJsonParserBase<VisualCuesFeatures>
    {
        /**
         * One shared BooleanParser singleton handles all four flags.
         */
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        /**
         * Built as a field initializer, so each Parser instance gets its own composed map parser:
         * an EnumParser for OfferCategory keys, and a ListParser over an EnumParser for each
         * OfferFeature list. It does not use the ObjectMapper passed to the constructor.
         */
        private final MapParser<OfferCategory, ImmutableList<OfferFeature>> mOfferCategoryToOfferFeatureListMapParser =
                MapParser.newParser(new EnumParser<>(OfferCategory.class),
                        ListParser.newParser(new EnumParser<>(OfferFeature.class)));

        public Parser(ObjectMapper parser) {
            super(parser);
        }

        @Override
        public VisualCuesFeatures parse(JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ends the trace in finally so it closes even on failure. The name ParseTree tells
            // this path apart from the streaming Parse trace.
            final Object trace = serviceTypesProxy.beginTrace("VisualCuesFeatures:ParseTree");

            try {
                return parseInternal(json);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        private VisualCuesFeatures parseInternal(JsonNode json) throws IOException, JsonContractException {
            // Sits outside the per-field catch, so a non-object node fails the whole call instead
            // of yielding an empty result.
            JsonParsingUtils.throwIfNotObject(json, "VisualCuesFeatures");

            VisualCuesFeatures.Builder builder = new VisualCuesFeatures.Builder();
            Iterator<String> fieldIterator = json.fieldNames();

            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                JsonNode node = json.get(fieldName);

                try {
                    // Unrecognised keys match no case and are ignored. A JSON null sets the field
                    // to null without calling a parser, which later becomes absent.
                    switch (fieldName) {
                        case "supportsMultiTierBundleOffers":
                            builder.supportsMultiTierBundleOffers = (node.isNull()) ? null : mBooleanParser.parse(node);
                            break;
                        case "supportsLinearData":
                            builder.supportsLinearData = (node.isNull()) ? null : mBooleanParser.parse(node);
                            break;
                        case "entitlementDetails":
                            builder.entitlementDetails = (node.isNull()) ? null : mBooleanParser.parse(node);
                            break;
                        case "offerFilter":
                            builder.offerFilter = (node.isNull()) ? null : mOfferCategoryToOfferFeatureListMapParser.parse(node);
                            break;
                        case "accessMessaging":
                            builder.accessMessaging = (node.isNull()) ? null : mBooleanParser.parse(node);
                            break;
                    }
                } catch (JsonContractException jsonContractException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(
                                    jsonContractException,
                                    fieldName + " failed to parse when parsing VisualCuesFeatures so we may drop this from the response (if field was required). Will try to continue parsing."
                            );
                }
            }

            // Example: {"supportsLinearData": true, "accessMessaging": null, "other": {}} yields
            // supportsLinearData present as true, and accessMessaging absent. The other key is
            // ignored, and the remaining three fields are absent.
            return new VisualCuesFeatures(builder);
        }

        @Override
        public VisualCuesFeatures parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceTypesProxy.beginTrace("VisualCuesFeatures:Parse");

            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        private VisualCuesFeatures parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final VisualCuesFeatures.Builder builder = new VisualCuesFeatures.Builder();
            String fieldName;

            // Precondition: the caller must have advanced the parser onto START_OBJECT before
            // calling, and a mismatch fails outside the per-field catch.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Advances one token per pass. This depends on each value parser and skipChildren
            // stopping on the last token of its value, so the next advance reaches the following
            // key or the closing token.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    fieldName = jsonParser.getCurrentName();
                    // Steps from the key onto the value's first token, which the null test and the
                    // value parsers read from.
                    jsonParser.nextToken();
                    JsonToken token = jsonParser.getCurrentToken();
                    try {
                        // A repeated key overwrites the value stored from its earlier occurrence.
                        switch (fieldName) {
                            case "supportsMultiTierBundleOffers":
                                builder.supportsMultiTierBundleOffers = (token == JsonToken.VALUE_NULL) ? null : mBooleanParser.parse(jsonParser);
                                break;
                            case "supportsLinearData":
                                builder.supportsLinearData = (token == JsonToken.VALUE_NULL) ? null : mBooleanParser.parse(jsonParser);
                                break;
                            case "entitlementDetails":
                                builder.entitlementDetails = (token == JsonToken.VALUE_NULL) ? null : mBooleanParser.parse(jsonParser);
                                break;
                            case "offerFilter":
                                builder.offerFilter = (token == JsonToken.VALUE_NULL) ? null : mOfferCategoryToOfferFeatureListMapParser.parse(jsonParser);
                                break;
                            case "accessMessaging":
                                builder.accessMessaging = (token == JsonToken.VALUE_NULL) ? null : mBooleanParser.parse(jsonParser);
                                break;
                            default:
                                // Consumes an unknown object or array whole so its inner keys are
                                // not mistaken for this object's keys. A scalar needs no skipping,
                                // and skipChildren leaves it as is.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE
                                .exception(
                                        e,
                                        fieldName + " failed to parse when parsing VisualCuesFeatures so we may drop this from the response (if field was required). Will try to continue parsing."
                                );
                    }
                }
            }

            return new VisualCuesFeatures(builder);
        }
    }
}

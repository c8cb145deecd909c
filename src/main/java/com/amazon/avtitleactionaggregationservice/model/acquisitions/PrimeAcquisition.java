/*
 * Holds one acquisition entry read from a JSON object: a benefit id, offer token, benefit name,
 * nested language properties, a free-trial flag, a rank and a list of offer stages.
 * PrimeAcquisition.Parser builds sub-parsers for the nested list and object once, in its
 * constructor, with the mapper it was given. Each parse call then walks the JSON fields into a
 * fresh Builder, either from a JsonNode tree or from a streaming parser, and hands that Builder to
 * the constructor. The constructor wraps every value in a Guava Optional. Unknown fields are
 * ignored, nulls become absent, and a JsonContractException on one field is sent to the
 * ServiceTypesProxy singleton without stopping the others.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.LanguageProperties;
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

public class PrimeAcquisition {

    
    public final Optional<String> benefitId;

    /**
     * Absent when offerToken was missing, null or failed to parse; otherwise the string exactly as
     * parsed.
     */
    public final Optional<String> offerToken;

    public final Optional<String> benefitName;

    
    /**
     * Filled by LanguageProperties.Parser from a nested JSON object; absent if that field was
     * missing, null or its parse threw JsonContractException.
     */
    public final Optional<LanguageProperties> languageProperties;

    /**
     * Three states: absent when missing, null or unparsable, otherwise Optional.of(true) or
     * Optional.of(false), and absent is not equal to Optional.of(false).
     */
    public final Optional<Boolean> isFreeTrialOffered;

    /**
     * Stays an Integer as parsed; this class applies no range or ordering rule to rank.
     */
    public final Optional<Integer> rank;
    /**
     * Absent when the offerStages field was missing, null or failed to parse as a whole; one
     * failing element costs the entire list, not just that element.
     */
    public final Optional<ImmutableList<OfferStage>> offerStages;


    /**
     * Construct a PrimeAcquisition object.
     *
     * @param builder The Builder instance
     */
    
    public PrimeAcquisition(final Builder builder) {
        // Reads each builder value once and wraps it, so missing fields, JSON nulls and failed
        // fields all end up as absent. Because offerStages is an ImmutableList, this object's list
        // cannot change after construction.
        this.offerStages = Optional.fromNullable(builder.offerStages);
        this.benefitId = Optional.fromNullable(builder.benefitId);
        this.offerToken = Optional.fromNullable(builder.offerToken);
        this.benefitName = Optional.fromNullable(builder.benefitName);
        this.languageProperties = Optional.fromNullable(builder.languageProperties);
        this.isFreeTrialOffered = Optional.fromNullable(builder.isFreeTrialOffered);
        this.rank = Optional.fromNullable(builder.rank);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof PrimeAcquisition)) {
            return false;
        }
        final PrimeAcquisition rhs = (PrimeAcquisition) object;
        boolean result = true;
        // Seven fields are compared in turn. The list comparison is element by element in order
        // and uses OfferStage's own equals, so the same stages in a different order make two
        // objects unequal.
        result = result && Objects.equal(this.offerStages, rhs.offerStages);
        result = result && Objects.equal(this.benefitId, rhs.benefitId);
        result = result && Objects.equal(this.offerToken, rhs.offerToken);
        result = result && Objects.equal(this.benefitName, rhs.benefitName);
        result = result && Objects.equal(this.languageProperties, rhs.languageProperties);
        result = result && Objects.equal(this.isFreeTrialOffered, rhs.isFreeTrialOffered);
        result = result && Objects.equal(this.rank, rhs.rank);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Covers the same seven fields as equals, so equal objects hash equally.
        return Arrays.hashCode(new Object[]{this.offerStages, this.benefitId, this.offerToken, this.benefitName, this.languageProperties, this.isFreeTrialOffered, this.rank});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("offerStages", this.offerStages);
        helper.add("benefitId", this.benefitId);
        helper.add("offerToken", this.offerToken);
        helper.add("benefitName", this.benefitName);
        helper.add("languageProperties", this.languageProperties);
        helper.add("isFreeTrialOffered", this.isFreeTrialOffered);
        helper.add("rank", this.rank);
        return helper.toString();
    }

    /** Mutable holder for the values of a PrimeAcquisition under construction. */
    public static class Builder {
        public ImmutableList<OfferStage> offerStages;

        public String benefitId;

        public String offerToken;

        public String benefitName;

        public LanguageProperties languageProperties;

        public Boolean isFreeTrialOffered;

        public Integer rank;
    }

    public static class Parser extends JacksonJsonParserBase<PrimeAcquisition> {

        private final ListParser<OfferStage> mOfferStageListParser;
        private final SimpleParsers.BooleanParser mBooleanParser;
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.StringParser mStringParser;
        private final LanguageProperties.Parser mLanguagePropertiesParser;

        /**
         * Constructor for PrimeAcquisition.Parser
         *
         * @param mapper The ObjectMapper to use
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // The list parser wraps an OfferStage.Parser built on the same mapper, so every
            // element of the offerStages array goes through that parser.
            mOfferStageListParser = ListParser.newParser(new OfferStage.Parser(mapper));
            mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Nested LanguageProperties objects are parsed by their own Parser, which shares this
            // mapper.
            mLanguagePropertiesParser = new LanguageProperties.Parser(mapper);
        }

        private PrimeAcquisition parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Only a JSON object has named fields to walk, so the check comes before the Builder
            // is created.
            JsonParsingUtils.throwIfNotObject(node, "PrimeAcquisition");

            final Builder builder = new Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "offerStages":
                            // A null list is stored as null without calling the list parser. A
                            // JsonContractException thrown anywhere inside the list is caught
                            // below for the whole field, so offerStages stays null.
                            builder.offerStages = fieldNode.isNull() ? null : mOfferStageListParser.parse(fieldNode);
                            break;
                        case "benefitId":
                            builder.benefitId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "offerToken":
                            builder.offerToken = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "benefitName":
                            builder.benefitName = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "languageProperties":
                            // The nested object goes to its own parser as a subtree; its failures
                            // are caught at this field's level, like any other field.
                            builder.languageProperties = fieldNode.isNull() ? null : mLanguagePropertiesParser.parse(fieldNode);
                            break;
                        case "isFreeTrialOffered":
                            builder.isFreeTrialOffered = fieldNode.isNull() ? null : mBooleanParser.parse(fieldNode);
                            break;
                        case "rank":
                            builder.rank = fieldNode.isNull() ? null : mIntegerParser.parse(fieldNode);
                            break;
                        default:
                            // Names not in the switch are dropped; nothing has to be skipped
                            // because the tree is already fully built.
                            break;
                    }
                } catch (final JsonContractException exception) {
                    // The field name and exception go to the proxy and the loop continues. For
                    // {"rank":5,"benefitId":7}, if the string parser throws on 7, rank is still 5
                    // and benefitId ends up absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldName + " failed to parse when parsing PrimeAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PrimeAcquisition(builder);
        }


        @Override
        public PrimeAcquisition parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace scope is closed in finally, so the trace ends on success and on every
            // exception; the tree entry point below does the same under its own trace name.
            final Object traceScope = proxy.beginTrace("PrimeAcquisition:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceScope);
            }
        }


        @Override
        public PrimeAcquisition parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceScope = proxy.beginTrace("PrimeAcquisition:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceScope);
            }
        }

        private PrimeAcquisition parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must already be on START_OBJECT when this is called. The loop's first
            // nextToken then moves to the first field name, or to END_OBJECT for {}, which ends
            // the loop at once.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken nextToken = parser.getCurrentToken();
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so fieldToken is the value's first
                    // token, for example START_ARRAY for offerStages.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "offerStages":
                                // The list parser starts on the array's first token. The loop's
                                // next nextToken expects the parser to be left on the array's last
                                // token, so that the following field name is read next.
                                builder.offerStages = fieldToken == JsonToken.VALUE_NULL ? null : mOfferStageListParser.parse(parser);
                                break;
                            case "benefitId":
                                builder.benefitId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "offerToken":
                                builder.offerToken = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "benefitName":
                                builder.benefitName = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "languageProperties":
                                // The nested object parser is handed the parser positioned on the
                                // nested object's first token.
                                builder.languageProperties = fieldToken == JsonToken.VALUE_NULL ? null : mLanguagePropertiesParser.parse(parser);
                                break;
                            case "isFreeTrialOffered":
                                builder.isFreeTrialOffered = fieldToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(parser);
                                break;
                            case "rank":
                                builder.rank = fieldToken == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(parser);
                                break;
                            default:
                                // Skips a whole unknown nested object or array and leaves a scalar
                                // alone, keeping the token stream aligned on field names. For
                                // {"extra":[1,2],"rank":3}, the extra array is passed over and
                                // rank is read as 3.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException exception) {
                        // The failure is logged with the field name and the loop resumes at the
                        // next token. Fields already stored in the builder are kept.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldName + " failed to parse when parsing PrimeAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Every field that was never seen or that failed is still null in the builder, and the
            // constructor turns it into absent.
            return new PrimeAcquisition(builder);
        }

    }
}

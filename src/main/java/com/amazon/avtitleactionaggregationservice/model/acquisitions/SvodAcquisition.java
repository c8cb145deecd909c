/*
 * SvodAcquisition holds eight optional values read from one JSON object: three strings, a boolean,
 * an integer, a list of OfferStage, and two nested objects, each decoded by its own parser. The
 * Parser builds its sub-parsers once in its constructor. Each parse then fills a fresh Builder
 * from either a streaming JsonParser or a JsonNode tree. The private constructor wraps every
 * builder field with Optional.fromNullable, so missing, null and unparseable values all become
 * absent. A JsonContractException is reported per field through ServiceTypesProxy and does not
 * stop the rest of the object from being read. The public parse methods add a trace around that
 * work.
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

public class SvodAcquisition {

    /**
     * None of these fields is ever null. Each is an Optional that is present only when its key
     * held a non-null value that its parser accepted.
     */
    public final Optional<Boolean> isFreeTrialOffered;
    public final Optional<BenefitAvailabilityWindow> benefitAvailabilityWindow;
    public final Optional<Integer> rank;
    public final Optional<String> benefitName;
    public final Optional<String> offerToken;
    public final Optional<String> benefitId;
    public final Optional<LanguageProperties> languageProperties;
    /**
     * The list is typed as ImmutableList, so callers cannot add or remove stages. It is absent
     * rather than empty when the key was missing, null or failed to parse.
     */
    public final Optional<ImmutableList<OfferStage>> offerStages;

    /**
     * This constructor is private, so only code within SvodAcquisition, here the Parser, can build
     * an instance. The values are taken from the builder once, at this point.
     */
    private SvodAcquisition(final Builder builder) {
        this.isFreeTrialOffered = Optional.fromNullable(builder.isFreeTrialOffered);
        this.benefitAvailabilityWindow = Optional.fromNullable(builder.benefitAvailabilityWindow);
        this.rank = Optional.fromNullable(builder.rank);
        this.benefitName = Optional.fromNullable(builder.benefitName);
        this.offerToken = Optional.fromNullable(builder.offerToken);
        this.benefitId = Optional.fromNullable(builder.benefitId);
        this.languageProperties = Optional.fromNullable(builder.languageProperties);
        this.offerStages = Optional.fromNullable(builder.offerStages);
    }

    /**
     * A mutable holder whose public fields default to null. Null means "leave the Optional
     * absent", which is why the parse methods assign null for a JSON null instead of skipping the
     * assignment.
     */
    public static class Builder {

        public Boolean isFreeTrialOffered;
        public BenefitAvailabilityWindow benefitAvailabilityWindow;
        public Integer rank;
        public String benefitName;
        public String offerToken;
        public String benefitId;
        public LanguageProperties languageProperties;
        public ImmutableList<OfferStage> offerStages;
    }

    /**
     * The Parser holds six sub-parsers, all set in its constructor and never reassigned. Per-parse
     * state lives only in the local builder, so one Parser can decode many objects in turn.
     */
    public static class Parser extends JacksonJsonParserBase<SvodAcquisition> {

        private final ListParser<OfferStage> mOfferStageListParser;
        private final SimpleParsers.BooleanParser mBooleanParser;
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final BenefitAvailabilityWindow.Parser mBenefitAvailabilityWindowParser;
        private final SimpleParsers.StringParser mStringParser;
        private final LanguageProperties.Parser mLanguagePropertiesParser;

        /**
         * The OfferStage, BenefitAvailabilityWindow and LanguageProperties parsers all receive the
         * same ObjectMapper. ListParser wraps the OfferStage parser so that the offerStages value
         * is decoded as a list of OfferStage.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mOfferStageListParser = ListParser.newParser(new OfferStage.Parser(objectMapper));
            mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mBenefitAvailabilityWindowParser = new BenefitAvailabilityWindow.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mLanguagePropertiesParser = new LanguageProperties.Parser(objectMapper);
        }

        /**
         * Precondition: the current token must be the object's START_OBJECT, which checkEqual
         * verifies before reading on. Example: for {"rank": 2, "benefitId": null, "extra": [1,
         * {"rank": 7}]} the result has rank Optional.of(2) and benefitId absent. The inner 7 is
         * ignored, because "extra" is skipped as a whole.
         */
        private SvodAcquisition parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SvodAcquisition.Builder builder = new SvodAcquisition.Builder();


            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // The loop advances one token per turn while isInsideObject accepts it. Only
            // field-name tokens start a case, and every other token is passed over.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (JsonToken.FIELD_NAME != parser.getCurrentToken())
                    continue;

                // offerStages, isFreeTrialOffered, benefitId, benefitName, offerToken, languageProperties, rank, benefitAvailabilityWindow
                final String fieldName = parser.getCurrentName();
                // Steps onto the value, so the null test below and the chosen sub-parser both
                // start from the value token rather than the name.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "offerStages":

                            // The null test comes before the list parser, so a JSON null never
                            // reaches ListParser and simply leaves offerStages absent.
                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                builder.offerStages = mOfferStageListParser.parse(parser);
                            } else {
                                builder.offerStages = null;
                            }
                            break;

                        case "isFreeTrialOffered":

                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                builder.isFreeTrialOffered = mBooleanParser.parse(parser);
                            } else {
                                builder.isFreeTrialOffered = null;
                            }
                            break;

                        case "benefitId":

                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                // benefitId, benefitName and offerToken share the same string
                                // parser. These three cases differ only in which builder field
                                // they set.
                                builder.benefitId = mStringParser.parse(parser);
                            } else {
                                builder.benefitId = null;
                            }
                            break;

                        case "benefitName":

                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                builder.benefitName = mStringParser.parse(parser);
                            } else {
                                builder.benefitName = null;
                            }
                            break;

                        case "offerToken":

                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                builder.offerToken = mStringParser.parse(parser);
                            } else {
                                builder.offerToken = null;
                            }
                            break;

                        case "languageProperties":

                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                // languageProperties and benefitAvailabilityWindow are whole
                                // nested objects handed to their own Parser classes. A
                                // JsonContractException escaping from either lands in the catch
                                // below and drops just that one field.
                                builder.languageProperties = mLanguagePropertiesParser.parse(parser);
                            } else {
                                builder.languageProperties = null;
                            }
                            break;

                        case "rank":

                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                // rank goes through the shared integer parser. If the value is not
                                // accepted as an integer, the resulting JsonContractException
                                // leaves rank absent.
                                builder.rank = mIntegerParser.parse(parser);
                            } else {
                                builder.rank = null;
                            }
                            break;

                        case "benefitAvailabilityWindow":

                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                builder.benefitAvailabilityWindow = mBenefitAvailabilityWindowParser.parse(parser);
                            } else {
                                builder.benefitAvailabilityWindow = null;
                            }
                            break;

                        default:
                            // Unknown keys are skipped together with any nested object or array,
                            // so their inner field names are never matched against the cases
                            // above.
                            parser.skipChildren();
                            break;
                    }

                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, one field at a time. The field keeps
                    // its earlier builder value, which is null unless a duplicate key set it, and
                    // the loop continues with the next token. IOException and JsonParseException
                    // still propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing SvodAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new SvodAcquisition(builder);
        }


        /**
         * In the tree variant, the root must be an object, which throwIfNotObject checks first.
         * Keys are then visited in the node's iteration order, and the same eight cases apply.
         */
        private SvodAcquisition parseInternal(JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "SvodAcquisition");

            final SvodAcquisition.Builder builder = new SvodAcquisition.Builder();

            Iterator<String> fields = root.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                // The key comes from fieldNames, so get finds a node. A JSON null value appears as
                // a node whose isNull() is true, not as a Java null.
                JsonNode jsonNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "offerStages":

                            if (!jsonNode.isNull()) {
                                builder.offerStages = mOfferStageListParser.parse(jsonNode);
                            } else {
                                builder.offerStages = null;
                            }
                            break;

                        case "isFreeTrialOffered":

                            if (!jsonNode.isNull()) {
                                builder.isFreeTrialOffered = mBooleanParser.parse(jsonNode);
                            } else {
                                builder.isFreeTrialOffered = null;
                            }
                            break;

                        case "benefitId":

                            if (!jsonNode.isNull()) {
                                builder.benefitId = mStringParser.parse(jsonNode);
                            } else {
                                builder.benefitId = null;
                            }
                            break;

                        case "benefitName":

                            if (!jsonNode.isNull()) {
                                builder.benefitName = mStringParser.parse(jsonNode);
                            } else {
                                builder.benefitName = null;
                            }
                            break;

                        case "offerToken":

                            if (!jsonNode.isNull()) {
                                builder.offerToken = mStringParser.parse(jsonNode);
                            } else {
                                builder.offerToken = null;
                            }
                            break;

                        case "languageProperties":

                            if (!jsonNode.isNull()) {
                                builder.languageProperties = mLanguagePropertiesParser.parse(jsonNode);
                            } else {
                                builder.languageProperties = null;
                            }
                            break;

                        case "rank":

                            if (!jsonNode.isNull()) {
                                builder.rank = mIntegerParser.parse(jsonNode);
                            } else {
                                builder.rank = null;
                            }
                            break;

                        case "benefitAvailabilityWindow":

                            if (!jsonNode.isNull()) {
                                builder.benefitAvailabilityWindow = mBenefitAvailabilityWindowParser.parse(jsonNode);
                            } else {
                                builder.benefitAvailabilityWindow = null;
                            }
                            break;

                        default:
                            // Unknown keys are ignored. The tree is already fully built, so there
                            // is nothing to consume.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SvodAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new SvodAcquisition(builder);
        }


        @Override
        public SvodAcquisition parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so the trace is closed whether parseInternal returns or
            // throws. "ParseTree" marks the JsonNode path below.
            final Object traceContext = proxy.beginTrace("SvodAcquisition:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceContext);
            }
        }


        @Override
        public SvodAcquisition parse(JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = proxy.beginTrace("SvodAcquisition:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(traceContext);
            }
        }

    }


    /**
     * Compares all eight Optionals. Absent equals absent, so a missing key and a null value give
     * equal objects, while the nested values are compared through their own equals.
     */
    @Override

	public boolean equals(final Object obj) {
	if (this == obj) { return true; }
	if (!(obj instanceof SvodAcquisition)) { return false; }
	final SvodAcquisition rhs = (SvodAcquisition) obj;
	return Objects.equal(this.isFreeTrialOffered, rhs.isFreeTrialOffered) && 
	 Objects.equal(this.benefitAvailabilityWindow, rhs.benefitAvailabilityWindow) && 
	 Objects.equal(this.rank, rhs.rank) && 
	 Objects.equal(this.benefitName, rhs.benefitName) && 
	 Objects.equal(this.offerToken, rhs.offerToken) && 
	 Objects.equal(this.benefitId, rhs.benefitId) && 
	 Objects.equal(this.languageProperties, rhs.languageProperties) && 
	 Objects.equal(this.offerStages, rhs.offerStages);

	}


	
	@Override
	public int hashCode() {
	// Hashes the same eight fields that equals compares, keeping the hash codes of equal objects
	// equal.
	return Arrays.hashCode(new Object[] {isFreeTrialOffered,benefitAvailabilityWindow,rank,benefitName,offerToken,benefitId,languageProperties,offerStages});
	}


	
	

	
	@Override
	public String toString() {
	// Each field appears as its Optional, for example rank=Optional.of(2) or
	// benefitId=Optional.absent().
	final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
	helper.add("isFreeTrialOffered", isFreeTrialOffered);
	helper.add("benefitAvailabilityWindow", benefitAvailabilityWindow);
	helper.add("rank", rank);
	helper.add("benefitName", benefitName);
	helper.add("offerToken", offerToken);
	helper.add("benefitId", benefitId);
	helper.add("languageProperties", languageProperties);
	helper.add("offerStages", offerStages);

	return helper.toString();
	}


	
}

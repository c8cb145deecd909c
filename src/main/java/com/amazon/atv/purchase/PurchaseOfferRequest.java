/*
 * Holds a purchase-offer request that extends PurchaseRequest with an offer token, residence and
 * current country, useEmpPayment and isEmpTestOrder flags and optional empApplicationId and
 * paymentContractId values, and builds it from JSON. Parser fills a mutable Builder, covering both
 * the fields declared here and those inherited from PurchaseRequest.Builder, from a JsonNode tree
 * or a streaming JsonParser, logging and skipping fields that break the contract. The public
 * constructor then turns nullable builder strings into Optional values and requires offerToken,
 * which both parse paths also check first. equals and hashCode cover the seven fields declared
 * here plus the parent's result.
 */
package com.amazon.atv.purchase;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class PurchaseOfferRequest extends PurchaseRequest {
    /**
     * Optional.fromNullable in the constructor makes this absent, not null, when the builder value
     * is null; the other Optional fields follow the same rule.
     */
    public final Optional<String> countryOfResidence;

    /**
     * Primitive, so it reads false when the key is missing or its null value was rejected by the
     * parser.
     */
    public final boolean useEmpPayment;

    public final boolean isEmpTestOrder;

    /**
     * The only required field declared here; the constructor rejects a null token.
     */
    public final String offerToken;

    public final Optional<String> currentCountry;

    public final Optional<String> empApplicationId;

    public final Optional<String> paymentContractId;

    /**
     * Public and the only way to create an instance, since this Builder has no build method;
     * reassigning builder fields afterwards does not alter the built request, as each value is
     * read into a final field here.
     */
    public PurchaseOfferRequest(Builder builder) {
        super(builder);
        this.countryOfResidence = Optional.fromNullable(builder.countryOfResidence);
        this.useEmpPayment = builder.useEmpPayment;
        this.isEmpTestOrder = builder.isEmpTestOrder;
        // A missing token throws NullPointerException with this message, for example when a
        // Builder is filled by hand rather than by Parser.
        this.offerToken = Preconditions.checkNotNull(builder.offerToken, "Unexpected null field: offerToken");
        this.currentCountry = Optional.fromNullable(builder.currentCountry);
        this.empApplicationId = Optional.fromNullable(builder.empApplicationId);
        this.paymentContractId = Optional.fromNullable(builder.paymentContractId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PurchaseOfferRequest)) {
            return false;
        }
        PurchaseOfferRequest other = (PurchaseOfferRequest) obj;

        // Objects.equal boxes the two booleans and compares by value; two absent Optionals are
        // equal, so a request built from a null country matches one built with the key left out.
        return super.equals(obj) && Objects.equal(countryOfResidence, other.countryOfResidence) && Objects.equal(useEmpPayment, other.useEmpPayment) && Objects.equal(isEmpTestOrder, other.isEmpTestOrder) && Objects.equal(offerToken, other.offerToken) && Objects.equal(currentCountry, other.currentCountry) && Objects.equal(empApplicationId, other.empApplicationId) && Objects.equal(paymentContractId, other.paymentContractId);
    }

    @Override
    public int hashCode() {
        // Hashes the parent value plus the same seven fields equals compares, with the booleans
        // boxed into the array, so requests equal here hash alike provided the parent does the
        // same.
        return Arrays.hashCode(new Object[]{super.hashCode(),countryOfResidence,useEmpPayment,isEmpTestOrder,offerToken,currentCountry,empApplicationId,paymentContractId});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        // Optional fields print in wrapped form, such as Optional.of(US) or Optional.absent(), and
        // only the fields declared in this class are listed.
        toStringHelper.add("countryOfResidence", countryOfResidence);
        toStringHelper.add("useEmpPayment", useEmpPayment);
        toStringHelper.add("isEmpTestOrder", isEmpTestOrder);
        toStringHelper.add("offerToken", offerToken);
        toStringHelper.add("currentCountry", currentCountry);
        toStringHelper.add("empApplicationId", empApplicationId);
        toStringHelper.add("paymentContractId", paymentContractId);
        return toStringHelper.toString();
    }


    /**
     * Public mutable fields with no checks of their own: a null string becomes an absent Optional,
     * the booleans start false, and offerToken must be set before the constructor is called.
     * Fields such as ubid and clientIP come from PurchaseRequest.Builder.
     */
    public static class Builder extends PurchaseRequest.Builder {
        public String countryOfResidence;

        public boolean useEmpPayment;

        public boolean isEmpTestOrder;

        public String offerToken;

        public String currentCountry;

        public String empApplicationId;

        public String paymentContractId;
    }

    /**
     * Thirteen references, one per string field of this request and of the inherited request
     * fields, all pointing at the same shared StringParser.INSTANCE.
     */
    public static class Parser extends JacksonJsonParserBase<PurchaseOfferRequest> {
        private final SimpleParsers.StringParser mcountryOfResidenceParser;

        private final SimpleParsers.StringParser mofferTokenParser;

        private final SimpleParsers.StringParser mcurrentCountryParser;

        private final SimpleParsers.StringParser mempApplicationIdParser;

        private final SimpleParsers.StringParser mpaymentContractIdParser;

        private final SimpleParsers.StringParser mpurchaseChannelParser;

        private final SimpleParsers.StringParser mclientIPParser;

        private final SimpleParsers.StringParser mubidParser;

        private final SimpleParsers.StringParser mclientAppVersionParser;

        private final SimpleParsers.StringParser mAuthSupportedModelParser;

        private final SimpleParsers.StringParser mtestAuthorizationParser;

        private final SimpleParsers.StringParser mfirmwareParser;

        private final SimpleParsers.StringParser massociateTagParser;

        public Parser(final ObjectMapper objectMapper) {
            // The ObjectMapper goes only to the base class; every field here is a string or
            // boolean, so no nested object parser needs it.
            super(objectMapper);

            this.mcountryOfResidenceParser = SimpleParsers.StringParser.INSTANCE;
            this.mofferTokenParser = SimpleParsers.StringParser.INSTANCE;
            this.mcurrentCountryParser = SimpleParsers.StringParser.INSTANCE;
            this.mempApplicationIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mpaymentContractIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mpurchaseChannelParser = SimpleParsers.StringParser.INSTANCE;
            this.mclientIPParser = SimpleParsers.StringParser.INSTANCE;
            this.mubidParser = SimpleParsers.StringParser.INSTANCE;
            this.mclientAppVersionParser = SimpleParsers.StringParser.INSTANCE;
            this.mAuthSupportedModelParser = SimpleParsers.StringParser.INSTANCE;
            this.mtestAuthorizationParser = SimpleParsers.StringParser.INSTANCE;
            this.mfirmwareParser = SimpleParsers.StringParser.INSTANCE;
            this.massociateTagParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public PurchaseOfferRequest parse(JsonNode objNode) throws IOException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is opened before parsing and ended in finally, so it closes even when
            // parseInternal throws; the streaming overload below does the same under the Parse
            // label.
            Object trace = typesProxy.beginTrace("PurchaseOfferRequest:ParseTree");
            try {
                return parseInternal(objNode);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Override
        public PurchaseOfferRequest parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = typesProxy.beginTrace("PurchaseOfferRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(trace);
            }
        }


        private PurchaseOfferRequest parseInternal(JsonNode objNode) throws IOException, JsonContractException {
            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(objNode, "PurchaseOfferRequest");

            PurchaseOfferRequest.Builder builder = new PurchaseOfferRequest.Builder();

            Iterator<String> fieldNames = objNode.fieldNames();
            while (fieldNames.hasNext()) {
                String name = fieldNames.next();
                JsonNode fieldNode = objNode.get(name);

                try {
                    switch (name) {
                        // One switch covers both inherited and own keys, so key order in the JSON
                        // does not matter and each key maps to exactly one builder field.
                        case "ubid":
                            builder.ubid = fieldNode.isNull() ? null : mubidParser.parse(fieldNode);
                            break;
                        case "authSupportedModel":
                            builder.authSupportedModel = fieldNode.isNull() ? null : mAuthSupportedModelParser.parse(fieldNode);
                            break;
                        case "multiFactorAuthSupportedInApp":
                            // A primitive boolean cannot hold null, so an explicit null becomes a
                            // JsonContractException that the handler below logs, leaving the field
                            // false; useEmpPayment and isEmpTestOrder work the same way.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                            }
                            builder.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "testAuthorization":
                            builder.testAuthorization = fieldNode.isNull() ? null : mtestAuthorizationParser.parse(fieldNode);
                            break;
                        case "purchaseChannel":
                            builder.purchaseChannel = fieldNode.isNull() ? null : mpurchaseChannelParser.parse(fieldNode);
                            break;
                        case "clientIP":
                            builder.clientIP = fieldNode.isNull() ? null : mclientIPParser.parse(fieldNode);
                            break;
                        case "firmware":
                            builder.firmware = fieldNode.isNull() ? null : mfirmwareParser.parse(fieldNode);
                            break;
                        case "associateTag":
                            builder.associateTag = fieldNode.isNull() ? null : massociateTagParser.parse(fieldNode);
                            break;
                        case "clientAppVersion":
                            builder.clientAppVersion = fieldNode.isNull() ? null : mclientAppVersionParser.parse(fieldNode);
                            break;
                        case "countryOfResidence":
                            builder.countryOfResidence = fieldNode.isNull() ? null : mcountryOfResidenceParser.parse(fieldNode);
                            break;
                        case "useEmpPayment":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field useEmpPayment can't be null");
                            }
                            builder.useEmpPayment = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "isEmpTestOrder":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field isEmpTestOrder can't be null");
                            }
                            builder.isEmpTestOrder = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "offerToken":
                            builder.offerToken = fieldNode.isNull() ? null : mofferTokenParser.parse(fieldNode);
                            break;
                        case "currentCountry":
                            builder.currentCountry = fieldNode.isNull() ? null : mcurrentCountryParser.parse(fieldNode);
                            break;
                        case "empApplicationId":
                            builder.empApplicationId = fieldNode.isNull() ? null : mempApplicationIdParser.parse(fieldNode);
                            break;
                        case "paymentContractId":
                            builder.paymentContractId = fieldNode.isNull() ? null : mpaymentContractIdParser.parse(fieldNode);
                            break;
                        // Unknown keys are ignored; the tree is already fully read, so nothing has
                        // to be skipped.
                        default:
                            break;
                    }
                }
                catch (JsonContractException e) {
                    // Only JsonContractException is caught. For
                    // {"offerToken":"t","useEmpPayment":null} one failure is logged for
                    // useEmpPayment, the flag stays false, and a request is still built; an
                    // IOException propagates instead.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            name + " failed to parse when parsing PurchaseOfferRequest" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            // Checked once after the loop, so a missing key, an explicit null and a token whose
            // parse failed all reach it as null.
            JsonParsingUtils.checkNotNull(builder.offerToken, this, "offerToken");

            // Built with the constructor directly, because this Builder declares no build method;
            // the constructor wraps the optional strings and repeats the offerToken null check.
            return new PurchaseOfferRequest(builder);
        }

        private PurchaseOfferRequest parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            PurchaseOfferRequest.Builder builder = new PurchaseOfferRequest.Builder();

            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Process the fields
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken token = parser.getCurrentToken();
                // Only field names start a unit of work; the value after each name is handled
                // inside the switch before the loop asks for the next token.
                if (token != JsonToken.FIELD_NAME) {
                    // Skip anything that is not a field name
                    continue;
                }
                String name = parser.getCurrentName();
                // Advance to field value
                parser.nextToken();


                // Re-read after advancing; a JSON null is one VALUE_NULL token, so assigning null
                // without calling a sub-parser leaves nothing of the value unread.
                token = parser.getCurrentToken();

                try {
                    switch (name) {
                        case "ubid":
                            builder.ubid = (token == JsonToken.VALUE_NULL) ? null : mubidParser.parse(parser);
                            break;
                        case "authSupportedModel":
                            builder.authSupportedModel = (token == JsonToken.VALUE_NULL) ? null : mAuthSupportedModelParser.parse(parser);
                            break;
                        case "multiFactorAuthSupportedInApp":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                            }
                            builder.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "testAuthorization":
                            builder.testAuthorization = (token == JsonToken.VALUE_NULL) ? null : mtestAuthorizationParser.parse(parser);
                            break;
                        case "purchaseChannel":
                            builder.purchaseChannel = (token == JsonToken.VALUE_NULL) ? null : mpurchaseChannelParser.parse(parser);
                            break;
                        case "clientIP":
                            builder.clientIP = (token == JsonToken.VALUE_NULL) ? null : mclientIPParser.parse(parser);
                            break;
                        case "firmware":
                            builder.firmware = (token == JsonToken.VALUE_NULL) ? null : mfirmwareParser.parse(parser);
                            break;
                        case "associateTag":
                            builder.associateTag = (token == JsonToken.VALUE_NULL) ? null : massociateTagParser.parse(parser);
                            break;
                        case "clientAppVersion":
                            builder.clientAppVersion = (token == JsonToken.VALUE_NULL) ? null : mclientAppVersionParser.parse(parser);
                            break;
                        case "countryOfResidence":
                            builder.countryOfResidence = (token == JsonToken.VALUE_NULL) ? null : mcountryOfResidenceParser.parse(parser);
                            break;
                        case "useEmpPayment":
                            // In the stream a repeated key overwrites earlier ones, except that a
                            // null here throws before assignment:
                            // {"useEmpPayment":true,"useEmpPayment":null} ends with true and one
                            // logged failure.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field useEmpPayment can't be null");
                            }
                            builder.useEmpPayment = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "isEmpTestOrder":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field isEmpTestOrder can't be null");
                            }
                            builder.isEmpTestOrder = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "offerToken":
                            builder.offerToken = (token == JsonToken.VALUE_NULL) ? null : mofferTokenParser.parse(parser);
                            break;
                        case "currentCountry":
                            builder.currentCountry = (token == JsonToken.VALUE_NULL) ? null : mcurrentCountryParser.parse(parser);
                            break;
                        case "empApplicationId":
                            builder.empApplicationId = (token == JsonToken.VALUE_NULL) ? null : mempApplicationIdParser.parse(parser);
                            break;
                        case "paymentContractId":
                            builder.paymentContractId = (token == JsonToken.VALUE_NULL) ? null : mpaymentContractIdParser.parse(parser);
                            break;
                        // skipChildren moves past a nested object or array to its closing token,
                        // so the next nextToken reaches the following field name; a scalar value
                        // is a single token and needs no skipping.
                        default:
                            // Gracefully skip unknown fields
                            parser.skipChildren();
                            break;
                    }
                }
                catch (JsonContractException e) {
                    // Same recovery as the tree path: the failure is logged with the field name,
                    // the builder field keeps its earlier value, and parsing continues with the
                    // next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            name + " failed to parse when parsing PurchaseOfferRequest" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same post-loop presence check as the tree path, covering a missing key, an explicit
            // null or a failed parse of offerToken.
            JsonParsingUtils.checkNotNull(builder.offerToken, this, "offerToken");

            return new PurchaseOfferRequest(builder);
        }

    }
}

/*
 * Holds a URL vending request of ten fields and reads it from JSON, either from a streaming
 * Jackson JsonParser or from a JsonNode tree. Both Parser paths fill a mutable Builder field by
 * field, delegating nested values to the Customer, Device, Asset, enum and string parsers. The
 * private constructor then freezes the Builder into public final fields, wrapping each reference
 * field in a Guava Optional while the three flags stay primitive booleans. A contract failure on
 * one field is logged through ServiceTypesProxy and that field keeps its default, so a partly bad
 * request still yields an object.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.ConsumptionType;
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

public class UrlVendingRequestV2 {
    /**
     * The three primitive flags are false when the JSON omits them, sends null or fails to parse
     * them, so false and "not sent" read the same.
     */
    public final boolean masterSessionFulfillment;
    /**
     * Reference fields are never null after construction; a missing or JSON-null value becomes
     * Optional.absent().
     */
    public final Optional<ConsumptionType> consumptionType;
    public final Optional<Customer> customer;
    public final Optional<String> fulfillmentId;
    public final boolean withDebInfo;
    public final boolean disableHoldbacks;
    public final Optional<Device> device;
    public final Optional<String> sessionId;
    public final Optional<String> videoServiceProviderId;
    public final Optional<Asset> asset;

    /**
     * Optional.fromNullable maps each null builder field to absent; assignment order has no effect
     * because no field depends on another.
     */
    private UrlVendingRequestV2(Builder builder) {
        sessionId = Optional.fromNullable(builder.sessionId);
        videoServiceProviderId = Optional.fromNullable(builder.videoServiceProviderId);
        device = Optional.fromNullable(builder.device);
        masterSessionFulfillment = builder.masterSessionFulfillment;
        consumptionType = Optional.fromNullable(builder.consumptionType);
        customer = Optional.fromNullable(builder.customer);
        fulfillmentId = Optional.fromNullable(builder.fulfillmentId);
        withDebInfo = builder.withDebInfo;
        disableHoldbacks = builder.disableHoldbacks;
        asset = Optional.fromNullable(builder.asset);
    }

    /**
     * Plain mutable holder starting from Java defaults, null for references and false for flags;
     * each parse creates its own. The constructor copies the values once, so later changes to a
     * Builder do not reach a request already built from it.
     */
    public static class Builder {
        public boolean masterSessionFulfillment;
        public ConsumptionType consumptionType;
        public Customer customer;
        public String fulfillmentId;
        public boolean withDebInfo;
        public boolean disableHoldbacks;
        public Device device;
        public String sessionId;
        public String videoServiceProviderId;
        public Asset asset;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UrlVendingRequestV2)) {
            return false;
        }
        UrlVendingRequestV2 other = (UrlVendingRequestV2) obj;
        // Compares all ten fields; the flags are autoboxed for Objects.equal, and Optional
        // equality compares the wrapped values, so two absent fields count as equal.
        return Objects.equal(sessionId, other.sessionId)
                && Objects.equal(videoServiceProviderId, other.videoServiceProviderId)
                && Objects.equal(device, other.device)
                && Objects.equal(masterSessionFulfillment, other.masterSessionFulfillment)
                && Objects.equal(consumptionType, other.consumptionType)
                && Objects.equal(customer, other.customer)
                && Objects.equal(fulfillmentId, other.fulfillmentId)
                && Objects.equal(withDebInfo, other.withDebInfo)
                && Objects.equal(disableHoldbacks, other.disableHoldbacks)
                && Objects.equal(asset, other.asset);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so requests equal by equals always
        // produce the same hash.
        return Arrays.hashCode(new Object[] {
                sessionId,
                videoServiceProviderId,
                device,
                masterSessionFulfillment,
                consumptionType,
                customer,
                fulfillmentId,
                withDebInfo,
                disableHoldbacks,
                asset
        });
    }

    @Override
    public String toString() {
        // Guava Optional prints as Optional.of(...) or Optional.absent(), so absent fields stay
        // visible in the output.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sessionId", sessionId);
        helper.add("videoServiceProviderId", videoServiceProviderId);
        helper.add("device", device);
        helper.add("masterSessionFulfillment", masterSessionFulfillment);
        helper.add("consumptionType", consumptionType);
        helper.add("customer", customer);
        helper.add("fulfillmentId", fulfillmentId);
        helper.add("withDebInfo", withDebInfo);
        helper.add("disableHoldbacks", disableHoldbacks);
        helper.add("asset", asset);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<UrlVendingRequestV2> {
        private final SimpleParsers.StringParser mStringParser;
        private final Customer.Parser mCustomerParser;
        private final Device.Parser mDeviceParser;
        private final EnumParser<ConsumptionType> mConsumptionTypeParser;
        private final Asset.Parser mAssetParser;

        /**
         * Each nested parser is created once and reused across parses; the Asset, Customer and
         * Device parsers share the caller's ObjectMapper, and the enum parser is bound to
         * ConsumptionType.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mAssetParser = new Asset.Parser(mapper);
            mCustomerParser = new Customer.Parser(mapper);
            mDeviceParser = new Device.Parser(mapper);
            mConsumptionTypeParser = new EnumParser<>(ConsumptionType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public UrlVendingRequestV2 parse(final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            // endTrace in the finally block closes this trace scope whether parsing returns or
            // throws.
            final Object traceScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "UrlVendingRequestV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceScope);
            }
        }

        @Override
        public UrlVendingRequestV2 parse(final JsonNode tree) throws IOException,
                JsonContractException {
            // Same bracketing as the streaming overload, under its own trace name.
            final Object traceScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "UrlVendingRequestV2:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceScope);
            }
        }

        private UrlVendingRequestV2 parseInternal(
                final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on the opening brace of the request object; otherwise
            // validation fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // One token per pass; only field names trigger work, and the loop stops when
            // isInsideObject returns false for the token just read.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advance to the value and record its token type, so JSON null can be handled
                    // before any sub-parser is called.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    // Wrapping this in a try-catch block so that one field failing to parse does not fail the whole response.
                    try {
                        switch (fieldName) {
                            case "sessionId":
                                builder.sessionId =
                                        (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "videoServiceProviderId":
                                builder.videoServiceProviderId =
                                        (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "device":
                                builder.device =
                                        (token == JsonToken.VALUE_NULL) ? null : mDeviceParser.parse(parser);
                                break;
                            case "masterSessionFulfillment":
                                // A primitive cannot hold null, so JSON null becomes a contract
                                // error; the catch below logs it and the flag keeps its prior
                                // value, e.g. {"masterSessionFulfillment": null} yields false.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field masterSessionFulfillment can't be null");
                                }
                                builder.masterSessionFulfillment =
                                        SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "consumptionType":
                                // Any contract error raised by the enum parser is caught below,
                                // leaving only consumptionType absent while the other fields are
                                // still read.
                                builder.consumptionType =
                                        (token == JsonToken.VALUE_NULL) ? null : mConsumptionTypeParser.parse(parser);
                                break;
                            case "customer":
                                builder.customer =
                                        (token == JsonToken.VALUE_NULL) ? null : mCustomerParser.parse(parser);
                                break;
                            case "fulfillmentId":
                                builder.fulfillmentId =
                                        (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "withDebInfo":
                                // Same null rule as masterSessionFulfillment: null is logged and
                                // withDebInfo keeps its prior value, false unless an earlier
                                // duplicate key set it.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field withDebInfo can't be null");
                                }
                                builder.withDebInfo =
                                        SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "disableHoldbacks":
                                // Same null rule again; a null disableHoldbacks is logged and the
                                // flag stays as it was.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field disableHoldbacks can't be null");
                                }
                                builder.disableHoldbacks =
                                        SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "asset":
                                builder.asset =
                                        (token == JsonToken.VALUE_NULL) ? null : mAssetParser.parse(parser);
                                break;
                            default:
                                // skipChildren passes over a nested object or array of an unknown
                                // field (a scalar needs nothing), keeping the next nextToken
                                // aligned on the following field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                                + "UrlVendingRequestV2 so we may drop this from the response (if field was required). Will try to "
                                + "continue parsing.");
                    }
                }
            }
            // Fields never seen keep the Builder's defaults, so an empty object {} yields ten
            // fields of which seven are absent Optionals and three are false flags.
            return new UrlVendingRequestV2(builder);
        }

        private UrlVendingRequestV2 parseInternal(
                final JsonNode root) throws IOException, JsonContractException {
            // Non-object roots are rejected before any field is visited, as the streaming path
            // does with its opening-brace check.
            JsonParsingUtils.throwIfNotObject(root, "UrlVendingRequestV2");
            final Builder builder = new Builder();
            // Keys are visited in the tree's order and each is handled independently, so one bad
            // child does not stop the rest.
            final Iterator<String> iter = root.fieldNames();
            while (iter.hasNext()) {
                final String fieldName = iter.next();
                final JsonNode child = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "sessionId":
                            builder.sessionId =
                                    child.isNull() ? null : mStringParser.parse(child);
                            break;
                        case "videoServiceProviderId":
                            builder.videoServiceProviderId =
                                    child.isNull() ? null : mStringParser.parse(child);
                            break;
                        case "device":
                            builder.device =
                                    child.isNull() ? null : mDeviceParser.parse(child);
                            break;
                        case "masterSessionFulfillment":
                            // Mirrors the streaming path: a JSON null for a primitive flag is a
                            // contract error that is logged, leaving the flag false.
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field masterSessionFulfillment can't be null");
                            }
                            builder.masterSessionFulfillment =
                                    SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                        case "consumptionType":
                            builder.consumptionType =
                                    child.isNull() ? null : mConsumptionTypeParser.parse(child);
                            break;
                        case "customer":
                            builder.customer =
                                    child.isNull() ? null : mCustomerParser.parse(child);
                            break;
                        case "fulfillmentId":
                            builder.fulfillmentId =
                                    child.isNull() ? null : mStringParser.parse(child);
                            break;
                        case "withDebInfo":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field withDebInfo can't be null");
                            }
                            builder.withDebInfo =
                                    SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                        case "disableHoldbacks":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field disableHoldbacks can't be null");
                            }
                            builder.disableHoldbacks =
                                    SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                        case "asset":
                            builder.asset =
                                    child.isNull() ? null : mAssetParser.parse(child);
                            break;
                        default:
                            // Unknown keys need no skipping here because the tree is already fully
                            // materialized.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                            + "UrlVendingRequestV2 so we may drop this from the response (if field was required). Will try to "
                            + "continue parsing.");
                }
            }
            // Wraps the filled Builder exactly as the streaming path does, so both inputs give
            // equal requests for the same JSON.
            return new UrlVendingRequestV2(builder);
        }
    }
}

/*
 * Holds a purchase request that adds an optional pin, and turns JSON into it either by streaming
 * tokens from a Jackson JsonParser or by walking a JsonNode tree that is already built. Both paths
 * fill a CdpPurchaseVideoRequest.Builder one key at a time, mapping each known key to an index and
 * the index to a builder field. Both then check asin and call build. When a field throws
 * JsonContractException, the error is reported through ServiceTypesProxy and parsing goes on with
 * the remaining keys. The public parse overloads wrap the private parseInternal overloads in a
 * beginTrace/endTrace pair.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Equality and hashing combine the superclass state with pin.
 */
public class CdpPurchaseVideoRequest extends PurchaseVideoRequest {
    /**
     * Absent when the builder's pin was null, which covers both a missing key and an explicit JSON
     * null.
     */
    public final Optional<String> pin;

    protected CdpPurchaseVideoRequest(Builder builder) {
        super(builder);
        this.pin = Optional.fromNullable(builder.pin);
    }

    /**
     * Builder with mutable public fields. Each build call makes a new request from the field
     * values at that moment, so a builder can be reused.
     */
    public static class Builder extends PurchaseVideoRequest.Builder {
        public String pin;

        public Builder() {
        }

        public CdpPurchaseVideoRequest build() {
            return new CdpPurchaseVideoRequest(this);
        }
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof CdpPurchaseVideoRequest)) {
            return false;
        } else {
            CdpPurchaseVideoRequest rhs = (CdpPurchaseVideoRequest)other;
            // True only when super.equals accepts other and the two pins are equal. Objects.equal
            // compares the Optional values, so two absent pins match.
            return !super.equals(other) ? false : (!Objects.equal(this.pin, rhs.pin) ? false : true);
        }
    }

    public int hashCode() {
        // Mixes super.hashCode with pin so that requests which are equal under equals get the same
        // hash.
        return Arrays.hashCode(new Object[] { super.hashCode(), this.pin });
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Only pin is added here, and the output is labelled with this object's class name.
        helper.add("pin", this.pin);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<CdpPurchaseVideoRequest> {
        /**
         * The constructor's chained assignments make all eleven of these fields the same
         * StringParser.INSTANCE. multiFactorAuthSupportedInApp has no field here because it is
         * read with parsePrimitiveBoolean.
         */
        private final SimpleParsers.StringParser masinParser;
        private final SimpleParsers.StringParser mpinParser;
        private final SimpleParsers.StringParser mpaymentContractIdParser;
        private final SimpleParsers.StringParser mpurchaseChannelParser;
        private final SimpleParsers.StringParser mclientIPParser;
        private final SimpleParsers.StringParser mubidParser;
        private final SimpleParsers.StringParser mAuthSupportedModelParser;
        private final SimpleParsers.StringParser mfirmwareParser;
        private final SimpleParsers.StringParser massociateTagParser;
        private final SimpleParsers.StringParser mtestAuthorizationParser;
        private final SimpleParsers.StringParser mclientAppVersionParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.masinParser = SimpleParsers.StringParser.INSTANCE;
            this.mpinParser = this.masinParser;
            this.mpaymentContractIdParser = this.mpinParser;
            this.mpurchaseChannelParser = this.mpaymentContractIdParser;
            this.mclientIPParser = this.mpurchaseChannelParser;
            this.mubidParser = this.mclientIPParser;
            this.mAuthSupportedModelParser = this.mubidParser;
            this.mfirmwareParser = this.mAuthSupportedModelParser;
            this.massociateTagParser = this.mfirmwareParser;
            this.mtestAuthorizationParser = this.massociateTagParser;
            this.mclientAppVersionParser = this.mtestAuthorizationParser;
        }

        /**
         * Expects the parser to be on the object's START_OBJECT token, which checkEqual tests
         * before anything is read. Each pass of the loop reads a FIELD_NAME, moves to its value
         * and dispatches on the key. The loop stops when isInsideObject rejects the next token.
         */
        private CdpPurchaseVideoRequest parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            CdpPurchaseVideoRequest.Builder m = new CdpPurchaseVideoRequest.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while(JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String elementKey = parser.getCurrentName();
                    // Moves onto the value so that elementState holds the value's token, which
                    // decides the null handling below.
                    parser.nextToken();
                    JsonToken elementState = parser.getCurrentToken();

                    try {
                        // An unknown key leaves the index at -1 and lands in the default branch.
                        // The numbers are only labels shared by the two switches, so the order of
                        // cases need not follow them; for example "asin" maps to 3 and is read by
                        // case 3.
                        int fieldIndex = -1;
                        switch(elementKey) {
                        case "purchaseChannel":
                            fieldIndex = 0;
                            break;
                        case "pin":
                            fieldIndex = 1;
                            break;
                        case "asin":
                            fieldIndex = 3;
                            break;
                        case "ubid":
                            fieldIndex = 4;
                            break;
                        case "testAuthorization":
                            fieldIndex = 9;
                            break;
                        case "clientIP":
                            fieldIndex = 2;
                            break;
                        case "associateTag":
                            fieldIndex = 8;
                            break;
                        case "authSupportedModel":
                            fieldIndex = 5;
                            break;
                        case "multiFactorAuthSupportedInApp":
                            fieldIndex = 7;
                            break;
                        case "firmware":
                            fieldIndex = 6;
                            break;
                        case "paymentContractId":
                            fieldIndex = 10;
                            break;
                        case "clientAppVersion":
                            fieldIndex = 11;
                            break;
                        default:
                            break;
                        }

                        switch(fieldIndex) {
                        case 0:
                            // A JSON null stores null without calling the string parser. A
                            // repeated key overwrites the earlier value, so the last one wins.
                            m.purchaseChannel = elementState == JsonToken.VALUE_NULL ? null : this.mpurchaseChannelParser.parse(parser);
                            break;
                        case 1:
                            m.pin = elementState == JsonToken.VALUE_NULL ? null : this.mpinParser.parse(parser);
                            break;
                        case 2:
                            m.clientIP = elementState == JsonToken.VALUE_NULL ? null : this.mclientIPParser.parse(parser);
                            break;
                        case 3:
                            m.asin = elementState == JsonToken.VALUE_NULL ? null : this.masinParser.parse(parser);
                            break;
                        case 4:
                            m.ubid = elementState == JsonToken.VALUE_NULL ? null : this.mubidParser.parse(parser);
                            break;
                        case 5:
                            m.authSupportedModel = elementState == JsonToken.VALUE_NULL ? null : this.mAuthSupportedModelParser.parse(parser);
                            break;
                        case 6:
                            m.firmware = elementState == JsonToken.VALUE_NULL ? null : this.mfirmwareParser.parse(parser);
                            break;
                        case 7:
                            // This field is read as a primitive boolean, so null is rejected
                            // instead of stored. The exception is caught below and the field keeps
                            // whatever value it already had.
                            if (elementState == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                            }

                            m.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case 8:
                            m.associateTag = elementState == JsonToken.VALUE_NULL ? null : this.massociateTagParser.parse(parser);
                            break;
                        case 9:
                            m.testAuthorization = elementState == JsonToken.VALUE_NULL ? null : this.mtestAuthorizationParser.parse(parser);
                            break;
                        case 10:
                            m.paymentContractId = elementState == JsonToken.VALUE_NULL ? null : this.mpaymentContractIdParser.parse(parser);
                            break;
                        case 11:
                            m.clientAppVersion = elementState == JsonToken.VALUE_NULL ? null : this.mclientAppVersionParser.parse(parser);
                            break;
                        default:
                            // Skips the whole value of an unknown key, nested objects and arrays
                            // included, so the next nextToken lands on the following field name.
                            // For a scalar value there is nothing to skip.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Errors are contained to one field: the key goes into the reported
                        // message and the loop moves on to the next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, elementKey + " failed to parse when parsing CdpPurchaseVideoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Runs only after every key is read, so asin is checked against the last value seen.
            // That value may be unset because the key was missing, was null, or failed to parse.
            JsonParsingUtils.checkNotNull(m.asin, this, "asin");
            return m.build();
        }

        /**
         * Tree version of the same mapping, reading each child node directly. throwIfNotObject
         * plays the role of the START_OBJECT check in the streaming path.
         */
        private CdpPurchaseVideoRequest parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "CdpPurchaseVideoRequest");
            CdpPurchaseVideoRequest.Builder m = new CdpPurchaseVideoRequest.Builder();
            Iterator<String> iterator = node.fieldNames();

            while(iterator.hasNext()) {
                String elementKey2 = iterator.next();
                JsonNode parserForTree = node.get(elementKey2);

                try {
                    int fieldIndex = -1;
                    switch(elementKey2) {
                    case "purchaseChannel":
                        fieldIndex = 0;
                        break;
                    case "pin":
                        fieldIndex = 1;
                        break;
                    case "asin":
                        fieldIndex = 3;
                        break;
                    case "ubid":
                        fieldIndex = 4;
                        break;
                    case "testAuthorization":
                        fieldIndex = 9;
                        break;
                    case "clientIP":
                        fieldIndex = 2;
                        break;
                    case "associateTag":
                        fieldIndex = 8;
                        break;
                    case "authSupportedModel":
                        fieldIndex = 5;
                        break;
                    case "multiFactorAuthSupportedInApp":
                        fieldIndex = 7;
                        break;
                    case "firmware":
                        fieldIndex = 6;
                        break;
                    case "paymentContractId":
                        fieldIndex = 10;
                        break;
                    case "clientAppVersion":
                        fieldIndex = 11;
                        break;
                    default:
                        break;
                    }

                    // No default branch is needed: an unknown key is just ignored, because a tree
                    // has no token stream to skip past.
                    switch(fieldIndex) {
                    case 0:
                        // isNull is true only for an explicit JSON null. A key that is absent
                        // never reaches this point and leaves the builder field unset.
                        m.purchaseChannel = parserForTree.isNull() ? null : this.mpurchaseChannelParser.parse(parserForTree);
                        break;
                    case 1:
                        m.pin = parserForTree.isNull() ? null : this.mpinParser.parse(parserForTree);
                        break;
                    case 2:
                        m.clientIP = parserForTree.isNull() ? null : this.mclientIPParser.parse(parserForTree);
                        break;
                    case 3:
                        m.asin = parserForTree.isNull() ? null : this.masinParser.parse(parserForTree);
                        break;
                    case 4:
                        m.ubid = parserForTree.isNull() ? null : this.mubidParser.parse(parserForTree);
                        break;
                    case 5:
                        m.authSupportedModel = parserForTree.isNull() ? null : this.mAuthSupportedModelParser.parse(parserForTree);
                        break;
                    case 6:
                        m.firmware = parserForTree.isNull() ? null : this.mfirmwareParser.parse(parserForTree);
                        break;
                    case 7:
                        // Same rule as the streaming path: a null for the primitive boolean is
                        // rejected and then logged by the catch.
                        if (parserForTree.isNull()) {
                            throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                        }

                        m.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(parserForTree);
                        break;
                    case 8:
                        m.associateTag = parserForTree.isNull() ? null : this.massociateTagParser.parse(parserForTree);
                        break;
                    case 9:
                        m.testAuthorization = parserForTree.isNull() ? null : this.mtestAuthorizationParser.parse(parserForTree);
                        break;
                    case 10:
                        m.paymentContractId = parserForTree.isNull() ? null : this.mpaymentContractIdParser.parse(parserForTree);
                        break;
                    case 11:
                        m.clientAppVersion = parserForTree.isNull() ? null : this.mclientAppVersionParser.parse(parserForTree);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, elementKey2 + " failed to parse when parsing CdpPurchaseVideoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // As in the streaming path, this check sees only the final state of the builder after
            // all keys are processed.
            JsonParsingUtils.checkNotNull(m.asin, this, "asin");
            return m.build();
        }

        public CdpPurchaseVideoRequest parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so it ends even when parseInternal throws, for
            // example when the token isn't START_OBJECT.
            Object traceScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("CdpPurchaseVideoRequest:Parse");

            CdpPurchaseVideoRequest result;
            try {
                result = this.parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceScope);
            }

            return result;
        }

        public CdpPurchaseVideoRequest parse(JsonNode node) throws IOException, JsonContractException {
            // Uses a different trace name from the streaming parse, so the two paths can be told
            // apart.
            Object traceScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("CdpPurchaseVideoRequest:ParseTree");

            CdpPurchaseVideoRequest result;
            try {
                result = this.parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceScope);
            }

            return result;
        }
    }
}

/*
 * Holds a customer's PIN status as an immutable value and reads it from JSON. The nested Parser
 * fills a mutable Builder field by field, from either a Jackson tree node or a streaming
 * JsonParser. The value constructor then copies the builder, turning the nullable usages and
 * length into Optionals. When a field's value breaks its contract, the error is reported to
 * ServiceTypesProxy and parsing goes on, so that field keeps the builder's default. The public
 * parse methods wrap each run in a ServiceTypesProxy trace, which is ended even when parsing
 * throws.
 */
package com.amazon.atv.parentalcontrols;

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
 * Information about the customer's PIN.
 *     
 *   <pre>
 *   
 *   pinSetup:
 *     type: boolean
 *     description: Indicates whether the PIN have been set up or not
 *     required: true
 *   usagesDefined:
 *     type: boolean
 *     description: Indicates whether the PIN usages have been already set up or not
 *   usages:
 *     type: PinUsages
 *     description: What the PIN is used for.
 *     required: false
 *   length:
 *     type: integer
 *     description: The length of the PIN.
 *     required: false
 *   </pre>
 * 
 */
public class CustomerPinInfo {
    /**
     * Defaults to false when the JSON omits pinSetup or its value fails to parse, because the
     * builder's primitive field is then never assigned; usagesDefined below behaves the same way.
     */
    public final boolean pinSetup;
    public final boolean usagesDefined;
    /**
     * Absent when the field is missing from the JSON or is JSON null.
     */
    public final Optional<PinUsages> usages;
    public final Optional<Integer> length;

    /**
     * Reads the builder once, so later changes to the builder's fields do not reach this instance,
     * though the PinUsages object itself is held by reference.
     */
    public CustomerPinInfo(CustomerPinInfo.Builder builder) {
        pinSetup = builder.pinSetup;
        usagesDefined = builder.usagesDefined;
        usages = Optional.fromNullable(builder.usages);
        length = Optional.fromNullable(builder.length);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof CustomerPinInfo)) { return false; }

        CustomerPinInfo other = (CustomerPinInfo) obj;

        // Compares all four fields. Two absent Optionals are equal; otherwise the wrapped values
        // are compared, so hashCode must keep using these same four fields.
        return Objects.equal(pinSetup, other.pinSetup) &&
                Objects.equal(usagesDefined, other.usagesDefined) &&
               Objects.equal(usages, other.usages) &&
               Objects.equal(length, other.length);

    }

    @Override
    public int hashCode() {
        // Boxes the booleans and hashes exactly the fields equals compares, so equal instances
        // always get equal hash codes.
        return Arrays.hashCode(new Object[]{pinSetup, usagesDefined, usages, length});
    }

    @Override
    public String toString() {
        // With pinSetup true, usagesDefined false, no usages and length 4, this yields
        // CustomerPinInfo{pinSetup=true, usagesDefined=false, usages=Optional.absent(),
        // length=Optional.of(4)}.
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this);
        tsh.add("pinSetup", pinSetup);
        tsh.add("usagesDefined", usagesDefined);
        tsh.add("usages", usages);
        tsh.add("length", length);
        return tsh.toString();
    }

    /**
     * Mutable holder filled by Parser. Unset object fields stay null and unset booleans stay false
     * until the value constructor reads them.
     */
    public static class Builder {
        public boolean pinSetup;
        public boolean usagesDefined;
        public PinUsages usages;
        public Integer length;

    }

    public static class Parser extends JacksonJsonParserBase<CustomerPinInfo> {
        private final PinUsages.Parser mPinUsagesParser;
        /**
         * Shared integer parser instance, used for the optional length field.
         */
        private final SimpleParsers.IntegerParser mnullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        /**
         * This parser and the nested PinUsages parser use the same ObjectMapper.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mPinUsagesParser = new PinUsages.Parser(mapper);
        }

        private CustomerPinInfo parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "CustomerPinInfo");
            final Builder builder = new Builder();
            final Iterator<String> nodeFieldNamesItr = node.fieldNames();
            // Field names with no matching case fall through the switch untouched, so unknown keys
            // in the tree are ignored.
            while (nodeFieldNamesItr.hasNext()) {
                final String nodeFieldName = nodeFieldNamesItr.next();
                final JsonNode nextNode = node.get(nodeFieldName);
                try {
                    switch (nodeFieldName) {
                        case "pinSetup": {
                            // A JSON null cannot be stored in the primitive field. Throwing here
                            // sends control to the catch below, which logs the error and leaves
                            // pinSetup at false.
                            if (nextNode.isNull()) {
                                throw new JsonContractException("primitive field pinSetup can't be null");
                            }
                            builder.pinSetup = SimpleParsers.parsePrimitiveBoolean(nextNode);
                            continue;
                        }
                        case "usagesDefined": {
                            if (nextNode.isNull()) {
                                throw new JsonContractException("primitive field usagesDefined can't be null");
                            }
                            builder.usagesDefined = SimpleParsers.parsePrimitiveBoolean(nextNode);
                            continue;
                        }
                        case "usages": {
                            // JSON null becomes a null builder field, which the constructor turns
                            // into Optional.absent().
                            builder.usages = nextNode.isNull() ? null : mPinUsagesParser.parse(nextNode);
                            continue;
                        }
                        case "length": {
                            // For example, {"length": 4} stores 4, while {"length": null} stores
                            // null and ends up as Optional.absent().
                            builder.length = nextNode.isNull() ? null : mnullableIntegerParser.parse(nextNode);
                            continue;
                        }
                    }
                } catch (final JsonContractException jce) {
                    // Only JsonContractException is caught per field; IOException and other
                    // failures still abort the whole parse. The failing field keeps its builder
                    // default, and the loop moves on to the next name.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(jce, nodeFieldName + " failed to parse when parsing CustomerPinInfo" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.pinSetup, this, "pinSetup");
            return new CustomerPinInfo(builder);
        }

        /**
         * Streaming counterpart of the tree parser. The caller must leave the parser on the
         * object's START_OBJECT token, which checkEqual enforces.
         */
        private CustomerPinInfo parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            // Each pass reads one token, and the loop ends once JsonValidator.isInsideObject
            // reports that the object is finished.
            while(JsonValidator.isInsideObject(token = parser.nextToken())) {
                switch(token) {
                    case FIELD_NAME:
                        final String parserFieldName = parser.getCurrentName();
                        // Stepping from the field name to its value is needed so that the null
                        // checks and the field parsers below all start on the value's first token.
                        parser.nextToken();
                        final JsonToken valueToken = parser.getCurrentToken();
                        try {
                            switch (parserFieldName) {
                                case "pinSetup": {
                                    if (valueToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field pinSetup can't be null");
                                    }
                                    builder.pinSetup = SimpleParsers.parsePrimitiveBoolean(parser);
                                    break;
                                }
                                case "usagesDefined": {
                                    if (valueToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field usagesDefined can't be null");
                                    }
                                    builder.usagesDefined = SimpleParsers.parsePrimitiveBoolean(parser);
                                    break;
                                }
                                case "usages": {
                                    // A nested object is handed to PinUsages.Parser, which starts
                                    // on the value's first token.
                                    builder.usages = valueToken == JsonToken.VALUE_NULL ? null : mPinUsagesParser.parse(parser);
                                    break;
                                }
                                case "length": {
                                    builder.length = valueToken == JsonToken.VALUE_NULL ? null : mnullableIntegerParser.parse(parser);
                                    break;
                                }
                                default: {
                                    // Unknown fields are skipped whole. For an object or array
                                    // value, skipChildren moves to its matching end token, so the
                                    // next nextToken lands on the following field name rather than
                                    // inside the nested value.
                                    parser.skipChildren();
                                }
                            }
                        } catch (final JsonContractException jce) {
                            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                            serviceTypesProxy.exception(jce, parserFieldName + " failed to parse when parsing CustomerPinInfo" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    // Value and structural tokens seen at this level need no work, because each
                    // field's value is consumed inside the FIELD_NAME case.
                    case VALUE_TRUE:
                    case VALUE_FALSE:
                    case VALUE_NULL:
                    case START_OBJECT:
                    case END_OBJECT:
                    case START_ARRAY:
                    case END_ARRAY:
                    case VALUE_EMBEDDED_OBJECT:
                    case VALUE_STRING:
                    case VALUE_NUMBER_INT:
                    case VALUE_NUMBER_FLOAT:
                        // Only field names are handled here; other tokens are ignored
                    default:
                }
            }
            JsonParsingUtils.checkNotNull(builder.pinSetup, this, "pinSetup");
            return new CustomerPinInfo(builder);
        }

        @Override
        public CustomerPinInfo parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The streaming path is traced as Parse and the tree path below as ParseTree. The
            // finally block ends the trace whether parseInternal returns or throws.
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("CustomerPinInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public CustomerPinInfo parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("CustomerPinInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
    }
}

/*
 * Holds the entitlement part of a consumption record as four optional, immutable fields and reads
 * it from JSON. The nested Parser fills a mutable Builder from either a Jackson streaming parser
 * or an already built JsonNode tree. It then hands the Builder to the private constructor, which
 * wraps each field in a Guava Optional. Both public parse methods open a trace through
 * ServiceTypesProxy and close it in finally. A field whose value throws JsonContractException is
 * reported and left unset instead of failing the whole object.
 */
package com.amazon.avtitleactionaggregationservice.model.consumptions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class EntitlementDetails {
    public final Optional<RentalPolicyMetadata> rentalPolicy;
    public final Optional<EntitlementType> entitlementType;
    public final Optional<String> benefitName;
    public final Optional<String> entitlementSourceId;

    /**
     * Optional.fromNullable turns each null Builder field into Optional.absent(). A key missing
     * from the JSON, an explicit JSON null and a field whose parse failed therefore all end up
     * absent and cannot be told apart afterwards.
     */
    private EntitlementDetails(Builder builder) {
        this.rentalPolicy = Optional.fromNullable(builder.rentalPolicy);
        this.entitlementType = Optional.fromNullable(builder.entitlementType);
        this.benefitName = Optional.fromNullable(builder.benefitName);
        this.entitlementSourceId = Optional.fromNullable(builder.entitlementSourceId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof EntitlementDetails)) {
            return false;
        } 
        final EntitlementDetails other = (EntitlementDetails) obj;
        // Compares field by field, and two absent Optionals are equal, so two objects parsed from
        // empty JSON objects compare equal.
        return Objects.equal(rentalPolicy, other.rentalPolicy)
                && Objects.equal(entitlementType, other.entitlementType)
                && Objects.equal(benefitName, other.benefitName)
                && Objects.equal(entitlementSourceId, other.entitlementSourceId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields that equals compares, so equal objects get equal hash
        // codes.
        return Arrays.hashCode(new Object[] {rentalPolicy, entitlementType, benefitName, entitlementSourceId});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("rentalPolicy", this.rentalPolicy)
            .add("entitlementType", this.entitlementType)
            .add("benefitName", this.benefitName)
            .add("entitlementSourceId", this.entitlementSourceId)
            .toString();
    }


    /**
     * Mutable holder used while parsing: every field starts null and stays null unless the parser
     * assigns it, and nothing checks that any field was set.
     */
    public static class Builder {
        public RentalPolicyMetadata rentalPolicy;
        public EntitlementType entitlementType;
        public String benefitName;
        public String entitlementSourceId;
    }


    public static class Parser extends JacksonJsonParserBase<EntitlementDetails> {
        /**
         * The sub-parsers are created once per Parser and reused for every object it parses; the
         * rental policy parser shares this parser's ObjectMapper.
         */
        private final RentalPolicyMetadata.Parser mRentalPolicyMetadataParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<EntitlementType> mEntitlementTypeParser;

        public Parser(final ObjectMapper pObjectMapper) {
            super(pObjectMapper);
            mRentalPolicyMetadataParser = new RentalPolicyMetadata.Parser(pObjectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mEntitlementTypeParser = new EnumParser<>(EntitlementType.class);
        }

        /**
         * Tree form: visits each key the node holds, and unknown keys fall into the empty default
         * and are ignored. Object keys in a JsonNode are unique, so each field is assigned at most
         * once here.
         */
        private EntitlementDetails parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "EntitlementDetails");

            EntitlementDetails.Builder builder = new EntitlementDetails.Builder();

            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "rentalPolicy":
                            // A JSON null is stored as null rather than handed to the sub-parser,
                            // so {"rentalPolicy": null} gives an absent rentalPolicy, just as
                            // leaving the key out would.
                            builder.rentalPolicy = fieldNode.isNull() ? null : mRentalPolicyMetadataParser.parse(fieldNode);
                            break;
                        case "entitlementType":
                            builder.entitlementType = fieldNode.isNull() ? null : mEntitlementTypeParser.parse(fieldNode);
                            break;
                        case "benefitName":
                            builder.benefitName = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "entitlementSourceId":
                            builder.entitlementSourceId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        default:
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, "" + fieldName + " failed to parse when parsing EntitlementDetails so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new EntitlementDetails(builder);
        }
        @Override
        public EntitlementDetails parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The token from beginTrace is passed to endTrace in finally, so the trace is ended
            // even when parsing throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("EntitlementDetails:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Override
        public EntitlementDetails parse(JsonNode node) throws IOException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("EntitlementDetails:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        private EntitlementDetails parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final EntitlementDetails.Builder builder = new EntitlementDetails.Builder();

            // Precondition: the caller must leave the parser on this object's START_OBJECT token;
            // any other token is rejected here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Each pass advances one token, and the loop ends once isInsideObject returns false
            // for the token just read. Tokens other than FIELD_NAME are passed over by the check
            // below.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Steps from the field name onto its value, so currentToken is the value's
                    // first token, which is what the null checks and sub-parsers see.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();

                    try {
                        // For the loop's next nextToken call to reach the following field name,
                        // each branch must leave the parser on the last token of the value it
                        // handled. If a key repeats, the later assignment overwrites the earlier
                        // one.
                        switch (fieldName) {
                            case "rentalPolicy":
                                builder.rentalPolicy = currentToken == JsonToken.VALUE_NULL ? null : mRentalPolicyMetadataParser.parse(jsonParser);
                                break;
                            case "entitlementType":
                                builder.entitlementType = currentToken == JsonToken.VALUE_NULL ? null : mEntitlementTypeParser.parse(jsonParser);
                                break;
                            case "benefitName":
                                builder.benefitName = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            case "entitlementSourceId":
                                builder.entitlementSourceId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown key: skipChildren jumps a nested object or array to its
                                // closing token, so inner keys are not read as this object's
                                // fields; on a scalar it does nothing. Example: in {"extra":
                                // {"benefitName": "x"}, "benefitName": "y"} only the outer
                                // benefitName is assigned.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, "" + fieldName + " failed to parse when parsing EntitlementDetails so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new EntitlementDetails(builder);
        }
    }


}

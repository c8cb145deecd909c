/*
 * Turns one JSON object into an immutable record of a single customer benefit: entitlement type,
 * source id, linear flag, rank and benefit name, each optional. The nested Parser accepts a
 * streaming JsonParser or a JsonNode tree. Both paths fill a Builder from known keys, ignore
 * unknown keys, and pass the builder to the private constructor, which wraps every value in a
 * Guava Optional. A per-field contract failure is logged and leaves that field as it was, so one
 * bad value does not lose the rest of the record. Entitlement's list parser uses this Parser for
 * each list element.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.entitlement;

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

/*
 * A container for the entitlementDetails of a given customer
 * holding details about a specific type of benefit which a customer might
 * have
 */
public class EntitlementDetails {
    /**
     * All five fields are absent when their key is missing, JSON null or unparseable, so callers
     * must test isPresent before reading rank or the flags.
     */
    public final Optional<EntitlementType> entitlementType;
    public final Optional<String> entitlementSourceId;
    public final Optional<Boolean> isLinear;
    public final Optional<Integer> rank;
    public final Optional<String> benefitName;

    /**
     * Private, so the nested Parser is the only way to obtain an instance; each null Builder field
     * becomes Optional.absent().
     */
    private EntitlementDetails(final Builder builder) {
        this.entitlementType = Optional.fromNullable(builder.entitlementType);
        this.entitlementSourceId = Optional.fromNullable(builder.entitlementSourceId);
        this.isLinear = Optional.fromNullable(builder.isLinear);
        this.rank = Optional.fromNullable(builder.rank);
        this.benefitName = Optional.fromNullable(builder.benefitName);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof EntitlementDetails)) {
            return false;
        }

        final EntitlementDetails rhs = (EntitlementDetails) obj;
        // Field-by-field Guava equality over all five Optionals; absent matches only absent.
        return Objects.equal(entitlementType, rhs.entitlementType) &&
               Objects.equal(entitlementSourceId, rhs.entitlementSourceId) &&
               Objects.equal(isLinear, rhs.isLinear) &&
               Objects.equal(rank, rhs.rank) &&
               Objects.equal(benefitName, rhs.benefitName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals uses, in a fixed order, keeping equal instances
        // hash-equal.
        return Arrays.hashCode(new Object[] {
            entitlementType,
            entitlementSourceId,
            isLinear,
            rank,
            benefitName
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper buffer = MoreObjects.toStringHelper(this);
        buffer.add("entitlementType", entitlementType);
        buffer.add("entitlementSourceId", entitlementSourceId);
        buffer.add("isLinear", isLinear);
        buffer.add("rank", rank);
        buffer.add("benefitName", benefitName);
        return buffer.toString();
    }

    /**
     * A Builder used to construct a entitlementDetails.
     */
    public static class Builder {
        /**
         * Mutable slots that start as null and are written by the Parser as matching keys appear.
         */
        public EntitlementType entitlementType;
        public String entitlementSourceId;
        public Boolean isLinear;
        public Integer rank;
        public String benefitName;
    }

    public static class Parser extends JacksonJsonParserBase<EntitlementDetails> {

        /**
         * The simple parsers are shared INSTANCE objects. The one string parser serves both
         * entitlementSourceId and benefitName. The enum parser is bound to EntitlementType and
         * created once per Parser.
         */
        private final SimpleParsers.BooleanParser mBooleanParser;
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<EntitlementType> mEntitlementTypeParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mEntitlementTypeParser = new EnumParser<>(EntitlementType.class);
        }

        @Override
        public EntitlementDetails parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even if parsing throws; the label tells the
            // streaming path "Parse" apart from the tree path "ParseTree".
            final Object _traceToken = proxy.beginTrace("EntitlementDetails:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(_traceToken);
            }
        }

        @Override
        public EntitlementDetails parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object _traceToken = proxy.beginTrace("EntitlementDetails:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(_traceToken);
            }
        }

        private EntitlementDetails parseInternal(final JsonNode rootNode)
                throws IOException, JsonContractException {
            // The root-type check runs before the per-field try, so a non-object root is not
            // caught here and fails the whole parse.
            JsonParsingUtils.throwIfNotObject(rootNode, "EntitlementDetails");
            final EntitlementDetails.Builder builder = new EntitlementDetails.Builder();
            // Visits the keys present in the tree; any key not listed in the switch reaches the
            // default branch and is ignored.
            for (final Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = rootNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "entitlementType":
                            builder.entitlementType = fieldValueNode.isNull()
                                    ? null : mEntitlementTypeParser.parse(fieldValueNode);
                            break;
                        case "entitlementSourceId":
                            builder.entitlementSourceId = fieldValueNode.isNull() ? null :
                                    mStringParser.parse(fieldValueNode);
                            break;
                        case "isLinear":
                            builder.isLinear = fieldValueNode.isNull() ? null
                                    : mBooleanParser.parse(fieldValueNode);
                            break;
                        case "rank":
                            // Example: {"rank": 3} goes through the integer parser to
                            // Optional.of(3), while {"rank": null} never calls it and gives an
                            // absent rank.
                            builder.rank = fieldValueNode.isNull() ? null
                                    : mIntegerParser.parse(fieldValueNode);
                            break;
                        case "benefitName":
                            builder.benefitName = fieldValueNode.isNull() ? null
                                    : mStringParser.parse(fieldValueNode);
                            break;
                        default:
                            // ignore unknown fields
                    }
                } catch (final JsonContractException e) {
                    // Only contract failures are caught, and the field keeps what the builder
                    // already held. IOException is not caught and ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing EntitlementDetails so we may" +
                            " drop this from the response (if field was required). Will try to" +
                            " continue parsing.");
                }
            }
            return new EntitlementDetails(builder);
        }

        private EntitlementDetails parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final EntitlementDetails.Builder builder = new EntitlementDetails.Builder();

            // Requires the caller to have the parser on this object's START_OBJECT token. This
            // check is outside the per-field try, so a failure here is not caught here.
            JsonValidator.checkEqual(
                    JsonToken.START_OBJECT,
                    parser.getCurrentToken(),
                    parser
            );
            // Advances one token per pass while isInsideObject accepts it; tokens other than field
            // names fall through the if without effect.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    final String field = parser.getCurrentName();

                    // Moves off the field name onto its value so the null test and sub-parsers
                    // start on the value itself.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    // If a sub-parser fails, the field keeps its prior value: null, or an earlier
                    // copy of a repeated key, and the rest of the failed value is skipped. A
                    // successful repeat overwrites, so the last good copy wins.
                    try {
                        switch (field) {
                            case "entitlementType":
                                builder.entitlementType = valueToken == JsonToken.VALUE_NULL ? null
                                        : mEntitlementTypeParser.parse(parser);
                                break;
                            case "entitlementSourceId":
                                builder.entitlementSourceId = valueToken == JsonToken.VALUE_NULL ? null :
                                        mStringParser.parse(parser);
                                break;
                            case "isLinear":
                                builder.isLinear = valueToken == JsonToken.VALUE_NULL ? null
                                        : mBooleanParser.parse(parser);
                                break;
                            case "rank":
                                builder.rank = valueToken == JsonToken.VALUE_NULL ? null
                                        : mIntegerParser.parse(parser);
                                break;
                            case "benefitName":
                                builder.benefitName = valueToken == JsonToken.VALUE_NULL ? null
                                        : mStringParser.parse(parser);
                                break;
                            default:
                                // For an unrecognised key, skipChildren skips an entire nested
                                // object or array. For example, "extra": {"a": [1, 2]} is passed
                                // over in one step, while a scalar value is left as is.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing EntitlementDetails so we may" +
                                " drop this from the response (if field was required). Will try to" +
                                " continue parsing.");
                        parser.skipChildren();
                    }
                }
            }
            // Any field that was not seen, was null, or failed to parse is still null here and
            // becomes absent.
            return new EntitlementDetails(builder);
        }
    }
}

/*
 * Holds an optional suppression reason and an optional list of Benefit values, and reads them from
 * JSON either as a whole tree (JsonNode) or token by token (JsonParser). Both Parser paths fill a
 * mutable Builder one field at a time, then the constructor wraps each field in a Guava Optional,
 * so a missing or null JSON value ends up absent. Contract errors on a single field are reported
 * through ServiceTypesProxy, and parsing carries on, so that field stays absent while the rest of
 * the object is still built. Equality, hashing and toString all cover the same two fields.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avtitleactionaggregationservice.model.detailpage.Benefit;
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

public class SvodAcquisitionGroupLevelSuppression {
    /**
     * Absent when the input had no "reason" key, held JSON null there, or the value failed to
     * parse as the enum.
     */
    public final Optional<SvodAcquisitionGroupLevelSuppressionReason> reason;
    /**
     * Absent under the same three conditions as reason; when present, the list is an ImmutableList
     * and cannot be changed.
     */
    public final Optional<ImmutableList<Benefit>> suppressedBenefits;

    /**
     * Package-private, so code outside this package cannot build instances directly; a null
     * builder field becomes Optional.absent() rather than a null reference.
     */
    SvodAcquisitionGroupLevelSuppression(final Builder builder) {
        this.reason = Optional.fromNullable(builder.reason);
        this.suppressedBenefits = Optional.fromNullable(builder.suppressedBenefits);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SvodAcquisitionGroupLevelSuppression)) {
            return false;
        }
        final SvodAcquisitionGroupLevelSuppression other = (SvodAcquisitionGroupLevelSuppression) o;
        // Compares the Optionals themselves, so two instances with both fields absent are equal.
        return Objects.equal(reason, other.reason)
                && Objects.equal(suppressedBenefits, other.suppressedBenefits);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, in declaration order, so equal objects
        // always get equal hash codes.
        return Arrays.hashCode(new Object[]{reason, suppressedBenefits});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("reason", reason)
                .add("suppressedBenefits", suppressedBenefits)
                .toString();
    }

    /**
     * Mutable holder with no validation; any field left null maps to an absent Optional in the
     * built object.
     */
    public static class Builder {
        public SvodAcquisitionGroupLevelSuppressionReason reason;
        public ImmutableList<Benefit> suppressedBenefits;
    }

    /**
     * Creates one list parser and one enum parser per Parser instance and reuses them for every
     * parse call.
     */
    public static class Parser extends JacksonJsonParserBase<SvodAcquisitionGroupLevelSuppression> {
        private final ListParser<Benefit> mBenefitListParser;
        private final EnumParser<SvodAcquisitionGroupLevelSuppressionReason> mSvodAcquisitionGroupLevelSuppressionReasonParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mBenefitListParser = ListParser.newParser(new Benefit.Parser(mapper));
            mSvodAcquisitionGroupLevelSuppressionReasonParser = new EnumParser<>(SvodAcquisitionGroupLevelSuppressionReason.class);
        }

        @Override
        public SvodAcquisitionGroupLevelSuppression parse(final JsonNode node) throws IOException, JsonContractException {
            // The trace ends in the finally block, so it closes even when parseInternal throws an
            // IOException or a JsonContractException.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SvodAcquisitionGroupLevelSuppression:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private SvodAcquisitionGroupLevelSuppression parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // A node that is not an object fails the whole parse here, unlike the field-level
            // errors below, which are caught.
            JsonParsingUtils.throwIfNotObject(node, "SvodAcquisitionGroupLevelSuppression");

            final SvodAcquisitionGroupLevelSuppression.Builder builder = new SvodAcquisitionGroupLevelSuppression.Builder();
            // Any key other than the two known names falls to the default branch and is ignored.
            final Iterator<String> fieldNamesItr = node.fieldNames();
            while (fieldNamesItr.hasNext()) {
                final String fieldName = fieldNamesItr.next();
                final JsonNode childNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "reason":
                            // The isNull check short-circuits, so a JSON null never reaches the
                            // enum parser and leaves reason absent.
                            builder.reason = childNode.isNull() ? null : mSvodAcquisitionGroupLevelSuppressionReasonParser.parse(childNode);
                            break;
                        case "suppressedBenefits":
                            builder.suppressedBenefits = childNode.isNull() ? null : mBenefitListParser.parse(childNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught here. The field keeps whatever the
                    // builder held, which is null unless it was set earlier, and the loop moves on
                    // to the next key. An IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SvodAcquisitionGroupLevelSuppression so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SvodAcquisitionGroupLevelSuppression(builder);
        }

        @Override
        public SvodAcquisitionGroupLevelSuppression parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SvodAcquisitionGroupLevelSuppression:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private SvodAcquisitionGroupLevelSuppression parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SvodAcquisitionGroupLevelSuppression.Builder builder = new SvodAcquisitionGroupLevelSuppression.Builder();
            // The parser must already be on START_OBJECT, so the caller has to position it before
            // calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken nextToken = parser.nextToken();
            // Each pass handles one field. After the switch, nextToken moves past the value, so
            // every branch must leave the cursor on the value's last token.
            while (JsonValidator.isInsideObject(nextToken)) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moving from the name to its value lets valueToken be checked for VALUE_NULL
                    // before any nested parser runs.
                    parser.nextToken(); // advance to the field value
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "reason":
                                // A repeated key overwrites the earlier value, and a later JSON
                                // null clears it back to absent.
                                builder.reason = valueToken == JsonToken.VALUE_NULL ? null : mSvodAcquisitionGroupLevelSuppressionReasonParser.parse(parser);
                                break;
                            case "suppressedBenefits":
                                builder.suppressedBenefits = valueToken == JsonToken.VALUE_NULL ? null : mBenefitListParser.parse(parser);
                                break;
                            default:
                                // For an unknown object or array value this jumps to its closing
                                // token; for a scalar it does nothing. Example:
                                // {"suppressedBenefits":null,"extra":{"a":1}} skips extra as a
                                // whole and yields both fields absent.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // As in the tree path, the failed field is reported and the next loop step
                        // moves on to the following token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SvodAcquisitionGroupLevelSuppression so we may drop " +
                                "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                nextToken = parser.nextToken();
            }
            // Reached only once the loop sees a token that isInsideObject rejects, and the cursor
            // stays on that token.
            return new SvodAcquisitionGroupLevelSuppression(builder);
        }
    }
}

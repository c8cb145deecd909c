/*
 * Holds an optional list of Benefit values and an optional offer-level suppression reason, and
 * parses them from a JsonNode tree or from a streaming JsonParser. Each parse path copies the
 * recognised fields into a mutable Builder, and the constructor turns every null builder field
 * into an absent Guava Optional. A JsonContractException on one field is reported through
 * ServiceTypesProxy and does not stop the rest of the object from being read. equals, hashCode and
 * toString all cover both fields in the order suppressedBenefits, then reason.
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

public class SvodAcquisitionOfferLevelSuppression {
    /**
     * Absent if "suppressedBenefits" was missing, JSON null, or failed to parse; otherwise an
     * ImmutableList that callers cannot change.
     */
    public final Optional<ImmutableList<Benefit>> suppressedBenefits;
    /**
     * Absent on the same three conditions as suppressedBenefits.
     */
    public final Optional<SvodAcquisitionOfferLevelSuppressionReason> reason;

    /**
     * Package-private, so other packages cannot construct it. Optional.fromNullable maps each null
     * builder field to absent, so no field here is ever a null reference.
     */
    SvodAcquisitionOfferLevelSuppression(final Builder builder) {
        this.suppressedBenefits = Optional.fromNullable(builder.suppressedBenefits);
        this.reason = Optional.fromNullable(builder.reason);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SvodAcquisitionOfferLevelSuppression)) {
            return false;
        }
        final SvodAcquisitionOfferLevelSuppression other = (SvodAcquisitionOfferLevelSuppression) o;
        // Two instances with both Optionals absent compare equal.
        return Objects.equal(suppressedBenefits, other.suppressedBenefits)
                && Objects.equal(reason, other.reason);
    }

    @Override
    public int hashCode() {
        // Hashes the fields in the same order equals checks them, so hash codes match for equal
        // instances.
        return Arrays.hashCode(new Object[]{suppressedBenefits, reason});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("suppressedBenefits", suppressedBenefits)
                .add("reason", reason)
                .toString();
    }

    /**
     * Plain mutable holder; nothing checks its fields, and a field left unset produces an absent
     * Optional.
     */
    public static class Builder {
        public ImmutableList<Benefit> suppressedBenefits;
        public SvodAcquisitionOfferLevelSuppressionReason reason;
    }

    /**
     * The enum parser is set at declaration and the list parser in the constructor; both are built
     * once per Parser and shared by every call.
     */
    public static class Parser extends JacksonJsonParserBase<SvodAcquisitionOfferLevelSuppression> {
        private final ListParser<Benefit> mBenefitListParser;
        private final EnumParser<SvodAcquisitionOfferLevelSuppressionReason> mSvodAcquisitionOfferLevelSuppressionReasonParser =
                new EnumParser<>(SvodAcquisitionOfferLevelSuppressionReason.class);

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mBenefitListParser = ListParser.newParser(new Benefit.Parser(mapper));
        }

        @Override
        public SvodAcquisitionOfferLevelSuppression parse(final JsonNode node) throws IOException, JsonContractException {
            // endTrace runs in finally, so the trace is closed whether parseInternal returns
            // normally or throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SvodAcquisitionOfferLevelSuppression:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private SvodAcquisitionOfferLevelSuppression parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Non-object input is rejected for the whole value before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "SvodAcquisitionOfferLevelSuppression");

            final SvodAcquisitionOfferLevelSuppression.Builder builder = new SvodAcquisitionOfferLevelSuppression.Builder();
            // Unrecognised keys go to the default branch and have no effect.
            final Iterator<String> fieldNamesItr = node.fieldNames();
            while (fieldNamesItr.hasNext()) {
                final String fieldName = fieldNamesItr.next();
                final JsonNode childNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "suppressedBenefits":
                            // A JSON null skips the list parser entirely, so suppressedBenefits
                            // stays absent.
                            builder.suppressedBenefits = childNode.isNull() ? null : mBenefitListParser.parse(childNode);
                            break;
                        case "reason":
                            builder.reason = childNode.isNull() ? null : mSvodAcquisitionOfferLevelSuppressionReasonParser.parse(childNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only a JsonContractException is caught; that field keeps its current builder
                    // value, which is null unless it was set earlier, and iteration goes on. An
                    // IOException escapes to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SvodAcquisitionOfferLevelSuppression so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SvodAcquisitionOfferLevelSuppression(builder);
        }

        @Override
        public SvodAcquisitionOfferLevelSuppression parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SvodAcquisitionOfferLevelSuppression:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private SvodAcquisitionOfferLevelSuppression parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SvodAcquisitionOfferLevelSuppression.Builder builder = new SvodAcquisitionOfferLevelSuppression.Builder();
            // The caller must leave the parser on the object's START_OBJECT token before calling
            // parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken nextToken = parser.nextToken();
            // One field per pass. The nextToken at the bottom steps past the value, so each branch
            // must leave the cursor on that value's last token.
            while (JsonValidator.isInsideObject(nextToken)) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // The value token is read first so a VALUE_NULL can be handled without calling
                    // a nested parser.
                    parser.nextToken(); // advance to the field value
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "suppressedBenefits":
                                // If the key appears twice, the later value wins, and a later null
                                // resets the field to absent.
                                builder.suppressedBenefits = valueToken == JsonToken.VALUE_NULL ? null : mBenefitListParser.parse(parser);
                                break;
                            case "reason":
                                builder.reason = valueToken == JsonToken.VALUE_NULL ? null : mSvodAcquisitionOfferLevelSuppressionReasonParser.parse(parser);
                                break;
                            default:
                                // Skips a whole unknown array or object up to its closing token
                                // and does nothing for a scalar. Example:
                                // {"reason":null,"x":[1,2]} leaves reason absent, skips x, and
                                // ends with both fields absent.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // The failure is reported, and the loop continues from the token after the
                        // current one.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SvodAcquisitionOfferLevelSuppression so we may drop " +
                                "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                nextToken = parser.nextToken();
            }
            // Built once the loop meets a token that isInsideObject does not accept; the cursor is
            // left on that token.
            return new SvodAcquisitionOfferLevelSuppression(builder);
        }
    }
}

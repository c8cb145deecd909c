/*
 * Holds a single optional reason explaining why a Prime acquisition is suppressed at group level,
 * with value equality, hashing and a string form over that one field. The nested Parser reads it
 * from either a streaming token source or a built tree. Both routes fill a fresh Builder and pass
 * it to the private constructor, which turns a null reason into Optional.absent(). A missing
 * reason key, an explicit null and a JsonContractException while reading the reason each give an
 * object whose reason is absent, and other keys are ignored.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Prime specific suppression applied at group level.
 */
public class PrimeAcquisitionGroupLevelSuppression {
    /**
     * Absent means the reason was missing, null or failed to parse, and there is no separate
     * marker for the failure case.
     */
    public final Optional<PrimeAcquisitionGroupLevelSuppressionReason> reason;

    private PrimeAcquisitionGroupLevelSuppression(Builder builder) {
        this.reason = Optional.fromNullable(builder.reason);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PrimeAcquisitionGroupLevelSuppression)) {
            return false;
        }

        final PrimeAcquisitionGroupLevelSuppression other = (PrimeAcquisitionGroupLevelSuppression) obj;
        // Equality depends on reason alone, so {} and {"reason": null} parse to equal objects.
        return Objects.equal(this.reason, other.reason);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals uses, which keeps the two consistent.
        return Arrays.hashCode(new Object[] {
            this.reason
        });
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("reason", this.reason);
        return helper.toString();
    }

    /**
     * Mutable holder of the field values used to build a PrimeAcquisitionGroupLevelSuppression.
     */
    public static class Builder {
        /**
         * Null here means no reason was read; the constructor maps it to absent.
         */
        public PrimeAcquisitionGroupLevelSuppressionReason reason;
    }

    /*
     * Parses a PrimeAcquisitionGroupLevelSuppression from json.
     */
    public static class Parser extends JacksonJsonParserBase<PrimeAcquisitionGroupLevelSuppression> {
        private final EnumParser<PrimeAcquisitionGroupLevelSuppressionReason> mPrimeAcquisitionGroupLevelSuppressionReasonParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // One EnumParser is created per Parser and reused for every parse.
            this.mPrimeAcquisitionGroupLevelSuppressionReasonParser = new EnumParser<PrimeAcquisitionGroupLevelSuppressionReason>(PrimeAcquisitionGroupLevelSuppressionReason.class);
        }

        @Nonnull
        @Override
        public PrimeAcquisitionGroupLevelSuppression parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace named PrimeAcquisitionGroupLevelSuppression:Parse is closed in finally, so
            // it ends whether parsing returns or throws.
            final Object tracer = proxy.beginTrace("PrimeAcquisitionGroupLevelSuppression:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        @Nonnull
        @Override
        public PrimeAcquisitionGroupLevelSuppression parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a distinct ParseTree trace name so tree parses are told apart from streaming
            // ones, and it is closed in finally as well.
            final Object tracer = proxy.beginTrace("PrimeAcquisitionGroupLevelSuppression:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        @Nonnull
        private PrimeAcquisitionGroupLevelSuppression parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already sit on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken tok = jp.nextToken(); JsonValidator.isInsideObject(tok); tok = jp.nextToken()) {
                // Only field names drive the switch, and other tokens at this level are passed
                // over.
                if (tok != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                jp.nextToken(); // advance token from field name to field value.
                final JsonToken fieldValue = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "reason":
                            // A repeated reason key overwrites the earlier value, and an explicit
                            // null stores null without calling the enum parser.
                            builder.reason = fieldValue != JsonToken.VALUE_NULL ? this.mPrimeAcquisitionGroupLevelSuppressionReasonParser.parse(jp) : null;
                            break;
                        default:
                            // An unknown key with a nested object or array is skipped whole, so
                            // its contents are not read as keys of this object.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PrimeAcquisitionGroupLevelSuppression so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PrimeAcquisitionGroupLevelSuppression(builder);
        }

        @Nonnull
        private PrimeAcquisitionGroupLevelSuppression parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Non-object nodes are rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "PrimeAcquisitionGroupLevelSuppression");
            final Builder builder = new Builder();

            for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode fieldValue = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "reason":
                            builder.reason = fieldValue.isNull() ? null : this.mPrimeAcquisitionGroupLevelSuppressionReasonParser.parse(fieldValue);
                            break;
                        // Unknown keys need no handling because the tree is already fully read.
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PrimeAcquisitionGroupLevelSuppression so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PrimeAcquisitionGroupLevelSuppression(builder);
        }
    }
}

/*
 * Holds one optional suppression reason read from a JSON object, with value equality over that
 * reason. The nested Parser builds an instance from either a streaming JsonParser or a JsonNode
 * tree. Each entry point wraps its work in a begin/end trace pair and fills a Builder one field at
 * a time before calling the private constructor. A JSON null and a missing "reason" key both end
 * as an absent Optional. A reason that throws JsonContractException is passed to
 * ServiceTypesProxy.exception and parsing goes on, so the call returns an object with the reason
 * absent instead of throwing.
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

public class PrimeAcquisitionOfferLevelSuppression {

    /**
     * Absent when the input had no "reason" key, had it as JSON null, or had a value whose parse
     * threw JsonContractException; these three cases cannot be told apart afterwards.
     */
    public final Optional<PrimeAcquisitionOfferLevelSuppressionReason> reason;

    /**
     * Private, so only this class and its nested Parser can create instances;
     * Optional.fromNullable turns a null builder field into Optional.absent().
     */
    private PrimeAcquisitionOfferLevelSuppression(final Builder builder) {
        this.reason = Optional.fromNullable(builder.reason);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PrimeAcquisitionOfferLevelSuppression)) {
            return false;
        }
        final PrimeAcquisitionOfferLevelSuppression other = (PrimeAcquisitionOfferLevelSuppression) obj;
        // Objects.equal is null-safe and Guava's Optional compares the wrapped values, so two
        // instances with absent reasons are equal, as are two holding the same constant.
        return Objects.equal(reason, other.reason);
    }

    @Override
    public int hashCode() {
        // Hashes the one field that equals compares, so equal instances always get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{ reason });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("reason", reason);
        return result.toString();
    }

    /** Static builder class */
    public static class Builder {

        /**
         * Stays null unless Parser assigns it; the constructor maps null to an absent Optional.
         */
        public PrimeAcquisitionOfferLevelSuppressionReason reason;
    }

    public static class Parser extends JacksonJsonParserBase<PrimeAcquisitionOfferLevelSuppression> {

        private final EnumParser<PrimeAcquisitionOfferLevelSuppressionReason> mPrimeAcquisitionOfferLevelSuppressionReasonParser = new EnumParser<>(PrimeAcquisitionOfferLevelSuppressionReason.class);

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public PrimeAcquisitionOfferLevelSuppression parse(final JsonParser aJsonParser) throws IOException,
                JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The object returned by beginTrace is handed back to endTrace in the finally block,
            // so the trace is closed even when parseInternal throws.
            final Object traceObj = instance.beginTrace("PrimeAcquisitionOfferLevelSuppression:Parse");
            try {
                return parseInternal(aJsonParser);
            } finally {
                instance.endTrace(traceObj);
            }
        }

        @Override
        public PrimeAcquisitionOfferLevelSuppression parse(final JsonNode aJsonNode) throws IOException,
                JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same trace pairing as the streaming entry point, under a separate label so tree
            // input can be told apart from streaming input.
            final Object traceObj = instance.beginTrace("PrimeAcquisitionOfferLevelSuppression:ParseTree");
            try {
                return parseInternal(aJsonNode);
            } finally {
                instance.endTrace(traceObj);
            }
        }

        private PrimeAcquisitionOfferLevelSuppression parseInternal(final JsonNode aJsonNode) throws IOException,
                JsonContractException {
            // Input that JsonParsingUtils.throwIfNotObject rejects stops parsing here, before a
            // Builder exists, so a non-object never yields a partly filled result.
            JsonParsingUtils.throwIfNotObject(aJsonNode, "PrimeAcquisitionOfferLevelSuppression");
            final Builder builder = new Builder();

            for (final Iterator<String> fields = aJsonNode.fieldNames(); fields.hasNext();) {
                final String fieldName = fields.next();
                final JsonNode childNode = aJsonNode.get(fieldName);
                try {
                    // The switch has no default branch, so keys other than "reason" are ignored; a
                    // tree needs no skipping, unlike the streaming path below.
                    switch (fieldName) {

                        case "reason":
                            final PrimeAcquisitionOfferLevelSuppressionReason localReason;
                            // A JSON null is kept away from the enum parser and stored as null,
                            // which the constructor turns into an absent reason.
                            if (!childNode.isNull()) {
                                localReason = mPrimeAcquisitionOfferLevelSuppressionReasonParser.parse(childNode);
                            } else {
                                localReason = null;
                            }
                            builder.reason = localReason;
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // A JsonContractException from one field is passed to
                    // ServiceTypesProxy.exception together with the field name, and the loop moves
                    // on; builder.reason keeps its earlier value, null if nothing set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName
                                    + " failed to parse when parsing PrimeAcquisitionOfferLevelSuppression so we may drop this from the response (if field was required). Will try to continue parsing.");
                    // Drop this from the response
                }
            }
            return new PrimeAcquisitionOfferLevelSuppression(builder);
        }

        private PrimeAcquisitionOfferLevelSuppression parseInternal(final JsonParser aJsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser's current token must already be this object's START_OBJECT;
            // a caller that has advanced past it fails this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, aJsonParser.getCurrentToken(), aJsonParser);
            // Each pass reads one token, and the loop runs while JsonValidator.isInsideObject
            // accepts it; tokens other than field names are skipped just below.
            for (JsonToken token = aJsonParser.nextToken(); JsonValidator.isInsideObject(token); token = aJsonParser
                    .nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = aJsonParser.getCurrentName();
                // Steps onto the field's value so that the null check and the enum parser see the
                // value token, and the loop's next nextToken() starts after it.
                aJsonParser.nextToken();
                token = aJsonParser.getCurrentToken();
                try {
                    switch (currentName) {
                        case "reason":
                            final PrimeAcquisitionOfferLevelSuppressionReason localReason;
                            if (token != JsonToken.VALUE_NULL) {
                                localReason = mPrimeAcquisitionOfferLevelSuppressionReasonParser.parse(aJsonParser);
                            } else {
                                localReason = null;
                            }
                            // A repeated "reason" key that reaches this switch overwrites the
                            // earlier value; for example, "reason":"DEVICE_RESTRICTED" followed by
                            // "reason":null ends with the reason absent.
                            builder.reason = localReason;
                            break;
                        default:
                            // skipChildren steps over a nested object or array so its inner
                            // FIELD_NAME tokens are not read as fields of this object; on a scalar
                            // value it does nothing.
                            aJsonParser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // Same per-field recovery as the tree path, keyed by currentName, so one bad
                    // reason does not fail the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            currentName
                                    + " failed to parse when parsing PrimeAcquisitionOfferLevelSuppression so we may drop this from the response (if field was required). Will try to continue parsing.");
                    // Drop this from the response
                }
            }
            return new PrimeAcquisitionOfferLevelSuppression(builder);
        }
    }
}

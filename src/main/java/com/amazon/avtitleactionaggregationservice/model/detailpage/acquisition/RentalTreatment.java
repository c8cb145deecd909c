/*
 * Holds two optional long values read from a JSON object, keyed rentalWindowFromPurchaseMillis and
 * rentalWindowFromFirstPlayMillis, with value equality over both. The nested Parser accepts either
 * a streaming JsonParser or a JsonNode tree, traces each call, and fills a Builder field by field
 * through one shared SimpleParsers.LongParser. A JSON null and a missing key both produce an
 * absent value. A value that throws JsonContractException is passed to ServiceTypesProxy.exception
 * and is also left absent, while the other field is still read.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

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

public class RentalTreatment {

    /**
     * Present only when the key held a non-null value that mLongParser accepted; this class
     * applies no bounds check and no check that relates the two windows.
     */
    public final Optional<Long> rentalWindowFromPurchaseMillis;

    /**
     * Read independently of the purchase window, so either window can be present without the
     * other.
     */
    public final Optional<Long> rentalWindowFromFirstPlayMillis;

    /**
     * Private, so only this class and its Parser build instances; Optional.fromNullable maps each
     * null Long to Optional.absent().
     */
    private RentalTreatment(final Builder builder) {
        this.rentalWindowFromPurchaseMillis = Optional.fromNullable(builder.rentalWindowFromPurchaseMillis);
        this.rentalWindowFromFirstPlayMillis = Optional.fromNullable(builder.rentalWindowFromFirstPlayMillis);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RentalTreatment)) {
            return false;
        }
        final RentalTreatment other = (RentalTreatment) obj;
        // Both Optionals must match; Objects.equal is null-safe and Optional compares the wrapped
        // Long values, not references.
        return Objects.equal(rentalWindowFromPurchaseMillis, other.rentalWindowFromPurchaseMillis)
                && Objects.equal(rentalWindowFromFirstPlayMillis, other.rentalWindowFromFirstPlayMillis);
    }

    @Override
    public int hashCode() {
        // Covers the same two fields as equals, in a fixed order, keeping hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[]{ rentalWindowFromPurchaseMillis, rentalWindowFromFirstPlayMillis });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("rentalWindowFromPurchaseMillis", rentalWindowFromPurchaseMillis);
        result.add("rentalWindowFromFirstPlayMillis", rentalWindowFromFirstPlayMillis);
        return result.toString();
    }

    /** Static builder class */
    public static class Builder {

        /**
         * A boxed Long, so null can mark a value that was missing, null or unparseable, which a
         * primitive long could not represent.
         */
        public Long rentalWindowFromPurchaseMillis;

        public Long rentalWindowFromFirstPlayMillis;
    }

    public static class Parser extends JacksonJsonParserBase<RentalTreatment> {

        /**
         * The single shared LongParser.INSTANCE reads both fields; this Parser creates no parser
         * of its own.
         */
        private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public RentalTreatment parse(final JsonParser aJsonParser) throws IOException,
                JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The object returned by beginTrace is closed by endTrace in the finally block,
            // whether parseInternal returns or throws.
            final Object traceObj = instance.beginTrace("RentalTreatment:Parse");
            try {
                return parseInternal(aJsonParser);
            } finally {
                instance.endTrace(traceObj);
            }
        }

        @Override
        public RentalTreatment parse(final JsonNode aJsonNode) throws IOException,
                JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Separate label from the streaming entry point, with the same begin/end pairing
            // around the tree parse.
            final Object traceObj = instance.beginTrace("RentalTreatment:ParseTree");
            try {
                return parseInternal(aJsonNode);
            } finally {
                instance.endTrace(traceObj);
            }
        }

        private RentalTreatment parseInternal(final JsonNode aJsonNode) throws IOException,
                JsonContractException {
            // Input that JsonParsingUtils.throwIfNotObject rejects stops parsing here, before a
            // Builder is made.
            JsonParsingUtils.throwIfNotObject(aJsonNode, "RentalTreatment");
            final Builder builder = new Builder();

            for (final Iterator<String> fields = aJsonNode.fieldNames(); fields.hasNext();) {
                final String fieldName = fields.next();
                final JsonNode childNode = aJsonNode.get(fieldName);
                try {
                    // With no default branch, other keys in the tree are ignored; the order of
                    // keys does not matter because each case writes only its own builder field.
                    switch (fieldName) {

                        case "rentalWindowFromPurchaseMillis":
                            final Long localRentalWindowFromPurchaseMillis;
                            // For example, {"rentalWindowFromPurchaseMillis": null} leaves both
                            // windows absent: this one because it is null, the other because its
                            // key is missing.
                            if (!childNode.isNull()) {
                                localRentalWindowFromPurchaseMillis = mLongParser.parse(childNode);
                            } else {
                                localRentalWindowFromPurchaseMillis = null;
                            }
                            builder.rentalWindowFromPurchaseMillis = localRentalWindowFromPurchaseMillis;
                            break;

                        case "rentalWindowFromFirstPlayMillis":
                            final Long localRentalWindowFromFirstPlayMillis;
                            if (!childNode.isNull()) {
                                localRentalWindowFromFirstPlayMillis = mLongParser.parse(childNode);
                            } else {
                                localRentalWindowFromFirstPlayMillis = null;
                            }
                            builder.rentalWindowFromFirstPlayMillis = localRentalWindowFromFirstPlayMillis;
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // A JsonContractException affects only the field being read; it is reported
                    // with the field name, the field stays null, and the loop moves on to the next
                    // key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName
                                    + " failed to parse when parsing RentalTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                    // Drop this from the response
                }
            }
            return new RentalTreatment(builder);
        }

        private RentalTreatment parseInternal(final JsonParser aJsonParser) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already sit on this object's START_OBJECT; this method
            // does not advance to find it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, aJsonParser.getCurrentToken(), aJsonParser);
            for (JsonToken token = aJsonParser.nextToken(); JsonValidator.isInsideObject(token); token = aJsonParser
                    .nextToken()) {
                // Only FIELD_NAME tokens begin a field; any other token reached here is passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = aJsonParser.getCurrentName();
                // Advances to the value and refreshes token so the VALUE_NULL test looks at the
                // value, not at the field name.
                aJsonParser.nextToken();
                token = aJsonParser.getCurrentToken();
                try {
                    switch (currentName) {
                        case "rentalWindowFromPurchaseMillis":
                            final Long localRentalWindowFromPurchaseMillis;
                            // JSON null is never passed to mLongParser; it is stored as null and
                            // ends as an absent window.
                            if (token != JsonToken.VALUE_NULL) {
                                localRentalWindowFromPurchaseMillis = mLongParser.parse(aJsonParser);
                            } else {
                                localRentalWindowFromPurchaseMillis = null;
                            }
                            builder.rentalWindowFromPurchaseMillis = localRentalWindowFromPurchaseMillis;
                            break;
                        case "rentalWindowFromFirstPlayMillis":
                            final Long localRentalWindowFromFirstPlayMillis;
                            // If the key appears twice and both occurrences reach this switch, the
                            // later value overwrites the earlier one in the builder.
                            if (token != JsonToken.VALUE_NULL) {
                                localRentalWindowFromFirstPlayMillis = mLongParser.parse(aJsonParser);
                            } else {
                                localRentalWindowFromFirstPlayMillis = null;
                            }
                            builder.rentalWindowFromFirstPlayMillis = localRentalWindowFromFirstPlayMillis;
                            break;
                        default:
                            // Skipping the value of an unknown key keeps nested FIELD_NAME tokens
                            // from being read as window fields of this object.
                            aJsonParser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // Reports the failure through ServiceTypesProxy.exception under currentName
                    // and continues the loop, so the other window can still be filled.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            currentName
                                    + " failed to parse when parsing RentalTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                    // Drop this from the response
                }
            }
            return new RentalTreatment(builder);
        }
    }
}

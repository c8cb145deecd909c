/*
 * Holds two optional lists read from a JSON object, group-level suppressions and acquisition
 * offers, with value equality over both. The nested Parser builds one ListParser per element type
 * in its constructor and reuses them on every call. Both the streaming entry point and the tree
 * entry point wrap parsing in a trace and fill a Builder one field at a time. A JSON null, a
 * missing key, or a list that throws JsonContractException each leave only that list absent, and
 * the other list is still parsed on its own.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

public class PrimeAcquisitions {

    /**
     * Absent unless a non-null "suppression" value parsed without JsonContractException; when
     * present it holds the ImmutableList the list parser returned.
     */
    public final Optional<ImmutableList<PrimeAcquisitionGroupLevelSuppression>> suppression;

    /**
     * Filled from the "offers" key by the same rules as suppression, and independently of it.
     */
    public final Optional<ImmutableList<PrimeAcquisition>> offers;

    /**
     * Optional.fromNullable turns each null builder list into Optional.absent(); a non-null empty
     * list stays present, so absent and empty remain distinct.
     */
    private PrimeAcquisitions(final Builder builder) {
        this.suppression = Optional.fromNullable(builder.suppression);
        this.offers = Optional.fromNullable(builder.offers);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PrimeAcquisitions)) {
            return false;
        }
        final PrimeAcquisitions other = (PrimeAcquisitions) obj;
        // Both fields must match; Objects.equal handles the Optionals null-safely, and Optional
        // compares the wrapped lists by their contents.
        return Objects.equal(suppression, other.suppression)
                && Objects.equal(offers, other.offers);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, in a fixed order, so hashCode stays
        // consistent with equals.
        return Arrays.hashCode(new Object[]{ suppression, offers });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("suppression", suppression);
        result.add("offers", offers);
        return result.toString();
    }

    /** Static builder class */
    public static class Builder {

        /**
         * Public and mutable so Parser can assign it directly; null means the key was missing,
         * JSON null, or failed to parse.
         */
        public ImmutableList<PrimeAcquisitionGroupLevelSuppression> suppression;

        public ImmutableList<PrimeAcquisition> offers;
    }

    public static class Parser extends JacksonJsonParserBase<PrimeAcquisitions> {

        private final ListParser<PrimeAcquisitionGroupLevelSuppression> mPrimeAcquisitionGroupLevelSuppressionListParser;

        private final ListParser<PrimeAcquisition> mPrimeAcquisitionListParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // Each element parser is built once with the ObjectMapper given to this Parser and
            // wrapped by ListParser, so every later parse call reuses the same instances.
            mPrimeAcquisitionGroupLevelSuppressionListParser =
                    ListParser.newParser(new PrimeAcquisitionGroupLevelSuppression.Parser(mapper));
            mPrimeAcquisitionListParser = ListParser.newParser(new PrimeAcquisition.Parser(mapper));
        }

        @Override
        public PrimeAcquisitions parse(final JsonParser aJsonParser) throws IOException,
                JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in finally and receives the object from beginTrace, so the trace
            // closes on both normal return and exception.
            final Object traceObj = instance.beginTrace("PrimeAcquisitions:Parse");
            try {
                return parseInternal(aJsonParser);
            } finally {
                instance.endTrace(traceObj);
            }
        }

        @Override
        public PrimeAcquisitions parse(final JsonNode aJsonNode) throws IOException,
                JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObj = instance.beginTrace("PrimeAcquisitions:ParseTree");
            try {
                return parseInternal(aJsonNode);
            } finally {
                instance.endTrace(traceObj);
            }
        }

        private PrimeAcquisitions parseInternal(final JsonNode aJsonNode) throws IOException,
                JsonContractException {
            // Input that JsonParsingUtils.throwIfNotObject rejects stops parsing before any field
            // is read or any Builder is made.
            JsonParsingUtils.throwIfNotObject(aJsonNode, "PrimeAcquisitions");
            final Builder builder = new Builder();

            for (final Iterator<String> fields = aJsonNode.fieldNames(); fields.hasNext();) {
                final String fieldName = fields.next();
                final JsonNode childNode = aJsonNode.get(fieldName);
                try {
                    // There is no default branch, so keys other than "suppression" and "offers"
                    // are ignored in tree input.
                    switch (fieldName) {

                        case "suppression":
                            final ImmutableList<PrimeAcquisitionGroupLevelSuppression> localSuppression;
                            // A JSON null is not handed to the list parser; it is stored as null
                            // and ends as an absent list.
                            if (!childNode.isNull()) {
                                localSuppression = mPrimeAcquisitionGroupLevelSuppressionListParser.parse(childNode);
                            } else {
                                localSuppression = null;
                            }
                            builder.suppression = localSuppression;
                            break;

                        case "offers":
                            final ImmutableList<PrimeAcquisition> localOffers;
                            if (!childNode.isNull()) {
                                localOffers = mPrimeAcquisitionListParser.parse(childNode);
                            } else {
                                localOffers = null;
                            }
                            builder.offers = localOffers;
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Recovery is per field: if "suppression" throws JsonContractException it
                    // stays null while "offers" is still read, so a bad suppression value next to
                    // a good offers list gives suppression absent and offers present.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName
                                    + " failed to parse when parsing PrimeAcquisitions so we may drop this from the response (if field was required). Will try to continue parsing.");
                    // Drop this from the response
                }
            }
            return new PrimeAcquisitions(builder);
        }

        private PrimeAcquisitions parseInternal(final JsonParser aJsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the current token must already be this object's START_OBJECT; the
            // parser is not advanced before the check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, aJsonParser.getCurrentToken(), aJsonParser);
            for (JsonToken token = aJsonParser.nextToken(); JsonValidator.isInsideObject(token); token = aJsonParser
                    .nextToken()) {
                // Only FIELD_NAME tokens start a field; any other token reached here is passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = aJsonParser.getCurrentName();
                // Moves onto the value so the VALUE_NULL test and the list parser start at the
                // value token rather than at the field name.
                aJsonParser.nextToken();
                token = aJsonParser.getCurrentToken();
                try {
                    switch (currentName) {
                        case "suppression":
                            final ImmutableList<PrimeAcquisitionGroupLevelSuppression> localSuppression;
                            // VALUE_NULL is tested on the value token itself; a null is never
                            // passed to the list parser and leaves the list absent.
                            if (token != JsonToken.VALUE_NULL) {
                                localSuppression = mPrimeAcquisitionGroupLevelSuppressionListParser.parse(aJsonParser);
                            } else {
                                localSuppression = null;
                            }
                            builder.suppression = localSuppression;
                            break;
                        case "offers":
                            final ImmutableList<PrimeAcquisition> localOffers;
                            // A second "offers" key that reaches this switch replaces the list
                            // assigned by the first one.
                            if (token != JsonToken.VALUE_NULL) {
                                localOffers = mPrimeAcquisitionListParser.parse(aJsonParser);
                            } else {
                                localOffers = null;
                            }
                            builder.offers = localOffers;
                            break;
                        default:
                            // Skipping nested content keeps the stream aligned, so inner keys of
                            // an unknown object value are not read as "suppression" or "offers".
                            aJsonParser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // Reports the failed field by name through ServiceTypesProxy.exception and
                    // continues the loop instead of failing the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            currentName
                                    + " failed to parse when parsing PrimeAcquisitions so we may drop this from the response (if field was required). Will try to continue parsing.");
                    // Drop this from the response
                }
            }
            return new PrimeAcquisitions(builder);
        }
    }
}

/*
 * Models a group of TVOD acquisition offers together with group-level suppressions, and reads both
 * from JSON. The nested Parser builds list parsers from the element parsers of TvodAcquisition and
 * TvodAcquisitionGroupLevelSuppression, all sharing one ObjectMapper. Each public parse method
 * opens a trace span around a stream-based or tree-based parseInternal. The internal method fills
 * a Builder field by field, and the private constructor wraps each list in an Optional. A field
 * whose list fails its contract check is reported and left absent, while parsing carries on with
 * the remaining fields.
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

/**
 * Represents a list of TVOD acquisitions
 */
public class TvodAcquisitions {
    /**
     * Absent when "offers" was missing, JSON null or failed to parse; an empty JSON array is kept
     * as a present, empty list, not as absent.
     */
    public final Optional<ImmutableList<TvodAcquisition>> offers;

    /**
     * Group-level suppressions, independent of offers; either field can be present without the
     * other.
     */
    public final Optional<ImmutableList<TvodAcquisitionGroupLevelSuppression>> suppression;

    /** Private constructor; use Builder to create an instance. */
    private TvodAcquisitions(final Builder builder) {
        // Both fields go through fromNullable, so neither is ever null, only absent.
        this.offers = Optional.fromNullable(builder.offers);
        this.suppression = Optional.fromNullable(builder.suppression);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TvodAcquisitions)) {
            return false;
        }

        final TvodAcquisitions rhs =
                (TvodAcquisitions)other;

        // Both fields must match; list equality compares elements in order, so the same offers in
        // a different order make the objects unequal.
        return (Objects.equal(offers, rhs.offers) && Objects.equal(suppression, rhs.suppression));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, in the same order, keeping hashing consistent with
        // equality.
        return Arrays.hashCode(new Object[] {offers, suppression});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("offers", offers);
        toStringHelper.add("suppression", suppression);
        return toStringHelper.toString();
    }

    /**
     * Builder type for {@link TvodAcquisitions}.
     */
    public static class Builder {
        /**
         * Set directly by the parser; a null here turns into absent when the object is built.
         */
        public ImmutableList<TvodAcquisition> offers;

        public ImmutableList<TvodAcquisitionGroupLevelSuppression> suppression;
    }

    /** Parser for {@link TvodAcquisitions}. */
    public static class Parser extends JacksonJsonParserBase<TvodAcquisitions> {
        /** Parsers for {@link TvodAcquisition}. */
        private final ListParser<TvodAcquisition> mTvodAcquisitionListParser;

        /** Parsers for {@link TvodAcquisitionGroupLevelSuppression}. */
        private final ListParser<TvodAcquisitionGroupLevelSuppression> mTvodAcquisitionGroupLevelSuppressionListParser;

        /**
         * Each element parser gets the same ObjectMapper this parser received, so nested objects
         * are read with the same configuration.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // ListParser.newParser wraps the element parser so that a JSON array becomes an
            // ImmutableList of parsed elements.
            this.mTvodAcquisitionListParser = ListParser.newParser(new TvodAcquisition.Parser(objectMapper));

            this.mTvodAcquisitionGroupLevelSuppressionListParser = ListParser.newParser(new TvodAcquisitionGroupLevelSuppression.Parser(objectMapper));

        }

        /**
         * Streaming entry point; the finally block closes the trace span whether parseInternal
         * returns or throws.
         */
        @Override
        public TvodAcquisitions parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

            final Object _traceHandle = serviceTypesProxy.beginTrace("TvodAcquisitions:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(_traceHandle);
            }
        }

        /**
         * Tree entry point, traced under its own name, apart from the stream path.
         */
        @Override
        public TvodAcquisitions parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

            final Object _traceHandle = serviceTypesProxy.beginTrace("TvodAcquisitions:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(_traceHandle);
            }
        }

        /**
         * Parse a TvodAcquisitions object using a tree-based parser.
         */
        private TvodAcquisitions parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // A non-object node is rejected up front; the field loop below never sees arrays or
            // scalars.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TvodAcquisitions");
            final Builder builder = new Builder();
            // Iterates only the names that are present, so a missing field keeps its null builder
            // value; unknown names fall through the switch with no default.
            for (final Iterator<String> fieldNameIter = jsonNode.fieldNames(); fieldNameIter.hasNext(); ) {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "offers":
                        // Null is checked on the node first, so the list parser is called only on
                        // a non-null value.
                        builder.offers = fieldNode.isNull() ? null : mTvodAcquisitionListParser.parse(fieldNode);
                        break;
                        case "suppression":
                        builder.suppression = fieldNode.isNull() ? null : mTvodAcquisitionGroupLevelSuppressionListParser.parse(fieldNode);
                        break;
                    }
                } catch (final JsonContractException ex) {
                    // Only contract failures are caught here; the offending field stays unset and
                    // the remaining names are still processed.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(ex, fieldName + " failed to parse when parsing TvodAcquisitions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new TvodAcquisitions(builder);
        }

        /**
         * Parse a TvodAcquisitions object using a stream-based parser.
         */
        private TvodAcquisitions parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the caller to have positioned the parser on START_OBJECT; otherwise no
            // field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // The label lets non-name tokens be skipped; the loop stops as soon as JsonValidator
            // reports that the object has closed.
            Inside:
            for (JsonToken current = jp.nextToken(); JsonValidator.isInsideObject(current); current = jp.nextToken()) {
                if (current != JsonToken.FIELD_NAME) {
                    continue Inside;
                }
                final String fieldName = jp.getCurrentName();
                // Steps onto the value so the list parser starts at the array's first token and
                // the null test sees the value token.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "offers":
                        // A JSON null sets offers to null without invoking the list parser; a
                        // repeated "offers" key overwrites any earlier successful value.
                        builder.offers = fieldToken == JsonToken.VALUE_NULL ? null : mTvodAcquisitionListParser.parse(jp);
                        break;
                        case "suppression":
                        builder.suppression = fieldToken == JsonToken.VALUE_NULL ? null : mTvodAcquisitionGroupLevelSuppressionListParser.parse(jp);
                        break;
                        default:
                            // skipChildren consumes a whole unknown array or object, so its inner
                            // tokens are not mistaken for fields of this object; for a scalar
                            // value it is a no-op.
                            jp.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(ex, fieldName + " failed to parse when parsing TvodAcquisitions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Builds from whatever fields parsed; an object with no recognised fields yields both
            // Optionals absent.
            return new TvodAcquisitions(builder);
        }
    }
}

/*
 * Models the acquisition details of a title: an optional summary display string, price summaries
 * and a list of SVOD offers, layered on the version and validUntil fields of the inherited
 * AcquisitionFragment. The nested Parser reads JSON either from a streaming JsonParser or from a
 * JsonNode tree, delegating priceSummaries to PriceSummaries.Parser, svodOffers to a ListParser
 * wrapped around SvodOffer.Parser, and string fields to a shared StringParser. Each field is
 * parsed independently: a failing field is reported through ServiceTypesProxy and left unset, and
 * version is checked once the object has been consumed. The constructor converts the filled
 * Builder into immutable Optional fields.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.atv.title.v1.AcquisitionFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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
 *
 * This class represents the acquisition details of a Title.
 *
 */
public class AcquisitionFragmentV1 extends AcquisitionFragment
{
    /**
     * Filled only by the Parser, one assignment per recognised key; a field stays null when its
     * key is missing, null or fails to parse.
     */
    public static class Builder extends AcquisitionFragment.Builder
    {
        public String summaryDisplayString;

        public PriceSummaries priceSummaries;

        public ImmutableList<SvodOffer> svodOffers;

        public Builder() {
        }
    }

    public final Optional<String> summaryDisplayString;

    public final Optional<PriceSummaries> priceSummaries;

    /**
     * Absent when svodOffers was missing, null or failed to parse; otherwise holds the
     * ImmutableList produced by the list parser.
     */
    public final Optional<ImmutableList<SvodOffer>> svodOffers;

    /**
     * Wraps each builder field with Optional.fromNullable, so the nested PriceSummaries and list
     * objects are shared with the builder rather than copied.
     */
    public AcquisitionFragmentV1(Builder builder) {
        super(builder);

        this.summaryDisplayString = Optional.fromNullable(builder.summaryDisplayString);
        this.priceSummaries = Optional.fromNullable(builder.priceSummaries);
        this.svodOffers = Optional.fromNullable(builder.svodOffers);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
          return true;
        }

        if (!(obj instanceof AcquisitionFragmentV1)) {
          return false;
        }

        final AcquisitionFragmentV1 ptr = (AcquisitionFragmentV1) obj;

        // Compares the inherited state through super.equals, then the three Optionals in
        // declaration order, stopping at the first mismatch.
        return (super.equals(obj) &&
                Objects.equal(this.summaryDisplayString, ptr.summaryDisplayString) &&
                Objects.equal(this.priceSummaries, ptr.priceSummaries) &&
                Objects.equal(this.svodOffers, ptr.svodOffers));
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash together with the three fields, the same set that equals
        // compares.
        return Arrays.hashCode(new Object[] { super.hashCode(), this.summaryDisplayString, this.priceSummaries, this.svodOffers });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        helper.add("summaryDisplayString", this.summaryDisplayString);
        helper.add("priceSummaries", this.priceSummaries);
        helper.add("svodOffers", this.svodOffers);

        return helper.toString();
    }

public static class Parser extends JacksonJsonParserBase<AcquisitionFragmentV1> {
    private final PriceSummaries.Parser mPriceSummariesParser;

    private final ListParser<SvodOffer> mSvodOfferListParser;

    private final SimpleParsers.StringParser mbasicStringParser;

    private final SimpleParsers.StringParser mFragmentVersionParser;

    private final SimpleParsers.StringParser mValidUntilTimestampParser;

    /**
     * mFragmentVersionParser must be assigned after mbasicStringParser and
     * mValidUntilTimestampParser after it, since each copies the previous field; the three end up
     * as one StringParser.INSTANCE. The nested parsers receive the same ObjectMapper.
     */
    public Parser(final ObjectMapper objectMapper) {
        super(objectMapper);

        mSvodOfferListParser = ListParser.newParser(new SvodOffer.Parser(objectMapper));
        mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        mFragmentVersionParser = mbasicStringParser;
        mValidUntilTimestampParser = mFragmentVersionParser;
        mPriceSummariesParser = new PriceSummaries.Parser(objectMapper);
    }

    /**
     * Tree path: rejects a non-object node, then looks up each key's value by name; nested
     * priceSummaries and svodOffers values are handed to their own parsers as subtrees, and
     * unknown keys are ignored since the tree is already built.
     */
    private AcquisitionFragmentV1 parseInternal(final JsonNode tree) throws IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(tree, "AcquisitionFragmentV1");
        final Builder builder = new Builder();
        final Iterator<String> iterator = tree.fieldNames();
        while (iterator.hasNext()) {
            final String fieldName = iterator.next();
            final JsonNode fieldContent = tree.get(fieldName);
            try {
                switch (fieldName) {
                    case "summaryDisplayString":
                        builder.summaryDisplayString = (fieldContent.isNull()) ? null : mbasicStringParser.parse(fieldContent);
                        break;
                    case "version":
                        builder.version = (fieldContent.isNull()) ? null : mFragmentVersionParser.parse(fieldContent);
                        break;
                    case "priceSummaries":
                        builder.priceSummaries = (fieldContent.isNull()) ? null : mPriceSummariesParser.parse(fieldContent);
                        break;
                    case "svodOffers":
                        builder.svodOffers = (fieldContent.isNull()) ? null : mSvodOfferListParser.parse(fieldContent);
                        break;
                    case "validUntil":
                        builder.validUntil = (fieldContent.isNull()) ? null : mValidUntilTimestampParser.parse(fieldContent);
                        break;
                    default:
                        break;
                }
            } catch (final JsonContractException ex) {
                // A failure inside a nested parser is caught here only if it is a
                // JsonContractException; that one field is dropped, e.g. a malformed
                // priceSummaries leaves priceSummaries absent while svodOffers and version are
                // still read.
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AcquisitionFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
        }
        // version is the only field checked after the loop; summaryDisplayString, priceSummaries
        // and svodOffers may all be absent.
        JsonParsingUtils.checkNotNull(builder.version, this, "version");
        return new AcquisitionFragmentV1(builder);
    }

    /**
     * The finally block closes the trace even when parseInternal throws.
     */
    @Override
    public AcquisitionFragmentV1 parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        Object s = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AcquisitionFragmentV1:Parse");
        try {
            return parseInternal(jsonParser);
        } finally {
            ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(s);
        }
    }

    /**
     * Streaming path: requires the current token to be START_OBJECT; after each field name it
     * advances once so the value parser starts on the value's first token, such as START_ARRAY for
     * svodOffers.
     */
    private AcquisitionFragmentV1 parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        final Builder builder = new Builder();
        JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
        for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
            if (jsonToken == JsonToken.FIELD_NAME) {
                final String fieldName = jsonParser.getCurrentName();
                final JsonToken fieldToken = jsonParser.nextToken();
                try {
                    switch (fieldName) {
                        case "summaryDisplayString":
                            builder.summaryDisplayString = (fieldToken == JsonToken.VALUE_NULL) ? null : mbasicStringParser.parse(jsonParser);
                            break;
                        case "version":
                            builder.version = (fieldToken == JsonToken.VALUE_NULL) ? null : mFragmentVersionParser.parse(jsonParser);
                            break;
                        case "priceSummaries":
                            builder.priceSummaries = (fieldToken == JsonToken.VALUE_NULL) ? null : mPriceSummariesParser.parse(jsonParser);
                            break;
                        case "svodOffers":
                            // Tested against fieldToken rather than re-read, so a JSON null never
                            // reaches the list parser.
                            builder.svodOffers = (fieldToken == JsonToken.VALUE_NULL) ? null : mSvodOfferListParser.parse(jsonParser);
                            break;
                        case "validUntil":
                            builder.validUntil = (fieldToken == JsonToken.VALUE_NULL) ? null : mValidUntilTimestampParser.parse(jsonParser);
                            break;
                        default:
                            // Unknown fields may hold nested objects or arrays; skipChildren moves
                            // past the whole value so their inner field names are not mistaken for
                            // this object's fields.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // If a key repeats, the later value overwrites the earlier one only when it
                    // parses; a failing repeat leaves the earlier value in place.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AcquisitionFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }
        JsonParsingUtils.checkNotNull(builder.version, this, "version");
        return new AcquisitionFragmentV1(builder);
    }

    @Override
    public AcquisitionFragmentV1 parse(final JsonNode tree) throws IOException, JsonContractException {
        Object s = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AcquisitionFragmentV1:ParseTree");
        try {
            return parseInternal(tree);
        } finally {
            ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(s);
        }
    }
}

}

/*
 * Holds the discount treatment of a price, here just the optional original price, and parses it
 * from JSON by handing the originalPrice value to Price.Parser. Unlike the fragment types it has
 * no superclass and no required field, so an empty object {} yields an instance with originalPrice
 * absent. Both parse entry points trace their work and tolerate a field that fails to parse by
 * reporting it and leaving it unset.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

/**
 *
 * Field that represents the discount treatment for a Price
 *
 */
public class DiscountTreatment 
{
    /**
     * Mutable staging object; originalPrice stays null unless a non-null value parsed.
     */
    public static class Builder
    {
        public Price originalPrice;

        public Builder() {
        }
    }

    /**
     * Absent for a missing key, a JSON null or a value that failed to parse.
     */
    public final Optional<Price> originalPrice;

    public DiscountTreatment(Builder builder) {
        this.originalPrice = Optional.fromNullable(builder.originalPrice);
    }

    /**
     * Equality and hashing depend on originalPrice alone, delegating to Price's own equals and
     * hashCode inside the Optional.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
          return true;
        }

        if (!(obj instanceof DiscountTreatment)) {
          return false;
        }

        final DiscountTreatment ptr = (DiscountTreatment) obj;

        return (Objects.equal(this.originalPrice, ptr.originalPrice));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.originalPrice });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        helper.add("originalPrice", this.originalPrice);

        return helper.toString();
    }

public static class Parser extends JacksonJsonParserBase<DiscountTreatment> {
    /**
     * Built once per Parser and reused for every originalPrice value.
     */
    private final Price.Parser mPriceParser;

    public Parser(final ObjectMapper objectMapper) {
        super(objectMapper);

        mPriceParser = new Price.Parser(objectMapper);
    }

    /**
     * Tree path: checks the node is an object, then walks its keys; anything other than
     * originalPrice is ignored, and a JSON null stores null without invoking the Price parser.
     */
    private DiscountTreatment parseInternal(final JsonNode tree) throws IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(tree, "DiscountTreatment");
        final Builder builder = new Builder();
        final Iterator<String> iterator = tree.fieldNames();
        while (iterator.hasNext()) {
            final String fieldName = iterator.next();
            final JsonNode fieldContent = tree.get(fieldName);
            try {
                switch (fieldName) {
                    case "originalPrice":
                        builder.originalPrice = (fieldContent.isNull()) ? null : mPriceParser.parse(fieldContent);
                        break;
                    default:
                        break;
                }
            } catch (final JsonContractException ex) {
                // Reporting instead of rethrowing means a bad originalPrice yields a
                // DiscountTreatment with originalPrice absent rather than no DiscountTreatment at
                // all; IOException is not caught.
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing DiscountTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
        }
        // No field check follows the loop, so the result is returned even when nothing was set.
        return new DiscountTreatment(builder);
    }

    @Override
    public DiscountTreatment parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        Object s = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DiscountTreatment:Parse");
        try {
            return parseInternal(jsonParser);
        } finally {
            ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(s);
        }
    }

    /**
     * Streaming path: the parser must be on START_OBJECT, and the token after each field name is
     * both tested for null and where Price.Parser begins.
     */
    private DiscountTreatment parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        final Builder builder = new Builder();
        JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
        for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
            if (jsonToken == JsonToken.FIELD_NAME) {
                final String fieldName = jsonParser.getCurrentName();
                final JsonToken fieldToken = jsonParser.nextToken();
                try {
                    switch (fieldName) {
                        case "originalPrice":
                            // A repeated originalPrice key replaces the earlier value only if the
                            // new one parses.
                            builder.originalPrice = (fieldToken == JsonToken.VALUE_NULL) ? null : mPriceParser.parse(jsonParser);
                            break;
                        default:
                            // skipChildren steps over an unknown nested object or array so the
                            // loop resumes at the next key of this object.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing DiscountTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }
        return new DiscountTreatment(builder);
    }

    @Override
    public DiscountTreatment parse(final JsonNode tree) throws IOException, JsonContractException {
        Object s = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DiscountTreatment:ParseTree");
        try {
            return parseInternal(tree);
        } finally {
            ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(s);
        }
    }
}

}

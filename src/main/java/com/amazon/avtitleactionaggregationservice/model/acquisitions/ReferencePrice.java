/*
 * Models a reference price as three optional parts read from JSON: a type label, a Period lookback
 * window and a Price amount. The nested Parser fills a mutable Builder from either a Jackson token
 * stream or a JsonNode tree. It hands each value to the Period, Price or String parser, then
 * builds the immutable object, turning null builder fields into Optional.absent(). The two routes
 * share a contract: a JSON null or a missing key yields absent. A field that throws
 * JsonContractException is reported and skipped, so the other two fields can still be filled.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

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

public class ReferencePrice {
  /**
   * Text describing type of Reference Price
   */
  public final Optional<String> referencePriceType;

  /**
   * {@link Period} over which the reference price is looked back
   */
  public final Optional<Period> lookbackWindow;

  /**
   * {@link Price} of a certain reference price
   */
  public final Optional<Price> amount;

  public ReferencePrice(final Builder builder) {
    // Each field is wrapped on its own, so any mix can be absent; for example, {"amount": null,
    // "referencePriceType": "X"} gives an absent amount and lookbackWindow but a present type.
    referencePriceType = Optional.fromNullable(builder.referencePriceType);
    lookbackWindow = Optional.fromNullable(builder.lookbackWindow);
    amount = Optional.fromNullable(builder.amount);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof ReferencePrice)) {
      return false;
    }

    final ReferencePrice other = (ReferencePrice) obj;

    // All three Optionals must match; equality of the nested Period and Price values rests on
    // their own equals.
    return (
         Objects.equal(referencePriceType, other.referencePriceType)
      && Objects.equal(lookbackWindow, other.lookbackWindow)
      && Objects.equal(amount, other.amount)
    );
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, in the same order, so equal objects get
    // equal hash codes.
    return Arrays.hashCode(
        new Object[] {
            referencePriceType,
            lookbackWindow,
            amount
        }
    );
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("referencePriceType", referencePriceType);
    helper.add("lookbackWindow", lookbackWindow);
    helper.add("amount", amount);
    return helper.toString();
  }

  public static class Builder {
    /**
     * Builder fields start null and are set only by the parser or by a caller that fills them
     * before calling the constructor; whatever is still null becomes absent.
     */
    public String referencePriceType;

    public Period lookbackWindow;

    public Price amount;
  }

  public static class Parser extends JacksonJsonParserBase<ReferencePrice> {
    private final Price.Parser mPriceParser;
    private final Period.Parser mPeriodParser;
    private final SimpleParsers.StringParser mStringParser;

    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper);
      // The nested parsers are created once per Parser with the same ObjectMapper and reused on
      // every parse; the String parser is a shared singleton instance.
      mPriceParser = new Price.Parser(objectMapper);
      mPeriodParser = new Period.Parser(objectMapper);
      mStringParser = SimpleParsers.StringParser.INSTANCE;
    }

    @Override
    public ReferencePrice parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The finally block ends the trace whether parseInternal returns or throws.
      final Object trace = proxy.beginTrace("ReferencePrice:Parse");
      try {
        return parseInternal(jp);
      } finally {
        proxy.endTrace(trace);
      }
    }

    @Override
    public ReferencePrice parse(final JsonNode root) throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("ReferencePrice:ParseTree");
      try {
        return parseInternal(root);
      } finally {
        proxy.endTrace(trace);
      }
    }

    private ReferencePrice parseInternal(
      final JsonNode root
    ) throws IOException, JsonContractException {
      
      // Non-object input is rejected here, before any field is touched.
      JsonParsingUtils.throwIfNotObject(root, "ReferencePrice");

      final Builder builder = new Builder();
      
      final Iterator<String> fieldNames = root.fieldNames();
      while (fieldNames.hasNext()) {
        final String fieldName = fieldNames.next();
        final JsonNode fieldNode = root.get(fieldName);
        
        try {
          // Keys other than the three known ones fall through the switch and are ignored.
          switch(fieldName) {
            case "referencePriceType":
              builder.referencePriceType = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
              break;
            case "lookbackWindow":
              builder.lookbackWindow = fieldNode.isNull() ? null : mPeriodParser.parse(fieldNode);
              break;
            case "amount":
              builder.amount = fieldNode.isNull() ? null : mPriceParser.parse(fieldNode);
              break;
          }
        } catch (final JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
              e,
              fieldName
                  + " failed to parse when parsing ReferencePrice so we may drop this from the response "
                  + "(if field was required). Will try to continue parsing."
          );
        }
      }
      
      return new ReferencePrice(builder);
    }
    
    private ReferencePrice parseInternal(
        final JsonParser jp
    ) throws IOException, JsonParseException, JsonContractException {
      
      final Builder builder = new Builder();
      // The parser must already be on the opening brace; this route never advances onto it.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      
      while (JsonValidator.isInsideObject(jp.nextToken())) {
        if (jp.currentToken() == JsonToken.FIELD_NAME) {
          final String fieldName = jp.getCurrentName();
          // Moves from the name onto the value, so the nested parsers and the null check both look
          // at the value token.
          jp.nextToken();
          final JsonToken jsonToken = jp.getCurrentToken();
          try {
            switch(fieldName) {
              case "referencePriceType":
                // The null check comes first because the nested parsers are only called for
                // non-null values.
                builder.referencePriceType = jsonToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                break;
              case "lookbackWindow":
                builder.lookbackWindow = jsonToken == JsonToken.VALUE_NULL ? null : mPeriodParser.parse(jp);
                break;
              case "amount":
                builder.amount = jsonToken == JsonToken.VALUE_NULL ? null : mPriceParser.parse(jp);
                break;

              default:
                // Consumes the whole value of an unknown key so the next loop step lands on the
                // following field name instead of inside a nested object or array.
                jp.skipChildren();
                break;
            }
          } catch (final JsonContractException e) {
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                e,
                fieldName
                    + " failed to parse when parsing ReferencePrice so we may drop this from the response "
                    + "(if field was required). Will try to continue parsing."
            );
          }
        }
      }
      return new ReferencePrice(builder);
    }
  }
}

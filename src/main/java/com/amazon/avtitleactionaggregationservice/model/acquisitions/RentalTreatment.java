/*
 * Describes a rental's time limits: one window counted from first play and one counted from
 * purchase, each in milliseconds and each optional. The nested Parser reads these two numbers from
 * either a Jackson token stream or a JsonNode tree. It stores them in a mutable Builder and passes
 * the Builder to the constructor, which turns null into Optional.absent(). Both routes read the
 * values with the shared LongParser instance. A value that throws JsonContractException is
 * reported through ServiceTypesProxy and left absent, and parsing continues with the next key.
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

public class RentalTreatment {
  /**
   * Long defining length of rental window from first play of title, in millis
   */
  public final Optional<Long> rentalWindowFromFirstPlayMillis;

  /**
   * Long defining length of rental window from purchase of title, in millis
   */
  public final Optional<Long> rentalWindowFromPurchaseMillis;

  public RentalTreatment(final Builder builder) {
    // The two windows are independent: a payload with only "rentalWindowFromPurchaseMillis":
    // 172800000 gives Optional.of(172800000L), which is 48 hours, for the purchase window and an
    // absent first-play window.
    rentalWindowFromFirstPlayMillis = Optional.fromNullable(builder.rentalWindowFromFirstPlayMillis);
    rentalWindowFromPurchaseMillis = Optional.fromNullable(builder.rentalWindowFromPurchaseMillis);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof RentalTreatment)) {
      return false;
    }

    final RentalTreatment other = (RentalTreatment) obj;

    // Compares the boxed Long values inside the Optionals by value, so two separately parsed
    // objects with the same millis are equal.
    return (
      Objects.equal(rentalWindowFromFirstPlayMillis, other.rentalWindowFromFirstPlayMillis)
      && Objects.equal(rentalWindowFromPurchaseMillis, other.rentalWindowFromPurchaseMillis)
    );
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal objects get equal hash codes.
    return Arrays.hashCode(
        new Object[] {
            rentalWindowFromFirstPlayMillis,
            rentalWindowFromPurchaseMillis
        }
    );
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("rentalWindowFromFirstPlayMillis", rentalWindowFromFirstPlayMillis);
    helper.add("rentalWindowFromPurchaseMillis", rentalWindowFromPurchaseMillis);
    return helper.toString();
  }

  public static class Builder {
    /**
     * Boxed Long rather than long, so null can stand for "not supplied" until the constructor maps
     * it to absent.
     */
    public Long rentalWindowFromFirstPlayMillis;

    public Long rentalWindowFromPurchaseMillis;
  }

  public static class Parser extends JacksonJsonParserBase<RentalTreatment> {
    private final SimpleParsers.LongParser mLongParser;

    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper);
      // LongParser is used as a shared singleton instance rather than built per Parser.
      mLongParser = SimpleParsers.LongParser.INSTANCE;
    }

    @Override
    public RentalTreatment parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The finally block ends the trace even on an exception, so each begun trace is closed
      // exactly once.
      final Object trace = proxy.beginTrace("RentalTreatment:Parse");
      try {
        return parseInternal(jp);
      } finally {
        proxy.endTrace(trace);
      }
    }

    @Override
    public RentalTreatment parse(final JsonNode root) throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("RentalTreatment:ParseTree");
      try {
        return parseInternal(root);
      } finally {
        proxy.endTrace(trace);
      }
    }

    private RentalTreatment parseInternal(
      final JsonNode root
    ) throws IOException, JsonContractException {
      
      // Anything but a JSON object fails here, before the builder is created.
      JsonParsingUtils.throwIfNotObject(root, "RentalTreatment");

      final Builder builder = new Builder();
      
      final Iterator<String> fieldNames = root.fieldNames();
      while (fieldNames.hasNext()) {
        final String fieldName = fieldNames.next();
        final JsonNode fieldNode = root.get(fieldName);
        
        try {
          // Keys other than the two window names are ignored on this route, since there is no
          // default case.
          switch(fieldName) {
            case "rentalWindowFromFirstPlayMillis":
              // An explicit JSON null is checked before LongParser is called, so a null window is
              // stored as null rather than passed to the number parser.
              builder.rentalWindowFromFirstPlayMillis = fieldNode.isNull() ? null : mLongParser.parse(fieldNode);
              break;
            case "rentalWindowFromPurchaseMillis":
              builder.rentalWindowFromPurchaseMillis = fieldNode.isNull() ? null : mLongParser.parse(fieldNode);
              break;
          }
        } catch (final JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
              e,
              fieldName
                  + " failed to parse when parsing RentalTreatment so we may drop this from the response "
                  + "(if field was required). Will try to continue parsing."
          );
        }
      }
      
      return new RentalTreatment(builder);
    }
    
    private RentalTreatment parseInternal(
        final JsonParser jp
    ) throws IOException, JsonParseException, JsonContractException {
      
      final Builder builder = new Builder();
      // The parser must be on the opening brace when this is called; otherwise the check fails
      // before any field is read.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      
      while (JsonValidator.isInsideObject(jp.nextToken())) {
        if (jp.currentToken() == JsonToken.FIELD_NAME) {
          final String fieldName = jp.getCurrentName();
          // Advances from the field name to its value so both the null test and LongParser see the
          // value token.
          jp.nextToken();
          final JsonToken jsonToken = jp.getCurrentToken();
          try {
            switch(fieldName) {
              case "rentalWindowFromFirstPlayMillis":
                // If the same key appears twice, the later value wins because each match reassigns
                // the builder field.
                builder.rentalWindowFromFirstPlayMillis = jsonToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                break;
              case "rentalWindowFromPurchaseMillis":
                builder.rentalWindowFromPurchaseMillis = jsonToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                break;

              default:
                // An unknown key's value is skipped as a unit; for a nested object or array this
                // keeps its inner field names from being read as fields of this object.
                jp.skipChildren();
                break;
            }
          } catch (final JsonContractException e) {
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                e,
                fieldName
                    + " failed to parse when parsing RentalTreatment so we may drop this from the response "
                    + "(if field was required). Will try to continue parsing."
            );
          }
        }
      }
      return new RentalTreatment(builder);
    }
  }
}

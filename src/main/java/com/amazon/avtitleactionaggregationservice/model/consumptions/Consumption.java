/*
 * Holds an immutable consumption record of four optional sub-objects and parses it from JSON.
 * These are entitlement details, eligibility, language properties and consumption details. The
 * Parser builds one sub-parser per sub-object, all sharing the ObjectMapper it is given, and
 * passes each known field's value to the matching one. This works the same whether the input is a
 * Jackson tree node or a streaming parser. Results collect in the mutable Builder, which the
 * constructor wraps in Optionals. A sub-object that throws JsonContractException is reported and
 * left absent, so one bad nested object does not stop the rest from parsing.
 */
package com.amazon.avtitleactionaggregationservice.model.consumptions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avtitleactionaggregationservice.model.LanguageProperties;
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

public class Consumption {

  
  public final Optional<EntitlementDetails> entitlementDetails;

  
  public final Optional<Eligibility> eligibility;

  
  public final Optional<LanguageProperties> languageProperties;

  
  public final Optional<ConsumptionDetails> details;

  /**
   * A null builder field becomes Optional.absent(), so a missing key, a JSON null and a sub-object
   * that failed to parse all give the same result.
   */
  public Consumption(final Builder builder) {
    this.entitlementDetails = Optional.fromNullable(builder.entitlementDetails);
    this.eligibility = Optional.fromNullable(builder.eligibility);
    this.languageProperties = Optional.fromNullable(builder.languageProperties);
    this.details = Optional.fromNullable(builder.details);
  }

  /**
   * Equality rests on the nested types' own equals, since each Optional compares the value it
   * holds.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof Consumption)) {
      return false;
    }
    final Consumption other = (Consumption) obj;
    return Objects.equal(this.entitlementDetails, other.entitlementDetails)
            && Objects.equal(this.eligibility, other.eligibility)
            && Objects.equal(this.languageProperties, other.languageProperties)
            && Objects.equal(this.details, other.details);
  }

  /**
   * Hashes the same four fields that equals compares, keeping the two consistent.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{ 
            this.entitlementDetails, this.eligibility, this.languageProperties, this.details 
        });
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("entitlementDetails", this.entitlementDetails);
    helper.add("eligibility", this.eligibility);
    helper.add("languageProperties", this.languageProperties);
    helper.add("details", this.details);
    return helper.toString();
  }


  /**
   * There is no required field and no validation here, so any field may remain null.
   */
  public static class Builder {
    public EntitlementDetails entitlementDetails;
    public Eligibility eligibility;
    public LanguageProperties languageProperties;
    public ConsumptionDetails details;
  }


  public static class Parser extends JacksonJsonParserBase<Consumption> {
    
    private final EntitlementDetails.Parser mEntitlementDetailsParser;
    private final ConsumptionDetails.Parser mConsumptionDetailsParser;
    private final LanguageProperties.Parser mLanguagePropertiesParser;
    private final Eligibility.Parser mEligibilityParser;
    
    

    
    /**
     * Sub-parsers are created once here and reused on every parse call rather than built per
     * field.
     */
    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper);
      
              mEntitlementDetailsParser = new EntitlementDetails.Parser(objectMapper);
      
              mConsumptionDetailsParser = new ConsumptionDetails.Parser(objectMapper);
      
              mLanguagePropertiesParser = new LanguageProperties.Parser(objectMapper);
      
              mEligibilityParser = new Eligibility.Parser(objectMapper);
      
    }

    
    /**
     * Tree path. It passes each known field's node to the JsonNode overload of the matching
     * sub-parser and skips other names via continue.
     */
    private Consumption parseInternal(JsonNode node)
            throws IOException, JsonContractException {
      // Rejects anything but a JSON object before any sub-parser runs.
      JsonParsingUtils.throwIfNotObject(node, "Consumption");
      Consumption.Builder builder = new Consumption.Builder();
      
      Iterator<String> iter = (Iterator<String>) node.fieldNames();
      while (iter.hasNext()) {
        String fieldName = iter.next();
        JsonNode fieldValue = node.get(fieldName);
        try {
          switch (fieldName) {
            case "entitlementDetails":
              
              // The null check comes before delegation, so sub-parsers only receive non-null
              // nodes. For example, "eligibility": null leaves eligibility absent without calling
              // mEligibilityParser.
              builder.entitlementDetails = (fieldValue.isNull() == true) ? null : mEntitlementDetailsParser.parse(fieldValue);
              continue;
              
            case "eligibility":
              
              builder.eligibility = (fieldValue.isNull() == true) ? null : mEligibilityParser.parse(fieldValue);
              continue;
              
            case "languageProperties":
              
              builder.languageProperties = (fieldValue.isNull() == true) ? null : mLanguagePropertiesParser.parse(fieldValue);
              continue;
              
            case "details":
              
              builder.details = (fieldValue.isNull() == true) ? null : mConsumptionDetailsParser.parse(fieldValue);
              continue;
            default:
              continue;
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
              fieldName + " failed to parse" + " when parsing Consumption so we may drop this"
                  + " from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Built even for {}, giving a Consumption with all four fields absent.
      return new Consumption(builder);
    }

    /**
     * Entry point for streaming input. The trace span is ended in finally whether parsing returns
     * or throws.
     */
    @Override
    public Consumption parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object identifier = proxy.beginTrace("Consumption:Parse");
      try {
        return parseInternal(jsonParser);
      } finally {
        proxy.endTrace(identifier);
      }
    }

    /**
     * Entry point for tree input, traced under a distinct name.
     */
    @Override
    public Consumption parse(final JsonNode jsonNode)
            throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object identifier = proxy.beginTrace("Consumption:ParseTree");
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(identifier);
      }
    }

    
    /**
     * Streaming path. The caller must have the parser on this object's START_OBJECT token, or
     * checkEqual rejects it.
     */
    private Consumption parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
      Consumption.Builder builder = new Consumption.Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      JsonToken token = null;
      // Reads one token per pass until isInsideObject rejects one. Tokens other than field names
      // are passed over by the check below.
      while (JsonValidator.isInsideObject(token = parser.nextToken()) == true) {
        if (token != JsonToken.FIELD_NAME) {
          continue;
        }
        String fieldName = parser.getCurrentName();
        // Steps onto the value token, so each sub-parser receives the parser at the start of its
        // own value, for example START_OBJECT for "details".
        parser.nextToken();
        JsonToken fieldToken = parser.getCurrentToken();
        try {
          switch (fieldName) {
            case "entitlementDetails":
              
              // If a key repeats, the later value replaces the earlier one in the builder.
              builder.entitlementDetails = (fieldToken == JsonToken.VALUE_NULL) ? null : mEntitlementDetailsParser.parse(parser);
              break;
              
            case "eligibility":
              
              builder.eligibility = (fieldToken == JsonToken.VALUE_NULL) ? null : mEligibilityParser.parse(parser);
              break;
              
            case "languageProperties":
              
              builder.languageProperties = (fieldToken == JsonToken.VALUE_NULL) ? null : mLanguagePropertiesParser.parse(parser);
              break;
              
            case "details":
              
              builder.details = (fieldToken == JsonToken.VALUE_NULL) ? null : mConsumptionDetailsParser.parse(parser);
              break;
            default:
              // Skips an unknown field's value whole. For "extra": [1, {"x": 2}] it moves from
              // START_ARRAY to the matching END_ARRAY, so neither the nested "x" nor its
              // END_OBJECT is taken as part of this consumption.
              parser.skipChildren();
              break;
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
              fieldName + " failed to parse" + " when parsing Consumption so we may drop this"
                  + " from the response (if field was required). Will try to continue parsing.");
        }
      }
      return new Consumption(builder);
    }
  }

}

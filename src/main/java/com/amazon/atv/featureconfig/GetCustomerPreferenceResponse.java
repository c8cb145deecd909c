/*
 * Immutable holder for one optional customerPreference value, plus a Parser that fills it from
 * JSON either by walking a Jackson tree (JsonNode) or by streaming tokens (JsonParser). Both paths
 * collect the field into a mutable Builder and then pass it to the private constructor, which
 * turns a null into an absent Optional. The nested value goes to a CustomerPreference.Parser built
 * from the same ObjectMapper. A JsonContractException on the field is reported to the
 * ServiceTypesProxy singleton and swallowed, so the result just lacks that field. Each public
 * parse call is wrapped in a begin/end trace on that same proxy.
 */
package com.amazon.atv.featureconfig;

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

public class GetCustomerPreferenceResponse {
  
  /**
   * Absent when the JSON omitted the key, gave it as null, or its nested parse failed with a
   * JsonContractException; the field itself is never null.
   */
  public final Optional<CustomerPreference> customerPreference;
  
  private GetCustomerPreferenceResponse(Builder builder) {
    // Optional.fromNullable maps the Builder's null to Optional.absent(), which is how missing
    // input reaches callers.
    customerPreference = Optional.fromNullable(builder.customerPreference);
  }
  
  @Override
  public boolean equals(Object obj) {
    if(obj == this) {
      return true;
    }
    if(obj instanceof GetCustomerPreferenceResponse) {
      GetCustomerPreferenceResponse other = (GetCustomerPreferenceResponse)obj;
      // Guava Objects.equal tolerates nulls, and two absent Optionals are equal, so two responses
      // parsed from {} compare equal.
      return 
          Objects.equal(customerPreference, other.customerPreference);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Hashes a one-element array, which gives 31 plus the Optional's hash; this stays consistent
    // with equals on the single field.
    return Arrays.hashCode(new Object[] {
      customerPreference
    });
  }
  
  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("customerPreference", customerPreference);
    return helper.toString();
  }
  
  /**
   * Mutable scratch state used only while parsing; the public field is set each time its key is
   * read, so with a repeated key in the stream the last value wins.
   */
  public static class Builder {
    public CustomerPreference customerPreference;
  }
  
  public static class Parser extends JacksonJsonParserBase<GetCustomerPreferenceResponse> {
    /**
     * Created once per Parser and reused for every nested customerPreference value.
     */
    private final CustomerPreference.Parser mCustomerPreferenceParser;
    
    public Parser(ObjectMapper objectMapper) {
      super(objectMapper);
      this.mCustomerPreferenceParser = new CustomerPreference.Parser(objectMapper);
    }
    
    private GetCustomerPreferenceResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
      final JsonNode valueNode = node;
      // Guards that the root is a JSON object; anything this throws is not caught in this method
      // and so reaches the caller.
      JsonParsingUtils.throwIfNotObject(valueNode, "GetCustomerPreferenceResponse");
      final Builder builder = new Builder();
      for (Iterator<String> nameItr = valueNode.fieldNames(); nameItr.hasNext();) {
        final String name = nameItr.next();
        final JsonNode value = valueNode.get(name);
        try {
          // Only "customerPreference" is recognized here; any other key falls through the switch,
          // which has no default, and is ignored.
          switch (name) {
            case "customerPreference":
              // A JSON null gives null, and so an absent Optional, without calling the nested
              // parser.
              builder.customerPreference = value.isNull() ? null : mCustomerPreferenceParser.parse(value);
              break;
          }
        }
        catch (JsonContractException e) {
          // Reports the failure for this one key and moves on to the next; the Builder keeps what
          // it held before, null if the field was never set.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
              e, name + " failed to parse when parsing GetCustomerPreferenceResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      GetCustomerPreferenceResponse returnObject;
      returnObject = new GetCustomerPreferenceResponse(builder);
      return returnObject;
    }
    
    @Override
    public GetCustomerPreferenceResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The trace label marks the streaming path, as opposed to ":ParseTree" for the tree path
      // below.
      Object traceToken = proxy.beginTrace("GetCustomerPreferenceResponse:Parse");
      GetCustomerPreferenceResponse returnValue;
      GetCustomerPreferenceResponse tempValue;
      try {
        tempValue = parseInternal(parser);
        returnValue = tempValue;
      }
      finally {
        // Ending the trace in finally closes it even when parsing throws an IOException or a
        // root-level contract error.
        proxy.endTrace(traceToken);
      }
      return returnValue;
    }
    
    @Override
    public GetCustomerPreferenceResponse parse(final JsonNode node) throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object traceToken = proxy.beginTrace("GetCustomerPreferenceResponse:ParseTree");
      GetCustomerPreferenceResponse returnValue;
      GetCustomerPreferenceResponse tempValue;
      try {
        tempValue = parseInternal(node);
        returnValue = tempValue;
      }
      finally {
        proxy.endTrace(traceToken);
      }
      return returnValue;
    }
    
    private GetCustomerPreferenceResponse parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      final Builder builder;
      builder = new Builder();
      // The caller must already have the parser on START_OBJECT; from here each loop pass advances
      // with nextToken.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      // Advances one token per pass and stops as soon as isInsideObject rejects the new token.
      while(JsonValidator.isInsideObject(parser.nextToken())) {
        if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
          continue; //Skip potentially invalid data and continue parsing
        }
        //Since current token is field-name, now, move to the value associated with the field-name
        final String name = parser.getCurrentName();
        // Moves from FIELD_NAME onto the value's first token, which is where both the nested
        // parser and skipChildren expect to start.
        parser.nextToken();
        final JsonToken currentToken = parser.getCurrentToken();
        try {
          switch (name) {
            case "customerPreference":
              // The nested parser receives the parser on the value's first token, e.g.
              // START_OBJECT for {"customerPreference":{...}}.
              builder.customerPreference = currentToken == JsonToken.VALUE_NULL ? null : mCustomerPreferenceParser.parse(parser);
              break;
            default:
              // For an unknown key whose value is an object or array, skipChildren moves to its
              // matching end token, so the next nextToken lands after it; for a scalar it does
              // nothing, and that is already the right place.
              parser.skipChildren();
              break;
          }
        }
        catch (JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
              e, name + " failed to parse when parsing GetCustomerPreferenceResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      GetCustomerPreferenceResponse returnObject;
      // Built even for an empty object: {} yields a response whose customerPreference is absent.
      returnObject = new GetCustomerPreferenceResponse(builder);
      return returnObject;
    }
  }
}

package com.amazon.atv.parentalcontrols;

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

import javax.annotation.Nonnull;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Holds PIN usages and a string value, both optional. A field missing from the JSON leaves it
 * absent.
 */
public class Pin {
  public final Optional<PinUsages> usages;
  
  public final Optional<String> value;
  
  public Pin(final Builder builder) {
    this.usages = Optional.fromNullable(builder.usages);
    // Null builder fields become absent, so neither field is ever null.
    this.value = Optional.fromNullable(builder.value);
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof Pin)) {
      return false;
    }

    final Pin that = (Pin) obj;

    // Equal only when both usages and value match.
    return Objects.equal(this.usages, that.usages) && Objects.equal(this.value, that.value);
  }
  
  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares.
    return Arrays.hashCode(new Object[]{ usages, value });
  }
  
  @Override
  public String toString() {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    toStringHelper.add("usages", this.usages);
    toStringHelper.add("value", this.value);
    return toStringHelper.toString();
  }
  
  /**
  * A builder class that can be used to construct instances of the Pin object.
  */
  public static class Builder {
    public PinUsages usages;
    public String value;
    
  }
  
  /**
    *
    * This class is used to parse a Pin object.
    */
  public static class Parser 
        extends JacksonJsonParserBase<Pin> {
    private final PinUsages.Parser mPinUsagesParser;
    private final SimpleParsers.StringParser mpinValueParser;
    /**
      * Create a parser.
      *
      * @param mapper Jackson JSON object mapper instance to use for parsing
      */
    public Parser(ObjectMapper mapper) {
      super(mapper);
      
      // The nested PinUsages parser is built once with the same mapper and reused for every Pin
      // this parser reads.
      this.mPinUsagesParser = new PinUsages.Parser(mapper);
      // The value is read as a plain string.
      this.mpinValueParser = SimpleParsers.StringParser.INSTANCE;
    }
    
    /**
      * Parse a JsonNode into the Pin object.
      *
      * @param jsonNode JsonNode node to parse from
      * @return Pin parsed from the given node
      * @throws IOException Couldn't read data from parser
      * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
      */
    @Nonnull
    @SuppressWarnings({ "SwitchStatementWithTooFewBranches" })
    private Pin parseInternal(@Nonnull JsonNode jsonNode)
          throws IOException, JsonContractException {
      // A non-object node is rejected before any field is read.
      JsonParsingUtils.throwIfNotObject(jsonNode, "Pin");
      
      // Initialize the builder and we will set the provided fields as we see them
      final Builder builder = new Builder();
      
      final Iterator<String> fieldNameIterator = jsonNode.fieldNames();
      while (fieldNameIterator.hasNext()) {
        final String fieldName = fieldNameIterator.next();
        final JsonNode fieldNode = jsonNode.get(fieldName);
        try {
          switch (fieldName) {
            // START FIELD PARSE. ADD NEW FIELDS HERE //   
            case "usages" :
              // Usages are delegated to the nested parser. If it throws JsonContractException,
              // usages stays absent while value can still be parsed.
              builder.usages = fieldNode.isNull() ? null : this.mPinUsagesParser.parse(fieldNode);
              break;
            case "value" :
              builder.value = fieldNode.isNull() ? null : this.mpinValueParser.parse(fieldNode);
              break;
            default:
              // Ignore unknown fields
              break;
            // END FIELD PARSE //         
          }
        } catch (final JsonContractException ex) {
          // The failing field is logged and left unset, and the loop continues. IOException is not
          // caught and ends the parse.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing Pin so we may drop this from the response (if field was required). Will try to continue parsing.");
          // We construct a "partial" object no matter what errors we see.
        }
      }
      
      // An instance is always returned; an empty object gives both fields absent.
      return new Pin(builder);
    }
    
    /**
     * Derserialize into {@link Pin}.
     *
     * @param parser Data to deserialize
     * @return Pin parsed from the given parser
     * @throws IOException Couldn't read data from parser
     * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
     */
    @Nonnull
    @Override
    public Pin parse(@Nonnull JsonParser parser)
          throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("Pin:Parse");
      try {
        // The trace is closed in finally, so it ends even when parsing throws.
        return parseInternal(parser);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    /**
      * Parse a JsonNode into the Pin object.
      *
      * @param jsonNode JsonNode to parse from
      * @return Pin parsed from the given node
      * @throws IOException Couldn't read data from parser
      * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
      */
    @Override
    @Nonnull
    public Pin parse(@Nonnull final JsonNode jsonNode)
          throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("Pin:ParseTree");
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    /**
     * Derserialize into {@link Pin}.
     *
     * @param parser Data to deserialize
     * @return Pin parsed from the given parser
     * @throws IOException Couldn't read data from parser
     * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
     */
    @Nonnull
    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    private Pin parseInternal(@Nonnull JsonParser parser)
          throws IOException, JsonParseException, JsonContractException {
        
      // Initialize the builder and we will set the provided fields as we see them
      final Builder builder = new Builder();
      
      // The caller must leave the parser on START_OBJECT; any other token fails here.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      
      for (JsonToken nextToken = parser.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = parser.nextToken()) {
            
        if (nextToken != JsonToken.FIELD_NAME) {
              // We shouldn't expect non-field names, continue parsing
              continue;
            }
        
        final String fieldName = parser.getCurrentName();
        
        // Steps onto the value's first token so the nested parser receives the stream at the start
        // of the value.
        parser.nextToken();
        final JsonToken fieldValueToken = parser.getCurrentToken();
        try {
          switch(fieldName)  {
            // START FIELD PARSE. ADD NEW FIELDS HERE //
            case "usages" :
              // A JSON null is checked before delegating, so the nested parser only sees a
              // non-null value.
              builder.usages = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mPinUsagesParser.parse(parser);
              break;
            case "value" :
              builder.value = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mpinValueParser.parse(parser);
              break;
            // skipChildren consumes a nested object or array whole so its fields are not read as
            // Pin fields.
            default:
              // Skip unknown fields
              parser.skipChildren();
              break;
            // END FIELD PARSE //      
          }
        } catch (final JsonContractException ex) {
          // A failed field is logged and left unset; the remaining fields are still read.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing Pin so we may drop this from the response (if field was required). Will try to continue parsing.");
          // We construct a "partial" object no matter what errors we see.
        }
      }
      
      return new Pin(builder);
    }
  }
}

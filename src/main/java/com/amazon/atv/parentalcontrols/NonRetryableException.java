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

import javax.annotation.Nonnull;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>Common parent class of non-retryable exceptions.</p>
 */
public class NonRetryableException extends PCSException {
  /**
   * Adds no fields; all state is the message kept in PCSException.
   */
  public NonRetryableException(final Builder builder) {
    super(builder);
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof NonRetryableException)) {
      return false;
    }

    final NonRetryableException that = (NonRetryableException) obj;

    // Equality rests only on the message compared in PCSException.
    return super.equals(obj);
  }
  
  @Override
  public int hashCode() {
    // Wrapping the superclass hash in a one-element array gives a different number than
    // PCSException.hashCode, yet equal objects still hash alike.
    return Arrays.hashCode(new Object[]{ super.hashCode() });
  }
  
  @Override
  public String toString() {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    // No fields are added to the helper, so the output is the simple class name with empty braces
    // and leaves out message.
    return toStringHelper.toString();
  }
  
  /**
  * A builder class that can be used to construct instances of the NonRetryableException object.
  */
  public static class Builder
        extends PCSException.Builder {
  }
  
  /**
    *
    * This class is used to parse a NonRetryableException object.
    */
  public static class Parser 
        extends JacksonJsonParserBase<NonRetryableException> {
    private final SimpleParsers.StringParser merrorMessageParser;
    /**
      * Create a parser.
      *
      * @param mapper Jackson JSON object mapper instance to use for parsing
      */
    public Parser(ObjectMapper mapper) {
      super(mapper);
      
      // Message values are read with the shared string parser instance.
      this.merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
    }
    
    /**
      * Parse a JsonNode into the NonRetryableException object.
      *
      * @param jsonNode JsonNode node to parse from
      * @return NonRetryableException parsed from the given node
      * @throws IOException Couldn't read data from parser
      * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
      */
    @Nonnull
    @SuppressWarnings({ "SwitchStatementWithTooFewBranches" })
    private NonRetryableException parseInternal(@Nonnull JsonNode jsonNode)
          throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(jsonNode, "NonRetryableException");
      
      // Initialize the builder and we will set the provided fields as we see them
      final Builder builder = new Builder();
      
      final Iterator<String> fieldNameIterator = jsonNode.fieldNames();
      while (fieldNameIterator.hasNext()) {
        final String fieldName = fieldNameIterator.next();
        final JsonNode fieldNode = jsonNode.get(fieldName);
        try {
          switch (fieldName) {
            // START FIELD PARSE. ADD NEW FIELDS HERE //   
            case "message" :
              // JSON null leaves message null, which the constructor turns into absent.
              builder.message = fieldNode.isNull() ? null : this.merrorMessageParser.parse(fieldNode);
              break;
            // Unknown fields, identifier included, are ignored, so a richer payload still parses
            // here and those fields are dropped.
            default:
              // Ignore unknown fields
              break;
            // END FIELD PARSE //         
          }
        } catch (final JsonContractException ex) {
          // A failed message is logged and stays absent; the loop goes on to the next field.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing NonRetryableException so we may drop this from the response (if field was required). Will try to continue parsing.");
          // We construct a "partial" object no matter what errors we see.
        }
      }
      
      // This Builder has no build method, so the constructor is called directly. The result is
      // always a plain NonRetryableException, never a subclass.
      return new NonRetryableException(builder);
    }
    
    /**
     * Derserialize into {@link NonRetryableException}.
     *
     * @param parser Data to deserialize
     * @return NonRetryableException parsed from the given parser
     * @throws IOException Couldn't read data from parser
     * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
     */
    @Nonnull
    @Override
    public NonRetryableException parse(@Nonnull JsonParser parser)
          throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("NonRetryableException:Parse");
      try {
        // The trace is closed in finally, so it ends even when parsing throws.
        return parseInternal(parser);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    /**
      * Parse a JsonNode into the NonRetryableException object.
      *
      * @param jsonNode JsonNode to parse from
      * @return NonRetryableException parsed from the given node
      * @throws IOException Couldn't read data from parser
      * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
      */
    @Override
    @Nonnull
    public NonRetryableException parse(@Nonnull final JsonNode jsonNode)
          throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("NonRetryableException:ParseTree");
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    /**
     * Derserialize into {@link NonRetryableException}.
     *
     * @param parser Data to deserialize
     * @return NonRetryableException parsed from the given parser
     * @throws IOException Couldn't read data from parser
     * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
     */
    @Nonnull
    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    private NonRetryableException parseInternal(@Nonnull JsonParser parser)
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
        
        // Steps from the field name onto the first token of its value.
        parser.nextToken();
        final JsonToken fieldValueToken = parser.getCurrentToken();
        try {
          switch(fieldName)  {
            // START FIELD PARSE. ADD NEW FIELDS HERE //
            case "message" :
              builder.message = fieldValueToken == JsonToken.VALUE_NULL ? null : this.merrorMessageParser.parse(parser);
              break;
            // skipChildren jumps past a nested object or array so its contents are not read as
            // fields here.
            default:
              // Skip unknown fields
              parser.skipChildren();
              break;
            // END FIELD PARSE //      
          }
        } catch (final JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing NonRetryableException so we may drop this from the response (if field was required). Will try to continue parsing.");
          // We construct a "partial" object no matter what errors we see.
        }
      }
      
      return new NonRetryableException(builder);
    }
  }
}

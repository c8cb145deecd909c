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
 * Root of this family. It has no superclass but Object, so instances are values, not throwables.
 * The only state is an optional message.
 */
public class PCSException {
  public final Optional<String> message;
  
  public PCSException(final Builder builder) {
    // A null builder message becomes absent, so message is never null.
    this.message = Optional.fromNullable(builder.message);
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof PCSException)) {
      return false;
    }

    final PCSException that = (PCSException) obj;

    // Only message is compared. Subclasses call this through super.equals and then compare their
    // own fields.
    return Objects.equal(this.message, that.message);
  }
  
  @Override
  public int hashCode() {
    // Hash built from message alone, matching what equals compares.
    return Arrays.hashCode(new Object[]{ message });
  }
  
  @Override
  public String toString() {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    toStringHelper.add("message", this.message);
    return toStringHelper.toString();
  }
  
  /**
  * A builder class that can be used to construct instances of the PCSException object.
  */
  public static class Builder {
    /**
     * Subclass builders inherit this field, and their parsers set it directly. Null means absent.
     */
    public String message;
    
  }
  
  /**
    *
    * This class is used to parse a PCSException object.
    */
  public static class Parser 
        extends JacksonJsonParserBase<PCSException> {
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
      * Parse a JsonNode into the PCSException object.
      *
      * @param jsonNode JsonNode node to parse from
      * @return PCSException parsed from the given node
      * @throws IOException Couldn't read data from parser
      * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
      */
    @Nonnull
    @SuppressWarnings({ "SwitchStatementWithTooFewBranches" })
    private PCSException parseInternal(@Nonnull JsonNode jsonNode)
          throws IOException, JsonContractException {
      // A non-object node is rejected before any field is read.
      JsonParsingUtils.throwIfNotObject(jsonNode, "PCSException");
      
      // Initialize the builder and we will set the provided fields as we see them
      final PCSException.Builder builder = new PCSException.Builder();
      
      final Iterator<String> fieldNameIterator = jsonNode.fieldNames();
      while (fieldNameIterator.hasNext()) {
        final String fieldName = fieldNameIterator.next();
        final JsonNode fieldNode = jsonNode.get(fieldName);
        try {
          switch (fieldName) {
            // START FIELD PARSE. ADD NEW FIELDS HERE //   
            case "message" :
              // JSON null leaves message null; a value the string parser rejects throws and is
              // caught below.
              builder.message = fieldNode.isNull() ? null : this.merrorMessageParser.parse(fieldNode);
              break;
            default:
              // Ignore unknown fields
              break;
            // END FIELD PARSE //         
          }
        } catch (final JsonContractException ex) {
          // The failing field is logged and left absent, and parsing continues. IOException is not
          // caught.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing PCSException so we may drop this from the response (if field was required). Will try to continue parsing.");
          // We construct a "partial" object no matter what errors we see.
        }
      }
      
      // The builder has no build method, so the constructor is used. An empty object yields an
      // instance with message absent.
      return new PCSException(builder);
    }
    
    /**
     * Derserialize into {@link PCSException}.
     *
     * @param parser Data to deserialize
     * @return PCSException parsed from the given parser
     * @throws IOException Couldn't read data from parser
     * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
     */
    @Nonnull
    @Override
    public PCSException parse(@Nonnull JsonParser parser)
          throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("PCSException:Parse");
      try {
        // The trace is closed in finally, so it ends even when parsing throws.
        return parseInternal(parser);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    /**
      * Parse a JsonNode into the PCSException object.
      *
      * @param jsonNode JsonNode to parse from
      * @return PCSException parsed from the given node
      * @throws IOException Couldn't read data from parser
      * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
      */
    @Override
    @Nonnull
    public PCSException parse(@Nonnull final JsonNode jsonNode)
          throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("PCSException:ParseTree");
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    /**
     * Derserialize into {@link PCSException}.
     *
     * @param parser Data to deserialize
     * @return PCSException parsed from the given parser
     * @throws IOException Couldn't read data from parser
     * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
     */
    @Nonnull
    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    private PCSException parseInternal(@Nonnull JsonParser parser)
          throws IOException, JsonParseException, JsonContractException {
        
      // Initialize the builder and we will set the provided fields as we see them
      final PCSException.Builder builder = new PCSException.Builder();
      
      // The caller must leave the parser on START_OBJECT; any other token fails here.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      
      for (JsonToken nextToken = parser.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = parser.nextToken()) {
            
        if (nextToken != JsonToken.FIELD_NAME) {
              // We shouldn't expect non-field names, continue parsing
              continue;
            }
        
        final String fieldName = parser.getCurrentName();
        
        // Moves onto the value's first token, which the null check and the string parser read.
        parser.nextToken();
        final JsonToken fieldValueToken = parser.getCurrentToken();
        try {
          switch(fieldName)  {
            // START FIELD PARSE. ADD NEW FIELDS HERE //
            case "message" :
              builder.message = fieldValueToken == JsonToken.VALUE_NULL ? null : this.merrorMessageParser.parse(parser);
              break;
            // Unknown fields are passed over; skipChildren consumes a nested object or array
            // whole.
            default:
              // Skip unknown fields
              parser.skipChildren();
              break;
            // END FIELD PARSE //      
          }
        } catch (final JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing PCSException so we may drop this from the response (if field was required). Will try to continue parsing.");
          // We construct a "partial" object no matter what errors we see.
        }
      }
      
      return new PCSException(builder);
    }
  }
}

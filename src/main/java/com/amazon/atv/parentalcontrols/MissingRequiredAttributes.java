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
 * Despite the name, this is a plain data object. PCSException at the top of the chain has no
 * Throwable parent, so instances cannot be thrown. It adds an optional identifier to the inherited
 * message.
 */
public class MissingRequiredAttributes extends NonRetryableException {
  public final Optional<String> identifier;
  
  public MissingRequiredAttributes(final Builder builder) {
    super(builder);
  
    // A null builder value becomes an absent Optional, so identifier itself is never null.
    this.identifier = Optional.fromNullable(builder.identifier);
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MissingRequiredAttributes)) {
      return false;
    }

    final MissingRequiredAttributes that = (MissingRequiredAttributes) obj;

    // Equal only when the message matches through the superclass chain and the identifiers match.
    // A null and an unset builder field both end up absent, so they compare the same.
    return super.equals(obj) && Objects.equal(this.identifier, that.identifier);
  }
  
  @Override
  public int hashCode() {
    // The superclass hash is combined with identifier so that objects equal under equals also hash
    // alike.
    return Arrays.hashCode(new Object[]{ super.hashCode(), identifier });
  }
  
  @Override
  public String toString() {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    // Only identifier is printed. The inherited message does not appear because this helper is
    // started fresh here, not from the superclass output.
    toStringHelper.add("identifier", this.identifier);
    return toStringHelper.toString();
  }
  
  /**
  * A builder class that can be used to construct instances of the MissingRequiredAttributes object.
  */
  public static class Builder
        extends NonRetryableException.Builder {
    /**
     * Null means absent once built.
     */
    public String identifier;
    
    /**
    * Construct an instance of {@link MissingRequiredAttributes}.
    */
    public MissingRequiredAttributes build() {
      // The constructor reads the builder's fields at once, so changing the builder after build
      // does not alter the returned instance.
      return new MissingRequiredAttributes(this);
    }
  }
  
  /**
    *
    * This class is used to parse a MissingRequiredAttributes object.
    */
  public static class Parser 
        extends JacksonJsonParserBase<MissingRequiredAttributes> {
    private final SimpleParsers.StringParser mbasicStringParser;
    private final SimpleParsers.StringParser merrorMessageParser;
    /**
      * Create a parser.
      *
      * @param mapper Jackson JSON object mapper instance to use for parsing
      */
    public Parser(ObjectMapper mapper) {
      super(mapper);
      
      this.mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
      // Both fields refer to the same string parser instance, so message and identifier are parsed
      // the same way.
      this.merrorMessageParser = mbasicStringParser;
    }
    
    /**
      * Parse a JsonNode into the MissingRequiredAttributes object.
      *
      * @param jsonNode JsonNode node to parse from
      * @return MissingRequiredAttributes parsed from the given node
      * @throws IOException Couldn't read data from parser
      * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
      */
    @Nonnull
    @SuppressWarnings({ "SwitchStatementWithTooFewBranches" })
    private MissingRequiredAttributes parseInternal(@Nonnull JsonNode jsonNode)
          throws IOException, JsonContractException {
      // A non-object node is rejected before any field is read.
      JsonParsingUtils.throwIfNotObject(jsonNode, "MissingRequiredAttributes");
      
      // Initialize the builder and we will set the provided fields as we see them
      final Builder builder = new Builder();
      
      final Iterator<String> fieldNameIterator = jsonNode.fieldNames();
      while (fieldNameIterator.hasNext()) {
        final String fieldName = fieldNameIterator.next();
        final JsonNode fieldNode = jsonNode.get(fieldName);
        try {
          switch (fieldName) {
            // START FIELD PARSE. ADD NEW FIELDS HERE //   
            case "identifier" :
              // JSON null leaves the field null, which becomes absent. A value the string parser
              // rejects throws JsonContractException, which is caught below.
              builder.identifier = fieldNode.isNull() ? null : this.mbasicStringParser.parse(fieldNode);
              break;
            case "message" :
              builder.message = fieldNode.isNull() ? null : this.merrorMessageParser.parse(fieldNode);
              break;
            default:
              // Ignore unknown fields
              break;
            // END FIELD PARSE //         
          }
        } catch (final JsonContractException ex) {
          // A failing field is logged and left unset, and the remaining fields still parse.
          // IOException is not caught and ends the whole parse.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing MissingRequiredAttributes so we may drop this from the response (if field was required). Will try to continue parsing.");
          // We construct a "partial" object no matter what errors we see.
        }
      }
      
      // An instance is always returned, even for an empty object, in which case both fields are
      // absent.
      return builder.build();
    }
    
    /**
     * Derserialize into {@link MissingRequiredAttributes}.
     *
     * @param parser Data to deserialize
     * @return MissingRequiredAttributes parsed from the given parser
     * @throws IOException Couldn't read data from parser
     * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
     */
    @Nonnull
    @Override
    public MissingRequiredAttributes parse(@Nonnull JsonParser parser)
          throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("MissingRequiredAttributes:Parse");
      // The trace is closed in finally, so it ends even when parsing throws.
      try {
        return parseInternal(parser);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    /**
      * Parse a JsonNode into the MissingRequiredAttributes object.
      *
      * @param jsonNode JsonNode to parse from
      * @return MissingRequiredAttributes parsed from the given node
      * @throws IOException Couldn't read data from parser
      * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
      */
    @Override
    @Nonnull
    public MissingRequiredAttributes parse(@Nonnull final JsonNode jsonNode)
          throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("MissingRequiredAttributes:ParseTree");
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    /**
     * Derserialize into {@link MissingRequiredAttributes}.
     *
     * @param parser Data to deserialize
     * @return MissingRequiredAttributes parsed from the given parser
     * @throws IOException Couldn't read data from parser
     * @throws JsonContractException Data did not match expected format (missing required fields or unexpected values)
     */
    @Nonnull
    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    private MissingRequiredAttributes parseInternal(@Nonnull JsonParser parser)
          throws IOException, JsonParseException, JsonContractException {
        
      // Initialize the builder and we will set the provided fields as we see them
      final Builder builder = new Builder();
      
      // The caller must leave the parser on this object's START_OBJECT token; any other token
      // fails here.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      
      for (JsonToken nextToken = parser.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = parser.nextToken()) {
            
        if (nextToken != JsonToken.FIELD_NAME) {
              // We shouldn't expect non-field names, continue parsing
              continue;
            }
        
        final String fieldName = parser.getCurrentName();
        
        // Moves from the field name onto the first token of its value, which the null check and
        // the field parsers read.
        parser.nextToken();
        final JsonToken fieldValueToken = parser.getCurrentToken();
        try {
          switch(fieldName)  {
            // START FIELD PARSE. ADD NEW FIELDS HERE //
            case "identifier" :
              builder.identifier = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mbasicStringParser.parse(parser);
              break;
            case "message" :
              builder.message = fieldValueToken == JsonToken.VALUE_NULL ? null : this.merrorMessageParser.parse(parser);
              break;
            default:
              // Skip unknown fields
              parser.skipChildren();
              break;
            // END FIELD PARSE //      
          }
        } catch (final JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing MissingRequiredAttributes so we may drop this from the response (if field was required). Will try to continue parsing.");
          // We construct a "partial" object no matter what errors we see.
        }
      }
      
      return builder.build();
    }
  }
}

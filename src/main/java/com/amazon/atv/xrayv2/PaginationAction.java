/*
 * Turns a JSON object into an immutable PaginationAction, either from a streaming Jackson parser
 * or from a tree that is already built. Both paths fill a Builder one field at a time. A field
 * whose value breaks its contract is logged and left unset, and parsing moves on. After the loop,
 * api, type and version are checked as required fields, and the private constructor hands the
 * builder to PaginationActionBase. Each public parse method only wraps its parseInternal in a
 * trace, and equality comes from the base class.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Adds no state of its own: all data lives in PaginationActionBase and Action, and instances are
 * made only through Parser.
 */
public class PaginationAction
  extends PaginationActionBase
{
  /**
   * Private, so objects come from the Parser after its required-field checks; the base constructor
   * still rejects a null api.
   */
  private PaginationAction(Builder builder)
  {
    super(builder);
  }
  
  public static class Builder
    extends PaginationActionBase.Builder
  {
    public Builder() {}
  }
  
  /**
   * Holds one sub-parser per field type, built once in the constructor and reused on every parse
   * call.
   */
  public static class Parser
    extends JacksonJsonParserBase<PaginationAction>
  {
    private final ListParser<SubstitutionParameter> mSubstitutionParameterListParser;
    private final MapParser<String, String> mStringMapParser;
    private final Analytics.Parser mAnalyticsParser;
    private final SimpleParsers.StringParser mStringParser;
    private final EnumParser<ActionType> mActionTypeParser;
    
    public Parser(ObjectMapper objectMapper)
    {
      super(objectMapper);
      
      mSubstitutionParameterListParser = ListParser.newParser(new SubstitutionParameter.Parser(objectMapper));
      // One StringParser instance serves the plain string fields and also parses both the keys and
      // the values of the parameters map.
      SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;mStringParser = stringParser;mStringMapParser = MapParser.newParser(stringParser, stringParser);
      mAnalyticsParser = new Analytics.Parser(objectMapper);
      mActionTypeParser = new EnumParser<>(ActionType.class);
    }
    
    public PaginationAction parse(JsonParser parser)
      throws IOException, JsonParseException, JsonContractException
    {
      // The trace starts before parsing and ends in the finally block, so it is closed whether
      // parsing returns or throws.
      Object tracer = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PaginationAction:Parse");
      try
      {
        return parseInternal(parser);
      }
      finally
      {
        ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tracer);
      }
    }
    
    private PaginationAction parseInternal(JsonParser parser)
      throws IOException, JsonParseException, JsonContractException
    {
      PaginationAction.Builder builder = new PaginationAction.Builder();
      // The caller must have moved the parser onto the object's opening token before calling; that
      // is checked here before any field is read.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      for (;;)
      {
        JsonToken token = parser.nextToken();
        // The loop ends once the token is no longer inside this object.
        if (!JsonValidator.isInsideObject(token)) {
          break;
        }
        // Only field names start work; the value token is pulled right after, so each branch below
        // sees the value as the current token.
        if (token == JsonToken.FIELD_NAME)
        {
          String fieldName = parser.getCurrentName();
          parser.nextToken();
          JsonToken fieldToken = parser.getCurrentToken();
          try
          {
            switch (fieldName)
            {
            case "text": 
              // A JSON null is not passed to the sub-parser; the builder field is set to null, the
              // same as when the field is absent.
              builder.text = (fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
              break;
            case "type": 
              builder.type = (fieldToken == JsonToken.VALUE_NULL ? null : mActionTypeParser.parse(parser));
              break;
            case "api": 
              builder.api = (fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
              break;
            case "analytics": 
              builder.analytics = (fieldToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser));
              break;
            case "parameters": 
              builder.parameters = (fieldToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(parser));
              break;
            case "substitutionParameters": 
              builder.substitutionParameters = (fieldToken == JsonToken.VALUE_NULL ? null : mSubstitutionParameterListParser.parse(parser));
              break;
            case "version": 
              // version has no null form, so a null is raised as a contract error; the catch below
              // logs it and parsing carries on with version unset.
              if (fieldToken == JsonToken.VALUE_NULL) {
                throw new JsonContractException("primitive field version can't be null");
              }
              builder.version = SimpleParsers.parsePrimitiveInt(parser);
              break;
            default: 
              // Unknown fields are skipped whole. For {"extra":{"a":1},"api":"x"}, the cursor
              // moves to the closing brace of extra, so the next nextToken reads the field name
              // api. For a scalar value nothing is skipped, since its token is already the current
              // one.
              parser.skipChildren();
            }
          }
          catch (JsonContractException ex)
          {
            // A failing field is reported and left at its builder default, and the rest of the
            // object is still read; only JsonContractException is caught here, so IOException and
            // JsonParseException still propagate.
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing PaginationAction so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      // Required fields are checked after the loop, so a field dropped by the catch above, or
      // never sent, is caught here whatever its position in the input.
      JsonParsingUtils.checkNotNull(builder.api, this, "api");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      return new PaginationAction(builder);
    }
    
    /**
     * Tree form of parse, with its own trace label so the two paths show up apart.
     */
    public PaginationAction parse(JsonNode root)
      throws IOException, JsonContractException
    {
      Object tracer = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PaginationAction:ParseTree");
      try
      {
        return parseInternal(root);
      }
      finally
      {
        ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tracer);
      }
    }
    
    private PaginationAction parseInternal(JsonNode root)
      throws IOException, JsonContractException
    {
      // A root that is not an object is rejected before the Builder is made.
      JsonParsingUtils.throwIfNotObject(root, "PaginationAction");
      PaginationAction.Builder builder = new PaginationAction.Builder();
      // Names come from the node's own iterator, and each value is looked up by name, so no cursor
      // has to be advanced.
      for (Iterator<String> itr = root.fieldNames(); itr.hasNext();)
      {
        String fieldName = itr.next();
        JsonNode fieldNode = root.get(fieldName);
        try
        {
          // There is no default branch: unknown names are simply passed over, since a tree needs
          // no skipping.
          switch (fieldName)
          {
          case "text": 
            builder.text = (fieldNode.isNull() ? null : mStringParser.parse(fieldNode));
            break;
          case "type": 
            builder.type = (fieldNode.isNull() ? null : mActionTypeParser.parse(fieldNode));
            break;
          case "api": 
            builder.api = (fieldNode.isNull() ? null : mStringParser.parse(fieldNode));
            break;
          case "analytics": 
            builder.analytics = (fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode));
            break;
          case "parameters": 
            builder.parameters = (fieldNode.isNull() ? null : mStringMapParser.parse(fieldNode));
            break;
          case "substitutionParameters": 
            builder.substitutionParameters = (fieldNode.isNull() ? null : mSubstitutionParameterListParser.parse(fieldNode));
            break;
          case "version": 
            if (fieldNode.isNull()) {
              throw new JsonContractException("primitive field version can't be null");
            }
            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
            break;
          }
        }
        catch (JsonContractException ex)
        {
          // Same recovery as the streaming path: the field is logged and stays unset.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing PaginationAction so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      JsonParsingUtils.checkNotNull(builder.api, this, "api");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      return new PaginationAction(builder);
    }
  }
  
  /**
   * Once the other object is also a PaginationAction, equality is decided by the base class fields
   * alone.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof PaginationAction)) {
      return false;
    }
    PaginationAction other = (PaginationAction)obj;
    return super.equals(obj);
  }
  
  public int hashCode()
  {
    // Wraps the base hash in a one-element array; objects that are equal have equal base hashes,
    // so their hashes here match too.
    return Arrays.hashCode(new Object[] { Integer.valueOf(super.hashCode()) });
  }
  
  public String toString()
  {
    // No fields are added, so the text is only the class name with empty braces.
    MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
    return builder.toString();
  }
}

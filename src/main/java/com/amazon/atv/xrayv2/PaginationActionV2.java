/*
 * Parses a JSON object into an immutable PaginationActionV2, which adds an optional paginationType
 * to the shared pagination fields. Both the streaming path and the tree path fill a Builder one
 * field at a time. A field that breaks its contract is logged and skipped rather than failing the
 * whole object. After the loop, api, type and version are checked as required fields before the
 * private constructor builds the result. Each public parse method wraps its parseInternal in a
 * trace that is always closed.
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class PaginationActionV2
  extends PaginationActionBase
{
  /**
   * Absent when the input had no paginationType or sent a JSON null.
   */
  public final Optional<PaginationType> paginationType;
  
  /**
   * Private, so instances are built through Parser; the base constructor takes the shared fields
   * and rejects a null api.
   */
  private PaginationActionV2(Builder builder)
  {
    super(builder);
    
    paginationType = Optional.fromNullable(builder.paginationType);
  }
  
  public static class Builder
    extends PaginationActionBase.Builder
  {
    public PaginationType paginationType;
    
    public Builder() {}
  }
  
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof PaginationActionV2)) {
      return false;
    }
    PaginationActionV2 other = (PaginationActionV2)obj;
    // Base fields are compared through super.equals, then paginationType is compared; both absent
    // counts as equal.
    return (super.equals(obj)) && (Objects.equal(paginationType, other.paginationType));
  }
  
  public int hashCode()
  {
    // Combines the base hash with paginationType, matching the fields used by equals.
    return Arrays.hashCode(new Object[] { Integer.valueOf(super.hashCode()), paginationType });
  }
  
  public String toString()
  {
    MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
    // Only paginationType is added, so base fields such as api are not shown in this text.
    builder.add("paginationType", paginationType);
    return builder.toString();
  }
  
  public static class Parser
    extends JacksonJsonParserBase<PaginationActionV2>
  {
    private final ListParser<SubstitutionParameter> mSubstitutionParameterListParser;
    private final MapParser<String, String> mStringMapParser;
    private final Analytics.Parser mAnalyticsParser;
    private final SimpleParsers.StringParser mStringParser;
    private final EnumParser<ActionType> mActionTypeParser;
    /**
     * Maps the paginationType value onto a PaginationType constant; the other sub-parsers are set
     * up the same way as in PaginationAction.
     */
    private final EnumParser<PaginationType> mPaginationTypeParser;
    
    public Parser(ObjectMapper objectMapper)
    {
      super(objectMapper);
      
      mSubstitutionParameterListParser = ListParser.newParser(new SubstitutionParameter.Parser(objectMapper));
      // One StringParser instance parses the plain strings and both the keys and the values of the
      // parameters map.
      SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;mStringParser = stringParser;mStringMapParser = MapParser.newParser(stringParser, stringParser);
      mAnalyticsParser = new Analytics.Parser(objectMapper);
      mActionTypeParser = new EnumParser<>(ActionType.class);
      mPaginationTypeParser = new EnumParser<>(PaginationType.class);
    }
    
    public PaginationActionV2 parse(JsonParser parser)
      throws IOException, JsonParseException, JsonContractException
    {
      // The finally block below ends the trace even when parsing throws.
      Object tracer = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PaginationActionV2:Parse");
      try
      {
        return parseInternal(parser);
      }
      finally
      {
        ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tracer);
      }
    }
    
    private PaginationActionV2 parseInternal(JsonParser parser)
      throws IOException, JsonParseException, JsonContractException
    {
      PaginationActionV2.Builder builder = new PaginationActionV2.Builder();
      // The parser must already be on the object's opening token when called; this is checked
      // before the loop starts.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      for (;;)
      {
        // Reading stops once the token no longer lies inside this object.
        JsonToken token = parser.nextToken();
        if (!JsonValidator.isInsideObject(token)) {
          break;
        }
        // After a field name, the next token is taken at once, so each branch below works on the
        // field's value.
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
              // A null version is turned into a contract error, which the catch below logs, so
              // parsing continues with version unset.
              if (fieldToken == JsonToken.VALUE_NULL) {
                throw new JsonContractException("primitive field version can't be null");
              }
              builder.version = SimpleParsers.parsePrimitiveInt(parser);
              break;
            case "paginationType": 
              // A null paginationType leaves the field null, which the constructor turns into an
              // absent Optional.
              builder.paginationType = (fieldToken == JsonToken.VALUE_NULL ? null : mPaginationTypeParser.parse(parser));
              break;
            default: 
              // Any other field is skipped whole, including nested objects or arrays, so the next
              // loop step lands on the following field name.
              parser.skipChildren();
            }
          }
          catch (JsonContractException ex)
          {
            // Only contract errors are recovered here: the field is reported and parsing goes on,
            // while IOException and JsonParseException still propagate.
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing PaginationActionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      // These checks run after every field has been read, so a required field that was dropped
      // above or never sent is caught whatever its position.
      JsonParsingUtils.checkNotNull(builder.api, this, "api");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      return new PaginationActionV2(builder);
    }
    
    public PaginationActionV2 parse(JsonNode root)
      throws IOException, JsonContractException
    {
      // The tree path gets its own trace label, distinct from the streaming one.
      Object tracer = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PaginationActionV2:ParseTree");
      try
      {
        return parseInternal(root);
      }
      finally
      {
        ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tracer);
      }
    }
    
    private PaginationActionV2 parseInternal(JsonNode root)
      throws IOException, JsonContractException
    {
      // A non-object root is rejected before any field is read.
      JsonParsingUtils.throwIfNotObject(root, "PaginationActionV2");
      PaginationActionV2.Builder builder = new PaginationActionV2.Builder();
      // Fields are visited by name from the node, so the order of the input does not matter.
      for (Iterator<String> itr = root.fieldNames(); itr.hasNext();)
      {
        String fieldName = itr.next();
        JsonNode fieldNode = root.get(fieldName);
        try
        {
          // With no default branch, unknown names are ignored; a tree needs no skipping.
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
          case "paginationType": 
            builder.paginationType = (fieldNode.isNull() ? null : mPaginationTypeParser.parse(fieldNode));
            break;
          }
        }
        catch (JsonContractException ex)
        {
          // Same recovery as the streaming path: the bad field is logged and left unset.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing PaginationActionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      JsonParsingUtils.checkNotNull(builder.api, this, "api");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      return new PaginationActionV2(builder);
    }
  }
}

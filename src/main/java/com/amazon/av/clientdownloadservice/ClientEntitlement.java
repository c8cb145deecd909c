/*
 * Holds an entitlement's optional type string and optional list of display treatments, built from
 * JSON by the nested Parser. Either public parse method opens a trace on the ServiceTypesProxy
 * singleton, hands off to a parseInternal overload for a streaming JsonParser or a JsonNode tree,
 * and closes the trace. Both overloads fill a mutable Builder field by field and pass it to the
 * private constructor, which wraps each value in Optional. A field whose parser throws
 * JsonContractException is reported and left unset rather than stopping the whole object.
 */
package com.amazon.av.clientdownloadservice;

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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class ClientEntitlement
{
  /**
   * The list of client treatments for display.
   */
  public final Optional<ImmutableList<String>> displayTreatments;
  /**
   * The entitlement type.
   */
  public final Optional<String> type;
  
  /**
   * Constructs ClientEntitlement instance from Builder.
   */
  private ClientEntitlement(@Nonnull final ClientEntitlement.Builder builder)
  {
    // A JSON null and a missing field both leave the builder value null, so both become
    // Optional.absent() and cannot be told apart afterwards.
    displayTreatments = Optional.fromNullable(builder.displayTreatments);
    type = Optional.fromNullable(builder.type);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj)
  {
    // Compares both Optional fields; because the constructor never stores null, entitlements
    // parsed from {} and {"type":null} are equal.
    if (obj == this) return true;
    if (!(obj instanceof ClientEntitlement)) return false;
    ClientEntitlement other = (ClientEntitlement)obj;
    return (Objects.equal(displayTreatments, other.displayTreatments)
        && Objects.equal(type, other.type));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return Arrays.hashCode(new Object[] {displayTreatments, type});
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("displayTreatments", displayTreatments);
    helper.add("type", type);
    return helper.toString();
  }
  
  /**
   * Builder for ClientEntitlement.
   */
  public static class Builder
  {
    /**
     * Public mutable slots the parser assigns directly; null means not set and becomes absent once
     * the constructor reads them.
     */
    public com.google.common.collect.ImmutableList<java.lang.String> displayTreatments;
    public java.lang.String type;
  }
  
  /**
   * Parser for ClientEntitlement.
   */
  public static class Parser extends JacksonJsonParserBase<ClientEntitlement>
  {
    /**
    * List parser for mDisplayTreatment.
    */
    @Nonnull
    private final com.amazon.avod.util.json.ListParser<java.lang.String> mDisplayTreatmentParser;
    
    /**
    * Parser for mstringType.
    */
    @Nonnull
    private final com.amazon.avod.util.json.SimpleParsers.StringParser mstringTypeParser;
    
    /**
     * The regular constructor for Parser.
     */
    public Parser(@Nonnull ObjectMapper mapper)
    {
      super(mapper);
      // Builds a list parser whose elements go through the shared string parser; it is created
      // once per Parser and reused for every parse call.
      mDisplayTreatmentParser = com.amazon.avod.util.json.ListParser.newParser(com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE);
      mstringTypeParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
    }
    
    private ClientEntitlement parseInternal(JsonNode rootNode) throws IOException, JsonContractException
    {
      // Checks that the root is a JSON object before its fields are iterated.
      JsonParsingUtils.throwIfNotObject(rootNode, ClientEntitlement.class.getSimpleName());
      Builder builder = new Builder();
      Iterator<String> fieldNames = rootNode.fieldNames();
      while(fieldNames.hasNext())
      {
        String fieldName = fieldNames.next();
        JsonNode currentNode = rootNode.get(fieldName);
        try
        {
          // Field names are matched exactly and case-sensitively, so a key such as "Type" falls to
          // the default branch and is ignored.
          switch(fieldName)
          {
            case "displayTreatments":
              builder.displayTreatments = currentNode.isNull() ? null : mDisplayTreatmentParser.parse(currentNode);
              break;
            case "type":
              builder.type = currentNode.isNull() ? null : mstringTypeParser.parse(currentNode);
              break;
            default:
              //Skip any field we don't know about so we can play forward compatible.
              break;
          }
        }
        catch (JsonContractException ex)
        {
          // The failure is passed to the proxy with the field name and the loop continues, so the
          // builder field keeps its prior value, usually null; if the displayTreatments parser
          // throws, displayTreatments stays absent while type still parses.
          final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
          serviceTypesProxy.exception(
              ex,
              fieldName
              + " failed to parse when parsing ClientEntitlement so we may drop this from the response (if field was required). Will try to continue parsing."
              );
        }
        
      }
      
      return new ClientEntitlement(builder);
    }
    
    @Override
    public ClientEntitlement parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException
    {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The finally block ends this trace even when parsing throws, so every beginTrace is paired
      // with an endTrace.
      Object trace = serviceTypesProxy.beginTrace("ClientEntitlement:Parse");
      try
      {
        return parseInternal(parser);
      }
      finally
      {
        serviceTypesProxy.endTrace(trace);
      }
    }
    
    @Override
    public ClientEntitlement parse(JsonNode rootNode) throws IOException, JsonContractException
    {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object trace = serviceTypesProxy.beginTrace("ClientEntitlement:ParseTree");
      try
      {
        return parseInternal(rootNode);
      }
      finally
      {
        serviceTypesProxy.endTrace(trace);
      }
    }
    
    private ClientEntitlement parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException
    {
      Builder builder = new Builder();
      // Requires the parser to already sit on the object's opening token; callers must advance to
      // START_OBJECT before calling parse.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      // Each pass advances one token; only FIELD_NAME tokens are acted on, and the loop ends once
      // JsonValidator reports the token is no longer inside the object.
      while(JsonValidator.isInsideObject(parser.nextToken()))
      {
        if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
        {
          String fieldName = parser.getCurrentName();
          parser.nextToken();
          JsonToken currentToken = parser.getCurrentToken();
          try
          {
            switch(fieldName)
            {
              case "displayTreatments":
                // A repeated field overwrites the earlier value; if the later copy fails to parse,
                // the earlier value survives because the assignment never happens.
                builder.displayTreatments = currentToken == JsonToken.VALUE_NULL ? null : mDisplayTreatmentParser.parse(parser);
                break;
              case "type":
                builder.type = currentToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(parser);
                break;
              // For an unknown field whose value is an object or array, skipChildren moves past
              // its closing token so nested field names are not mistaken for this object's own
              // fields.
              default:
                //Skip any field we don't know about so we can play forward compatible.
                parser.skipChildren();
                break;
            }
          }
          catch (JsonContractException ex)
          {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            serviceTypesProxy.exception(
                ex,
                fieldName
                + " failed to parse when parsing ClientEntitlement so we may drop this from the response (if field was required). Will try to continue parsing."
                );
          }
          
        }
      }
      return new ClientEntitlement(builder);
    }
  }
}

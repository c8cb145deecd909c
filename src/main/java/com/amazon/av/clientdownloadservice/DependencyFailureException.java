/*
 * Represents a dependency-failure payload carrying one optional message string, read from JSON by
 * the nested Parser. The two public parse methods each wrap a parseInternal overload, one walking
 * a JsonNode tree and one pulling tokens from a streaming JsonParser, inside a begin/end trace on
 * the ServiceTypesProxy singleton. Both overloads collect the message into a Builder, and the
 * private constructor turns it into an Optional. The class extends no Throwable; it is a plain
 * value type.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class DependencyFailureException
{
  /**
   * The dependency failure message.
   */
  public final Optional<String> message;
  
  /**
   * Constructs DependencyFailureException instance from Builder.
   */
  private DependencyFailureException(@Nonnull final DependencyFailureException.Builder builder)
  {
    // A missing message, a JSON null, and a single message whose parse failed all produce
    // Optional.absent().
    message = Optional.fromNullable(builder.message);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof DependencyFailureException)) return false;
    DependencyFailureException other = (DependencyFailureException)obj;
    // Equality rests only on the message Optional, so two parsed instances with absent messages
    // are equal.
    return (Objects.equal(message, other.message)
        );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return Arrays.hashCode(new Object[] {message});
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("message", message);
    return helper.toString();
  }
  
  /**
   * Builder for DependencyFailureException.
   */
  public static class Builder
  {
    /**
     * Written directly by the parser; stays null when the JSON has no usable message.
     */
    public java.lang.String message;
  }
  
  /**
   * Parser for DependencyFailureException.
   */
  public static class Parser extends JacksonJsonParserBase<DependencyFailureException>
  {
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
      // Reuses the shared string parser instance rather than creating one per Parser.
      mstringTypeParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
    }
    
    private DependencyFailureException parseInternal(JsonNode rootNode) throws IOException, JsonContractException
    {
      // Checks that the root node is a JSON object before reading its fields.
      JsonParsingUtils.throwIfNotObject(rootNode, DependencyFailureException.class.getSimpleName());
      Builder builder = new Builder();
      Iterator<String> fieldNames = rootNode.fieldNames();
      while(fieldNames.hasNext())
      {
        String fieldName = fieldNames.next();
        JsonNode currentNode = rootNode.get(fieldName);
        try
        {
          // Only the exact name "message" is read; any other key, such as "Message" or "code", is
          // ignored without error, so payloads with extra fields still parse.
          switch(fieldName)
          {
            case "message":
              builder.message = currentNode.isNull() ? null : mstringTypeParser.parse(currentNode);
              break;
            default:
              //Skip any field we don't know about so we can play forward compatible.
              break;
          }
        }
        catch (JsonContractException ex)
        {
          // The parse error is reported with the field name and not rethrown, so the object is
          // still built, with message absent.
          final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
          serviceTypesProxy.exception(
              ex,
              fieldName
              + " failed to parse when parsing DependencyFailureException so we may drop this from the response (if field was required). Will try to continue parsing."
              );
        }
        
      }
      
      return new DependencyFailureException(builder);
    }
    
    @Override
    public DependencyFailureException parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException
    {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The trace is ended in the finally block whether parsing returns or throws.
      Object trace = serviceTypesProxy.beginTrace("DependencyFailureException:Parse");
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
    public DependencyFailureException parse(JsonNode rootNode) throws IOException, JsonContractException
    {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object trace = serviceTypesProxy.beginTrace("DependencyFailureException:ParseTree");
      try
      {
        return parseInternal(rootNode);
      }
      finally
      {
        serviceTypesProxy.endTrace(trace);
      }
    }
    
    private DependencyFailureException parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException
    {
      Builder builder = new Builder();
      // The caller must have positioned the parser on START_OBJECT; reading starts from the token
      // after it.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      while(JsonValidator.isInsideObject(parser.nextToken()))
      {
        if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
        {
          String fieldName = parser.getCurrentName();
          // Advances from the field name to its value so the null check inspects the value token.
          parser.nextToken();
          JsonToken currentToken = parser.getCurrentToken();
          try
          {
            switch(fieldName)
            {
              case "message":
                // For input {"message":null} the VALUE_NULL branch stores null and the string
                // parser is never called.
                builder.message = currentToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(parser);
                break;
              // skipChildren jumps over a nested object or array value of an unknown field; for a
              // scalar value it leaves the parser in place, and the next loop step moves on.
              default:
                //Skip any field we don't know about so we can play forward compatible.
                parser.skipChildren();
                break;
            }
          }
          catch (JsonContractException ex)
          {
            // The failure is reported through the proxy and parsing resumes with the next token.
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            serviceTypesProxy.exception(
                ex,
                fieldName
                + " failed to parse when parsing DependencyFailureException so we may drop this from the response (if field was required). Will try to continue parsing."
                );
          }
          
        }
      }
      return new DependencyFailureException(builder);
    }
  }
}

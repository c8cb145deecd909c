/*
 * Carries a download record's optional notification text, status string and ErrorCodeType error
 * code, decoded from JSON by the nested Parser. Parsing enters through one of two traced parse
 * methods, for a JsonNode tree or a streaming JsonParser, each delegating to a matching
 * parseInternal. Each field value goes to either the string parser or an EnumParser for
 * ErrorCodeType and lands in a Builder; the private constructor then wraps every field in
 * Optional. A field whose parser throws JsonContractException is reported and skipped, so one bad
 * field does not discard the others.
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

public class DownloadRecordStatus
{
  /**
   * Detailed information about the download status (e.g. reason of error)
   */
  public final Optional<String> notification;
  /**
   * The status of the entitlement record.
   */
  public final Optional<String> status;
  /**
   * The error code, if any.
   */
  public final Optional<ErrorCodeType> errorCode;
  
  /**
   * Constructs DownloadRecordStatus instance from Builder.
   */
  private DownloadRecordStatus(@Nonnull final DownloadRecordStatus.Builder builder)
  {
    // Each field is wrapped independently, so {"status":"x"} yields a present status while
    // notification and errorCode are absent.
    notification = Optional.fromNullable(builder.notification);
    status = Optional.fromNullable(builder.status);
    errorCode = Optional.fromNullable(builder.errorCode);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof DownloadRecordStatus)) return false;
    DownloadRecordStatus other = (DownloadRecordStatus)obj;
    // All three Optionals must match; an absent errorCode never equals a present one.
    return (Objects.equal(notification, other.notification)
        && Objects.equal(status, other.status)
        && Objects.equal(errorCode, other.errorCode));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // The hash covers the same three fields as equals, keeping the two consistent.
    return Arrays.hashCode(new Object[] {notification, status, errorCode});
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("notification", notification);
    helper.add("status", status);
    helper.add("errorCode", errorCode);
    return helper.toString();
  }
  
  /**
   * Builder for DownloadRecordStatus.
   */
  public static class Builder
  {
    public java.lang.String notification;
    public java.lang.String status;
    /**
     * Holds the already-decoded enum constant, not the raw JSON string.
     */
    public ErrorCodeType errorCode;
  }
  
  /**
   * Parser for DownloadRecordStatus.
   */
  public static class Parser extends JacksonJsonParserBase<DownloadRecordStatus>
  {
    /**
    * Parser for merrorCodeType.
    */
    @Nonnull
    private final com.amazon.avod.util.json.EnumParser<ErrorCodeType> merrorCodeTypeParser;
    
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
      // The enum parser is bound to ErrorCodeType, built once per Parser, and reused across
      // parses.
      merrorCodeTypeParser = new com.amazon.avod.util.json.EnumParser<ErrorCodeType>(ErrorCodeType.class);
      mstringTypeParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
    }
    
    private DownloadRecordStatus parseInternal(JsonNode rootNode) throws IOException, JsonContractException
    {
      // Checks that the root is a JSON object before iterating its fields.
      JsonParsingUtils.throwIfNotObject(rootNode, DownloadRecordStatus.class.getSimpleName());
      Builder builder = new Builder();
      Iterator<String> fieldNames = rootNode.fieldNames();
      while(fieldNames.hasNext())
      {
        String fieldName = fieldNames.next();
        JsonNode currentNode = rootNode.get(fieldName);
        try
        {
          switch(fieldName)
          {
            case "notification":
              builder.notification = currentNode.isNull() ? null : mstringTypeParser.parse(currentNode);
              break;
            case "status":
              builder.status = currentNode.isNull() ? null : mstringTypeParser.parse(currentNode);
              break;
            // Unlike the two string fields, errorCode goes through the enum parser; if that parser
            // throws JsonContractException, errorCode stays absent while notification and status
            // keep their values.
            case "errorCode":
              builder.errorCode = currentNode.isNull() ? null : merrorCodeTypeParser.parse(currentNode);
              break;
            default:
              //Skip any field we don't know about so we can play forward compatible.
              break;
          }
        }
        catch (JsonContractException ex)
        {
          // Reported with the field name, then the loop moves to the next field; the exception is
          // not rethrown.
          final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
          serviceTypesProxy.exception(
              ex,
              fieldName
              + " failed to parse when parsing DownloadRecordStatus so we may drop this from the response (if field was required). Will try to continue parsing."
              );
        }
        
      }
      
      return new DownloadRecordStatus(builder);
    }
    
    @Override
    public DownloadRecordStatus parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException
    {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object trace = serviceTypesProxy.beginTrace("DownloadRecordStatus:Parse");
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
    public DownloadRecordStatus parse(JsonNode rootNode) throws IOException, JsonContractException
    {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The trace name differs from the streaming path's; endTrace runs in finally even when
      // parsing fails.
      Object trace = serviceTypesProxy.beginTrace("DownloadRecordStatus:ParseTree");
      try
      {
        return parseInternal(rootNode);
      }
      finally
      {
        serviceTypesProxy.endTrace(trace);
      }
    }
    
    private DownloadRecordStatus parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException
    {
      Builder builder = new Builder();
      // Precondition: the parser's current token is START_OBJECT, so a caller that has not
      // advanced to it cannot use this path.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      // Loops token by token until JsonValidator reports the object has ended; tokens other than
      // FIELD_NAME are passed over.
      while(JsonValidator.isInsideObject(parser.nextToken()))
      {
        if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
        {
          String fieldName = parser.getCurrentName();
          // Steps from the name to the value token that the null check and value parsers read.
          parser.nextToken();
          JsonToken currentToken = parser.getCurrentToken();
          try
          {
            switch(fieldName)
            {
              case "notification":
                builder.notification = currentToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(parser);
                break;
              case "status":
                builder.status = currentToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(parser);
                break;
              case "errorCode":
                // A later duplicate errorCode overwrites an earlier one; if the later copy fails,
                // the earlier value remains.
                builder.errorCode = currentToken == JsonToken.VALUE_NULL ? null : merrorCodeTypeParser.parse(parser);
                break;
              // Unknown fields with object or array values are skipped in full via skipChildren,
              // keeping the loop aligned on this object's own field names.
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
                + " failed to parse when parsing DownloadRecordStatus so we may drop this from the response (if field was required). Will try to continue parsing."
                );
          }
          
        }
      }
      // Returns whatever was collected, even if every field failed, giving an instance with all
      // fields absent.
      return new DownloadRecordStatus(builder);
    }
  }
}

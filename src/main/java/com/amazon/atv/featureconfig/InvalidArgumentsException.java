/*
 * Immutable value with one optional message string, and a Parser that builds it from JSON given as
 * a JsonNode tree or a streaming JsonParser. Either route fills a mutable Builder and passes it to
 * the private constructor, where a null message becomes Optional.absent(). If reading the message
 * throws JsonContractException, the proxy singleton is told and parsing continues, so the object
 * is still returned without a message. Every public parse call opens a trace on ServiceTypesProxy
 * and closes it in a finally block.
 */
package com.amazon.atv.featureconfig;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class InvalidArgumentsException {
  
  /**
   * Absent whenever the message was omitted, given as JSON null, or could not be parsed.
   */
  public final Optional<String> message;
  
  private InvalidArgumentsException(Builder builder) {
    // Wrapping with fromNullable means callers check isPresent rather than compare with null.
    message = Optional.fromNullable(builder.message);
  }
  
  @Override
  public boolean equals(Object obj) {
    if(obj == this) {
      return true;
    }
    if(obj instanceof InvalidArgumentsException) {
      InvalidArgumentsException other = (InvalidArgumentsException)obj;
      // Objects.equal accepts nulls, and absent Optionals are equal to each other, so two
      // message-less instances match.
      return 
          Objects.equal(message, other.message);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Hash of a one-element array, i.e. 31 plus the Optional's hash, consistent with equals.
    return Arrays.hashCode(new Object[] {
      message
    });
  }
  
  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("message", message);
    return helper.toString();
  }
  
  public static class Builder {
    /**
     * Null until a "message" key is read; in the streaming route a repeated key replaces the
     * earlier value.
     */
    public String message;
  }
  
  public static class Parser extends JacksonJsonParserBase<InvalidArgumentsException> {
    /**
     * A shared StringParser singleton, so unlike nested parsers it needs nothing from the
     * ObjectMapper.
     */
    private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
    
    public Parser(ObjectMapper objectMapper) {
      super(objectMapper);
    }
    
    private InvalidArgumentsException parseInternal(final JsonNode node) throws IOException, JsonContractException {
      final JsonNode valueNode = node;
      // Ensures the root node is an object; as it is outside the per-field try block, a failure
      // here reaches the caller.
      JsonParsingUtils.throwIfNotObject(valueNode, "InvalidArgumentsException");
      final Builder builder = new Builder();
      for (Iterator<String> nameItr = valueNode.fieldNames(); nameItr.hasNext();) {
        final String name = nameItr.next();
        final JsonNode value = valueNode.get(name);
        try {
          // Only "message" is handled; other keys are dropped because the switch has no default.
          switch (name) {
            case "message":
              // JSON null short-circuits to null without calling the string parser.
              builder.message = value.isNull() ? null : merrorMessageParser.parse(value);
              break;
          }
        }
        catch (JsonContractException e) {
          // Reports which key failed and keeps iterating, so one bad field does not fail the
          // object.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
              e, name + " failed to parse when parsing InvalidArgumentsException so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      InvalidArgumentsException returnObject;
      returnObject = new InvalidArgumentsException(builder);
      return returnObject;
    }
    
    @Override
    public InvalidArgumentsException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // ":Parse" tags the streaming route; the tree route uses ":ParseTree".
      Object traceToken = proxy.beginTrace("InvalidArgumentsException:Parse");
      InvalidArgumentsException returnValue;
      InvalidArgumentsException tempValue;
      try {
        tempValue = parseInternal(parser);
        returnValue = tempValue;
      }
      finally {
        // Runs whether parseInternal returns or throws, so every begun trace is ended.
        proxy.endTrace(traceToken);
      }
      return returnValue;
    }
    
    @Override
    public InvalidArgumentsException parse(final JsonNode node) throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object traceToken = proxy.beginTrace("InvalidArgumentsException:ParseTree");
      InvalidArgumentsException returnValue;
      InvalidArgumentsException tempValue;
      try {
        tempValue = parseInternal(node);
        returnValue = tempValue;
      }
      finally {
        proxy.endTrace(traceToken);
      }
      return returnValue;
    }
    
    private InvalidArgumentsException parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      final Builder builder;
      builder = new Builder();
      // The parser must be positioned on START_OBJECT on entry; otherwise checkEqual rejects it.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      // Pulls one token per pass; the loop exits when isInsideObject rejects the token just read.
      while(JsonValidator.isInsideObject(parser.nextToken())) {
        if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
          // Tokens that are not field names are skipped so parsing can resume at the next key.
          continue; //Skip potentially invalid data and continue parsing
        }
        //Since current token is field-name, now, move to the value associated with the field-name
        final String name = parser.getCurrentName();
        // Advances from the key to the value, so the checks below act on the value's token.
        parser.nextToken();
        final JsonToken currentToken = parser.getCurrentToken();
        try {
          switch (name) {
            case "message":
              // For VALUE_NULL the message stays null; otherwise the string parser reads starting
              // at the current value token.
              builder.message = currentToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
              break;
            default:
              // Skips a whole nested object or array for unknown keys so the next nextToken lands
              // on the following key; a scalar value needs no skip.
              parser.skipChildren();
              break;
          }
        }
        catch (JsonContractException e) {
          // Matches the tree route: report the failure and continue with the remaining keys.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
              e, name + " failed to parse when parsing InvalidArgumentsException so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      InvalidArgumentsException returnObject;
      // An empty object or one with only unknown keys still produces an instance whose message is
      // absent.
      returnObject = new InvalidArgumentsException(builder);
      return returnObject;
    }
  }
}

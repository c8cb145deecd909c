/*
 * Holds an optional message and reads it from JSON, either by streaming tokens or from an already
 * built tree node. Parser fills a mutable Builder one field at a time, and the constructor then
 * wraps the builder's message in an Optional, so a missing key and an explicit JSON null both end
 * up absent. Each parse entry point wraps its work in a trace that a finally block closes. A field
 * that breaks its contract is reported and skipped, so the rest of the object is still built.
 * Equality, hashing and toString all rest on the message alone.
 */
package com.amazon.avtitleactionaggregationservice.model;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class InvalidInputException {

  @Nonnull
  public final Optional<String> message;

  public InvalidInputException(@Nonnull Builder builder) {
    // fromNullable turns null into absent: {"message":"bad id"} gives Optional.of("bad id"), while
    // {} and {"message":null} both give absent.
    this.message = Optional.fromNullable(builder.message);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof InvalidInputException)) {
      return false;
    }
    final InvalidInputException other = (InvalidInputException) obj;
    return com.google.common.base.Objects.equal(message, other.message);
  }

  @Override
  public int hashCode() {
    // Hashes a one-element array, which works out to 31 plus the Optional's own hash, so it agrees
    // with equals comparing only message.
    return Arrays.hashCode(new Object[] {
      this.message,
    });
  }

  /**
   * @return String representation of this object.
   */
  @Override
  public String toString() {
    MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
    stringHelper.add("message", this.message);
    return stringHelper.toString();
  }

  /**
   * Builder for InvalidInputException
   */
  public static class Builder {

    /**
     * Stays null unless the parser meets a non-null message; a repeated key overwrites the earlier
     * value.
     */
    public String message;
  }

  /**
   * Parser for InvalidInputException
   */
  public static class Parser extends JacksonJsonParserBase<InvalidInputException> {

    private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

    public Parser(@Nonnull ObjectMapper objectMapper) {
      super(objectMapper);
    }

    private InvalidInputException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      Builder builder = new Builder();
      // Precondition: the parser must already sit on this object's START_OBJECT token, because the
      // caller, not this method, moves it there.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

      // Runs until the token that closes this object. Each pass starts on a field name and ends on
      // the last token of that field's value, so nextToken lands on the next field.
      for (JsonToken jt = jp.nextToken(); JsonValidator.isInsideObject(jt); jt = jp.nextToken()) {
        if (jt != JsonToken.FIELD_NAME) {
          continue;
        }

        final String fieldName = jp.getCurrentName();
        // Moves from the field name onto its value, which the switch below consumes.
        jt = jp.nextToken();

        final JsonToken currentToken = jp.getCurrentToken();
        try {
          switch (fieldName) {
            case "message":
              // Null is checked on the token first, so an explicit null leaves the field null
              // instead of reaching the string parser.
              builder.message = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
              break;
            default:
              // Skip parsing this Json value since it is not in the defined json model
              jp.skipChildren();
              break;
          }
        } catch (final JsonContractException e) {
          // Reports the failure and carries on; the field keeps whatever the builder already held,
          // usually null, so an object is still returned.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
              fieldName + " failed to parse when parsing InvalidInputException so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      return new InvalidInputException(builder);
    }

    @Nonnull
    @Override
    public InvalidInputException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The token is ended in the finally block, so the trace is closed even when parsing throws.
      final Object token = proxy.beginTrace("InvalidInputException:Parse");
      try {
        return this.parseInternal(jp);
      } finally {
        proxy.endTrace(token);
      }
    }

    @Nonnull
    @Override
    public InvalidInputException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object token = proxy.beginTrace("InvalidInputException:ParseTree");
      try {
        // Unlike the streaming path, the whole node is checked up front, and a non-object throws
        // instead of being handled field by field.
        JsonParsingUtils.throwIfNotObject(jsonNode, "InvalidInputException");
        Builder builder = new Builder();

        // Walks the node's keys; unknown keys need no skipping because the tree is already fully
        // read.
        for (Iterator<String> fieldNames = jsonNode.fieldNames(); fieldNames.hasNext();) {
          final String fieldName = fieldNames.next();
          final JsonNode fieldValue = jsonNode.get(fieldName);

          try {
            switch (fieldName) {
              case "message":
                builder.message = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                break;
              default:
                // Skip parsing this Json value since it is not in the defined json model
                break;
            }
          } catch (final JsonContractException e) {
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                fieldName + " failed to parse when parsing InvalidInputException so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
        return new InvalidInputException(builder);
      } finally {
        proxy.endTrace(token);
      }
    }
  }
}

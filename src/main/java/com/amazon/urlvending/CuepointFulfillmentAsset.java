/*
 * Holds an optional content id and two optional long values, playhead and duration, read from a
 * JSON object, along with the Jackson-based parser that builds it. Parsing fills a mutable Builder
 * field by field, and the private constructor then wraps each field in a Guava Optional, so a null
 * or missing JSON value becomes absent. There are two entry points, one for a streaming JsonParser
 * and one for an already built JsonNode tree; each opens a trace and delegates to its matching
 * parseInternal. A field whose value breaks its contract is reported and left unset while the
 * other fields are still read.
 */
package com.amazon.urlvending;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "MS_MUTABLE_COLLECTION" })
public class CuepointFulfillmentAsset
{
  // Only the nested Parser creates instances; each null Builder field becomes Optional.absent(),
  // so the public fields are never null.
  private CuepointFulfillmentAsset(@Nonnull final Builder builder)
  {
    contentId = Optional.fromNullable(builder.contentId);
    playhead = Optional.fromNullable(builder.playhead);
    duration = Optional.fromNullable(builder.duration);
  }

  @Override
  public boolean equals(@Nullable final Object obj)
  {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof CuepointFulfillmentAsset)) {
      return false;
    }

    final CuepointFulfillmentAsset asset = (CuepointFulfillmentAsset) obj;
    // Optional equality compares the wrapped values, so assets parsed from the same field values
    // are equal, and an absent field matches only another absent field.
    return true
        && Objects.equal(contentId, asset.contentId)
        && Objects.equal(playhead, asset.playhead)
        && Objects.equal(duration, asset.duration);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three Optionals that equals compares, in a fixed order, which keeps hashCode
    // consistent with equals.
    return Arrays.hashCode(
        new Object[] {
            contentId,playhead,duration
        }
    );
  }

  @Override
  public String toString()
  {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    // add is given the Optional itself, so the output shows the wrapper rather than the
    // unwrapped value.
    toStringHelper.add("contentId", contentId);
    toStringHelper.add("playhead", playhead);
    toStringHelper.add("duration", duration);
    return toStringHelper.toString();
  }

  @Nonnull
  public final Optional<String> contentId;
  @Nonnull
  public final Optional<Long> playhead;
  @Nonnull
  public final Optional<Long> duration;

  // Scratch state for one parse; each field stays null until its key is read with a non-null
  // value, and in the streaming parser a repeated key overwrites the earlier value.
  public static class Builder
  {
    @Nullable public String contentId;
    @Nullable public Long playhead;
    @Nullable public Long duration;
  }

  /**
   * 
   *         <p>
   *         The class's JSON Parser, for deserialization
   *         </p>
   */
  public static class Parser extends JacksonJsonParserBase<CuepointFulfillmentAsset>
  {
    public Parser(@Nonnull final ObjectMapper objectMapper)
    {
      super(objectMapper);
    }

    /**
     * Shared singleton instances: the StringParser reads contentId and the one LongParser reads
     * both playhead and duration.
     */
    @Nonnull
    private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
    @Nonnull
    private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;

    @Nonnull
    private CuepointFulfillmentAsset parseInternal(@Nonnull final JsonNode topmostArg)
        throws IOException, JsonContractException 
    {
      // Fails before any field is read when the node is not a JSON object; this check sits outside
      // the per-field try, so its error reaches the caller.
      JsonParsingUtils.throwIfNotObject(topmostArg, "CuepointFulfillmentAsset");

      final Builder builder = new Builder();
      final Iterator<String> iterator = topmostArg.fieldNames();
      while (iterator.hasNext()) {
        final String currentFieldName = iterator.next();
        final JsonNode currentFieldValue = topmostArg.get(currentFieldName);

        try {

          // Example: {"contentId":"abc","playhead":5000,"duration":null,"x":1} gives contentId
          // "abc", playhead 5000 and duration absent, and the unknown key x falls to default and
          // is ignored.
          switch (currentFieldName) {
              case "contentId":
                builder.contentId = currentFieldValue.isNull() ? null : mStringParser.parse(currentFieldValue);
                break;
              case "playhead":
                builder.playhead = currentFieldValue.isNull() ? null : mLongParser.parse(currentFieldValue);
                break;
              case "duration":
                builder.duration = currentFieldValue.isNull() ? null : mLongParser.parse(currentFieldValue);
                break;
            default: break;
          }

        } catch (JsonContractException e) {
          // A bad value costs only its own field: the error is reported through ServiceTypesProxy
          // and the loop moves on with that builder field unchanged, while an IOException is not
          // caught and ends the whole parse.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, 
            currentFieldName + " failed to parse when parsing CuepointFulfillmentAsset so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      return new CuepointFulfillmentAsset(builder);
    }

    @Nonnull
    @Override
    public CuepointFulfillmentAsset parse(@Nonnull final JsonParser topmostArg) throws IOException, JsonParseException, JsonContractException
    {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The id from beginTrace goes back to endTrace in finally, so the trace closes even when
      // parsing throws; the Parse label marks the streaming path and ParseTree marks the JsonNode
      // path below.
      final Object masserId = proxy.beginTrace("CuepointFulfillmentAsset:Parse");
      try {
        return parseInternal(topmostArg);
      } finally {
        proxy.endTrace(masserId);
      }
    }

    @Nonnull
    @Override
    public CuepointFulfillmentAsset parse(@Nonnull final JsonNode topmostArg) throws IOException, JsonContractException
    {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object masserId = proxy.beginTrace("CuepointFulfillmentAsset:ParseTree");
      try {
        return parseInternal(topmostArg);
      } finally {
        proxy.endTrace(masserId);
      }
    }

    @Nonnull
    private CuepointFulfillmentAsset parseInternal(@Nonnull final JsonParser topmostArg) throws IOException, JsonParseException, JsonContractException
    {
      final Builder builder = new Builder();
      // Precondition: the parser must already be on this object's START_OBJECT token; the loop
      // then pulls tokens until isInsideObject reports that the object has ended.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, topmostArg.getCurrentToken(), topmostArg);

      while (true) {
        final JsonToken token = topmostArg.nextToken();
        final boolean isInside = JsonValidator.isInsideObject(token);
        if (!isInside) {
          break;
        }
        if (token != JsonToken.FIELD_NAME) {
          continue;
        }
        final String currentFieldName = topmostArg.getCurrentName();
        // Moves onto the field's value, so the VALUE_NULL check and the value parser both start at
        // the value token.
        topmostArg.nextToken();
        final JsonToken currentFieldToken = topmostArg.getCurrentToken();

        try {

          switch (currentFieldName) {
            case "contentId":
              builder.contentId = (currentFieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(topmostArg);
              break;
            case "playhead":
              builder.playhead = (currentFieldToken == JsonToken.VALUE_NULL) ? null : mLongParser.parse(topmostArg);
              break;
            case "duration":
              builder.duration = (currentFieldToken == JsonToken.VALUE_NULL) ? null : mLongParser.parse(topmostArg);
              break;
            // skipChildren passes over a nested object or array in full and does nothing for a
            // scalar, so the next nextToken lands on the following field name.
            default:
              // Skip the value of an unknown field
              topmostArg.skipChildren();
              break;
          }

        } catch (JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, 
            currentFieldName + " failed to parse when parsing CuepointFulfillmentAsset so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      return new CuepointFulfillmentAsset(builder);
    }
  }
}

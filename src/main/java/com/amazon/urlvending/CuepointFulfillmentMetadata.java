/*
 * Wraps an optional list of CuepointFulfillmentAsset values read from the key
 * cuepointFulfillmentAssetList, and its parser follows the same pattern as the asset parser. The
 * Parser constructor builds the list parser once, from a CuepointFulfillmentAsset.Parser that
 * shares the same ObjectMapper, and both the streaming and tree entry points pass the list to it.
 * A null or missing list becomes Optional.absent(), and a list that fails its contract is reported
 * and dropped while parsing of the object goes on.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import javax.annotation.Nullable;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "MS_MUTABLE_COLLECTION" })
public class CuepointFulfillmentMetadata
{
  // A null builder list becomes Optional.absent(), so the public field is never null.
  private CuepointFulfillmentMetadata(@Nonnull final Builder builder)
  {
    cuepointFulfillmentAssetList = Optional.fromNullable(builder.cuepointFulfillmentAssetList);
  }

  @Override
  public boolean equals(@Nullable final Object obj)
  {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof CuepointFulfillmentMetadata)) {
      return false;
    }

    final CuepointFulfillmentMetadata cuepointFulfillmentMetadata = (CuepointFulfillmentMetadata) obj;
    // Equality rests only on the wrapped list, which compares in order, element by element,
    // through CuepointFulfillmentAsset.equals.
    return true
        && Objects.equal(cuepointFulfillmentAssetList, cuepointFulfillmentMetadata.cuepointFulfillmentAssetList);
  }

  @Override
  public int hashCode()
  {
    // A single-element array hash, consistent with the one-field equals.
    return Arrays.hashCode(
        new Object[] {
            cuepointFulfillmentAssetList
        }
    );
  }

  @Override
  public String toString()
  {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    toStringHelper.add("cuepointFulfillmentAssetList", cuepointFulfillmentAssetList);
    return toStringHelper.toString();
  }

  @Nonnull
  public final Optional<ImmutableList<CuepointFulfillmentAsset>> cuepointFulfillmentAssetList;

  public static class Builder
  {
    /**
     * Stays null until a non-null cuepointFulfillmentAssetList value parses; the streaming parser
     * overwrites it if the key repeats.
     */
    @Nullable public ImmutableList<CuepointFulfillmentAsset> cuepointFulfillmentAssetList;
  }

  /**
   * 
   *         <p>
   *         The class's JSON Parser, for deserialization
   *         </p>
   */
  public static class Parser extends JacksonJsonParserBase<CuepointFulfillmentMetadata>
  {
    public Parser(@Nonnull final ObjectMapper objectMapper)
    {
      super(objectMapper);
      // Built once from the constructor's ObjectMapper and reused by both parse paths for every
      // element of the list.
      this.mCuepointFulfillmentAssetListParser = ListParser.newParser(new CuepointFulfillmentAsset.Parser(objectMapper));
    }

    @Nonnull
    private final ListParser<CuepointFulfillmentAsset> mCuepointFulfillmentAssetListParser;

    @Nonnull
    private CuepointFulfillmentMetadata parseInternal(@Nonnull final JsonNode topmostArg)
        throws IOException, JsonContractException 
    {
      JsonParsingUtils.throwIfNotObject(topmostArg, "CuepointFulfillmentMetadata");

      final Builder builder = new Builder();
      final Iterator<String> iterator = topmostArg.fieldNames();
      while (iterator.hasNext()) {
        final String currentFieldName = iterator.next();
        final JsonNode currentFieldValue = topmostArg.get(currentFieldName);

        try {

          // Example: {"cuepointFulfillmentAssetList":[{"playhead":0}],"other":true} gives a
          // one-element list whose asset has playhead 0 and its other two fields absent, and the
          // key other is ignored.
          switch (currentFieldName) {
              case "cuepointFulfillmentAssetList":
                builder.cuepointFulfillmentAssetList = currentFieldValue.isNull() ? null : mCuepointFulfillmentAssetListParser.parse(currentFieldValue);
                break;
            default: break;
          }

        } catch (JsonContractException e) {
          // A contract failure inside the list leaves the whole list unset rather than partly
          // filled, because the builder field is assigned only after parse returns.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, 
            currentFieldName + " failed to parse when parsing CuepointFulfillmentMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      return new CuepointFulfillmentMetadata(builder);
    }

    @Nonnull
    @Override
    public CuepointFulfillmentMetadata parse(@Nonnull final JsonParser topmostArg) throws IOException, JsonParseException, JsonContractException
    {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The trace id from beginTrace is always closed in finally; the labels tell the streaming
      // Parse path apart from the ParseTree path below.
      final Object masserId = proxy.beginTrace("CuepointFulfillmentMetadata:Parse");
      try {
        return parseInternal(topmostArg);
      } finally {
        proxy.endTrace(masserId);
      }
    }

    @Nonnull
    @Override
    public CuepointFulfillmentMetadata parse(@Nonnull final JsonNode topmostArg) throws IOException, JsonContractException
    {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object masserId = proxy.beginTrace("CuepointFulfillmentMetadata:ParseTree");
      try {
        return parseInternal(topmostArg);
      } finally {
        proxy.endTrace(masserId);
      }
    }

    @Nonnull
    private CuepointFulfillmentMetadata parseInternal(@Nonnull final JsonParser topmostArg) throws IOException, JsonParseException, JsonContractException
    {
      final Builder builder = new Builder();
      // The caller must place the parser on START_OBJECT before the call; the loop reads tokens
      // until isInsideObject says the object is finished.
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
        // Moves to the value token, where ListParser.parse starts; a VALUE_NULL becomes null
        // without calling the list parser.
        topmostArg.nextToken();
        final JsonToken currentFieldToken = topmostArg.getCurrentToken();

        try {

          switch (currentFieldName) {
            case "cuepointFulfillmentAssetList":
              builder.cuepointFulfillmentAssetList = (currentFieldToken == JsonToken.VALUE_NULL) ? null : mCuepointFulfillmentAssetListParser.parse(topmostArg);
              break;
            // For an unknown key, skipChildren passes over a whole nested structure or does
            // nothing for a scalar, which keeps the token stream lined up with the next field
            // name.
            default:
              // Skip the value of an unknown field
              topmostArg.skipChildren();
              break;
          }

        } catch (JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, 
            currentFieldName + " failed to parse when parsing CuepointFulfillmentMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      return new CuepointFulfillmentMetadata(builder);
    }
  }
}

/*
 * Represents a playlist object with four optional parts: a nested CuepointFulfillmentMetadata, a
 * nested CuepointPlaylistMetadata under the key additionalMetadata, and two strings,
 * encodedManifest and pauseBehavior. Its Parser composes the parsers of the two nested types,
 * which its constructor builds once with the same ObjectMapper, and passes each nested JSON object
 * to them, so one call parses the tree down to the individual assets. Both the streaming and the
 * JsonNode entry points trace the call and fill a Builder, and the constructor turns its null
 * fields into Optional.absent(). A field that fails its contract is reported and skipped while the
 * rest are still read.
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
public class CuepointPlaylist
{
  // The JSON key additionalMetadata maps to a CuepointPlaylistMetadata; every null builder field
  // ends up absent, never null.
  private CuepointPlaylist(@Nonnull final Builder builder)
  {
    cuepointFulfillmentMetadata = Optional.fromNullable(builder.cuepointFulfillmentMetadata);
    encodedManifest = Optional.fromNullable(builder.encodedManifest);
    pauseBehavior = Optional.fromNullable(builder.pauseBehavior);
    additionalMetadata = Optional.fromNullable(builder.additionalMetadata);
  }

  @Override
  public boolean equals(@Nullable final Object obj)
  {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof CuepointPlaylist)) {
      return false;
    }

    final CuepointPlaylist playlist = (CuepointPlaylist) obj;
    // cuepointFulfillmentMetadata compares through CuepointFulfillmentMetadata.equals, and so down
    // to each asset's three fields.
    return true
        && Objects.equal(cuepointFulfillmentMetadata, playlist.cuepointFulfillmentMetadata)
        && Objects.equal(encodedManifest, playlist.encodedManifest)
        && Objects.equal(pauseBehavior, playlist.pauseBehavior)
        && Objects.equal(additionalMetadata, playlist.additionalMetadata);
  }

  @Override
  public int hashCode()
  {
    // Covers the same four fields in the same order as equals, so equal playlists hash alike.
    return Arrays.hashCode(
        new Object[] {
            cuepointFulfillmentMetadata,encodedManifest,pauseBehavior,additionalMetadata
        }
    );
  }

  @Override
  public String toString()
  {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    toStringHelper.add("cuepointFulfillmentMetadata", cuepointFulfillmentMetadata);
    toStringHelper.add("encodedManifest", encodedManifest);
    toStringHelper.add("pauseBehavior", pauseBehavior);
    toStringHelper.add("additionalMetadata", additionalMetadata);
    return toStringHelper.toString();
  }

  @Nonnull
  public final Optional<CuepointFulfillmentMetadata> cuepointFulfillmentMetadata;
  @Nonnull
  public final Optional<String> encodedManifest;
  @Nonnull
  public final Optional<String> pauseBehavior;
  @Nonnull
  public final Optional<CuepointPlaylistMetadata> additionalMetadata;

  // Holder for one parse; a field left null, whether its key was missing, null or failed, reads as
  // absent after construction.
  public static class Builder
  {
    @Nullable public CuepointFulfillmentMetadata cuepointFulfillmentMetadata;
    @Nullable public String encodedManifest;
    @Nullable public String pauseBehavior;
    @Nullable public CuepointPlaylistMetadata additionalMetadata;
  }

  /**
   * 
   *         <p>
   *         The class's JSON Parser, for deserialization
   *         </p>
   */
  public static class Parser extends JacksonJsonParserBase<CuepointPlaylist>
  {
    public Parser(@Nonnull final ObjectMapper objectMapper)
    {
      super(objectMapper);
      // The nested parsers are created once here and reused for every parse; the fulfillment
      // parser in turn builds the asset list parser, so constructing this Parser sets up the whole
      // chain.
      this.mCuepointPlaylistMetadataParser = new CuepointPlaylistMetadata.Parser(objectMapper);
      this.mCuepointFulfillmentMetadataParser = new CuepointFulfillmentMetadata.Parser(objectMapper);
      // Both string fields share this one StringParser instance.
      this.mStringParser = SimpleParsers.StringParser.INSTANCE;
    }

    @Nonnull
    private final CuepointPlaylistMetadata.Parser mCuepointPlaylistMetadataParser;
    @Nonnull
    private final CuepointFulfillmentMetadata.Parser mCuepointFulfillmentMetadataParser;
    @Nonnull
    private final SimpleParsers.StringParser mStringParser;

    @Nonnull
    private CuepointPlaylist parseInternal(@Nonnull final JsonNode topmostArg)
        throws IOException, JsonContractException 
    {
      // Fails before any field is read if the node is not a JSON object; this sits outside the
      // per-field try.
      JsonParsingUtils.throwIfNotObject(topmostArg, "CuepointPlaylist");

      final Builder builder = new Builder();
      final Iterator<String> iterator = topmostArg.fieldNames();
      while (iterator.hasNext()) {
        final String currentFieldName = iterator.next();
        final JsonNode currentFieldValue = topmostArg.get(currentFieldName);

        try {

          // Example: {"encodedManifest":"m","pauseBehavior":null,"cuepointFulfillmentMetadata":{}}
          // gives encodedManifest "m", pauseBehavior and additionalMetadata absent, and a present
          // fulfillment metadata whose asset list is absent.
          switch (currentFieldName) {
              case "cuepointFulfillmentMetadata":
                builder.cuepointFulfillmentMetadata = currentFieldValue.isNull() ? null : mCuepointFulfillmentMetadataParser.parse(currentFieldValue);
                break;
              case "encodedManifest":
                builder.encodedManifest = currentFieldValue.isNull() ? null : mStringParser.parse(currentFieldValue);
                break;
              case "pauseBehavior":
                builder.pauseBehavior = currentFieldValue.isNull() ? null : mStringParser.parse(currentFieldValue);
                break;
              case "additionalMetadata":
                builder.additionalMetadata = currentFieldValue.isNull() ? null : mCuepointPlaylistMetadataParser.parse(currentFieldValue);
                break;
            default: break;
          }

        } catch (JsonContractException e) {
          // A JsonContractException that escapes a nested parser lands here too and drops only
          // that one field; failures a nested parser catches itself stay inside the nested object.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, 
            currentFieldName + " failed to parse when parsing CuepointPlaylist so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      return new CuepointPlaylist(builder);
    }

    @Nonnull
    @Override
    public CuepointPlaylist parse(@Nonnull final JsonParser topmostArg) throws IOException, JsonParseException, JsonContractException
    {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The trace id is ended in finally, so a thrown IOException or JsonContractException still
      // closes the trace; the nested CuepointFulfillmentMetadata parse opens its own trace inside
      // this one.
      final Object masserId = proxy.beginTrace("CuepointPlaylist:Parse");
      try {
        return parseInternal(topmostArg);
      } finally {
        proxy.endTrace(masserId);
      }
    }

    @Nonnull
    @Override
    public CuepointPlaylist parse(@Nonnull final JsonNode topmostArg) throws IOException, JsonContractException
    {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // JsonNode counterpart of the trace above; the nested fulfillment metadata tree parse opens
      // a ParseTree trace of its own.
      final Object masserId = proxy.beginTrace("CuepointPlaylist:ParseTree");
      try {
        return parseInternal(topmostArg);
      } finally {
        proxy.endTrace(masserId);
      }
    }

    @Nonnull
    private CuepointPlaylist parseInternal(@Nonnull final JsonParser topmostArg) throws IOException, JsonParseException, JsonContractException
    {
      final Builder builder = new Builder();
      // Precondition: the parser is on this object's START_OBJECT; each nested value reaches its
      // parser positioned on its own START_OBJECT, which meets the same check there.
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
        // Steps onto the value, so VALUE_NULL can be checked and each value parser starts on the
        // value's first token.
        topmostArg.nextToken();
        final JsonToken currentFieldToken = topmostArg.getCurrentToken();

        try {

          switch (currentFieldName) {
            case "cuepointFulfillmentMetadata":
              builder.cuepointFulfillmentMetadata = (currentFieldToken == JsonToken.VALUE_NULL) ? null : mCuepointFulfillmentMetadataParser.parse(topmostArg);
              break;
            case "encodedManifest":
              builder.encodedManifest = (currentFieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(topmostArg);
              break;
            case "pauseBehavior":
              builder.pauseBehavior = (currentFieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(topmostArg);
              break;
            case "additionalMetadata":
              builder.additionalMetadata = (currentFieldToken == JsonToken.VALUE_NULL) ? null : mCuepointPlaylistMetadataParser.parse(topmostArg);
              break;
            // For an unknown key whose value is an object or array, skipChildren consumes it
            // whole; a scalar is already fully read, so the loop resumes at the next field name.
            default:
              // Skip the value of an unknown field
              topmostArg.skipChildren();
              break;
          }

        } catch (JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, 
            currentFieldName + " failed to parse when parsing CuepointPlaylist so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      // Reached once isInsideObject reports the end of this object; any field not seen is absent
      // in the result.
      return new CuepointPlaylist(builder);
    }
  }
}

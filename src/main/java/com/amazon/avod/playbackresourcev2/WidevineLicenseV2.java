/*
 * Pairs a Widevine license blob with its WidevineLicenseMetadataV2, parsed from a playback
 * resources JSON object either by streaming from a JsonParser or by walking a JsonNode tree. The
 * "metadata" value goes to the nested metadata parser and the "license" value to the shared blob
 * parser, and each result lands in a Builder. A field that throws JsonContractException is
 * reported and skipped. Both fields are then checked as required before the private constructor,
 * which rejects null again through Guava.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

public class WidevineLicenseV2 {
  public final WidevineLicenseMetadataV2 mMetadata;
  public final ByteBuffer mLicense;

  private WidevineLicenseV2(final WidevineLicenseV2.Builder builder) {
    mMetadata = Preconditions.checkNotNull(builder.mMetadata, "Unexpected null field: metadata");
    mLicense = Preconditions.checkNotNull(builder.mLicense, "Unexpected null field: license");
  }

  @Override
  public String toString() {
    // ByteBuffer's own toString reports position, limit and capacity, so the license bytes
    // themselves are not written into this string.
    return MoreObjects.toStringHelper(this)
        .add("license", mLicense)
        .add("metadata", mMetadata)
        .toString();
  }

  public static class Builder {
    public WidevineLicenseMetadataV2 mMetadata;
    public ByteBuffer mLicense;
  }

  public static class Parser extends PlaybackResourcesParserBase<WidevineLicenseV2> {
    private final WidevineLicenseMetadataV2.Parser mWidevineLicenseMetadataParser;
    private final SimpleParsers.BlobParser mWidevineLicenseParser;

    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper, WidevineLicenseV2.class);
      mWidevineLicenseMetadataParser = new WidevineLicenseMetadataV2.Parser(objectMapper);
      // The blob parser is a shared singleton, while the metadata parser is built per Parser with
      // the same ObjectMapper.
      mWidevineLicenseParser = SimpleParsers.BlobParser.INSTANCE;
    }

    @Override
    public WidevineLicenseV2 parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      for (JsonToken elementName = jp.nextToken(); JsonValidator.isInsideObject(elementName); elementName = jp.nextToken()) {
        if (elementName == JsonToken.FIELD_NAME) {
          final String keyName = jp.getCurrentName();
          jp.nextToken();
          final JsonToken valueToken = jp.getCurrentToken();
          try {
            switch (keyName) {
              case "metadata":
                // The whole nested object is consumed by the metadata parser, which must leave the
                // parser on its closing brace for the loop to resume at the next key.
                builder.mMetadata = valueToken == JsonToken.VALUE_NULL ? null : mWidevineLicenseMetadataParser.parse(jp);
                break;
              case "license":
                // For {"metadata": {...}, "license": null} the license stays null, and the
                // required check below rejects the whole resource even though the metadata parsed.
                builder.mLicense = valueToken == JsonToken.VALUE_NULL ? null : mWidevineLicenseParser.parse(jp);
                break;
              default:
                jp.skipChildren();
            }
          } catch (final JsonContractException e) {
            // The failure is logged and swallowed so the remaining keys are still read. The
            // affected field keeps its prior value, which is null unless an earlier duplicate key
            // set it.
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, keyName + " failed to parse when parsing WidevineLicenseResource so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      // Both checks run after the loop, so key order in the JSON does not matter and either field
      // may come first.
      JsonParsingUtils.checkNotNull(builder.mMetadata, this, "metadata");
      JsonParsingUtils.checkNotNull(builder.mLicense, this, "license");
      return new WidevineLicenseV2(builder);
    }

    @Override
    public WidevineLicenseV2 parseInternal(final JsonNode node) throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(node, "WidevineLicenseResource");
      final Builder builder = new Builder();
      final Iterator<String> elementNames = node.fieldNames();
      while (elementNames.hasNext()) {
        final String keyName = elementNames.next();
        final JsonNode valueToken = node.get(keyName);
        try {
          switch (keyName) {
            case "metadata":
              builder.mMetadata = valueToken.isNull() ? null : mWidevineLicenseMetadataParser.parse(valueToken);
              break;
            case "license":
              // Same null handling as the streaming path: a JSON null node leaves the license
              // unset for the required check.
              builder.mLicense = valueToken.isNull() ? null : mWidevineLicenseParser.parse(valueToken);
              break;
            default:
              break;
          }
        } catch (final JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, keyName + " failed to parse when parsing WidevineLicenseResource so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      JsonParsingUtils.checkNotNull(builder.mMetadata, this, "metadata");
      JsonParsingUtils.checkNotNull(builder.mLicense, this, "license");
      return new WidevineLicenseV2(builder);
    }
  }
}

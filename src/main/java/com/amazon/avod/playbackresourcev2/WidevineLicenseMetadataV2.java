/*
 * Holds the list of Widevine key metadata entries read from a playback resources JSON object,
 * parsed either from a streaming JsonParser or from a JsonNode tree. Both parse paths fill a
 * Builder and report any field that throws JsonContractException through ServiceTypesProxy before
 * moving on. They then check that keyMetadata was set before the private constructor copies it in.
 * The constructor's Guava null check repeats that requirement, so a built instance never holds a
 * null key list.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.atvplaybackresource.widevine.WidevineKeyMetadata;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

public class WidevineLicenseMetadataV2 {
  public final ImmutableList<WidevineKeyMetadata> mKeyMetadata;

  private WidevineLicenseMetadataV2(final WidevineLicenseMetadataV2.Builder builder) {
    mKeyMetadata = Preconditions.checkNotNull(builder.mKeyMetadata, "Unexpected null field: keyMetadata");
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("keyMetadata", mKeyMetadata)
        .toString();
  }

  public static class Builder {
    public ImmutableList<WidevineKeyMetadata> mKeyMetadata;
  }

  public static class Parser extends PlaybackResourcesParserBase<WidevineLicenseMetadataV2> {
    private final ListParser<WidevineKeyMetadata> mWidevineKeyMetadataListParser;

    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper, WidevineLicenseMetadataV2.class);
      mWidevineKeyMetadataListParser = ListParser.newParser(new WidevineKeyMetadata.Parser(objectMapper));
    }

    @Override
    public WidevineLicenseMetadataV2 parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      // Each pass reads the next token, and only FIELD_NAME tokens are acted on. After a value is
      // handled the parser must sit on that value's last token, so the next nextToken reaches the
      // following field or the closing brace.
      for (JsonToken elementName = jp.nextToken(); JsonValidator.isInsideObject(elementName); elementName = jp.nextToken()) {
        if (elementName == JsonToken.FIELD_NAME) {
          final String keyName = jp.getCurrentName();
          jp.nextToken();
          final JsonToken valueToken = jp.getCurrentToken();
          try {
            switch (keyName) {
              case "keyMetadata":
                // An explicit JSON null leaves the field null, so {"keyMetadata": null} is treated
                // like a missing key by the required-field check after the loop.
                builder.mKeyMetadata = valueToken == JsonToken.VALUE_NULL ? null : mWidevineKeyMetadataListParser.parse(jp);
                break;
              default:
                // Unknown keys are skipped: for an object or array value skipChildren moves to its
                // matching end token, and for a scalar it does nothing.
                jp.skipChildren();
            }
          } catch (final JsonContractException e) {
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, keyName + " failed to parse when parsing WidevineLicenseMetadataV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      JsonParsingUtils.checkNotNull(builder.mKeyMetadata, this, "keyMetadata");
      return new WidevineLicenseMetadataV2(builder);
    }

    @Override
    public WidevineLicenseMetadataV2 parseInternal(final JsonNode node) throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(node, "WidevineLicenseMetadataV2");
      final Builder builder = new Builder();
      final Iterator<String> elementNames = node.fieldNames();
      while (elementNames.hasNext()) {
        final String keyName = elementNames.next();
        // The key comes from the node's own field names, so the value is never a Java null; a JSON
        // null arrives as a null node and is caught by isNull.
        final JsonNode valueToken = node.get(keyName);
        try {
          switch (keyName) {
            case "keyMetadata":
              builder.mKeyMetadata = valueToken.isNull() ? null : mWidevineKeyMetadataListParser.parse(valueToken);
              break;
            default:
              break;
          }
        } catch (final JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, keyName + " failed to parse when parsing WidevineLicenseMetadataV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      JsonParsingUtils.checkNotNull(builder.mKeyMetadata, this, "keyMetadata");
      return new WidevineLicenseMetadataV2(builder);
    }
  }
}

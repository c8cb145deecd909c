/*
 * Wraps the outcome of an X-Ray fragment request as two optional parts: a parsed XRayFragmentBase
 * under the "result" key and a Prsv2Error under "error". Either part can be read from a streaming
 * JsonParser or from a JsonNode tree. Both parse paths fill a Builder and pass it to a public
 * constructor that turns each null into Optional.absent(). No field is required: a failing field
 * is reported and dropped, and the object is built even when neither key is present.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.xray.XRayFragmentBase;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

public class XRayFragmentBaseV2 {
  /**
   * Absent when the result key is missing, null or failed to parse. Nothing here stops this and
   * mError from being both present or both absent.
   */
  public final Optional<XRayFragmentBase> mXRayFragmentBase;
  public final Optional<Prsv2Error> mError;

  /**
   * Does no null checks, so callers may pass a Builder with either or both fields unset.
   */
  public XRayFragmentBaseV2(final XRayFragmentBaseV2.Builder builder) {
    mXRayFragmentBase = Optional.fromNullable(builder.mXRayFragmentBase);
    mError = Optional.fromNullable(builder.mError);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("xRayFragmentBaseV2", mXRayFragmentBase)
        .add("error", mError)
        .toString();
  }

  public static class Builder {
    public XRayFragmentBase mXRayFragmentBase;
    public Prsv2Error mError;
  }

  public static class Parser extends PlaybackResourcesParserBase<XRayFragmentBaseV2> {
    private final XRayFragmentBase.Parser mXrayFragmentParser;
    private final Prsv2Error.Parser mErrorParser;

    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper, XRayFragmentBaseV2.class);
      mXrayFragmentParser = new XRayFragmentBase.Parser(objectMapper);
      mErrorParser = new Prsv2Error.Parser(objectMapper);
    }

    @Override
    public XRayFragmentBaseV2 parseInternal(final JsonParser jp) throws IOException {
      final Builder builder = new Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      for (JsonToken elementName = jp.nextToken(); JsonValidator.isInsideObject(elementName); elementName = jp.nextToken()) {
        if (elementName == JsonToken.FIELD_NAME) {
          final String keyName = jp.getCurrentName();
          jp.nextToken();
          final JsonToken valueToken = jp.getCurrentToken();
          try {
            switch (keyName) {
              case "result":
                // A null result value yields an absent Optional rather than an error, the same
                // outcome as leaving the key out.
                builder.mXRayFragmentBase = valueToken == JsonToken.VALUE_NULL ? null : mXrayFragmentParser.parse(jp);
                break;
              case "error":
                builder.mError = valueToken == JsonToken.VALUE_NULL ? null : mErrorParser.parse(jp);
                break;
              default:
                // Skips the value of any other key. For nested objects or arrays this moves past
                // the matching close token so the loop resumes at the next field.
                jp.skipChildren();
            }
          } catch (final JsonContractException e) {
            // After this report the failed part is left null and ends up absent, so a malformed
            // result next to a valid error still yields an object carrying only the error.
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, keyName + " failed to parse when parsing XRayFragmentBaseV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      // No required-field check precedes construction, so an empty object {} parses to an instance
      // with both parts absent.
      return new XRayFragmentBaseV2(builder);
    }

    @Override
    public XRayFragmentBaseV2 parseInternal(final JsonNode node) throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(node, "XRayFragmentBaseV2");
      final Builder builder = new Builder();
      final Iterator<String> elementNames = node.fieldNames();
      while (elementNames.hasNext()) {
        final String keyName = elementNames.next();
        final JsonNode valueToken = node.get(keyName);
        try {
          switch (keyName) {
            case "result":
              builder.mXRayFragmentBase = valueToken.isNull() ? null : mXrayFragmentParser.parse(valueToken);
              break;
            case "error":
              builder.mError = valueToken.isNull() ? null : mErrorParser.parse(valueToken);
              break;
            default:
              break;
          }
        } catch (final JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, keyName + " failed to parse when parsing XRayFragmentBaseV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      return new XRayFragmentBaseV2(builder);
    }
  }
}

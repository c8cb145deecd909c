/*
 * Holds one required DRM type as a value object and reads it from JSON through either a streaming
 * JsonParser or a JsonNode tree. Both parse paths run inside a begin/end trace pair and fill a
 * mutable Builder field by field. Each reports a field's JsonContractException and goes on, then
 * checks after the loop that type was set. Only then is the immutable object built from the
 * Builder.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.atv.playbackauthority.service.DrmType;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This outlines the DrmCapability of the device.
 */
public class DrmCapability {

  //NAME MUST MATCH SERVICE//
  // Service Field [ type ], Model Field [ type ]  --  [value(s)]
  public final DrmType type;

  /**
   * Guava's checkNotNull throws NullPointerException with the given message, so no instance can
   * exist with a null type.
   */
  private DrmCapability(Builder builder) {
    this.type = Preconditions.checkNotNull(builder.type,
        "Unexpected null field: type");
  }

  /**
   * Equality compares only type, the one field, matching hashCode below.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof DrmCapability)) {
      return false;
    }
    DrmCapability cm = (DrmCapability) obj;
    return Objects.equal(type, cm.type);
  }

  @Override
  public int hashCode() {
    // Hashes a one-element array over type, so equal objects hash alike.
    return Arrays.hashCode(new Object[] { type});
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    toStringHelper.add("type", type);

    return toStringHelper.toString();
  }

  public static class Parser extends JacksonJsonParserBase<DrmCapability> {
    /**
     * Turns a JSON value into a DrmType constant; one instance is shared by both parse paths.
     */
    private final EnumParser<DrmType> mDrmTypeParser = new EnumParser<DrmType>(DrmType.class);

    public Parser(final ObjectMapper mapper) {
      super(mapper);
    }

    @Override
    public DrmCapability parse(final JsonParser jsonParser) throws IOException,
        JsonParseException, JsonContractException {

      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The trace is ended in finally, so it closes even when parsing throws.
      final Object traceCookie = proxy.beginTrace("DrmCapability:Parse");
      try {
        return parseInternal(jsonParser);
      } finally {
        proxy.endTrace(traceCookie);
      }
    }

    @Override
    public DrmCapability parse(final JsonNode jsonNode) throws IOException, JsonContractException {

      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object traceCookie = proxy.beginTrace("DrmCapability:ParseTree");
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(traceCookie);
      }
    }

    private DrmCapability parseInternal(JsonParser jsonParser) throws IOException,
        JsonParseException, JsonContractException {

      final DrmCapability.Builder builder = new DrmCapability.Builder();
      // The parser must already sit on this object's START_OBJECT; the loop then reads up to the
      // matching END_OBJECT.
      JsonValidator.checkEqual(JsonToken.START_OBJECT,
          jsonParser.getCurrentToken(), jsonParser);

      // Keep iterating until the un-nested END_OBJECT token is reached.
      for (JsonToken token = jsonParser.nextToken();
           JsonValidator.isInsideObject(token);
           token = jsonParser.nextToken()) {

        // Tokens other than field names, such as the closing token left after skipChildren, are
        // passed over.
        if (token != JsonToken.FIELD_NAME) {
          continue; // This is not the field name we expected, so ignore it.
        }

        // The name is read before advancing, because nextToken moves the current token onto the
        // value.
        final String fieldName = jsonParser.getCurrentName();

        // Move to the field value, which can be a JSON object.
        jsonParser.nextToken();
        final JsonToken fieldValueToken = jsonParser.getCurrentToken();
        try {
          switch (fieldName) {

            case "type":
              // An explicit JSON null leaves type null instead of reaching the enum parser; the
              // required check after the loop then handles it.
              builder.type = (fieldValueToken == JsonToken.VALUE_NULL) ?
                  null :
                  this.mDrmTypeParser.parse(jsonParser);
              break;

            // Skipping the children of an unknown field's object or array keeps its inner field
            // names from being read as this object's fields.
            default:
              // Unexpected field name encountered.
              jsonParser.skipChildren();
          }
        } catch (JsonContractException e) {
          // A failed field is reported and parsing continues. For example, {"type":"BOGUS"} logs
          // here, leaves type null, and the check below then applies.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
              fieldName + " failed to parse when parsing DrmCapability so we may drop this from the"
                  + " response (if field was required). Will try to continue parsing.");
        }
      }

      // The check runs after the loop, so if "type" appears twice, the last value parsed wins.
      JsonParsingUtils.checkNotNull(builder.type, this, "type");

      return new DrmCapability(builder);
    }

    private DrmCapability parseInternal(JsonNode json) throws IOException, JsonContractException {

      JsonParsingUtils.throwIfNotObject(json, "DrmCapability");
      DrmCapability.Builder builder = new Builder();
      Iterator<String> fieldNames = json.fieldNames();

      // Tree fields are read by name, so unknown nested values need no skipping here.
      while (fieldNames.hasNext()) {
        String fieldName = fieldNames.next();
        JsonNode jsonValue = json.get(fieldName);

        try {
          switch (fieldName) {

            case "type":
              builder.type = (jsonValue.isNull()) ? null : mDrmTypeParser.parse(jsonValue);
              break;

            // Unknown fields are ignored.
            default:
              // Unexpected field name encountered.
          }
        } catch (JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
              fieldName + " failed to parse when parsing DrmCapability so we may drop this"
                  + " from the response (if field was required). Will try to continue parsing.");
        }
      }

      // Same required-type check as the streaming path.
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      return new DrmCapability(builder);
    }
  }

  /**
   * Builder class for DrmCapability.
   */
  public static class Builder {
    /**
     * Mandatory.
     * <h6>Product Behavior</h6>
     * <ul>
     *   <li>Type of supported DRM</li>
     * </ul>
     */
    public DrmType type;
  }
}

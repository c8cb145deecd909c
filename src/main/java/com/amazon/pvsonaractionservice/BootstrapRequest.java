/*
 * Models a bootstrap request made of three required strings (player type, device type id and SDK
 * version) and reads it from JSON. Its Parser accepts either a streaming JsonParser or a parsed
 * JsonNode tree. Both paths fill a Builder field by field, log and skip a field that breaks its
 * contract, ignore unknown keys, then check the three fields and call build(). Each parse runs
 * inside a ServiceTypesProxy trace, and the constructor refuses any null field.
 */
package com.amazon.pvsonaractionservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * All three fields are required strings, so a constructed BootstrapRequest never holds a null.
 */
public class BootstrapRequest {
  public final String playerType;
  public final String deviceTypeId;
  public final String sdkVersion;

  public BootstrapRequest(final Builder builder) {
    // Preconditions.checkNotNull throws a NullPointerException carrying this message, so building
    // from an incomplete Builder fails at once, one field at a time in declaration order.
    this.playerType = Preconditions.checkNotNull(builder.playerType, "Unexpected null field: playerType");
    this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
    this.sdkVersion = Preconditions.checkNotNull(builder.sdkVersion, "Unexpected null field: sdkVersion");
  }

  @Override
  public boolean equals(final Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof BootstrapRequest)) {
      return false;
    }
    final BootstrapRequest r = (BootstrapRequest) other;
    // Compares all three strings with null-tolerant Objects.equal; two requests are equal only
    // when every field matches.
    return Objects.equal(this.playerType, r.playerType)
        && Objects.equal(this.deviceTypeId, r.deviceTypeId)
        && Objects.equal(this.sdkVersion, r.sdkVersion);
  }

  @Override
  public int hashCode() {
    // Hashes the same three strings that equals compares, keeping equal requests on equal hash
    // codes.
    return Arrays.hashCode(new Object[] {this.playerType, this.deviceTypeId, this.sdkVersion});
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("playerType", this.playerType);
    helper.add("deviceTypeId", this.deviceTypeId);
    helper.add("sdkVersion", this.sdkVersion);
    return helper.toString();
  }

  /**
   * Mutable holder that both parser paths fill; build() hands it to the constructor, which
   * enforces that no field is null.
   */
  public static class Builder {
    // Player technology the client implements
    public String playerType;
    // Id of the device type
    public String deviceTypeId;
    // Version of the player sdk used on the device
    public String sdkVersion;

    public BootstrapRequest build() {
      return new BootstrapRequest(this);
    }
  }

  public static class Parser extends JacksonJsonParserBase<BootstrapRequest> {
    /**
     * One shared StringParser instance serves all three fields and every parse call.
     */
    private final SimpleParsers.StringParser mStringParser;

    public Parser(final ObjectMapper mapper) {
      super(mapper);
      this.mStringParser = SimpleParsers.StringParser.INSTANCE;
    }

    private BootstrapRequest parseInternal(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();

      // The stream must already sit on the object's opening brace; the loop then reads tokens
      // until JsonValidator reports it has left the object.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      JsonToken innerToken;
      while (JsonValidator.isInsideObject(innerToken = parser.nextToken())) {
        if (innerToken != JsonToken.FIELD_NAME) {
          continue;
        }
        final String currentName = parser.getCurrentName();
        parser.nextToken();
        final JsonToken current = parser.getCurrentToken();
        try {
          switch (currentName) {
            case "playerType":
              // An explicit JSON null stores null here without error; the required-field checks
              // after the loop catch it.
              builder.playerType = current == JsonToken.VALUE_NULL
                      ? null
                      : this.mStringParser.parse(parser);
              break;
            case "deviceTypeId":
              builder.deviceTypeId = current == JsonToken.VALUE_NULL
                      ? null
                      : this.mStringParser.parse(parser);
              break;
            case "sdkVersion":
              builder.sdkVersion = current == JsonToken.VALUE_NULL
                      ? null
                      : this.mStringParser.parse(parser);
              break;
            default:
              // Skips the value of an unknown key, including any nested object or array, so the
              // loop resumes at the next field name.
              parser.skipChildren();
              break;
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                  ex,
                  currentName
                      + " failed to parse when parsing BootstrapRequest so we may drop"
                      + " this from the response (if field was required). Will try to continue"
                      + " parsing.");
        }
      }

      // For {"playerType":"web","deviceTypeId":null,"sdkVersion":"1"}, the loop leaves
      // deviceTypeId null, and it is checked here before build(), whose constructor would also
      // reject it.
      JsonParsingUtils.checkNotNull(builder.playerType, this, "playerType");
      JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
      JsonParsingUtils.checkNotNull(builder.sdkVersion, this, "sdkVersion");

      return builder.build();
    }

    @Override
    public BootstrapRequest parse(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The trace is closed in finally, so it ends on both normal return and exception.
      final Object trace = serviceTypesProxy.beginTrace("BootstrapRequest:Parse");
      try {
        return this.parseInternal(parser);
      } finally {
        serviceTypesProxy.endTrace(trace);
      }
    }

    /**
     * Tree variant that iterates the node's own field names, so unknown keys are simply not
     * matched and need no skipping.
     */
    private BootstrapRequest parseInternal(final JsonNode parser)
        throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(parser, "BootstrapRequest");
      final Builder builder = new Builder();

      final Iterator<String> it = parser.fieldNames();
      while (it.hasNext()) {
        final String name = it.next();
        final JsonNode fieldValue = parser.get(name);
        try {
          switch (name) {
            case "playerType":
              // Null handling matches the streaming path: a JSON null stores null and is left for
              // the checks after the loop.
              builder.playerType = !fieldValue.isNull() ? this.mStringParser.parse(fieldValue) : null;
              break;
            case "deviceTypeId":
              builder.deviceTypeId = !fieldValue.isNull() ? this.mStringParser.parse(fieldValue) : null;
              break;
            case "sdkVersion":
              builder.sdkVersion = !fieldValue.isNull()
                      ? this.mStringParser.parse(fieldValue)
                      : null;
              break;
            default:
              break;
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                  ex,
                  name
                      + " failed to parse when parsing BootstrapRequest so we may drop"
                      + " this from the response (if field was required). Will try to continue"
                      + " parsing.");
        }
      }

      JsonParsingUtils.checkNotNull(builder.playerType, this, "playerType");
      JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
      JsonParsingUtils.checkNotNull(builder.sdkVersion, this, "sdkVersion");

      return builder.build();
    }

    @Override
    public BootstrapRequest parse(final JsonNode parser) throws IOException, JsonContractException {
      final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The ParseTree trace name separates this path from the streaming Parse trace.
      final Object trace = serviceTypesProxy.beginTrace("BootstrapRequest:ParseTree");
      try {
        return this.parseInternal(parser);
      } finally {
        serviceTypesProxy.endTrace(trace);
      }
    }
  }
}

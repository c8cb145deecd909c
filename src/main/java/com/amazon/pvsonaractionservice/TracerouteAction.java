/*
 * Holds one set of traceroute settings (target host, IP version preference, protocol, retry count,
 * hop limit and two timeouts) and builds it from JSON. The nested Parser fills a mutable Builder
 * from either a Jackson token stream or an already parsed JsonNode tree, and the private
 * constructor copies the Builder into final fields while rejecting null reference fields. Both
 * public parse methods open a trace through ServiceTypesProxy and close it when parsing ends. A
 * field whose value fails its contract is reported to the proxy and skipped, so parsing carries on
 * with the next key.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class TracerouteAction {

  /**
   * The constructor guarantees that id, actionType, host, ipVersionPreference and protocol are
   * non-null. The four numeric fields get no range check here, so a zero or negative timeout,
   * retry count or hop limit passes through unchanged.
   */
  public final String id;
  public final actionType actionType;
  public final int retries;
  public final String host;
  public final tracerouteIpVersions ipVersionPreference;
  public final tracerouteProtocols protocol;
  public final long globalTimeoutMs;
  public final int maximumHop;
  public final long hopTimeoutMs;

  /**
   * Reads each Builder field once, so later changes to the Builder do not reach this object.
   * Guava's checkNotNull throws NullPointerException with the given message for the first null it
   * meets in this order, so a missing id is reported before a missing host.
   */
  private TracerouteAction(Builder builder) {
    id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    actionType = Preconditions.checkNotNull(builder.actionType, "Unexpected null field: actionType");
    retries = builder.retries;
    host = Preconditions.checkNotNull(builder.host, "Unexpected null field: host");
    ipVersionPreference = Preconditions.checkNotNull(builder.ipVersionPreference, "Unexpected null field: ipVersionPreference");
    protocol = Preconditions.checkNotNull(builder.protocol, "Unexpected null field: protocol");
    globalTimeoutMs = builder.globalTimeoutMs;
    maximumHop = builder.maximumHop;
    hopTimeoutMs = builder.hopTimeoutMs;
  }

  
  /**
   * Compares all nine fields. Objects.equal boxes the primitives and compares them by value, so
   * two actions parsed from the same JSON are equal.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TracerouteAction)) {
      return false;
    }
    final TracerouteAction that = (TracerouteAction)o;
    return Objects.equal(this.id,that.id)&&
      Objects.equal(this.actionType,that.actionType)&&
      Objects.equal(this.retries,that.retries)&&
      Objects.equal(this.host,that.host)&&
      Objects.equal(this.ipVersionPreference,that.ipVersionPreference)&&
      Objects.equal(this.protocol,that.protocol)&&
      Objects.equal(this.globalTimeoutMs,that.globalTimeoutMs)&&
      Objects.equal(this.maximumHop,that.maximumHop)&&
      Objects.equal(this.hopTimeoutMs,that.hopTimeoutMs);
  }

  /**
   * Hashes the same nine fields that equals compares, which keeps equal objects on equal hash
   * codes.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {
      id,actionType,retries,host,ipVersionPreference,protocol,globalTimeoutMs,maximumHop,hopTimeoutMs
    });
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    toStringHelper.add("id", id);
    toStringHelper.add("actionType", actionType);
    toStringHelper.add("retries", retries);
    toStringHelper.add("host", host);
    toStringHelper.add("ipVersionPreference", ipVersionPreference);
    toStringHelper.add("protocol", protocol);
    toStringHelper.add("globalTimeoutMs", globalTimeoutMs);
    toStringHelper.add("maximumHop", maximumHop);
    toStringHelper.add("hopTimeoutMs", hopTimeoutMs);
    return toStringHelper.toString();
  }

  /**
   * The enum parsers are created per Parser instance, while the string parser is the shared
   * INSTANCE.
   */
  public static class Parser extends JacksonJsonParserBase<TracerouteAction> {
    private final EnumParser<tracerouteProtocols> mtracerouteProtocolsParser = new EnumParser<>(tracerouteProtocols.class);
    private final EnumParser<tracerouteIpVersions> mtracerouteIpVersionsParser = new EnumParser<>(tracerouteIpVersions.class);
    private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
    private final EnumParser<actionType> mactionTypeParser = new EnumParser<>(actionType.class);

    /**
     * Initializes this parser with a specific object mapper.
     * @param mapper : The object mapper.
     */
    public Parser(final ObjectMapper mapper) {
      super(mapper);
    }

    /**
     * Walks the object's keys in the node's own order and dispatches on the exact, case-sensitive
     * key name. Unknown keys reach the default branch and are ignored, because a tree needs no
     * skipping.
     */
    private TracerouteAction parseInternal(final JsonNode jsonNode)
      throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(jsonNode, "TracerouteAction");

      final Builder builder = new Builder();
      for(final Iterator<String> it = jsonNode.fieldNames(); it.hasNext();) {
        final String fieldName = it.next();
        final JsonNode fieldValue = jsonNode.get(fieldName);
        // Each field is parsed in its own try, so a JsonContractException for one key is logged
        // and the loop moves on to the next key instead of aborting the whole object.
        try {
          switch (fieldName) {
            case "id":
            // An explicit JSON null leaves the reference field null, exactly as if the key were
            // absent, so the checks after the loop treat both cases alike.
            builder.id = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
            break;
          case "actionType":
            builder.actionType = fieldValue.isNull() ? null : mactionTypeParser.parse(fieldValue);
            break;
          case "retries":
            // A primitive cannot hold null, so a JSON null is turned into a contract exception. It
            // is caught below and logged, and the builder keeps its default. For example,
            // {"retries": null} leaves retries at 0.
            if (fieldValue.isNull()) {
              throw new JsonContractException("primitive field retries can't be null");
            }
            builder.retries = SimpleParsers.parsePrimitiveInt(fieldValue);
            break;
          case "host":
            builder.host = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
            break;
          case "ipVersionPreference":
            builder.ipVersionPreference = fieldValue.isNull() ? null : mtracerouteIpVersionsParser.parse(fieldValue);
            break;
          case "protocol":
            builder.protocol = fieldValue.isNull() ? null : mtracerouteProtocolsParser.parse(fieldValue);
            break;
          case "globalTimeoutMs":
            if (fieldValue.isNull()) {
              throw new JsonContractException("primitive field globalTimeoutMs can't be null");
            }
            builder.globalTimeoutMs = SimpleParsers.parsePrimitiveLong(fieldValue);
            break;
          case "maximumHop":
            if (fieldValue.isNull()) {
              throw new JsonContractException("primitive field maximumHop can't be null");
            }
            builder.maximumHop = SimpleParsers.parsePrimitiveInt(fieldValue);
            break;
          case "hopTimeoutMs":
            if (fieldValue.isNull()) {
              throw new JsonContractException("primitive field hopTimeoutMs can't be null");
            }
            builder.hopTimeoutMs = SimpleParsers.parsePrimitiveLong(fieldValue);
            break;
          default: break;
          }
        } catch (final JsonContractException e) {
             // After logging, the field stays at whatever the builder held before, which is null
             // or 0 unless an earlier key of the same name set it.
             ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TracerouteAction" +
               " so we may drop this from the response (if field was required). Will try to continue parsing.");
        }

      }
      // These checks run only after every key has been read, so an absent field is noticed once
      // the whole object has been consumed. Primitive fields arrive here boxed and, when absent,
      // carry the Builder's 0.
      JsonParsingUtils.checkNotNull(builder.id, this, "id");
      JsonParsingUtils.checkNotNull(builder.actionType, this, "actionType");
      JsonParsingUtils.checkNotNull(builder.retries, this, "retries");
      JsonParsingUtils.checkNotNull(builder.host, this, "host");
      JsonParsingUtils.checkNotNull(builder.ipVersionPreference, this, "ipVersionPreference");
      JsonParsingUtils.checkNotNull(builder.protocol, this, "protocol");
      JsonParsingUtils.checkNotNull(builder.globalTimeoutMs, this, "globalTimeoutMs");
      JsonParsingUtils.checkNotNull(builder.maximumHop, this, "maximumHop");
      JsonParsingUtils.checkNotNull(builder.hopTimeoutMs, this, "hopTimeoutMs");
      return new TracerouteAction(builder);
    }

    /**
     * Opens a trace for the streaming path. The finally block closes it even when parsing throws,
     * so each beginTrace is paired with an endTrace.
     */
    @Override
    public TracerouteAction parse(final JsonParser p)
      throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object ctx = proxy.beginTrace("TracerouteAction:Parse");
      try {
        return parseInternal(p);
      } finally {
        proxy.endTrace(ctx);
      }
    }

    /**
     * Same tracing as the streaming overload, under a separate trace name for the tree path.
     */
    @Override
    public TracerouteAction parse(final JsonNode jsonNode)
        throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object ctx = proxy.beginTrace("TracerouteAction:ParseTree");
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(ctx);
      }
    }

    /**
     * The parser must be positioned on the object's START_OBJECT token when this is called. The
     * loop then consumes tokens up to the object's end.
     */
    private TracerouteAction parseInternal(final JsonParser p)
        throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
      // Advances one token at a time while still inside this object. Tokens other than field names
      // are passed over here.
      while (JsonValidator.isInsideObject(p.nextToken())) {
        final JsonToken token = p.getCurrentToken();
        if (token != JsonToken.FIELD_NAME) {
          continue;
        }
        final String fieldName = p.getCurrentName();
        // Moves onto the value, so fieldToken describes the value and each parser below starts on
        // its first token.
        p.nextToken();
        final JsonToken fieldToken = p.getCurrentToken();
        try {
          // If a key appears twice in the stream, the later value overwrites the earlier one in
          // the builder.
          switch (fieldName) {
            case "id":
            builder.id = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
            break;
          case "actionType":
            builder.actionType = fieldToken == JsonToken.VALUE_NULL ? null : mactionTypeParser.parse(p);
            break;
          case "retries":
            if (fieldToken == JsonToken.VALUE_NULL) {
              throw new JsonContractException("primitive field retries can't be null");
            }
            builder.retries = SimpleParsers.parsePrimitiveInt(p);
            break;
          case "host":
            builder.host = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
            break;
          case "ipVersionPreference":
            builder.ipVersionPreference = fieldToken == JsonToken.VALUE_NULL ? null : mtracerouteIpVersionsParser.parse(p);
            break;
          case "protocol":
            builder.protocol = fieldToken == JsonToken.VALUE_NULL ? null : mtracerouteProtocolsParser.parse(p);
            break;
          case "globalTimeoutMs":
            if (fieldToken == JsonToken.VALUE_NULL) {
              throw new JsonContractException("primitive field globalTimeoutMs can't be null");
            }
            builder.globalTimeoutMs = SimpleParsers.parsePrimitiveLong(p);
            break;
          case "maximumHop":
            if (fieldToken == JsonToken.VALUE_NULL) {
              throw new JsonContractException("primitive field maximumHop can't be null");
            }
            builder.maximumHop = SimpleParsers.parsePrimitiveInt(p);
            break;
          case "hopTimeoutMs":
            if (fieldToken == JsonToken.VALUE_NULL) {
              throw new JsonContractException("primitive field hopTimeoutMs can't be null");
            }
            builder.hopTimeoutMs = SimpleParsers.parsePrimitiveLong(p);
            break;
          // Consumes a whole nested object or array under an unknown key. Without this, its inner
          // FIELD_NAME tokens would be read as fields of this object. For a scalar value it does
          // nothing, and the next nextToken moves past it.
          default: p.skipChildren();
            break;
          }
        } catch (final JsonContractException e) {
             ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TracerouteAction" +
               " so we may drop this from the response (if field was required). Will try to continue parsing.");
        }

      }
      JsonParsingUtils.checkNotNull(builder.id, this, "id");
      JsonParsingUtils.checkNotNull(builder.actionType, this, "actionType");
      JsonParsingUtils.checkNotNull(builder.retries, this, "retries");
      JsonParsingUtils.checkNotNull(builder.host, this, "host");
      JsonParsingUtils.checkNotNull(builder.ipVersionPreference, this, "ipVersionPreference");
      JsonParsingUtils.checkNotNull(builder.protocol, this, "protocol");
      JsonParsingUtils.checkNotNull(builder.globalTimeoutMs, this, "globalTimeoutMs");
      JsonParsingUtils.checkNotNull(builder.maximumHop, this, "maximumHop");
      JsonParsingUtils.checkNotNull(builder.hopTimeoutMs, this, "hopTimeoutMs");
      return new TracerouteAction(builder);
    }
  }
  
  /**
   * A mutable holder filled by the parsers. Reference fields start null and numeric fields start
   * at 0, which is what an absent key leaves in place.
   */
  public static class Builder {

    public String id;
    public actionType actionType;
    public int retries;
    public String host;
    public tracerouteIpVersions ipVersionPreference;
    public tracerouteProtocols protocol;
    public long globalTimeoutMs;
    public int maximumHop;
    public long hopTimeoutMs;
}
}

/*
 * Holds an immutable description of one HTTP action (id, method, timeout, URL, optional CDN name
 * and payload, response size limit, action type and whether to include the response body) and
 * reads it from JSON. Either parse method of Parser walks the JSON object field by field into a
 * mutable Builder. A field whose value breaks the contract is logged and skipped. The required
 * fields are then checked and build() is called, whose private constructor rejects null required
 * references and wraps the two optional strings. Both parse paths run inside a trace span opened
 * and closed on the ServiceTypesProxy singleton.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * HttpAction represents the contract of the action that is to be executed on the
 * device.
 */
public class HttpAction {
  /**
   * The id of the action.
   */
  public final String id;

  /**
   * The type of the request method.
   */
  public final httpMethods method;

  /**
   * The time out value, in milliseconds, for execution of the http action.
   */
  public final int timeoutMs;

  /**
   * The CDN name.
   */
  public final Optional<String> cdnName;

  /**
   * The URL endpoint.
   */
  public final String url;

  /**
   * The maximum limit on response body size, in KB.
   */
  public final long responseBodyLimitKB;

  /**
   * The payload that is to be sent as the request's body.
   */
  public final Optional<String> payload;

  /**
   * The action type.
   */
  public final actionType actionType;

  /**
   * Indicates if the response body should be sent in the report.
   */
  public final Boolean includeResponseBody;

  /**
   * Throws NullPointerException with the given message if any of id, method, url, actionType or
   * includeResponseBody is null, so a built HttpAction never holds null in those fields. timeoutMs
   * and responseBodyLimitKB are primitives copied as they are, so an unset builder gives 0 for
   * each. A null cdnName or payload becomes Optional.absent() rather than null.
   */
  private HttpAction(final Builder builder) {
    this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    this.method = Preconditions.checkNotNull(builder.method, "Unexpected null field: method");
    this.timeoutMs = builder.timeoutMs;
    this.cdnName = Optional.fromNullable(builder.cdnName);
    this.url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
    this.responseBodyLimitKB = builder.responseBodyLimitKB;
    this.payload = Optional.fromNullable(builder.payload);
    this.actionType = Preconditions.checkNotNull(builder.actionType, "Unexpected null field: actionType");
    this.includeResponseBody = Preconditions.checkNotNull(builder.includeResponseBody, "Unexpected null field: includeResponseBody");
  }

  /**
   * Compares all nine fields. The two primitives are boxed for Objects.equal, and the Optional
   * fields compare by their contents, so two actions that both lack a payload match on that field.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof HttpAction)) {
      return false;
    }
    HttpAction other = (HttpAction) o;
    return Objects.equal(id, other.id)
        && Objects.equal(method, other.method)
        && Objects.equal(timeoutMs, other.timeoutMs)
        && Objects.equal(cdnName, other.cdnName)
        && Objects.equal(url, other.url)
        && Objects.equal(responseBodyLimitKB, other.responseBodyLimitKB)
        && Objects.equal(payload, other.payload)
        && Objects.equal(actionType, other.actionType)
        && Objects.equal(includeResponseBody, other.includeResponseBody);
  }

  /**
   * Hashes exactly the fields that equals compares, so equal actions always share a hash code.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{id, method, timeoutMs, cdnName, url,
        responseBodyLimitKB, payload, actionType, includeResponseBody});
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("method", method)
        .add("timeoutMs", timeoutMs)
        .add("cdnName", cdnName)
        .add("url", url)
        .add("responseBodyLimitKB", responseBodyLimitKB)
        .add("payload", payload)
        .add("actionType", actionType)
        .add("includeResponseBody", includeResponseBody)
        .toString();
  }

  /**
   * Mutable holder with public fields that the parser or a caller fills in any order. Nothing is
   * checked until build(), which throws if a required reference field is still null.
   */
  public static class Builder {
    /**
     * The unique HTTP action id for an action.
     */
    public String id;

    /**
     * The HTTP method type.
     */
    public httpMethods method;

    /**
     * The request time out in milliseconds.
     */
    public int timeoutMs;

    /**
     * The CDN name.
     */
    public String cdnName;

    /**
     * The URL endpoint.
     */
    public String url;

    /**
     * The maximum limit on response body size, in KB.
     */
    public long responseBodyLimitKB;

    /**
     * The payload that is to be sent as the request's body.
     */
    public String payload;

    /**
     * The action type.
     */
    public actionType actionType;

    /**
     * Indicates if the response body should be sent in the report.
     */
    public Boolean includeResponseBody;

    public HttpAction build() {
      return new HttpAction(this);
    }
  }

  /**
   * Reads HttpAction from either a streaming JsonParser or a JsonNode tree under the same field
   * rules. The per-field parsers are created once per Parser instance and reused across calls.
   */
  public static class Parser extends JacksonJsonParserBase<HttpAction> {
    private final EnumParser<httpMethods> mhttpMethodsParser = new EnumParser<>(httpMethods.class);
    private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
    private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
    private final EnumParser<actionType> mactionTypeParser = new EnumParser<>(actionType.class);

    public Parser(final ObjectMapper mapper) {
      super(mapper);
    }

    /**
     * Opens a trace span tagged HttpAction:Parse and closes it in finally, so the span ends even
     * when parseInternal throws.
     */
    @Override
    public HttpAction parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object tag = proxy.beginTrace("HttpAction:Parse");
      try {
        return parseInternal(jp);
      } finally {
        proxy.endTrace(tag);
      }
    }

    /**
     * Requires jp to sit on the START_OBJECT token of the action. Each pass moves to the next
     * token, and only FIELD_NAME tokens start work. The loop stops once
     * JsonValidator.isInsideObject rejects the token that ends the object. A repeated field name
     * is assigned again, so its last value wins.
     */
    private HttpAction parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      while (JsonValidator.isInsideObject(jp.nextToken())) {
        if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
          final String fieldName = jp.getCurrentName();
          // Steps from the field name onto its value, so the null test below and each value parser
          // see the value itself.
          jp.nextToken();
            final JsonToken token = jp.getCurrentToken();
            try {
              switch (fieldName) {
                case "id":
                  builder.id = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                  break;
                case "method":
                  builder.method = token == JsonToken.VALUE_NULL ? null : mhttpMethodsParser.parse(jp);
                  break;
                case "timeoutMs":
                  // A JSON null for this int field raises a JsonContractException. The catch below
                  // logs it and the loop goes on with timeoutMs left at 0. For example,
                  // {"timeoutMs": null, ...} still builds an action with timeoutMs 0 if the
                  // required reference fields are present.
                  if (token == JsonToken.VALUE_NULL) {
                    throw new JsonContractException("primitive field timeoutMs can't be null");
                  }
                  builder.timeoutMs = SimpleParsers.parsePrimitiveInt(jp);
                  break;
                case "cdnName":
                  builder.cdnName = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                  break;
                case "url":
                  builder.url = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                  break;
                case "responseBodyLimitKB":
                  // Same rule as timeoutMs: a null here is logged and responseBodyLimitKB stays 0.
                  // This field is not among the required checks after the loop, so omitting it
                  // also gives 0.
                  if (token == JsonToken.VALUE_NULL) {
                    throw new JsonContractException("primitive field responseBodyLimitKB can't be null");
                  }
                  builder.responseBodyLimitKB = SimpleParsers.parsePrimitiveLong(jp);
                  break;
                case "payload":
                  builder.payload = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                  break;
                case "actionType":
                  builder.actionType = token == JsonToken.VALUE_NULL ? null : mactionTypeParser.parse(jp);
                  break;
                case "includeResponseBody":
                  builder.includeResponseBody = token == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(jp);
                  break;
                // skipChildren passes over an unknown nested object or array in full and leaves a
                // scalar value alone, so the next nextToken lands on this object's next field.
                default:
                  jp.skipChildren();
              }
            } catch (JsonContractException e) {
              ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing HttpAction so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
        }
      }
      // After the whole object is read, each required field goes to JsonParsingUtils.checkNotNull
      // with this parser and its name. A required field that failed to parse or never appeared
      // therefore meets this check before build(). cdnName, payload and responseBodyLimitKB are
      // not checked and may be absent.
      JsonParsingUtils.checkNotNull(builder.id, this, "id");
      JsonParsingUtils.checkNotNull(builder.method, this, "method");
      JsonParsingUtils.checkNotNull(builder.timeoutMs, this, "timeoutMs");
      JsonParsingUtils.checkNotNull(builder.url, this, "url");
      JsonParsingUtils.checkNotNull(builder.actionType, this, "actionType");
      JsonParsingUtils.checkNotNull(builder.includeResponseBody, this, "includeResponseBody");
      return builder.build();
    }

    /**
     * Tree form of parse, traced under HttpAction:ParseTree so the two input paths stay distinct.
     * The span closes in finally.
     */
    @Override
    public HttpAction parse(final JsonNode node) throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object tag = proxy.beginTrace("HttpAction:ParseTree");
      try {
        return parseInternal(node);
      } finally {
        proxy.endTrace(tag);
      }
    }

    /**
     * Rejects a node that is not a JSON object via throwIfNotObject, then visits the node's field
     * names in the order the tree yields them. The switch and the null rules match the streaming
     * parser. Unknown names fall into the empty default, because a tree node needs no skipping.
     */
    private HttpAction parseInternal(final JsonNode node) throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(node, "HttpAction");
      final Builder builder = new Builder();
      for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
        final String fieldName = it.next();
        final JsonNode jsonObject = node.get(fieldName);
          try {
              switch (fieldName) {
                case "id":
                  builder.id = jsonObject.isNull() ? null : mStringParser.parse(jsonObject);
                  break;
                case "method":
                  builder.method = jsonObject.isNull() ? null : mhttpMethodsParser.parse(jsonObject);
                  break;
                case "timeoutMs":
                  if (jsonObject.isNull()) {
                    throw new JsonContractException("primitive field timeoutMs can't be null");
                  }
                  builder.timeoutMs = SimpleParsers.parsePrimitiveInt(jsonObject);
                  break;
                case "cdnName":
                  builder.cdnName = jsonObject.isNull() ? null : mStringParser.parse(jsonObject);
                  break;
                case "url":
                  builder.url = jsonObject.isNull() ? null : mStringParser.parse(jsonObject);
                  break;
                case "responseBodyLimitKB":
                  if (jsonObject.isNull()) {
                    throw new JsonContractException("primitive field responseBodyLimitKB can't be null");
                  }
                  builder.responseBodyLimitKB = SimpleParsers.parsePrimitiveLong(jsonObject);
                  break;
                case "payload":
                  builder.payload = jsonObject.isNull() ? null : mStringParser.parse(jsonObject);
                  break;
                case "actionType":
                  builder.actionType = jsonObject.isNull() ? null : mactionTypeParser.parse(jsonObject);
                  break;
                case "includeResponseBody":
                  builder.includeResponseBody = jsonObject.isNull() ? null : mBooleanParser.parse(jsonObject);
                  break;
                default:
              }
          } catch (JsonContractException e) {
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing HttpAction so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
      }
      JsonParsingUtils.checkNotNull(builder.id, this, "id");
      JsonParsingUtils.checkNotNull(builder.method, this, "method");
      JsonParsingUtils.checkNotNull(builder.timeoutMs, this, "timeoutMs");
      JsonParsingUtils.checkNotNull(builder.url, this, "url");
      JsonParsingUtils.checkNotNull(builder.actionType, this, "actionType");
      JsonParsingUtils.checkNotNull(builder.includeResponseBody, this, "includeResponseBody");
      return builder.build();
    }

  }
}

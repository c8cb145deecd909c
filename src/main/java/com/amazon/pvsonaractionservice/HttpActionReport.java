/*
 * Holds an immutable report of one executed HTTP action (method, timeout, nested HttpResult, id
 * and URL) and converts it to and from JSON. Generator writes every field in a fixed order and
 * hands the nested result to HttpResult.Generator. Parser reads the fields in any order from a
 * streaming JsonParser or a JsonNode tree, with the nested result going to an HttpResult.Parser
 * built on the same ObjectMapper. Parsing fills a Builder, logs and skips fields that break the
 * contract, checks the required fields and calls build(), whose constructor rejects null
 * references.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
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
 * HttpActionReport contains information collected during the course of
 * executing an action contained in an HttpAction.
 */
public class HttpActionReport {
  /**
   * The HTTP method type.
   */
  public final httpMethods method;

  /**
   * The request time out in milliseconds.
   */
  public final int timeoutMs;

  /**
   * A sub-element that details the result of the HTTP action.
   */
  public final HttpResult httpResult;

  /**
   * The id of the reported action.
   */
  public final String id;

  /**
   * The URL endpoint of the reported action.
   */
  public final String url;

  /**
   * Throws NullPointerException if method, httpResult, id or url is null. timeoutMs is a primitive
   * copied as is, and is 0 if never set. Because every reference field is non-null here, Generator
   * writes them without checking for null.
   */
  private HttpActionReport(final Builder builder) {
    this.method = Preconditions.checkNotNull(builder.method, "Unexpected null field: method");
    this.timeoutMs = builder.timeoutMs;
    this.httpResult = Preconditions.checkNotNull(builder.httpResult, "Unexpected null field: httpResult");
    this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    this.url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
  }

  /**
   * Equality covers all five fields, and the nested HttpResult is compared through its own equals.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof HttpActionReport)) {
      return false;
    }
    HttpActionReport other = (HttpActionReport) o;
    return Objects.equal(method, other.method)
        && Objects.equal(timeoutMs, other.timeoutMs)
        && Objects.equal(httpResult, other.httpResult)
        && Objects.equal(id, other.id)
        && Objects.equal(url, other.url);
  }

  /**
   * Hashes the same five fields that equals compares, so equal reports share a hash code;
   * httpResult contributes its own hashCode.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{method, timeoutMs, httpResult, id, url});
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("method", method)
        .add("timeoutMs", timeoutMs)
        .add("httpResult", httpResult)
        .add("id", id)
        .add("url", url)
        .toString();
  }

  /**
   * Mutable, unchecked holder filled by the parser. build() is where the required-field rule is
   * enforced.
   */
  public static class Builder {
    /**
     * The HTTP method type.
     */
    public httpMethods method;

    /**
     * The request time out in milliseconds.
     */
    public int timeoutMs;

    /**
     * A sub-element that details the result of the HTTP action.
     */
    public HttpResult httpResult;

    /**
     * The id of the reported action.
     */
    public String id;

    /**
     * The URL endpoint of the reported action.
     */
    public String url;

    public HttpActionReport build() {
      return new HttpActionReport(this);
    }
  }

  /**
   * Writes a report as one JSON object with fields in the order method, timeoutMs, httpResult, id,
   * url. Parser accepts them in any order, so the order only affects the output text. One
   * Generator instance reuses its field generators across calls.
   */
  public static class Generator implements JacksonJsonGenerator<HttpActionReport> {
    public final EnumGenerator<httpMethods> mhttpMethodsGenerator = EnumGenerator.newGenerator();
    public final HttpResult.Generator mHttpResultGenerator = new HttpResult.Generator();
    public final SimpleGenerators.StringGenerator mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;

    @Override
    public void generate(final HttpActionReport obj, final JsonGenerator jGen) throws IOException {
      jGen.writeStartObject();
      jGen.writeFieldName("method");
      mhttpMethodsGenerator.generate(obj.method, jGen);
      jGen.writeFieldName("timeoutMs");
      SimpleGenerators.generatePrimitiveInt(obj.timeoutMs, jGen);
      // HttpResult.Generator writes the nested result in place. It must emit exactly one complete
      // JSON value after this field name for the enclosing object to stay well formed.
      jGen.writeFieldName("httpResult");
      mHttpResultGenerator.generate(obj.httpResult, jGen);
      jGen.writeFieldName("id");
      mStringGenerator.generate(obj.id, jGen);
      jGen.writeFieldName("url");
      mStringGenerator.generate(obj.url, jGen);
      jGen.writeEndObject();
    }
  }

  public static class Parser extends JacksonJsonParserBase<HttpActionReport> {
    private final EnumParser<httpMethods> mhttpMethodsParser = new EnumParser<>(httpMethods.class);
    private final HttpResult.Parser mHttpResultParser;
    private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

    /**
     * The nested HttpResult.Parser is built here from the same mapper, so both levels parse with
     * one ObjectMapper.
     */
    public Parser(final ObjectMapper mapper) {
      super(mapper);
      mHttpResultParser = new HttpResult.Parser(mapper);
    }

    /**
     * Traced under HttpActionReport:Parse. The span closes in finally even when parsing throws.
     */
    @Override
    public HttpActionReport parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object tag = proxy.beginTrace("HttpActionReport:Parse");
      try {
        return parseInternal(jp);
      } finally {
        proxy.endTrace(tag);
      }
    }

    /**
     * jp must be on the object's START_OBJECT token. Each FIELD_NAME is followed by a step onto
     * its value, which the matching parser consumes. For httpResult, jp is handed to
     * HttpResult.Parser while sitting on that nested value. A field seen twice keeps its last
     * value.
     */
    private HttpActionReport parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      while (JsonValidator.isInsideObject(jp.nextToken())) {
        if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
          final String fieldName = jp.getCurrentName();
          jp.nextToken();
            final JsonToken token = jp.getCurrentToken();
            try {
              switch (fieldName) {
                case "method":
                  builder.method = token == JsonToken.VALUE_NULL ? null : mhttpMethodsParser.parse(jp);
                  break;
                // A null timeoutMs raises a JsonContractException that the catch below logs,
                // leaving timeoutMs at 0. For example, {"timeoutMs": null, ...} with the other
                // required fields present still yields a report with timeoutMs 0.
                case "timeoutMs":
                  if (token == JsonToken.VALUE_NULL) {
                    throw new JsonContractException("primitive field timeoutMs can't be null");
                  }
                  builder.timeoutMs = SimpleParsers.parsePrimitiveInt(jp);
                  break;
                case "httpResult":
                  builder.httpResult = token == JsonToken.VALUE_NULL ? null : mHttpResultParser.parse(jp);
                  break;
                case "id":
                  builder.id = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                  break;
                case "url":
                  builder.url = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                  break;
                // skipChildren moves past an unknown nested object or array in full and leaves a
                // scalar alone, keeping the loop aligned on this object's field names.
                default:
                  jp.skipChildren();
              }
            } catch (JsonContractException e) {
              ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing HttpActionReport so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
        }
      }
      // Required fields are checked only after the loop. A field that failed or was missing goes
      // to JsonParsingUtils.checkNotNull with this parser and its name before build() runs.
      JsonParsingUtils.checkNotNull(builder.method, this, "method");
      JsonParsingUtils.checkNotNull(builder.timeoutMs, this, "timeoutMs");
      JsonParsingUtils.checkNotNull(builder.httpResult, this, "httpResult");
      JsonParsingUtils.checkNotNull(builder.id, this, "id");
      JsonParsingUtils.checkNotNull(builder.url, this, "url");
      return builder.build();
    }

    @Override
    public HttpActionReport parse(final JsonNode node) throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object tag = proxy.beginTrace("HttpActionReport:ParseTree");
      try {
        return parseInternal(node);
      } finally {
        proxy.endTrace(tag);
      }
    }

    /**
     * Tree path: throwIfNotObject rejects a non-object node, then every field name of the node is
     * looked up and parsed under the same rules as the streaming path. Unknown names need no
     * skipping and fall into the empty default.
     */
    private HttpActionReport parseInternal(final JsonNode node) throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(node, "HttpActionReport");
      final Builder builder = new Builder();
      for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
        final String fieldName = it.next();
        final JsonNode jsonObject = node.get(fieldName);
          try {
              switch (fieldName) {
                case "method":
                  builder.method = jsonObject.isNull() ? null : mhttpMethodsParser.parse(jsonObject);
                  break;
                case "timeoutMs":
                  if (jsonObject.isNull()) {
                    throw new JsonContractException("primitive field timeoutMs can't be null");
                  }
                  builder.timeoutMs = SimpleParsers.parsePrimitiveInt(jsonObject);
                  break;
                case "httpResult":
                  // A non-null httpResult node is parsed by the tree form of HttpResult.Parser,
                  // and its contract errors are caught and logged below like those of any other
                  // field.
                  builder.httpResult = jsonObject.isNull() ? null : mHttpResultParser.parse(jsonObject);
                  break;
                case "id":
                  builder.id = jsonObject.isNull() ? null : mStringParser.parse(jsonObject);
                  break;
                case "url":
                  builder.url = jsonObject.isNull() ? null : mStringParser.parse(jsonObject);
                  break;
                default:
              }
          } catch (JsonContractException e) {
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing HttpActionReport so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
      }
      JsonParsingUtils.checkNotNull(builder.method, this, "method");
      JsonParsingUtils.checkNotNull(builder.timeoutMs, this, "timeoutMs");
      JsonParsingUtils.checkNotNull(builder.httpResult, this, "httpResult");
      JsonParsingUtils.checkNotNull(builder.id, this, "id");
      JsonParsingUtils.checkNotNull(builder.url, this, "url");
      return builder.build();
    }

  }
}

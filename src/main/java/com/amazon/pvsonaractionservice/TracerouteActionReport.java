/*
 * Pairs a traceroute request with its response under a string id, and converts that pairing to and
 * from JSON. The Parser reads the three keys from a token stream or a JsonNode tree and hands each
 * nested object to a TracerouteRequest or TracerouteResponse parser built from the same
 * ObjectMapper. The Generator writes the three keys back through the matching nested generators.
 * Both directions go through the mutable Builder, and the private constructor rejects any null
 * field, so every constructed report has all three parts.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

public class TracerouteActionReport {

  /**
   * All three fields are non-null once constructed, which lets the Generator write them without
   * null checks.
   */
  public final TracerouteRequest tracerouteRequest;
  public final String id;
  public final TracerouteResponse tracerouteResponse;

  /**
   * Checks run in declaration order, so a report lacking both the request and the id fails with
   * the tracerouteRequest message.
   */
  private TracerouteActionReport(Builder builder) {
    tracerouteRequest = Preconditions.checkNotNull(builder.tracerouteRequest, "Unexpected null field: tracerouteRequest");
    id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    tracerouteResponse = Preconditions.checkNotNull(builder.tracerouteResponse, "Unexpected null field: tracerouteResponse");
  }

  
  /**
   * Equality depends on the equals methods of TracerouteRequest and TracerouteResponse as well as
   * the id string.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TracerouteActionReport)) {
      return false;
    }
    final TracerouteActionReport that = (TracerouteActionReport)o;
    return Objects.equal(this.tracerouteRequest,that.tracerouteRequest)&&
      Objects.equal(this.id,that.id)&&
      Objects.equal(this.tracerouteResponse,that.tracerouteResponse);
  }

  /**
   * Hashes the same three fields that equals compares, keeping the two consistent.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {
      tracerouteRequest,id,tracerouteResponse
    });
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    toStringHelper.add("tracerouteRequest", tracerouteRequest);
    toStringHelper.add("id", id);
    toStringHelper.add("tracerouteResponse", tracerouteResponse);
    return toStringHelper.toString();
  }

  /**
   * The nested parsers are created once per Parser and reused for every report it reads.
   */
  public static class Parser extends JacksonJsonParserBase<TracerouteActionReport> {
    private final TracerouteRequest.Parser mTracerouteRequestParser;
    private final SimpleParsers.StringParser mStringParser;
    private final TracerouteResponse.Parser mTracerouteResponseParser;

    /**
     * Initializes this parser with a specific object mapper.
     * @param mapper : The object mapper.
     */
    public Parser(final ObjectMapper mapper) {
      super(mapper);
      // Passing the same mapper down means the nested objects are parsed with the same
      // configuration as the report itself.
      mTracerouteRequestParser = new TracerouteRequest.Parser(mapper);
      mStringParser = SimpleParsers.StringParser.INSTANCE;
      mTracerouteResponseParser = new TracerouteResponse.Parser(mapper);
    }

    /**
     * Keys may come in any order; unknown keys are ignored, and a JSON null leaves its field null
     * for the checks after the loop.
     */
    private TracerouteActionReport parseInternal(final JsonNode jsonNode)
      throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(jsonNode, "TracerouteActionReport");

      final Builder builder = new Builder();
      for(final Iterator<String> it = jsonNode.fieldNames(); it.hasNext();) {
        final String fieldName = it.next();
        final JsonNode fieldValue = jsonNode.get(fieldName);
        try {
          switch (fieldName) {
            case "tracerouteRequest":
            // If the nested parser throws JsonContractException, it is caught by this field's try,
            // so tracerouteRequest stays null and parsing continues with the remaining keys.
            builder.tracerouteRequest = fieldValue.isNull() ? null : mTracerouteRequestParser.parse(fieldValue);
            break;
          case "id":
            builder.id = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
            break;
          case "tracerouteResponse":
            builder.tracerouteResponse = fieldValue.isNull() ? null : mTracerouteResponseParser.parse(fieldValue);
            break;
          default: break;
          }
        } catch (final JsonContractException e) {
             // Logging instead of rethrowing lets the remaining keys still be read. A failed field
             // then surfaces as a null in the checks that follow.
             ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TracerouteActionReport" +
               " so we may drop this from the response (if field was required). Will try to continue parsing.");
        }

      }
      // Runs after all keys are read; the constructor then throws NullPointerException for any
      // field still null.
      JsonParsingUtils.checkNotNull(builder.tracerouteRequest, this, "tracerouteRequest");
      JsonParsingUtils.checkNotNull(builder.id, this, "id");
      JsonParsingUtils.checkNotNull(builder.tracerouteResponse, this, "tracerouteResponse");
      return new TracerouteActionReport(builder);
    }

    /**
     * The finally block ends the streaming trace even when parsing throws.
     */
    @Override
    public TracerouteActionReport parse(final JsonParser p)
      throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object ctx = proxy.beginTrace("TracerouteActionReport:Parse");
      try {
        return parseInternal(p);
      } finally {
        proxy.endTrace(ctx);
      }
    }

    /**
     * Tree-path entry point, traced under a different name from the streaming one.
     */
    @Override
    public TracerouteActionReport parse(final JsonNode jsonNode)
        throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object ctx = proxy.beginTrace("TracerouteActionReport:ParseTree");
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(ctx);
      }
    }

    /**
     * Requires the parser to sit on START_OBJECT; field-name tokens drive the loop and other
     * tokens are passed over.
     */
    private TracerouteActionReport parseInternal(final JsonParser p)
        throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
      while (JsonValidator.isInsideObject(p.nextToken())) {
        final JsonToken token = p.getCurrentToken();
        if (token != JsonToken.FIELD_NAME) {
          continue;
        }
        final String fieldName = p.getCurrentName();
        // Steps from the field name onto its value, so a nested parser starts on the value's first
        // token, such as START_OBJECT for the request.
        p.nextToken();
        final JsonToken fieldToken = p.getCurrentToken();
        try {
          switch (fieldName) {
            case "tracerouteRequest":
            builder.tracerouteRequest = fieldToken == JsonToken.VALUE_NULL ? null : mTracerouteRequestParser.parse(p);
            break;
          case "id":
            builder.id = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
            break;
          case "tracerouteResponse":
            builder.tracerouteResponse = fieldToken == JsonToken.VALUE_NULL ? null : mTracerouteResponseParser.parse(p);
            break;
          // Skips an unknown key's nested object or array entirely, so its inner keys are not
          // mistaken for this report's keys.
          default: p.skipChildren();
            break;
          }
        } catch (final JsonContractException e) {
             ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TracerouteActionReport" +
               " so we may drop this from the response (if field was required). Will try to continue parsing.");
        }

      }
      JsonParsingUtils.checkNotNull(builder.tracerouteRequest, this, "tracerouteRequest");
      JsonParsingUtils.checkNotNull(builder.id, this, "id");
      JsonParsingUtils.checkNotNull(builder.tracerouteResponse, this, "tracerouteResponse");
      return new TracerouteActionReport(builder);
    }
  }
  
  /**
   * Writes reports in a fixed key order, which the Parser does not require when reading them back.
   */
  public static class Generator
    implements JacksonJsonGenerator<TracerouteActionReport> {
    public final TracerouteRequest.Generator mTracerouteRequestGenerator;
    public final SimpleGenerators.StringGenerator mStringGenerator;
    public final TracerouteResponse.Generator mTracerouteResponseGenerator;

    public Generator() {
      mTracerouteRequestGenerator = new TracerouteRequest.Generator();
      mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;
      mTracerouteResponseGenerator = new TracerouteResponse.Generator();
    }

    /**
     * Emits a single JSON object with keys in the order tracerouteRequest, id, tracerouteResponse.
     * Each nested generator must write exactly one value right after its field name, or the object
     * would be malformed.
     */
    @Override
    public void generate(final TracerouteActionReport object, final JsonGenerator jg) 
        throws IOException {
      jg.writeStartObject();
      jg.writeFieldName("tracerouteRequest");
      mTracerouteRequestGenerator.generate(object.tracerouteRequest, jg);
      jg.writeFieldName("id");
      mStringGenerator.generate(object.id, jg);
      jg.writeFieldName("tracerouteResponse");
      mTracerouteResponseGenerator.generate(object.tracerouteResponse, jg);
      jg.writeEndObject();
    }
  }

  /**
   * A mutable holder filled by the parsers; any field left null is rejected when the report is
   * constructed.
   */
  public static class Builder {

    public TracerouteRequest tracerouteRequest;
    public String id;
    public TracerouteResponse tracerouteResponse;
}
}

/*
 * Holds an analysis response (an optional observation, a UTC timestamp and an optional list of
 * mitigation actions) and reads it from JSON. Its Parser accepts either a streaming JsonParser or
 * an already parsed JsonNode tree, and both paths fill a Builder. Observation.Parser handles the
 * observation, and a ListParser over MitigationAction.Parser handles the actions. A field that
 * breaks its contract is logged through ServiceTypesProxy and parsing continues, unknown keys are
 * ignored, and each parse runs inside a named trace. The constructor turns null references into
 * absent Optionals.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Fields are public and final; observation and mitigationActions are absent Optionals when the
 * builder left them null, while currentTimeUTC is a plain long that falls back to 0.
 */
public class AnalyzeResponse {
  public final Optional<Observation> observation;
  public final long currentTimeUTC;
  public final Optional<ImmutableList<MitigationAction>> mitigationActions;

  /**
   * Wraps the builder's nullable references with Optional.fromNullable, so a null observation
   * becomes Optional.absent() rather than a null field; the builder is only read, not kept.
   */
  public AnalyzeResponse(final Builder builder) {
    this.observation = Optional.fromNullable(builder.observation);
    this.currentTimeUTC = builder.currentTimeUTC;
    this.mitigationActions = Optional.fromNullable(builder.mitigationActions);
  }

  @Override
  public boolean equals(final Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof AnalyzeResponse)) {
      return false;
    }
    // The long is boxed so Objects.equal can compare it alongside the two Optionals; two responses
    // are equal only when all three values match.
    final AnalyzeResponse r = (AnalyzeResponse) other;
    return Objects.equal(this.observation, r.observation)
        && Objects.equal(Long.valueOf(this.currentTimeUTC), Long.valueOf(r.currentTimeUTC))
        && Objects.equal(this.mitigationActions, r.mitigationActions);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the three values that equals compares, so equal responses always get equal
    // hash codes.
    return Arrays.hashCode(
        new Object[] {this.observation, Long.valueOf(this.currentTimeUTC), this.mitigationActions});
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("observation", this.observation);
    helper.add("currentTimeUTC", this.currentTimeUTC);
    helper.add("mitigationActions", this.mitigationActions);
    return helper.toString();
  }

  /**
   * Mutable holder that the parsers fill one field at a time; it has no build method, so the
   * parser passes it straight to the AnalyzeResponse constructor.
   */
  public static class Builder {
    // Observation of the current playback session
    public Observation observation;
    // Time the observation corresponds to, in UTC
    public long currentTimeUTC;
    // Mitigation actions that should be enacted on the client
    public ImmutableList<MitigationAction> mitigationActions;
  }

  public static class Parser extends JacksonJsonParserBase<AnalyzeResponse> {
    private final Observation.Parser mObservationParser;
    private final ListParser<MitigationAction> mMitigationActionsParser;

    /**
     * Child parsers are created once per Parser and reused by every parse call; the list parser
     * applies MitigationAction.Parser to each array element.
     */
    public Parser(final ObjectMapper mapper) {
      super(mapper);
      this.mObservationParser = new Observation.Parser(mapper);
      this.mMitigationActionsParser = ListParser.newParser(new MitigationAction.Parser(mapper));
    }

    private AnalyzeResponse parseInternal(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();

      // The caller must already have moved the stream onto the object's opening brace; parsing
      // starts from the current token rather than reading a new one.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      JsonToken innerToken;
      while (JsonValidator.isInsideObject(innerToken = parser.nextToken())) {
        // Only a field name starts a field; any other token met inside the object is passed over.
        if (innerToken != JsonToken.FIELD_NAME) {
          continue;
        }
        final String currentName = parser.getCurrentName();
        // Advances onto the value so each child parser starts at its first token, for example the
        // START_ARRAY of mitigationActions.
        parser.nextToken();
        final JsonToken current = parser.getCurrentToken();
        try {
          switch (currentName) {
            case "observation":
              builder.observation =
                  current == JsonToken.VALUE_NULL ? null : this.mObservationParser.parse(parser);
              break;
            // An explicit JSON null is rejected here, and a missing key never reaches this case,
            // which leaves the builder's long at its default of 0.
            case "currentTimeUTC":
              if (current == JsonToken.VALUE_NULL) {
                throw new JsonContractException("primitive field currentTimeUTC can't be null");
              }
              builder.currentTimeUTC = SimpleParsers.parsePrimitiveLong(parser);
              break;
            case "mitigationActions":
              builder.mitigationActions =
                  current == JsonToken.VALUE_NULL
                      ? null
                      : this.mMitigationActionsParser.parse(parser);
              break;
            default:
              // Unknown fields are skipped whole, nested objects and arrays included, so the next
              // nextToken() lands on the following field name.
              parser.skipChildren();
              break;
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                  ex,
                  currentName
                      + " failed to parse when parsing AnalyzeResponse so we may drop"
                      + " this from the response (if field was required). Will try to continue"
                      + " parsing.");
        }
      }

      JsonParsingUtils.checkNotNull(builder.currentTimeUTC, this, "currentTimeUTC");

      return new AnalyzeResponse(builder);
    }

    @Override
    public AnalyzeResponse parse(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The trace is ended in the finally block, so it closes whether parsing returns or throws.
      final Object trace = serviceTypesProxy.beginTrace("AnalyzeResponse:Parse");
      try {
        return this.parseInternal(parser);
      } finally {
        serviceTypesProxy.endTrace(trace);
      }
    }

    /**
     * Tree variant that walks the node's field names directly, so unknown fields need no skipping
     * and the default case does nothing.
     */
    private AnalyzeResponse parseInternal(final JsonNode parser)
        throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(parser, "AnalyzeResponse");
      final Builder builder = new Builder();

      final Iterator<String> it = parser.fieldNames();
      while (it.hasNext()) {
        final String name = it.next();
        final JsonNode fieldValue = parser.get(name);
        try {
          switch (name) {
            case "observation":
              builder.observation =
                  !fieldValue.isNull() ? this.mObservationParser.parse(fieldValue) : null;
              break;
            case "currentTimeUTC":
              if (fieldValue.isNull()) {
                throw new JsonContractException("primitive field currentTimeUTC can't be null");
              }
              builder.currentTimeUTC = SimpleParsers.parsePrimitiveLong(fieldValue);
              break;
            case "mitigationActions":
              builder.mitigationActions =
                  !fieldValue.isNull()
                      ? this.mMitigationActionsParser.parse(fieldValue)
                      : null;
              break;
            default:
              break;
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                  ex,
                  name
                      + " failed to parse when parsing AnalyzeResponse so we may drop"
                      + " this from the response (if field was required). Will try to continue"
                      + " parsing.");
        }
      }

      JsonParsingUtils.checkNotNull(builder.currentTimeUTC, this, "currentTimeUTC");

      return new AnalyzeResponse(builder);
    }

    @Override
    public AnalyzeResponse parse(final JsonNode parser) throws IOException, JsonContractException {
      final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // A separate trace name tells tree parsing apart from streaming parsing.
      final Object trace = serviceTypesProxy.beginTrace("AnalyzeResponse:ParseTree");
      try {
        return this.parseInternal(parser);
      } finally {
        serviceTypesProxy.endTrace(trace);
      }
    }
  }
}

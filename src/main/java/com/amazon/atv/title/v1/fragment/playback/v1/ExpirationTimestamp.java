/*
 * Holds two long millisecond values, one counted from the epoch and one from now, and builds them
 * from JSON either by streaming tokens or from an already parsed tree node. Both Parser paths fill
 * a mutable Builder field by field and then copy it into an immutable instance. Unknown keys are
 * ignored. A field that fails with a JsonContractException is reported through ServiceTypesProxy
 * and left at its default, so parsing goes on with the next key. Each public parse wraps its work
 * in a proxy trace that is ended even when parsing throws.
 */
package com.amazon.atv.title.v1.fragment.playback.v1;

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

import javax.annotation.Nonnull;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ExpirationTimestamp {
  /**
   * Both public parse methods only add a trace around the matching private parseInternal overload.
   */
  public static class Parser extends JacksonJsonParserBase<ExpirationTimestamp> {
    /**
     * Constructor.
     */
    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper);
    }

    @Nonnull
    @Override
    public ExpirationTimestamp parse(@Nonnull final JsonParser recursiveParser) throws IOException,
            JsonParseException,
            JsonContractException {
      // The handle from beginTrace goes back to endTrace in the finally block, so the trace closes
      // even when parsing throws.
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("ExpirationTimestamp:Parse");
      try {
        return parseInternal(recursiveParser);
      } finally {
        proxy.endTrace(trace);
      }
    }

    @Nonnull
    @Override
    public ExpirationTimestamp parse(@Nonnull final JsonNode root) throws IOException,
            JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("ExpirationTimestamp:ParseTree");
      try {
        return parseInternal(root);
      } finally {
        proxy.endTrace(trace);
      }
    }

    /**
     * Streaming path: the caller must already have moved the parser onto the object's START_OBJECT
     * token, and checkEqual rejects any other current token before a field is read.
     */
    private ExpirationTimestamp parseInternal(@Nonnull final JsonParser recursiveParser) throws IOException,
            JsonParseException,
            JsonContractException {
      final Builder builder = new Builder();

      JsonValidator.checkEqual(JsonToken.START_OBJECT,
              recursiveParser.getCurrentToken(),
              recursiveParser);

      JsonToken currentToken;
      while (JsonValidator.isInsideObject(currentToken = recursiveParser.nextToken())) {
        // Only field names start a step, because the value after each name is consumed inside that
        // same step.
        if (currentToken != JsonToken.FIELD_NAME) {
          continue;
        }

        final String fieldName = recursiveParser.getCurrentName();

        // Steps from the field name onto its value, so the null check and the value parsers both
        // see the value token.
        recursiveParser.nextToken();
        currentToken = recursiveParser.getCurrentToken();

        try {
          switch (fieldName) {
            case "millisFromEpoch":
                // A JSON null can't be stored in a primitive long, so it is raised as a contract
                // error; the catch below logs it, and millisFromEpoch keeps its earlier value, 0
                // if it was never set.
                if (currentToken == JsonToken.VALUE_NULL) {
                    throw new JsonContractException("primitive field millisFromEpoch can't be null");
                }
              // If the key appears twice, the later value overwrites the earlier one.
              builder.millisFromEpoch = SimpleParsers.parsePrimitiveLong(recursiveParser);
              break;
            case "millisFromNow":
                if (currentToken == JsonToken.VALUE_NULL) {
                    throw new JsonContractException("primitive field millisFromNow can't be null");
                }
              builder.millisFromNow = SimpleParsers.parsePrimitiveLong(recursiveParser);
              break;
            default:
              // skipChildren jumps past a nested object or array so its inner keys aren't read as
              // keys of this object; for a scalar value it does nothing.
              recursiveParser.skipChildren();
              break;
          }
        } catch (JsonContractException e) {
          // A contract error costs only the current field; other IOExceptions are not caught here
          // and end the whole parse.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                  fieldName + " failed to parse when parsing ExpirationTimestamp so we may drop this from the response (if field was required). " +
                  "Will try to continue parsing.");
        }
      }

      // Keys never seen stay 0, so a missing millisFromNow and one sent as 0 give equal objects.
      return new ExpirationTimestamp(builder);
    }

    /**
     * Tree path: each value node is looked up by name, so unknown keys need no skipping.
     */
    private ExpirationTimestamp parseInternal(@Nonnull final JsonNode root) throws IOException,
            JsonContractException {
      JsonParsingUtils.throwIfNotObject(root, "ExpirationTimestamp");

      final Builder builder = new Builder();

      for (final Iterator<String> iterator = root.fieldNames(); iterator.hasNext(); ) {
        final String fieldName = iterator.next();
        final JsonNode node = root.get(fieldName);

        try {
          switch (fieldName) {
            case "millisFromEpoch":
                if (node.isNull()) {
                    throw new JsonContractException("primitive field millisFromEpoch can't be null");
                }
              builder.millisFromEpoch = SimpleParsers.parsePrimitiveLong(node);
              break;
            case "millisFromNow":
                if (node.isNull()) {
                    throw new JsonContractException("primitive field millisFromNow can't be null");
                }
              builder.millisFromNow = SimpleParsers.parsePrimitiveLong(node);
              break;
            default:
              break;
          }
        } catch (JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                  fieldName + " failed to parse when parsing ExpirationTimestamp so we may drop this from the response (if field was required). " +
                  "Will try to continue parsing.");
        }
      }

      return new ExpirationTimestamp(builder);
    }
  }

  /**
   * Storage for builder state during parsing.
   */
  public static class Builder {
    /**
     * Primitive fields start at 0, which is what the built object gets for any field that was
     * missing, null or failed to parse.
     */
    public long millisFromEpoch;
    public long millisFromNow;
  }


  public final long millisFromEpoch;

  public final long millisFromNow;

  public ExpirationTimestamp(@Nonnull final Builder builder) {
    millisFromEpoch = builder.millisFromEpoch;
    millisFromNow = builder.millisFromNow;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ExpirationTimestamp)) {
      return false;
    }
    final ExpirationTimestamp that = (ExpirationTimestamp) obj;

    // Both longs are boxed and compared by value; hashCode boxes the same two values, so equal
    // instances hash alike.
    return Objects.equal(this.millisFromEpoch, that.millisFromEpoch) &&
      Objects.equal(this.millisFromNow, that.millisFromNow);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {millisFromEpoch, millisFromNow});
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    toStringHelper.add("millisFromEpoch", millisFromEpoch);
    toStringHelper.add("millisFromNow", millisFromNow);
    return toStringHelper.toString();
  }
}

/*
 * Builds an immutable rating, made of a numeric value and a count, from a JSON object. It can read
 * either an already-built JsonNode tree or a stream of tokens from a JsonParser. Both parse paths
 * fill a mutable Builder field by field and then hand it to the private constructor, which is the
 * only way values enter an instance. Each public parse wraps its private worker in a trace that is
 * opened first and closed in a finally block. A field that fails with a JsonContractException is
 * logged and skipped, so its Builder default stays in place, and unknown keys are ignored.
 */
package com.amazon.atv.title.v1.fragment.reviews.v1;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Value object whose equals and hashCode cover both fields, so two ratings parsed from the same
 * JSON compare equal.
 */
public class AmazonRating {
    /**
     * Stays 0.0 when the key is absent, null or fails to parse, because that is the Builder
     * field's default.
     */
    public final double value;
    /**
     * Stays 0 under the same conditions as value, so a zero count does not by itself show that the
     * key was present.
     */
    public final long count;
    
    private AmazonRating(final Builder builder) {
        count = builder.count;
        value = builder.value;
    }
    
    @Override
    public boolean equals (final Object other) {
        if (other == this) {
            return true;
		}
        if (!(other instanceof AmazonRating)) {
            return false;
        }
        final AmazonRating theOther = (AmazonRating) other;
        
        // The primitives are boxed, so the comparison follows Double.equals: two NaN values count
        // as equal, while 0.0 and -0.0 do not.
        return (Objects.equal(count, theOther.count))
            && (Objects.equal(value, theOther.value));
    }
    
    @Override
    public int hashCode() {
        // Hashes the same two boxed fields that equals compares, which keeps the two methods
        // consistent.
        return Arrays.hashCode(new Object[] { count, value });
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        
        toStringHelper.add("count", count);
        toStringHelper.add("value", value);
        
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<AmazonRating> {
        public Parser(final ObjectMapper objectMapper) {
          super(objectMapper);
        }
  
        @Override
        public AmazonRating parse(final JsonNode rootNode) throws IOException, JsonContractException {
          final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
          // The returned token must be passed back to endTrace, and the finally block does that
          // even when parsing throws.
          final Object parseTrace = stProxy.beginTrace("AmazonRating:ParseTree");
          try {
            return parseInternal(rootNode);
          } finally {
            stProxy.endTrace(parseTrace);
          }
        }

        private AmazonRating parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
          // Rejects a root that is not an object before any field is read.
          JsonParsingUtils.throwIfNotObject(rootNode, "AmazonRating");
          final Builder builder = new AmazonRating.Builder();
          final Iterator<String> iterator = rootNode.fieldNames();
          while (iterator.hasNext()) {
            String fieldName = iterator.next();
            final JsonNode child = rootNode.get(fieldName);
            // The try covers a single field, so a bad field is reported and the loop moves on to
            // the next key.
            try {
              switch (fieldName) {
                case "count": {
                  if(child.isNull()) {
                    // Thrown inside the try, so a null count is only logged and count stays 0
                    // instead of the whole rating being aborted.
                    throw new JsonContractException("primitive field count can't be null");
                  }
                  builder.count = SimpleParsers.parsePrimitiveLong(child);
                  break;
                }
                case "value": {
                  if(child.isNull()) {
                    throw new JsonContractException("primitive field value can't be null");
                  }
                  // Unlike the streaming path, this reads through JsonNode.doubleValue, which
                  // returns 0.0 for a non-numeric node such as a string instead of throwing.
                  builder.value = child.doubleValue();
                  break;
                }
                default: {
                  break;
                }
              }
            } catch (final JsonContractException e) {
              ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AmazonRating" +
                  " so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
          }
          return new AmazonRating(builder);

        }
      
        @Override
        public AmazonRating parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
          final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
          final Object parseTrace = stProxy.beginTrace("AmazonRating:Parse");
          try {
            return parseInternal(parser);
          } finally {
            stProxy.endTrace(parseTrace);
          }
        }
      
        private AmazonRating parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
          final Builder builder = new Builder();
          // The caller must leave the parser on the object's opening token, and the loop then
          // reads the tokens that follow it.
          JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
          JsonToken token;
          while (JsonValidator.isInsideObject(token = parser.nextToken())) {
            switch (token) {
              case FIELD_NAME: {
                String fieldName = parser.getCurrentName();
                // Moves onto the value token, so the null test and the field parsers below see the
                // value rather than the field name.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                  switch (fieldName) {
                    case "count": {
                      if(currentToken == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field count can't be null");
                      }
                      builder.count = SimpleParsers.parsePrimitiveLong(parser);
                      break;
                    }
                    case "value": {
                      if(currentToken == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field value can't be null");
                      }
                      builder.value = SimpleParsers.parsePrimitiveDouble(parser);
                      break;
                    }
                    default: {
                      // For an unknown key whose value is an object or array, skipChildren jumps
                      // past the whole value so that the next nextToken reaches the following
                      // field; a scalar value needs no skipping.
                      parser.skipChildren();
                      break;
                    }
                  }
                } 
                catch (final JsonContractException e) {
                  ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AmazonRating" +
                      " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
                break;
              }
              default: {
                // Tokens other than field names are ignored
                break;
              }
            }
          }
          // If a key appears twice in the stream, the later assignment to the Builder wins.
          return new AmazonRating(builder);
        }
      }

    /**
     * Mutable holder with public fields that both parsers write directly; the Java defaults 0 and
     * 0.0 stand in for values that were never set.
     */
    public static class Builder {
        public long count;
        public double value;
    }

}

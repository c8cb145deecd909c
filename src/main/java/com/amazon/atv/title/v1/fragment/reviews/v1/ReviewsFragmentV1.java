/*
 * Parses the reviews fragment JSON object into an immutable fragment. The fragment adds an
 * optional rating to the version and validUntil fields that the Builder inherits from
 * ReviewsFragment. Like AmazonRating, it has a tree path over JsonNode and a streaming path over
 * JsonParser. Both paths fill a Builder, pass the nested rating object to an AmazonRating.Parser,
 * and read version and validUntil as strings. Failures in individual fields are logged and
 * skipped, but after the loop version alone goes through a not-null check before the constructor
 * runs.
 */
package com.amazon.atv.title.v1.fragment.reviews.v1;

import com.amazon.atv.title.v1.ReviewsFragment;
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ReviewsFragmentV1 extends ReviewsFragment {
    /**
     * Absent when the rating key is missing, is explicitly null, or failed to parse and was
     * logged, because in each case the Builder field stays null.
     */
    public final Optional<AmazonRating> rating;
    
    private ReviewsFragmentV1(final Builder builder) {
        super(builder);
        // fromNullable turns the Builder's null into Optional.absent() instead of throwing, as
        // Optional.of would.
        rating = Optional.fromNullable(builder.rating);
    }
    
    @Override
    public boolean equals (final Object other) {
        if (other == this) {
            return true;
		}
        if (!(other instanceof ReviewsFragmentV1)) {
            return false;
        }
        final ReviewsFragmentV1 theOther = (ReviewsFragmentV1) other;
        
        // Combines the base class comparison with the rating; Optional equality compares the
        // wrapped AmazonRating values through their own equals.
        return super.equals(other)
            && (Objects.equal(rating, theOther.rating));
    }
    
    @Override
    public int hashCode() {
        // Mixes the base hash with the rating, so fragments that are equal under equals also hash
        // alike.
        return Arrays.hashCode(new Object[] { super.hashCode(), rating });
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        
        // Only the rating is listed here; this method does not add the inherited fields.
        toStringHelper.add("rating", rating);
        
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<ReviewsFragmentV1> {
        private final AmazonRating.Parser mAmazonRatingParser;
        private final SimpleParsers.StringParser mFragmentVersionParser;
        private final SimpleParsers.StringParser mValidUntilTimestampParser;

        public Parser(final ObjectMapper objectMapper) {
          super(objectMapper);
          // One rating parser is created per fragment parser and reused for every fragment it
          // parses.
          mAmazonRatingParser = new AmazonRating.Parser(objectMapper);
          mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
          // validUntil shares the version parser's instance, so both fields are read as plain
          // strings.
          mValidUntilTimestampParser = mFragmentVersionParser;
        }
  
        @Override
        public ReviewsFragmentV1 parse(final JsonNode rootNode) throws IOException, JsonContractException {
          final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
          // The token is closed in the finally block below, even when parsing throws.
          final Object parseTrace = stProxy.beginTrace("ReviewsFragmentV1:ParseTree");
          try {
            return parseInternal(rootNode);
          } finally {
            stProxy.endTrace(parseTrace);
          }
        }

        private ReviewsFragmentV1 parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
          // A root that is not an object is rejected here, before any field is read.
          JsonParsingUtils.throwIfNotObject(rootNode, "ReviewsFragmentV1");
          final Builder builder = new ReviewsFragmentV1.Builder();
          final Iterator<String> iterator = rootNode.fieldNames();
          while (iterator.hasNext()) {
            String fieldName = iterator.next();
            final JsonNode child = rootNode.get(fieldName);
            try {
              switch (fieldName) {
                case "rating": {
                  // A null node becomes null directly; otherwise the nested object goes through
                  // AmazonRating's tree path, which logs its own field failures there, so those
                  // never reach the catch below.
                  builder.rating = child.isNull() ? null : mAmazonRatingParser.parse(child);
                  break;
                }
                case "version": {
                  builder.version = child.isNull() ? null : mFragmentVersionParser.parse(child);
                  break;
                }
                case "validUntil": {
                  builder.validUntil = child.isNull() ? null : mValidUntilTimestampParser.parse(child);
                  break;
                }
                default: {
                  break;
                }
              }
            } catch (final JsonContractException e) {
              ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ReviewsFragmentV1" +
                  " so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
          }
          // version is the only field checked after the loop: a missing key, an explicit null or a
          // logged parse failure all leave it null when it gets here, while rating and validUntil
          // may stay null.
          JsonParsingUtils.checkNotNull(builder.version, this, "version");
          return new ReviewsFragmentV1(builder);

        }
      
        @Override
        public ReviewsFragmentV1 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
          final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
          final Object parseTrace = stProxy.beginTrace("ReviewsFragmentV1:Parse");
          try {
            return parseInternal(parser);
          } finally {
            stProxy.endTrace(parseTrace);
          }
        }
      
        private ReviewsFragmentV1 parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
          final Builder builder = new Builder();
          JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
          JsonToken token;
          while (JsonValidator.isInsideObject(token = parser.nextToken())) {
            switch (token) {
              case FIELD_NAME: {
                String fieldName = parser.getCurrentName();
                // Advances to the value, so the null test and the nested parser start on the value
                // token rather than on the field name.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                  switch (fieldName) {
                    case "rating": {
                      // The nested parser continues from this same parser position, so when it
                      // returns, the outer nextToken carries on from wherever the rating loop
                      // stopped.
                      builder.rating = currentToken == JsonToken.VALUE_NULL ? null : mAmazonRatingParser.parse(parser);
                      break;
                    }
                    case "version": {
                      builder.version = currentToken == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(parser);
                      break;
                    }
                    case "validUntil": {
                      builder.validUntil = currentToken == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(parser);
                      break;
                    }
                    default: {
                      // Unknown keys with object or array values are skipped whole, so their inner
                      // fields are not mistaken for fields of this fragment.
                      parser.skipChildren();
                      break;
                    }
                  }
                } 
                catch (final JsonContractException e) {
                  ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ReviewsFragmentV1" +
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
          // The same required-version check as on the tree path, applied once the loop has left
          // the object.
          JsonParsingUtils.checkNotNull(builder.version, this, "version");
          return new ReviewsFragmentV1(builder);
        }
      }

    /**
     * Adds the rating to the inherited builder; the version and validUntil assignments above go to
     * fields of the base Builder.
     */
    public static class Builder extends ReviewsFragment.Builder {
        public AmazonRating rating;
    }
}

/*
 * Holds a rating as a double value and a long count, parsed from a JSON object through either a
 * streaming JsonParser or a JsonNode tree. Both paths write into a Builder of primitives, so a
 * field that is absent, explicitly null, or fails its contract keeps its default of 0.0 or 0 once
 * the failure is logged through ServiceTypesProxy. No field is required: an empty object yields a
 * Rating with value 0.0 and count 0.
 */
package com.amazon.atv.title.v1.fragment.imdb.v1;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Rating {
    /**
     * 0.0 when value was absent, null or rejected; the type cannot tell that apart from a real
     * zero.
     */
    public final double value;
    /**
     * 0 when count was absent, null or rejected.
     */
    public final long count;

    private Rating(@Nonnull final Builder builder) {
        this.value = builder.value;
        this.count = builder.count;
    }

    @Override
    public boolean equals(@Nullable Object otherObj) {
        if (otherObj == this) {
            return true;
        }

        if (!(otherObj instanceof Rating)) {
            return false;
        }

        Rating other = (Rating) otherObj;
        // Objects.equal boxes the primitives, so Double.equals rules apply: two NaN values are
        // equal, while 0.0 and -0.0 are not.
        return Objects.equal(this.value, other.value) &&
                (Objects.equal(this.count, other.count));
    }

    @Override
    public int hashCode() {
        // Boxes value and count the same way equals does, keeping NaN and signed-zero cases
        // consistent with equals.
        return Arrays.hashCode(new Object[]{value, count});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("value", value);
        helper.add("count", count);
        return helper.toString();
    }

    /**
     * Primitive fields start at 0.0 and 0 and are never reset, so those zeros are what any unset
     * field ends up as.
     */
    public static class Builder {
        public double value;
        public long count;

    }

    public static class Parser extends JacksonJsonParserBase<Rating> {
        public Parser(@Nonnull final ObjectMapper codec) {
            super(codec);
        }

        @Nonnull
        private Rating parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A non-object node is rejected before fields are read.
            JsonParsingUtils.throwIfNotObject(node, "Rating");

            final Builder builder = new Builder();

            for(Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                switch (fieldName) {


                        case "value":
                        // A primitive cannot hold null, so null is turned into a contract
                        // exception that the catch below logs; value then stays 0.0.
                        if (fieldNode.isNull()) {
                            throw new JsonContractException("primitive field value can't be null");
                        }
                        // Jackson's doubleValue widens integral numbers, so 8 becomes 8.0, and
                        // returns 0.0 for a non-numeric node such as a string instead of throwing.
                        builder.value = fieldNode.doubleValue();
                        break;

                        case "count":
                        if (fieldNode.isNull()) {
                            throw new JsonContractException("primitive field count can't be null");
                        }
                        // A null count throws just above and is logged, leaving count at 0; for
                        // example {"value":7.5,"count":null} gives value 7.5 and count 0.
                        builder.count = SimpleParsers.parsePrimitiveLong(fieldNode);
                        break;

                }
                } catch (JsonContractException e) {
                     // Logs the failing field and keeps going, so one bad field never stops the
                     // other from being read.
                     ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            // No required-field check here: every field has a usable default, so a Rating is
            // always built.
            return new Rating(builder);
        }

        @Nonnull
        @Override
    public Rating parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = serviceTypesProxy.beginTrace("Rating:Parse");
            try {
                // Ending the trace in finally closes it even when parsing throws.
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(handle);
    }
        }

        @Nonnull
        @Override
        public Rating parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = serviceTypesProxy.beginTrace("Rating:ParseTree");
            try {
                // Separate trace name for the tree path.
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }

        @Nonnull
        private Rating parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must have positioned the parser on this object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken token = parser.getCurrentToken();

                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value so the null test and the primitive parsers see the
                    // value token, not the name.
                    parser.nextToken();
                    token = parser.getCurrentToken();

                    try {
                    switch (fieldName) {

                        case "value":
                        if (token == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field value can't be null");
                        }
                        // Read straight from the current token through SimpleParsers rather than
                        // from a node as on the tree path.
                        builder.value = SimpleParsers.parsePrimitiveDouble(parser);
                        break;

                        case "count":
                        if (token == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field count can't be null");
                        }
                        builder.count = SimpleParsers.parsePrimitiveLong(parser);
                        break;

                        // Skips a whole nested object or array under an unknown name so its tokens
                        // are not read as Rating fields; scalars need no skipping.
                        default:
                            //any unknown objects are skipped
                            parser.skipChildren();
                    }
                    } catch (JsonContractException e) {
                      ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }


            // With no required fields, {"count":12} alone yields value 0.0 and count 12.
            return new Rating(builder);
        }

    }}

package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRate;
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
 * Frame rate capabilities.
 */
public class FrameRateCapabilitiesV2 {
    /**
     * The high frame rate codecs.
    */
    public final Optional<ImmutableList<Encode>> highFrameRateCodecs;

    /**
     * The frame rate formats.
    */
    public final Optional<ImmutableList<FrameRate>> formats;

    /**
     * Builder fields that were never set, or were set to null, become Optional.absent(), so a
     * missing JSON field and an explicit JSON null produce the same object.
     */
    private FrameRateCapabilitiesV2(final Builder builder) {
        highFrameRateCodecs = Optional.fromNullable(builder.highFrameRateCodecs);
        formats = Optional.fromNullable(builder.formats);
    }

    /**
    * Builder for FrameRateCapabilitiesV2.
    */
    public static class Builder {
        /**
         * Null here means absent. The parsers fill these fields one at a time, so a later
         * assignment replaces an earlier one.
         */
        public ImmutableList<Encode> highFrameRateCodecs;
        public ImmutableList<FrameRate> formats;
    }

    /************* Object methods *************/

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FrameRateCapabilitiesV2)) {
            return false;
        }
        FrameRateCapabilitiesV2 other = (FrameRateCapabilitiesV2)obj;
        // Two absent Optionals are equal. Present ones compare their lists element by element, so
        // the same codecs in a different order are not equal.
        return Objects.equal(highFrameRateCodecs, other.highFrameRateCodecs) &&
            Objects.equal(formats, other.formats);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields in the same order as equals. A field added to one must be
        // added to the other so that equal objects hash equally.
        return Arrays.hashCode(new Object[]{ highFrameRateCodecs, formats });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // add receives the Optional itself, so the output shows the wrapper, e.g.
        // formats=Optional.absent().
        helper.add("highFrameRateCodecs", highFrameRateCodecs);
        helper.add("formats", formats);

        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<FrameRateCapabilitiesV2> {
        /**
         * Constructor takes the {@link ObjectMapper} which this parser will use to parse a given stream.
         *
         * @param objectMapper The {@link ObjectMapper} that the parser should use.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Instance initializers run after super(objectMapper), so these parsers exist before any
         * parse call. Each list element is read through an EnumParser for its enum type.
         */
        private final ListParser<Encode> mEncodesParser =
            ListParser.<Encode>newParser(new EnumParser<Encode>(Encode.class));

        private final ListParser<FrameRate> mFrameRatesParser =
            ListParser.<FrameRate>newParser(new EnumParser<FrameRate>(FrameRate.class));

        /**
         * Parse a FrameRateCapabilitiesV2 from a Jackson JsonParser. Consume all tokens in the object and return a partially initialized object even if some fields fail
         * to parse.
         *
         * @param jp The JsonParser to consume when providing the source data.
         * @return A partially initialized FrameRateCapabilitiesV2 that should have the same values as were present in the serialized representation.
         * @throws IOException Propagated IOException from problems reading the stream.
         * @throws JsonContractException Thrown if the serialized representation does not match the expected contract.
         * @throws JsonParseException If the object passed in is malformed JSON not just failing to contain a field expected by the R-Type.
         */
        @Override
        public FrameRateCapabilitiesV2 parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The finally block ends this trace on every path, including when the start-token
            // check or the stream throws.
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("FrameRateCapabilitiesV2:Parse");
            try {
                final Builder builder = new Builder();

                // Precondition: the caller leaves the parser on this object's START_OBJECT. The
                // loop below then reads until the matching END_OBJECT.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

                // The contract of this method (and parse() in general) is to consume all of the tokens in an object so we keep the state strongly deterministic. This
                // parse() method will be called with the JsonParser current token at the start of the object this parser is expected to parse, and we are expected to
                // leave the current token at the END_OBJECT token for this particular sub-object being parsed. So, move to the next token before the loop so we don't
                // immediately exit out of the while loop.
                while (JsonValidator.isInsideObject(jp.nextToken())) {
                    final JsonToken currentToken = jp.getCurrentToken();
                    if (currentToken != JsonToken.FIELD_NAME) {
                        // Skip any non-FIELD_NAME token.
                        continue;
                    }
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so token is the value's first
                    // token, such as VALUE_NULL, START_ARRAY or a scalar.
                    jp.nextToken();
                    final JsonToken token = jp.getCurrentToken();

                    // Only JsonContractException is caught. The failed field keeps whatever the
                    // builder held before, which is null unless an earlier duplicate set it.
                    // IOException and JsonParseException escape the loop.
                    try {
                        switch (fieldName) {
                            case "highFrameRateCodecs":
                                // An explicit JSON null stores null, which the constructor turns
                                // into absent. If the field appears twice, the last occurrence
                                // wins.
                                builder.highFrameRateCodecs = ((token == JsonToken.VALUE_NULL) ? null :
                                    mEncodesParser.parse(jp));
                                break;
                            case "formats":
                                builder.formats = ((token == JsonToken.VALUE_NULL) ? null :
                                    mFrameRatesParser.parse(jp));
                                break;
                            default:
                                // For an unknown field, skipChildren jumps over a whole nested
                                // array or object, so the next nextToken lands on the following
                                // field name. On a scalar value it does nothing.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // From this point we don't know if the object missed a required field or if the entire response was missing, so we'll proxy. This will either a) remove
                        // the response in R-Type Proxy if the field was required, or b) not affect the response if the field was optional as it will have been dropped anyway.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing FrameRateCapabilitiesV2 so we may drop this from the" +
                            " response (if field was required). Will try to continue parsing.");
                    }
                }
                // Returned even when the object was empty or every field failed, and then both
                // fields are absent.
                return new FrameRateCapabilitiesV2(builder);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        /**
         * Parse a FrameRateCapabilitiesV2 from a Jackson JsonNode. Return a partially initialized object even if some fields fail to parse.
         *
         * @param jn The JsonNode to consume when providing the source data.
         * @return A partially initialized FrameRateCapabilitiesV2 that should have the same values as were present in the serialized representation.
         * @throws IOException Propagated IOException from problems reading from the JsonNode.
         * @throws JsonContractException Thrown if the node is not an object.
         */
        @Override
        public FrameRateCapabilitiesV2 parse(final JsonNode jn) throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("FrameRateCapabilitiesV2:ParseTree");
            try {
                // A non-object node fails here, before any builder is made.
                JsonParsingUtils.throwIfNotObject(jn, "FrameRateCapabilitiesV2");
                final Builder builder = new Builder();

                // A tree object holds one value per name, so, unlike the streaming form, a
                // repeated name cannot be seen here.
                Iterator<String> iter = jn.fieldNames();
                while (iter.hasNext()) {
                    String field = iter.next();
                    // Never null here, since the name came from this node's own field list. A JSON
                    // null arrives as a NullNode and is caught by isNull().
                    JsonNode token = jn.get(field);
                    try {
                        switch (field) {
                            case "highFrameRateCodecs":
                                builder.highFrameRateCodecs = ((token.isNull()) ? null :
                                    mEncodesParser.parse(token));
                                break;
                            case "formats":
                                builder.formats = ((token.isNull()) ? null :
                                    mFrameRatesParser.parse(token));
                                break;
                            // Unknown names are ignored. A tree needs no skipping.
                            default:
                        }
                    } catch (final JsonContractException ex) {
                        // From this point we don't know if the object missed a required field or if the entire response was missing, so we'll proxy. This will either a) remove
                        // the response in R-Type Proxy if the field was required, or b) not affect the response if the field was optional as it will have been dropped anyway.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing FrameRateCapabilitiesV2 so we may drop this from the" +
                            " response (if field was required). Will try to continue parsing.");
                    }
                }
                return new FrameRateCapabilitiesV2(builder);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }
    }
}

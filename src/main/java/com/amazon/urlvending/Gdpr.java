package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * GDPR settings: an enabled flag and a map of consent values.
 */
public class Gdpr {
    /**
     * GDPR enabled flag
    */
    public final Optional<Boolean> enabled;

    /**
     * GDPR consent data
    */
    public final Optional<ImmutableMap<String, String>> consent;

    /**
     * Unset or null builder fields become Optional.absent(). For enabled this keeps three states
     * apart: absent, false and true.
     */
    private Gdpr(final Builder builder) {
        enabled = Optional.fromNullable(builder.enabled);
        consent = Optional.fromNullable(builder.consent);
    }

    /**
    * Builder for Gdpr.
    */
    public static class Builder {
        /**
         * Boxed Boolean so that null can mean "not given". A primitive would turn a missing flag
         * into false.
         */
        public Boolean enabled;
        public ImmutableMap<String, String> consent;
    }

    /************* Object methods *************/

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Gdpr)) {
            return false;
        }
        Gdpr other = (Gdpr)obj;
        // Absent equals absent. A present consent map compares by its entries, independent of
        // their order.
        return Objects.equal(enabled, other.enabled) &&
            Objects.equal(consent, other.consent);
    }

    @Override
    public int hashCode() {
        // Must cover the same fields as equals so that equal objects hash equally.
        return Arrays.hashCode(new Object[]{ enabled, consent });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // The Optional wrapper is printed, so an unset flag shows as Optional.absent() rather than
        // false. All consent entries appear in the output.
        helper.add("enabled", enabled);
        helper.add("consent", consent);

        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<Gdpr> {
        /**
         * Constructor takes the {@link ObjectMapper} which this parser will use to parse a given stream.
         *
         * @param objectMapper The {@link ObjectMapper} that the parser should use.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Assigned in the constructor body because this final field has no initializer at its
            // declaration. Both keys and values go through the string parser.
            mGdprConsentMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    SimpleParsers.StringParser.INSTANCE);
        }

        /**
         * This is a field initializer, so it runs after super(objectMapper) and before the
         * assignment in the constructor body, even though it appears later in the source.
         */
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;

        private final MapParser<String, String> mGdprConsentMapParser;

        /**
         * Parse a Gdpr from a Jackson JsonParser. Consume all tokens in the object and return a partially initialized object even if some fields fail to parse.
         *
         * @param jp The JsonParser to consume when providing the source data.
         * @return A partially initialized Gdpr that should have the same values as were present in the serialized representation.
         * @throws IOException Propagated IOException from problems reading the stream.
         * @throws JsonContractException Thrown if the serialized representation does not match the expected contract.
         * @throws JsonParseException If the object passed in is malformed JSON not just failing to contain a field expected by the R-Type.
         */
        @Override
        public Gdpr parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace on every path, including a failed start-token
            // check.
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Gdpr:Parse");
            try {
                final Builder builder = new Builder();

                // Precondition: the current token is this object's START_OBJECT. The loop reads to
                // the matching END_OBJECT.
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
                    // Steps from the name to its value, so token is the value's first token.
                    jp.nextToken();
                    final JsonToken token = jp.getCurrentToken();

                    // Only JsonContractException is caught. The field keeps its earlier builder
                    // value and parsing goes on with the next token. Stream and syntax errors
                    // propagate.
                    try {
                        switch (fieldName) {
                            case "enabled":
                                // A JSON null stores null, so "enabled": null reads as absent, not
                                // as false. A repeated field takes the last value.
                                builder.enabled = ((token == JsonToken.VALUE_NULL) ? null :
                                    mBooleanParser.parse(jp));
                                break;
                            case "consent":
                                builder.consent = ((token == JsonToken.VALUE_NULL) ? null :
                                    mGdprConsentMapParser.parse(jp));
                                break;
                            default:
                                // skipChildren passes over a nested object or array of an unknown
                                // field. For a scalar it is a no-op, and the next nextToken
                                // reaches the following name.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // From this point we don't know if the object missed a required field or if the entire response was missing, so we'll proxy. This will either a) remove
                        // the response in R-Type Proxy if the field was required, or b) not affect the response if the field was optional as it will have been dropped anyway.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing Gdpr so we may drop this from the" +
                            " response (if field was required). Will try to continue parsing.");
                    }
                }
                // Returned even if no field parsed, and then both fields are absent.
                return new Gdpr(builder);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        /**
         * Parse a Gdpr from a Jackson JsonNode. Return a partially initialized object even if some fields fail to parse.
         *
         * @param jn The JsonNode to consume when providing the source data.
         * @return A partially initialized Gdpr that should have the same values as were present in the serialized representation.
         * @throws IOException Propagated IOException from problems reading from the JsonNode.
         * @throws JsonContractException Thrown if the node is not an object.
         */
        @Override
        public Gdpr parse(final JsonNode jn) throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Gdpr:ParseTree");
            try {
                // Rejects a non-object node before any field is read.
                JsonParsingUtils.throwIfNotObject(jn, "Gdpr");
                final Builder builder = new Builder();

                Iterator<String> iter = jn.fieldNames();
                while (iter.hasNext()) {
                    String field = iter.next();
                    // Not null, because the name came from this node's own field names. A JSON
                    // null is a NullNode and is caught by isNull().
                    JsonNode token = jn.get(field);
                    try {
                        switch (field) {
                            case "enabled":
                                builder.enabled = ((token.isNull()) ? null :
                                    mBooleanParser.parse(token));
                                break;
                            case "consent":
                                builder.consent = ((token.isNull()) ? null :
                                    mGdprConsentMapParser.parse(token));
                                break;
                            // Unknown names are ignored.
                            default:
                        }
                    } catch (final JsonContractException ex) {
                        // From this point we don't know if the object missed a required field or if the entire response was missing, so we'll proxy. This will either a) remove
                        // the response in R-Type Proxy if the field was required, or b) not affect the response if the field was optional as it will have been dropped anyway.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing Gdpr so we may drop this from the" +
                            " response (if field was required). Will try to continue parsing.");
                    }
                }
                return new Gdpr(builder);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }
    }
}

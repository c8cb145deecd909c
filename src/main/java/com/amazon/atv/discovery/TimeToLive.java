/*
 * Holds an update policy and a count of seconds as an immutable pair, and builds it from JSON
 * given either as a Jackson tree node or through a streaming JsonParser. Both paths fill the
 * mutable Builder one key at a time, report a key whose parse fails and keep going, then hand the
 * builder to the constructor, which refuses a null updatePolicy. Each public parse runs its
 * parseInternal inside a trace on the shared ServiceTypesProxy that the finally block ends.
 */
package com.amazon.atv.discovery;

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
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class TimeToLive {

    // The updatePolicy field
    public final UpdatePolicyType updatePolicy;

    // The maxAgeSeconds field
    public final int maxAgeSeconds;

    // Standard constructor
    public TimeToLive(final Builder builder) {
        // Guava's checkNotNull throws NullPointerException with this message if the builder still
        // has no updatePolicy; maxAgeSeconds gets no such check, so any int, including 0, is
        // accepted.
        this.updatePolicy = Preconditions.checkNotNull(builder.updatePolicy,
            "Unexpected null field: updatePolicy");
        this.maxAgeSeconds = builder.maxAgeSeconds;
    }

    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TimeToLive)) {
            return false;
        }
        final TimeToLive other = (TimeToLive) obj;
        // Objects.equal boxes both maxAgeSeconds values, so they compare by numeric value.
        return Objects.equal(this.updatePolicy, other.updatePolicy)
            && Objects.equal(this.maxAgeSeconds, other.maxAgeSeconds);
    }

    public int hashCode() {
        // Arrays.hashCode gives 31 * (31 + h) + maxAgeSeconds, where h is the policy's hash; for h
        // = 10 and 300 seconds that is 31 * 41 + 300 = 1571. Enum hashes are identity based, so
        // the result can differ between JVM runs.
        return Arrays.hashCode(new Object[] {
            this.updatePolicy,
            this.maxAgeSeconds
        });
    }

    /**
     * A 300-second value prints as TimeToLive{updatePolicy=..., maxAgeSeconds=300}.
     */
    public String toString() {
        final MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("updatePolicy", updatePolicy);
        builder.add("maxAgeSeconds", maxAgeSeconds);
        return builder.toString();
    }

    public static class Parser extends JacksonJsonParserBase<TimeToLive> {
        // Parsers of inner classes
        private final EnumParser<UpdatePolicyType> mUpdatePolicyTypeParser;

        // Constructors
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // One enum parser turns the JSON updatePolicy value into an UpdatePolicyType constant
            // for both parse paths.
            mUpdatePolicyTypeParser = new EnumParser<UpdatePolicyType>(UpdatePolicyType.class);
        }

        // -------------------------------------------------------------------
        // Parse from JsonNode (ObjectNode, ArrayNode)
        // -------------------------------------------------------------------
        @Override
        public TimeToLive parse(final com.fasterxml.jackson.databind.JsonNode node)throws IOException, JsonContractException {
            final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Trace labelled TimeToLive:ParseTree, ended in the finally block even when parsing
            // throws.
            final Object _parseTrace = _proxy.beginTrace("TimeToLive:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                _proxy.endTrace(_parseTrace);
            }
        }

        // -------------------------------------------------------------------
        // Common parsing logic
        // -------------------------------------------------------------------
        private TimeToLive parseInternal(final com.fasterxml.jackson.databind.JsonNode node)
                throws IOException, JsonContractException {
            // Only an object node is accepted; anything else fails before the builder is touched.
            JsonParsingUtils.throwIfNotObject(node, "TimeToLive");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            String fieldName;

            while (fieldNames.hasNext()) {
                fieldName = fieldNames.next();
                final com.fasterxml.jackson.databind.JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "maxAgeSeconds":
                            // A null maxAgeSeconds throws into the catch below, so the key is
                            // reported and the builder's int stays at its default of 0.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field maxAgeSeconds can't be null");
                            }
                            builder.maxAgeSeconds = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                        case "updatePolicy":
                            // A null updatePolicy, or one whose parse fails, leaves the builder
                            // field null, which the constructor later rejects.
                            builder.updatePolicy =
                                    (fieldValue.isNull()) ? null : mUpdatePolicyTypeParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    _proxy.exception(ex,
                            fieldName + " failed to parse when parsing TimeToLive"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");
            JsonParsingUtils.checkNotNull(builder.maxAgeSeconds, this, "maxAgeSeconds");
            return new TimeToLive(builder);
        }

        // -------------------------------------------------------------------
        // Parse from JsonParser
        // -------------------------------------------------------------------
        @Override
        public TimeToLive parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object _parseTrace = _proxy.beginTrace("TimeToLive:Parse");
            try {
                return parseInternal(parser);
            } finally {
                _proxy.endTrace(_parseTrace);
            }
        }

        // -------------------------------------------------------------------
        // Common parsing logic
        // -------------------------------------------------------------------
        private TimeToLive parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Parsing begins on the object's START_OBJECT token, which the caller must already
            // have reached.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            String fieldName;
            JsonToken fieldValue;
            while (true) {
                final JsonToken jsonToken = parser.nextToken();
                if (!JsonValidator.isInsideObject(jsonToken)) {
                    break;
                } else if (jsonToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                fieldName = parser.getCurrentName();
                // Steps from the field name onto its value, so the value parsers start on the
                // value's own token.
                parser.nextToken();
                fieldValue = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "maxAgeSeconds":
                            if (fieldValue == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field maxAgeSeconds can't be null");
                            }
                            builder.maxAgeSeconds = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "updatePolicy":
                            builder.updatePolicy =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mUpdatePolicyTypeParser.parse(parser);
                            break;
                        default:
                            // Steps over an unknown key's nested object or array, so its inner
                            // keys are not mistaken for maxAgeSeconds or updatePolicy.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    _proxy.exception(ex,
                            fieldName + " failed to parse when parsing TimeToLive"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");
            JsonParsingUtils.checkNotNull(builder.maxAgeSeconds, this, "maxAgeSeconds");
            return new TimeToLive(builder);
        }
    }

    /**
     * Mutable holder that Parser fills; maxAgeSeconds starts at 0 and updatePolicy at null until a
     * key sets them.
     */
    public static class Builder {

        // The updatePolicy field
        public UpdatePolicyType updatePolicy;

        // The maxAgeSeconds field
        public int maxAgeSeconds;
    }
}

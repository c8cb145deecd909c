/*
 * Models a JSON object with three optional values, a correlation id string, an expiry date and a
 * playback envelope string, parsed from either a streaming JsonParser or a JsonNode tree. Each
 * public parse method opens a trace, delegates to a private parseInternal, and closes the trace in
 * a finally block. Each parseInternal dispatches on field name to shared string or date parser
 * singletons, filling a mutable Builder. The private constructor then wraps each builder value
 * with Optional.fromNullable. Missing keys and JSON nulls become absent values, and a field that
 * fails its contract is logged and left as it was instead of aborting the parse.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class PlaybackExperience {

    public final Optional<String> correlationId;

    // Expiry date of the playback experience.
    public final Optional<Date> expiryTime;

    public final Optional<String> playbackEnvelope;

    /**
     * Each value becomes Optional.absent when its builder field is null, so callers cannot tell a
     * missing key from an explicit null.
     */
    private PlaybackExperience(final Builder builder) {
        this.correlationId = Optional.fromNullable(builder.correlationId);
        this.expiryTime = Optional.fromNullable(builder.expiryTime);
        this.playbackEnvelope = Optional.fromNullable(builder.playbackEnvelope);
    }

    /**
     * The only way to build an instance, since the constructor is private; all three fields start
     * null and are set only by the parsers.
     */
    public static class Builder {
        public String correlationId;
        public Date expiryTime;
        public String playbackEnvelope;
    }

    /**
     * Returns whether this is equivalent to another object of the same type.
     *
     * @return true if the other object is this object type and all fields are equal
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
          return true;
        } else if (!(obj instanceof PlaybackExperience)) {
            return false;
        }

        final PlaybackExperience rhs = (PlaybackExperience) obj;

        // All three Optionals must match; two experiences that differ only in expiryTime are
        // unequal, and Date equality compares millisecond values.
        return Objects.equal(correlationId, rhs.correlationId)
            && Objects.equal(expiryTime, rhs.expiryTime)
            && Objects.equal(playbackEnvelope, rhs.playbackEnvelope);
    }

    /**
     * Returns a hash code computed from the immutable fields of this class.
     *
     * @return A hash code for this object.
     */
    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares, keeping equal objects' hashes equal.
        return Arrays.hashCode(new Object[] {correlationId, expiryTime, playbackEnvelope});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("correlationId", this.correlationId);
        helper.add("expiryTime", this.expiryTime);
        helper.add("playbackEnvelope", this.playbackEnvelope);
        return helper.toString();
    }

    /**
     * Parser for {@link PlaybackExperience}
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackExperience> {
        
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Singleton parsers shared by both parseInternal variants, so how strings and dates are
         * converted is decided in SimpleParsers, not in this class.
         */
        private final SimpleParsers.DateParser mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        @Override
        public PlaybackExperience parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name "Parse" here and "ParseTree" below lets streaming and tree parsing be
            // timed apart.
            final Object stopWatch = serviceTypesProxy.beginTrace("PlaybackExperience:Parse");
            try {
                return parseInternal(parser);
            } finally {
                 serviceTypesProxy.endTrace(stopWatch);
            }
        }

        @Override
        public PlaybackExperience parse(final com.fasterxml.jackson.databind.JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object stopWatch = serviceTypesProxy.beginTrace("PlaybackExperience:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                 serviceTypesProxy.endTrace(stopWatch);
            }
        }

        private PlaybackExperience parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final PlaybackExperience.Builder builder = new PlaybackExperience.Builder();

            final JsonToken currentToken = parser.getCurrentToken();
            // Precondition: the parser must already sit on the object's START_OBJECT token; any
            // other token fails here before the builder is touched.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, parser);

            // Walks tokens until the object's matching end, handling only FIELD_NAME tokens;
            // values are consumed inside the switch.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken innerToken = parser.getCurrentToken();

                if (innerToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name to its value, which is where the value parsers and
                    // skipChildren expect to start.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "correlationId":
                                // A JSON null resets correlationId; with a repeated key the last
                                // occurrence wins, so "a" then null gives absent.
                                builder.correlationId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "expiryTime":
                                // A value the date parser rejects with JsonContractException is
                                // caught below and leaves expiryTime unset, while correlationId
                                // and playbackEnvelope still parse.
                                builder.expiryTime = fieldToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(parser);
                                break;
                            case "playbackEnvelope":
                                builder.playbackEnvelope = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // Unknown keys have their whole value skipped, nested structures
                                // included, so the next loop step lands on the following field
                                // name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Contract failures are logged with the field name and swallowed; other
                        // IOExceptions still propagate and abort the whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                fieldName + " failed to parse when parsing PlaybackExperience so we may drop this from the response (if field was required). " +
                                        "Will try to continue parsing.");
                    }
                }
            }

            return new PlaybackExperience(builder);
        }

        private PlaybackExperience parseInternal(final com.fasterxml.jackson.databind.JsonNode node) throws IOException, JsonContractException {
            // Tree counterpart of the START_OBJECT check: a node that is not an object is rejected
            // up front.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackExperience");

            final PlaybackExperience.Builder builder = new PlaybackExperience.Builder();

            final Iterator<String> fieldItr = node.fieldNames();
            while (fieldItr.hasNext()) {
                String fieldName = fieldItr.next();
                // A JSON null shows up as a null node, not a Java null, which is why each case
                // tests child.isNull().
                final com.fasterxml.jackson.databind.JsonNode child = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "correlationId":
                            builder.correlationId = child.isNull() ? null : mStringParser.parse(child);
                            break;
                        case "expiryTime":
                            // The same date parser as the streaming path reads the node, so both
                            // paths accept the same expiryTime formats.
                            builder.expiryTime = child.isNull() ? null : mDateTimeParser.parse(child);
                            break;
                        case "playbackEnvelope":
                            builder.playbackEnvelope = child.isNull() ? null : mStringParser.parse(child);
                            break;
                        default:
                        // Tree input needs no skipping, so unknown fields are simply ignored.
                        break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing PlaybackExperience so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }
            }

            // Fields never assigned stay null in the builder and become absent Optionals here.
            return new PlaybackExperience(builder);
        }
    }
}

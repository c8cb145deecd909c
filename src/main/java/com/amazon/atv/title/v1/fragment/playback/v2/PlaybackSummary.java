/*
 * Holds the summary sub-object of the playback fragment, a display string and a playable flag, as
 * Optional fields, and parses it from either a Jackson streaming parser or a JsonNode tree. Parser
 * fills the mutable Builder, and the private constructor then wraps each value with
 * Optional.fromNullable. No field is required, so an empty object parses to a summary with both
 * fields absent. Both entry points wrap parsing in a trace that is closed in finally.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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

import javax.annotation.Nonnull;

/**
 * /v2/playback sub-fragment data structure
 */
public class PlaybackSummary {

    /** A human-readable summary string describing this playback operation. */
    @Nonnull
    public final Optional<String> displayString;

    /** A flag indicating whether this playback operation can be initiated based on the current entitlements. */
    @Nonnull
    public final Optional<Boolean> isPlayable;

    /**
     * A Builder field left null becomes Optional.absent(), whether its key was missing, was JSON
     * null, or failed to parse.
     */
    private PlaybackSummary(@Nonnull final PlaybackSummary.Builder builder) {

        displayString = Optional.fromNullable(builder.displayString);
        isPlayable = Optional.fromNullable(builder.isPlayable);

    }

    /**
     * @return true if all field values are equal.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof PlaybackSummary)) {
            return false;
        }
        final PlaybackSummary other = (PlaybackSummary)object;
        // Compares both fields, with absent matching absent; there is no superclass state to
        // include.
        return Objects.equal(displayString, other.displayString)
                && Objects.equal(isPlayable, other.isPlayable);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, in the same order.
        return Arrays.hashCode(new Object[] {
                displayString,
                isPlayable
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("displayString", displayString)
                .add("isPlayable", isPlayable)
                .toString();
    }

    /**
     * Filled by Parser; a duplicate key overwrites the earlier value.
     */
    public static class Builder {

        /** A human-readable summary string describing this playback operation. */
        public String displayString;

        /** A flag indicating whether this playback operation can be initiated based on the current entitlements. */
        public Boolean isPlayable;

    }

    public static class Parser extends JacksonJsonParserBase<PlaybackSummary> {

        private final SimpleParsers.BooleanParser mNullableBooleanParser;
        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mNullableBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * PlaybackFragmentV2.Parser calls this for the summary key. The trace is ended in finally,
         * so it is closed even when an exception propagates.
         */
        @Override
        public PlaybackSummary parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final PlaybackSummary ret;

            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseTrace = stp.beginTrace("PlaybackSummary:Parse");
            try {
                ret = parseInternal(jp);
            } finally {
                stp.endTrace(parseTrace);
            }

            return ret;
        }

        @Override
        public PlaybackSummary parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final PlaybackSummary ret;

            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseTrace = stp.beginTrace("PlaybackSummary:ParseTree");
            try {
                ret = parseInternal(node);
            } finally {
                stp.endTrace(parseTrace);
            }

            return ret;
        }

        @Nonnull
        private PlaybackSummary parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            JsonToken current;

            final PlaybackSummary.Builder builder = new PlaybackSummary.Builder();

            // The caller must leave jp on this object's START_OBJECT; PlaybackFragmentV2.Parser
            // has already advanced to the value token before it delegates here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(current = jp.nextToken())) {

                if (current != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                jp.nextToken();

                final JsonToken fieldToken = jp.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "displayString":
                            // For example, {"displayString": null, "isPlayable": true} gives an
                            // absent displayString and an isPlayable of Optional.of(true).
                            builder.displayString = fieldToken != JsonToken.VALUE_NULL
                            ? mbasicStringParser.parse(jp) : null;
                            break;

                        case "isPlayable":
                            builder.isPlayable = fieldToken != JsonToken.VALUE_NULL
                            ? mNullableBooleanParser.parse(jp) : null;
                            break;

                        default:
                            // Skips nested objects or arrays under unknown keys so the loop
                            // resumes at the next field name.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    // A field that fails its contract is logged and left null, and the summary is
                    // still built. Because the failure is handled inside this loop, it does not
                    // reach the catch in PlaybackFragmentV2's loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PlaybackSummary so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            // No presence check, since every field is optional: {} yields a summary with both
            // fields absent.
            return new PlaybackSummary(builder);
        }

        @Nonnull
        private PlaybackSummary parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final PlaybackSummary.Builder builder = new PlaybackSummary.Builder();

            // Checks for an object node; PlaybackFragmentV2 calls this only when the summary node
            // is not null.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackSummary");

            final Iterator<String> names = node.fieldNames();
            while (names.hasNext()) {
                final String fieldName = names.next();
                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch(fieldName) {
                        case "displayString":
                            builder.displayString = !fieldNode.isNull()
                            ? mbasicStringParser.parse(fieldNode) : null;
                            break;

                        case "isPlayable":
                            builder.isPlayable = !fieldNode.isNull()
                            ? mNullableBooleanParser.parse(fieldNode) : null;
                            break;

                        default:
                            // Unknown keys are ignored, and the tree needs no skipping.
                            break;
                    }
                } catch (JsonContractException jce) {
                    // Same per-field recovery as the streaming path: the field stays null and
                    // iteration continues.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PlaybackSummary so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            return new PlaybackSummary(builder);
        }
    }
}

/*
 * Parses a license's rights window, a start time and an end time, into an immutable value from
 * either a Jackson tree node or a streaming parser. Both routes read only the startTime and
 * endTime keys, pass each non-null value to the shared string parser, store it in a Builder and
 * build the result through the private constructor. The times stay as strings: nothing here checks
 * their format or that the start comes before the end. A field that fails its contract check is
 * reported and left absent while the other is still read, and each public parse call runs inside a
 * trace.
 */
package com.amazon.atvplaybackresource.playready;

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

/** Start and end time of a license's rights window. */
public class PlayReadyRightsWindow {
    /**
     * Each is absent when its key was missing, when its value was JSON null or when it failed to
     * parse.
     */
    public final Optional<String> endTime;
    public final Optional<String> startTime;

    private PlayReadyRightsWindow(final Builder builder) {
        // fromNullable turns an unset Builder slot into Optional.absent().
        endTime = Optional.fromNullable(builder.endTime);
        startTime = Optional.fromNullable(builder.startTime);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof PlayReadyRightsWindow)) {
            return false;
        }

        PlayReadyRightsWindow thatPlayReadyRightsWindow = (PlayReadyRightsWindow) object;
        // Compares field by field over the Optional wrappers; this matches hashCode below, which
        // hashes the same two fields.
        return Objects.equal(this.endTime, thatPlayReadyRightsWindow.endTime)
                && Objects.equal(this.startTime, thatPlayReadyRightsWindow.startTime);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                endTime, startTime,
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("endTime", endTime)
                .add("startTime", startTime)
                .toString();
    }

    /** Mutable holder for the parsed fields. */
    public static class Builder {
        public String endTime;
        public String startTime;
    }

    /** Parser for PlayReadyRightsWindow model. */
    public static class Parser extends JacksonJsonParserBase<PlayReadyRightsWindow> {
        private final SimpleParsers.StringParser mIso8601TimestampParser;

        public Parser(final ObjectMapper jackson) {
            super(jackson);
            // Both timestamps share this one StringParser instance, so they are handled the same
            // way.
            mIso8601TimestampParser = SimpleParsers.StringParser.INSTANCE;
        }

        private PlayReadyRightsWindow parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks the node's shape before any field is read, passing the model name for the
            // error text.
            JsonParsingUtils.throwIfNotObject(node, "PlayReadyRightsWindow");

            final Builder builder =  new Builder();

            for (final Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    // Key order does not matter, since each case writes its own slot, and unknown
                    // keys are ignored. Example: {"startTime":"s","endTime":null,"x":1} gives a
                    // present startTime of "s" and an absent endTime, and x is dropped.
                    switch (fieldName) {
                        case "endTime":
                            builder.endTime = fieldValue.isNull() ? null : mIso8601TimestampParser.parse(fieldValue);
                            break;
                        case "startTime":
                            builder.startTime = fieldValue.isNull() ? null : mIso8601TimestampParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // Only JsonContractException is caught: the failed slot stays null and the
                    // loop moves to the next key, while IOException still ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            jce, fieldName + " failed to parse when parsing PlayReadyRightsWindow so we may drop this"
                                    + " from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PlayReadyRightsWindow(builder);
        }

        @Override
        public PlayReadyRightsWindow parse(final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            // endTrace runs in finally, so the ':Parse' trace is closed even if parsing throws;
            // the tree route uses ':ParseTree' instead.
            final Object metricsToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    PlayReadyRightsWindow.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricsToken);
            }
        }

        @Override
        public PlayReadyRightsWindow parse(final JsonNode node) throws IOException, JsonContractException {
            final Object metricsToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    PlayReadyRightsWindow.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricsToken);
            }
        }

        private PlayReadyRightsWindow parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder =  new Builder();

            // Precondition: the stream must already be on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken jsonToken = parser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = parser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value so the string parser starts on it; if a key repeats in
                    // the stream, the later value overwrites the earlier one.
                    final JsonToken valueToken = parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "endTime":
                                builder.endTime = valueToken == JsonToken.VALUE_NULL
                                        ? null : mIso8601TimestampParser.parse(parser);
                                break;
                            case "startTime":
                                builder.startTime = valueToken == JsonToken.VALUE_NULL
                                        ? null : mIso8601TimestampParser.parse(parser);
                                break;
                            default:
                                // Skips a nested object or array under an unknown key; for a
                                // scalar it does nothing, and the next nextToken moves past it.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception( jce, fieldName + " failed to parse"
                                + " when parsing PlayReadyRightsWindow so we may drop this from the response (if field was"
                                + " required). Will try to continue parsing.");
                    }
                }
            }

            // Keys that never appeared leave their slots null, and the result reports them as
            // absent.
            return new PlayReadyRightsWindow(builder);
        }
    }
}

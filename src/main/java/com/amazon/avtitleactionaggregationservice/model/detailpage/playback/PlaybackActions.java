/*
 * Models a JSON object holding an optional list of Playback entries, read either from a streaming
 * JsonParser or from an already built JsonNode tree. Both public parse methods wrap a trace around
 * a private parseInternal. That method fills a mutable Builder field by field and hands it to the
 * private constructor, which turns null into Optional.absent. Each list element is parsed by a
 * ListParser built once in the Parser constructor from Playback.Parser with the same ObjectMapper.
 * A field that fails its contract is reported and skipped rather than failing the whole object.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class PlaybackActions {

    /**
     * Absent when the JSON has no "playbackActions" key, has it as null, or its list throws a
     * contract error; equals, hashCode and toString all work on this Optional.
     */
    public final Optional<ImmutableList<Playback>> playbackActions;

    private PlaybackActions(final Builder builder) {
        // fromNullable maps a null builder value to Optional.absent, so this field itself is never
        // null.
        this.playbackActions = Optional.fromNullable(builder.playbackActions);
    }

    /**
     * Mutable holder filled only by the parsers, since the constructor is private; its field stays
     * null unless a "playbackActions" value was read.
     */
    public static class Builder {
        public ImmutableList<Playback> playbackActions;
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
        } else if (!(obj instanceof PlaybackActions)) {
            return false;
        }

        final PlaybackActions rhs = (PlaybackActions) obj;

        return Objects.equal(playbackActions, rhs.playbackActions);
    }

    /**
     * Returns a hash code computed from the immutable fields of this class.
     *
     * @return A hash code for this object.
     */
    @Override
    public int hashCode() {
        // Hashes the one field that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[] {playbackActions});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("playbackActions", this.playbackActions);
        return helper.toString();
    }

    /**
     * Parser for {@link PlaybackActions}
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackActions> {
        
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // The list parser is created once per Parser and reused for every parse call on it.
            this.mPlaybackActionsListParser = ListParser.newParser(new Playback.Parser(mapper));
        }

        private final ListParser<Playback> mPlaybackActionsListParser;

        @Override
        public PlaybackActions parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The object from beginTrace must be passed back to endTrace; the finally block closes
            // the trace even when parsing throws.
            final Object stopWatch = serviceTypesProxy.beginTrace("PlaybackActions:Parse");
            try {
                return parseInternal(parser);
            } finally {
                 serviceTypesProxy.endTrace(stopWatch);
            }
        }

        @Override
        public PlaybackActions parse(final com.fasterxml.jackson.databind.JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object stopWatch = serviceTypesProxy.beginTrace("PlaybackActions:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                 serviceTypesProxy.endTrace(stopWatch);
            }
        }

        private PlaybackActions parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final PlaybackActions.Builder builder = new PlaybackActions.Builder();

            final JsonToken currentToken = parser.getCurrentToken();
            // Precondition: the caller must have the parser positioned on the object's opening
            // brace, otherwise this check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, parser);

            // Runs until the matching end of object; after each value is consumed, the next token
            // is the following field name or the closing brace.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken innerToken = parser.getCurrentToken();

                if (innerToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so the list parser and
                    // skipChildren both start at the value token.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "playbackActions":
                                // An explicit JSON null resets the field, so a repeated key wins
                                // over an earlier one: a list followed by null gives absent.
                                builder.playbackActions = fieldToken == JsonToken.VALUE_NULL ? null : mPlaybackActionsListParser.parse(parser);
                                break;
                            default:
                                // Skips an unknown field's value whole, nested objects or arrays
                                // included, so the loop resumes at the next field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // A contract failure is logged and swallowed, leaving the builder field as
                        // it was, and parsing goes on with the next field.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                fieldName + " failed to parse when parsing PlaybackActions so we may drop this from the response (if field was required). " +
                                        "Will try to continue parsing.");
                    }
                }
            }

            return new PlaybackActions(builder);
        }

        private PlaybackActions parseInternal(final com.fasterxml.jackson.databind.JsonNode node) throws IOException, JsonContractException {
            // Tree counterpart of the START_OBJECT check: a non-object node is rejected before any
            // field is read.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackActions");

            final PlaybackActions.Builder builder = new PlaybackActions.Builder();

            final Iterator<String> fieldItr = node.fieldNames();
            while (fieldItr.hasNext()) {
                String fieldName = fieldItr.next();
                // A JSON null arrives here as a null node, which isNull detects, not as a Java
                // null.
                final com.fasterxml.jackson.databind.JsonNode child = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "playbackActions":
                            builder.playbackActions = child.isNull() ? null : mPlaybackActionsListParser.parse(child);
                            break;
                        default:
                        // Tree nodes need no skipping, so unknown fields are simply ignored.
                        break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing PlaybackActions so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }
            }

            return new PlaybackActions(builder);
        }
    }
}

/*
 * Builds a PlaybackFragmentV3 from one JSON object, either by streaming tokens from a JsonParser
 * or by walking an already-read JsonNode tree. Each public parse method opens a trace, delegates
 * to the matching parseInternal and closes the trace in a finally block. Both parseInternal
 * methods copy only the version and validUntil strings into a Builder, then hand the Builder to
 * the private constructor. A field whose value fails to parse is reported and left unset so the
 * rest of the object is still read, and version is checked only once every field has been visited.
 */
package com.amazon.atv.title.v1.fragment.playback.v3;

import com.amazon.atv.title.v1.PlaybackFragment;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class PlaybackFragmentV3 extends PlaybackFragment {

    /**
     * Private, so instances come only from the nested Parser, which passes in a Builder already
     * filled from JSON.
     */
    private PlaybackFragmentV3(@Nonnull final PlaybackFragmentV3.Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // The instanceof test also returns false for null, and for a PlaybackFragmentV4 even when
        // its superclass state matches, since that class does not extend this one.
        if (!(obj instanceof PlaybackFragmentV3)) {
            return false;
        }

        final PlaybackFragmentV3 other = (PlaybackFragmentV3) obj;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The superclass hash is wrapped in a one-element array, so the result is 31 plus that
        // hash; a superclass hash of 5 gives 36.
        return Arrays.hashCode(new Object[] { super.hashCode() });
    }

    @Override
    public String toString() {
        // No fields are added to Guava's helper, so this yields only the simple class name with
        // empty braces, as in PlaybackFragmentV3{}.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Parses JSON data representing a Playback Fragment for version 3.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackFragmentV3> {

        /**
         * Both field parsers hold the same shared StringParser instance, so version and validUntil
         * are read by identical rules.
         */
        private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE; 

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public PlaybackFragmentV3 parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
               JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    PlaybackFragmentV3.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Ending the trace in finally closes it even when parsing throws.
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public PlaybackFragmentV3 parse(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                PlaybackFragmentV3.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Nonnull
        private PlaybackFragmentV3 parseInternal(@Nonnull final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {


            final PlaybackFragmentV3.Builder builder = new PlaybackFragmentV3.Builder();

            // Precondition: the caller has already moved the parser onto the object's START_OBJECT
            // token, because this method checks the current token instead of advancing to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken nextToken = parser.getCurrentToken();
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // This step moves from the field name onto its value, so valueToken and the
                // parsers below see the value and not the name.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "version":
                            // An explicit JSON null is stored as null without calling the parser,
                            // and a repeated key overwrites the earlier value.
                            builder.version = valueToken == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(parser);
                            break;
                        case "validUntil":
                            builder.validUntil = valueToken == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(parser);
                            break;
                        default:
                            // Jackson skips an unknown object or array to its matching end token
                            // and leaves a scalar in place, so either way the next nextToken call
                            // moves past the value.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // A bad value for one field is reported and swallowed, leaving that builder
                    // field as it was, and the loop goes on to the next field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " +
                        PlaybackFragmentV3.class.getSimpleName() + " so we may drop this from the response " +
                        "(if field was required). Will try to continue parsing.");
                }
            }
            // This check runs after every field is read, so a version that was missing, explicitly
            // null or rejected by its parser is caught here; validUntil gets no such check.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PlaybackFragmentV3(builder);
        }

        @Nonnull
        private PlaybackFragmentV3 parseInternal(@Nonnull final JsonNode treeNode) throws IOException,
            JsonContractException {

            JsonParsingUtils.throwIfNotObject(treeNode, PlaybackFragmentV3.class.getSimpleName());
            final Builder builder = new Builder();
            Iterator<String> fieldNames = treeNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode valueNode = treeNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "version":
                            builder.version = valueNode.isNull() ? null : mFragmentVersionParser.parse(valueNode);
                            break;
                        case "validUntil":
                            builder.validUntil = valueNode.isNull() ? null : mValidUntilTimestampParser.parse(valueNode);
                            break;
                        default:
                            // Unknown fields need no skipping on this path because each value is
                            // already a complete subtree.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " +
                        PlaybackFragmentV3.class.getSimpleName() + " so we may drop this from the response " +
                        "(if field was required). Will try to continue parsing.");
                }
            }

            // As on the streaming path, version is checked only after all fields are visited, so
            // field order does not matter.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new PlaybackFragmentV3(builder);
        }
    }

    /**
     * A builder that customizes and generates a {@link PlaybackFragmentV3}
     */
    public static class Builder extends PlaybackFragment.Builder {
    }
}

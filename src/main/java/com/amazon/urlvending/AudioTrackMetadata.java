/*
 * Holds six optional string properties of one audio track and builds them from JSON, read either
 * from a Jackson tree node or from a streaming parser. Both parse paths fill a mutable Builder
 * whose unset fields stay null, then hand it to the private constructor, which wraps each field in
 * Optional, so a missing key and an explicit JSON null both end up absent. A field whose value
 * raises JsonContractException is reported through ServiceTypesProxy and left absent while the
 * remaining keys are still read; IOException is not caught and ends the parse. Equality, hashing
 * and toString all cover the same six fields.
 */
package com.amazon.urlvending;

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
 * Class to hold audio track metadata information.
 */
public class AudioTrackMetadata {

    /**
     * Language code of the audio track.
     */
    public final Optional<String> languageCode;

    /**
     * Track group id of the audio track.
     */
    public final Optional<String> trackGroupId;

    /**
     * Display name of the audio track.
     */
    public final Optional<String> displayName;

    /**
     * Audio Subtype of the audio track.
     */
    public final Optional<String> audioSubtype;

    /**
     * Audio track index.
     */
    public final Optional<String> index;

    /**
     * Audio track id.
     */
    public final Optional<String> audioTrackId;

    /**
     * Reached only from the Parser; a builder field never assigned during parsing is null and
     * becomes Optional.absent(). For example, {"languageCode":"en","index":null} yields
     * languageCode present as "en" and the other five fields absent.
     */
    private AudioTrackMetadata(@Nonnull final Builder builder) {
        languageCode = Optional.fromNullable(builder.languageCode);
        trackGroupId = Optional.fromNullable(builder.trackGroupId);
        displayName = Optional.fromNullable(builder.displayName);
        audioSubtype = Optional.fromNullable(builder.audioSubtype);
        index = Optional.fromNullable(builder.index);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // The instanceof test also rejects null, so equals(null) returns false without
        // dereferencing anything.
        if (!(obj instanceof AudioTrackMetadata)) {
            return false;
        }

        final AudioTrackMetadata other = (AudioTrackMetadata) obj;
        // Optional compares by contained value, so two instances parsed from the same key/value
        // pairs are equal even when the JSON key order differs.
        return Objects.equal(languageCode, other.languageCode)
                && Objects.equal(trackGroupId, other.trackGroupId)
                && Objects.equal(displayName, other.displayName)
                && Objects.equal(audioSubtype, other.audioSubtype)
                && Objects.equal(index, other.index)
                && Objects.equal(audioTrackId, other.audioTrackId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields that equals compares, so equal instances always get equal
        // hash codes.
        return Arrays.hashCode(new Object[]{languageCode, trackGroupId, displayName, audioSubtype, index, audioTrackId});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("languageCode", languageCode);
        helper.add("trackGroupId", trackGroupId);
        helper.add("displayName", displayName);
        helper.add("audioSubtype", audioSubtype);
        helper.add("index", index);
        helper.add("audioTrackId", audioTrackId);
        return helper.toString();
    }

    /**
     * Mutable scratch holder filled field by field during one parse; each parse call creates a new
     * one, so the Parser itself keeps no per-document state between calls.
     */
    private static class Builder {
        String languageCode;
        String trackGroupId;
        String displayName;
        String audioSubtype;
        String index;
        String audioTrackId;
    }

    public static class Parser extends JacksonJsonParserBase<AudioTrackMetadata> {
        /**
         * One singleton string parser serves all six fields in both parse paths.
         */
        private final SimpleParsers.StringParser mStringParser;


        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming entry point; the named trace is ended in finally, so it is closed whether
         * parsing returns or throws.
         */
        @Override
        public AudioTrackMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object scopedTrace = serviceTypesProxy.beginTrace(AudioTrackMetadata.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(scopedTrace);
            }
        }

        /**
         * Tree counterpart of the streaming entry point, traced under a separate ":ParseTree" name
         * so the two paths can be told apart.
         */
        @Override
        public AudioTrackMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object scopedTrace = serviceTypesProxy.beginTrace(AudioTrackMetadata.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(scopedTrace);
            }
        }

        private AudioTrackMetadata parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects anything but a JSON object up front, so an array or scalar fails the whole
            // parse instead of yielding an empty instance.
            JsonParsingUtils.throwIfNotObject(node, "AudioTrackMetadata");

            final Builder builder = new Builder();

            Iterator<String> it = node.fieldNames();

            // Keys not listed in the switch fall to default and are ignored, so extra properties
            // do not break parsing.
            while (it.hasNext()) {
                final String field = it.next();
                final JsonNode value = node.get(field);
                try {
                    switch (field) {
                        case "languageCode":
                            // The null check comes first so a JSON null leaves the field null, and
                            // therefore absent, instead of being handed to the string parser.
                            builder.languageCode = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "displayName":
                            builder.displayName = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "audioSubtype":
                            builder.audioSubtype = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "index":
                            builder.index = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, field
                            + " failed to parse when parsing AudioTrackMetadata so we may drop this from the " +
                            "response (if field was required). Will try to continue parsing.");
                }
            }
            return new AudioTrackMetadata(builder);
        }

        private AudioTrackMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // Precondition: the caller must already have positioned the parser on the object's
            // START_OBJECT token; any other current token fails here before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass advances one token, and the loop runs only while the validator reports
            // that token as still inside the object.
            while(JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();

                // only execute parsing if the current token is a field name
                if ((token != JsonToken.FIELD_NAME)) {
                    continue;
                }

                final String field = parser.getCurrentName();
                // Steps from the key onto its value token, which each case then reads or skips;
                // without this advance the string parser would be handed the FIELD_NAME token.
                parser.nextToken();
                final JsonToken nextToken = parser.getCurrentToken();
                try {
                    // A repeated key simply reassigns the builder field, so the last occurrence in
                    // the stream wins.
                    switch (field) {
                        case "languageCode":
                            // On VALUE_NULL nothing beyond the null token is consumed, so the next
                            // loop step moves straight on to the following key.
                            builder.languageCode = (nextToken == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = (nextToken == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        case "displayName":
                            builder.displayName = (nextToken == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        case "audioSubtype":
                            builder.audioSubtype = (nextToken == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        case "index":
                            builder.index = (nextToken == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = (nextToken == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        default:
                            // For an unknown key holding an object or array, skipChildren consumes
                            // the whole nested value so its inner keys are not mistaken for fields
                            // of this object; for a scalar it does nothing and the next loop step
                            // moves past it.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, field
                            + " failed to parse when parsing AudioTrackMetadata so we may drop this from the " +
                            "response (if field was required). Will try to continue parsing.");
                }
            }
            return new AudioTrackMetadata(builder);
        }
    }
}

/*
 * Groups the CDN URL sets, the list of audio track metadata, a default audio track id and the
 * content id used into one immutable value read from JSON. Its Parser works the same way as the
 * one in AudioTrackMetadata: a streaming path and a tree path each fill a Builder, and the private
 * constructor turns every null into an absent Optional. The two list fields are read by ListParser
 * instances built around AvUrlsCdnSet.Parser and AudioTrackMetadata.Parser. A contract failure on
 * one field is reported, and that field is left unset while the remaining fields are still read.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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

/*
 * Holds the CDN sets of audio and video urls together with the audio track metadata.
 */

public class AudioVideoUrls {
    /**
     * Absent when the key was missing, was JSON null, or its list failed to parse as a whole.
     */
    public final Optional<ImmutableList<AvUrlsCdnSet>> avCdnUrlSets;

    public final Optional<String> defaultAudioTrackId;

    public final Optional<ImmutableList<AudioTrackMetadata>> audioTrackMetadata;

    public final Optional<String> contentIdUsed;

    /**
     * Every Builder value passes through fromNullable, so no field of the result holds a null
     * reference.
     */
    private AudioVideoUrls(Builder builder) {
        this.avCdnUrlSets = Optional.fromNullable(builder.avCdnUrlSets);

        this.defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);

        this.audioTrackMetadata = Optional.fromNullable(builder.audioTrackMetadata);

        this.contentIdUsed = Optional.fromNullable(builder.contentIdUsed);

    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AudioVideoUrls)) {
            return false;
        }
        
        AudioVideoUrls other = (AudioVideoUrls) o;
        // ImmutableList equality compares elements in order, so two objects whose CDN sets match
        // but are listed in a different order are not equal.
        return !(!Objects.equal(avCdnUrlSets, other.avCdnUrlSets)
                || !Objects.equal(defaultAudioTrackId, other.defaultAudioTrackId)
                || !Objects.equal(audioTrackMetadata, other.audioTrackMetadata)
                || !Objects.equal(contentIdUsed, other.contentIdUsed));
    }

    @Override
    public int hashCode() {
        // Covers exactly the four fields equals compares, keeping equal objects on equal hashes;
        // both methods must change together.
        return Arrays.hashCode(new Object[]{avCdnUrlSets, defaultAudioTrackId, audioTrackMetadata, contentIdUsed});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        
        helper.add("avCdnUrlSets", avCdnUrlSets);

        helper.add("defaultAudioTrackId", defaultAudioTrackId);

        helper.add("audioTrackMetadata", audioTrackMetadata);

        helper.add("contentIdUsed", contentIdUsed);

        return helper.toString();
    }

    /**
     * Written only by the parser; a field left null here becomes absent in the built object.
     */
    public static class Builder {
        public ImmutableList<AvUrlsCdnSet> avCdnUrlSets;

        public String defaultAudioTrackId;

        public ImmutableList<AudioTrackMetadata> audioTrackMetadata;

        public String contentIdUsed;

    }

    public static class Parser extends JacksonJsonParserBase<AudioVideoUrls> {
        private final ListParser<AvUrlsCdnSet> avCdnUrlSetsParser;

        private final ListParser<AudioTrackMetadata> audioTrackMetadataListParser;

        private final SimpleParsers.StringParser stringParser;

        /**
         * Both list parsers are built once with the same ObjectMapper and reused on every parse
         * call made through this Parser.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.avCdnUrlSetsParser = ListParser.newParser(new AvUrlsCdnSet.Parser(objectMapper));
            this.audioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(objectMapper));
            this.stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private AudioVideoUrls parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already sit on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                
                // Steps from the key onto its value, which is where each field parser must start.
                jp.nextToken();
                JsonToken fieldToken = jp.getCurrentToken();
                
                try {
                    switch(fieldName) {
                        case "avCdnUrlSets": {
                            // For a JSON null the list parser is not called and the field stays
                            // absent. If it throws JsonContractException the assignment never
                            // happens, so the whole list is dropped rather than keeping the
                            // elements read so far.
                            builder.avCdnUrlSets = fieldToken == JsonToken.VALUE_NULL ? null : this.avCdnUrlSetsParser.parse(jp);
                            break;
                        }

                        case "defaultAudioTrackId": {
                            builder.defaultAudioTrackId = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        }

                        case "audioTrackMetadata": {
                            // When an element is read by AudioTrackMetadata.Parser, a bad string
                            // field inside it is reported and absorbed there. That leaves only
                            // that element's field absent instead of dropping this list.
                            builder.audioTrackMetadata = fieldToken == JsonToken.VALUE_NULL ? null : this.audioTrackMetadataListParser.parse(jp);
                            break;
                        }

                        case "contentIdUsed": {
                            builder.contentIdUsed = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        }

                        default: {
                            // Skips a nested object or array of an unknown key in full, so its
                            // inner keys cannot be mistaken for this object's fields; scalar
                            // values are left as they are.
                            jp.skipChildren();
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    // The failed field keeps its prior builder value, and parsing continues with
                    // the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AudioVideoUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AudioVideoUrls(builder);
        }

        private AudioVideoUrls parseInternal(JsonNode jn) throws IOException, JsonContractException {
            // The tree must be an object node before any field is read.
            JsonParsingUtils.throwIfNotObject(jn, "AudioVideoUrls");
            Builder builder = new Builder();
            Iterator<String> fieldIterator = jn.fieldNames();
            
            while(fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                JsonNode fieldNode = jn.get(fieldName);
                
                try {
                    // No default case is needed here, because iterating names consumes nothing and
                    // unknown keys are simply ignored.
                    switch(fieldName) {
                        case "avCdnUrlSets": {
                            // A null node skips the list parser; a present list is parsed from the
                            // subtree in a single call.
                            builder.avCdnUrlSets = fieldNode.isNull() ? null : this.avCdnUrlSetsParser.parse(fieldNode);
                            break;
                        }

                        case "defaultAudioTrackId": {
                            builder.defaultAudioTrackId = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;
                        }

                        case "audioTrackMetadata": {
                            builder.audioTrackMetadata = fieldNode.isNull() ? null : this.audioTrackMetadataListParser.parse(fieldNode);
                            break;
                        }

                        case "contentIdUsed": {
                            builder.contentIdUsed = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;
                        }

                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AudioVideoUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AudioVideoUrls(builder);
        }

        @Override
        public AudioVideoUrls parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so the span is closed on success and on any thrown
            // exception alike.
            Object token = proxy.beginTrace("AudioVideoUrls:Parse");
            
            AudioVideoUrls result;
            try {
                result = this.parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
            
            return result;
        }

        @Override
        public AudioVideoUrls parse(JsonNode jn) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ParseTree name separates tree parses from streaming parses in the traces.
            Object token = proxy.beginTrace("AudioVideoUrls:ParseTree");
            
            AudioVideoUrls result;
            try {
                result = this.parseInternal(jn);
            } finally {
                proxy.endTrace(token);
            }
            
            return result;
        }
    }
}

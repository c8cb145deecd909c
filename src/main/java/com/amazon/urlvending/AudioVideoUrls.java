/*
 * Holds per-CDN URL sets, a default audio track id and a list of audio track metadata, and builds
 * them from JSON given as a tree node or a streaming parser. The Parser composes element parsers:
 * each list field is read by a ListParser wrapping AvUrlsCdnSet.Parser or
 * AudioTrackMetadata.Parser, so list elements go through that type's own parse logic, while the
 * default track id is read as a plain string. As in the element type, values land in a Builder and
 * are wrapped in Optional, with a missing key or JSON null giving absent and a contract failure on
 * one field being reported and skipped.
 */
package com.amazon.urlvending;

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

import javax.annotation.Nonnull;

/**
 * Class to hold audio and video url response.
 */
public class AudioVideoUrls {

    /**
     * URL sets for the CDNs.
     */
    public final Optional<ImmutableList<AvUrlsCdnSet>> avCdnUrlSets;

    /**
     * Id of the default audio track.
     */
    public final Optional<String> defaultAudioTrackId;

    /**
     * Metadata for the different audio tracks.
     */
    public final Optional<ImmutableList<AudioTrackMetadata>> audioTrackMetadata;

    /**
     * Constructor
     *
     * @param builder of type Builder
     */
    private AudioVideoUrls(@Nonnull final Builder builder) {
        // Each field is absent only when its key is missing, explicitly null or failed to parse;
        // nothing here checks that defaultAudioTrackId matches any audioTrackId in
        // audioTrackMetadata.
        avCdnUrlSets = Optional.fromNullable(builder.avCdnUrlSets);
        defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        audioTrackMetadata = Optional.fromNullable(builder.audioTrackMetadata);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof AudioVideoUrls)) {
            return false;
        }

        final AudioVideoUrls other = (AudioVideoUrls) obj;
        // List equality is order-sensitive and compares element by element with each element
        // type's equals, so the same tracks in a different order make unequal instances.
        return Objects.equal(avCdnUrlSets, other.avCdnUrlSets) &&
                Objects.equal(defaultAudioTrackId, other.defaultAudioTrackId) &&
                Objects.equal(audioTrackMetadata, other.audioTrackMetadata);
    }

    @Override
    public int hashCode() {
        // Covers the same three fields as equals, so hashing an instance hashes every element of
        // both lists.
        return Arrays.hashCode(new Object[]{avCdnUrlSets, defaultAudioTrackId, audioTrackMetadata});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("avCdnUrlSets", avCdnUrlSets);
        helper.add("defaultAudioTrackId", defaultAudioTrackId);
        helper.add("audioTrackMetadata", audioTrackMetadata);
        return helper.toString();
    }

    /**
     * Per-parse scratch holder; any field left null here becomes absent in the built instance.
     */
    private static class Builder {
        ImmutableList<AvUrlsCdnSet> avCdnUrlSets;
        String defaultAudioTrackId;
        ImmutableList<AudioTrackMetadata> audioTrackMetadata;
    }

    public static class Parser extends JacksonJsonParserBase<AudioVideoUrls> {
        private final ListParser<AvUrlsCdnSet> mAvCdnUrlSetsParser;
        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataResponseListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The element parsers are created once here from the given ObjectMapper and reused for
            // every document this Parser reads.
            mAvCdnUrlSetsParser = ListParser.newParser(new AvUrlsCdnSet.Parser(objectMapper));
            mAudioTrackMetadataResponseListParser = ListParser.newParser(new AudioTrackMetadata.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming entry point; the trace is ended in finally even when parsing throws.
         */
        @Override
        public AudioVideoUrls parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object scopedTrace = serviceTypesProxy.beginTrace(AudioVideoUrls.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(scopedTrace);
            }
        }

        @Override
        public AudioVideoUrls parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object scopedTrace = serviceTypesProxy.beginTrace(AudioVideoUrls.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(scopedTrace);
            }
        }

        private AudioVideoUrls parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects non-object input before any field is read, so an array or scalar fails the
            // whole parse.
            JsonParsingUtils.throwIfNotObject(node, "AudioVideoUrls");

            final Builder builder = new Builder();

            Iterator<String> it = node.fieldNames();

            while (it.hasNext()) {
                final String field = it.next();
                final JsonNode value = node.get(field);
                try {
                    switch (field) {
                        case "avCdnUrlSets":
                            // The list parser receives the whole array node and applies the
                            // element parser to its entries; a contract failure escaping it is
                            // caught below and leaves the entire list absent, not just the bad
                            // element.
                            builder.avCdnUrlSets = value.isNull() ? null : mAvCdnUrlSetsParser.parse(value);
                            break;
                        case "defaultAudioTrackId":
                            builder.defaultAudioTrackId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "audioTrackMetadata":
                            builder.audioTrackMetadata = value.isNull() ? null : mAudioTrackMetadataResponseListParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, field
                            + " failed to parse when parsing AudioVideoUrls so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }
            return new AudioVideoUrls(builder);
        }

        private AudioVideoUrls parseInternal(@Nonnull final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // Precondition: the current token must already be START_OBJECT, or parsing fails
            // before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while(JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();

                // only execute parsing if the current token is a field name
                if ((token != JsonToken.FIELD_NAME)) {
                    continue;
                }

                final String field = parser.getCurrentName();
                // Moves from the key to its value so the chosen parser starts on that value's
                // first token, such as START_ARRAY for the two lists.
                parser.nextToken();
                final JsonToken nextToken = parser.getCurrentToken();
                try {
                    switch (field) {
                        case "avCdnUrlSets":
                            // A null array is caught by the token check and never reaches the list
                            // parser, leaving the field absent.
                            builder.avCdnUrlSets = (nextToken == JsonToken.VALUE_NULL) ? null : mAvCdnUrlSetsParser.parse(parser);
                            break;
                        case "defaultAudioTrackId":
                            builder.defaultAudioTrackId = (nextToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "audioTrackMetadata":
                            builder.audioTrackMetadata = (nextToken == JsonToken.VALUE_NULL) ? null : mAudioTrackMetadataResponseListParser.parse(parser);
                            break;
                        default:
                            // Unknown keys are skipped whole, nested objects and arrays included,
                            // so their contents are not read as fields of this object.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, field
                            + " failed to parse when parsing AudioVideoUrls so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }
            // Fields never seen stay null and become absent, so an empty object {} yields three
            // absent fields.
            return new AudioVideoUrls(builder);
        }
    }
}

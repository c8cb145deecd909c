/*
 * Holds a parsed playback-URL response as an immutable value whose six fields are Guava Optionals,
 * absent whenever the JSON key was missing, null or failed to parse. Parser reads JSON either from
 * a streaming JsonParser or from a JsonNode tree. It fills a mutable Builder key by key with one
 * child parser per nested type, then hands the Builder to the private constructor, which wraps
 * each field with Optional.fromNullable. A field that throws JsonContractException is reported
 * through the ServiceTypesProxy singleton and left unset while parsing carries on. equals,
 * hashCode and toString all cover the same six fields.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

import com.amazon.urlvending.AudioTrackMetadata;
import com.amazon.urlvending.PlaybackUrlSetV2;

/**
 * Instances come only from the Parser, since the constructor is private and Builder has no build
 * method. Adding a field means changing the Builder, the constructor, equals, hashCode, toString
 * and both parseInternal methods together.
 */
public class VodPlaybackUrls {
    public final com.google.common.base.Optional<java.lang.String> defaultAudioTrackId;

    public final com.google.common.base.Optional<java.lang.String> defaultUrlSetId;

    public final com.google.common.base.Optional<com.google.common.collect.ImmutableList<com.amazon.urlvending.AudioTrackMetadata>> audioTracks;

    public final com.google.common.base.Optional<com.amazon.urlvending.getfeatureplaybackurls.Cuepoints> cuepoints;

    public final com.google.common.base.Optional<com.amazon.urlvending.PlaybackUrlSetMapV2Metadata> urlSetsMetadata;

    public final com.google.common.base.Optional<com.google.common.collect.ImmutableMap<java.lang.String, com.amazon.urlvending.PlaybackUrlSetV2>> urlSets;

    /**
     * Reads each Builder field once, and fromNullable turns null into Optional.absent().
     * Reassigning a Builder field afterwards does not reach this object, because the Optional
     * already holds the earlier reference.
     */
    private VodPlaybackUrls(final Builder builder) {
        this.defaultAudioTrackId = com.google.common.base.Optional.fromNullable(builder.defaultAudioTrackId);
        this.defaultUrlSetId = com.google.common.base.Optional.fromNullable(builder.defaultUrlSetId);
        this.audioTracks = com.google.common.base.Optional.fromNullable(builder.audioTracks);
        this.cuepoints = com.google.common.base.Optional.fromNullable(builder.cuepoints);
        this.urlSetsMetadata = com.google.common.base.Optional.fromNullable(builder.urlSetsMetadata);
        this.urlSets = com.google.common.base.Optional.fromNullable(builder.urlSets);
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof VodPlaybackUrls)) {
            return false;
        } else {
            final VodPlaybackUrls otherVodPlaybackUrls = (VodPlaybackUrls) other;
            // Compares the Optionals field by field, so two absent values match and a present
            // value matches only an equal present value. The field list must stay the same as the
            // one in hashCode.
            return (com.google.common.base.Objects.equal(defaultAudioTrackId, otherVodPlaybackUrls.defaultAudioTrackId) &&
                    com.google.common.base.Objects.equal(defaultUrlSetId, otherVodPlaybackUrls.defaultUrlSetId) &&
                    com.google.common.base.Objects.equal(audioTracks, otherVodPlaybackUrls.audioTracks) &&
                    com.google.common.base.Objects.equal(cuepoints, otherVodPlaybackUrls.cuepoints) &&
                    com.google.common.base.Objects.equal(urlSetsMetadata, otherVodPlaybackUrls.urlSetsMetadata) &&
                    com.google.common.base.Objects.equal(urlSets, otherVodPlaybackUrls.urlSets));
        }
    }

    @java.lang.Override
    public int hashCode() {
        // Hashes the same six Optionals that equals compares, so equal objects get equal hash
        // codes.
        return java.util.Arrays.hashCode(new java.lang.Object[] { defaultAudioTrackId, defaultUrlSetId, audioTracks, cuepoints, urlSetsMetadata, urlSets });
    }

    @java.lang.Override
    public java.lang.String toString() {
        // Each Optional prints as Optional.of(...) or Optional.absent(), so the text shows which
        // fields arrived.
        final com.google.common.base.MoreObjects.ToStringHelper stringHelper = com.google.common.base.MoreObjects.toStringHelper(this);
        stringHelper.add("defaultAudioTrackId", defaultAudioTrackId);
        stringHelper.add("defaultUrlSetId", defaultUrlSetId);
        stringHelper.add("audioTracks", audioTracks);
        stringHelper.add("cuepoints", cuepoints);
        stringHelper.add("urlSetsMetadata", urlSetsMetadata);
        stringHelper.add("urlSets", urlSets);
        return stringHelper.toString();
    }

    /**
     * A parser for parsing into {@link com.amazon.urlvending.getfeatureplaybackurls.VodPlaybackUrls} objects.
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<VodPlaybackUrls> {
        /**
         * Every child parser shares the same mapper. mStringParser has to be assigned before the
         * map parser is created, because it serves as that map's key parser.
         */
        public Parser(final com.fasterxml.jackson.databind.ObjectMapper mapper) {
            super(mapper);
            mCuepointsParser = new com.amazon.urlvending.getfeatureplaybackurls.Cuepoints.Parser(mapper);
            mAudioTrackMetadataListParser = com.amazon.avod.util.json.ListParser.newParser(new com.amazon.urlvending.AudioTrackMetadata.Parser(mapper));
            mPlaybackUrlSetMapV2MetadataParser = new com.amazon.urlvending.PlaybackUrlSetMapV2Metadata.Parser(mapper);
            mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
            mPlaybackUrlSetMapV2Parser = com.amazon.avod.util.json.MapParser.newParser(mStringParser, new com.amazon.urlvending.PlaybackUrlSetV2.Parser(mapper));
        }

        private final com.amazon.urlvending.getfeatureplaybackurls.Cuepoints.Parser mCuepointsParser;

        private final com.amazon.avod.util.json.ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;

        private final com.amazon.urlvending.PlaybackUrlSetMapV2Metadata.Parser mPlaybackUrlSetMapV2MetadataParser;

        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

        private final com.amazon.avod.util.json.MapParser<String, PlaybackUrlSetV2> mPlaybackUrlSetMapV2Parser;

        @java.lang.Override
        public VodPlaybackUrls parse(final com.fasterxml.jackson.core.JsonParser p) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            // The trace ends in the finally block, so it is closed whether parseInternal returns
            // or throws.
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            final java.lang.Object traceToken = proxy.beginTrace("VodPlaybackUrls:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private VodPlaybackUrls parseInternal(final com.fasterxml.jackson.core.JsonParser p) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            final VodPlaybackUrls.Builder builder = new VodPlaybackUrls.Builder();
            // The parser must already sit on this object's START_OBJECT token. After this single
            // check, each nextToken walks through the members.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, p.getCurrentToken(), p);
            while (true) {
                final com.fasterxml.jackson.core.JsonToken token = p.nextToken();
                // Once the token is no longer inside this object, the builder becomes the result,
                // so keys never seen stay absent.
                if (!com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                    return new VodPlaybackUrls(builder);
                }
                if (token == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final java.lang.String currentFieldName = p.getCurrentName();
                    // Moves from the field name to its value. Each case below therefore starts
                    // with the parser on the value token, and fieldToken can be tested for JSON
                    // null.
                    p.nextToken();
                    final com.fasterxml.jackson.core.JsonToken fieldToken = p.getCurrentToken();
                    try {
                        // Example: {"defaultUrlSetId":"a","extra":{"x":1},"audioTracks":null} sets
                        // defaultUrlSetId to "a", skips extra, and leaves audioTracks null, giving
                        // one present field and five absent ones. A key seen twice keeps its last
                        // value, and a later null clears an earlier one.
                        switch (currentFieldName) {
                            case "defaultAudioTrackId":
                                builder.defaultAudioTrackId = (fieldToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? mStringParser.parse(p) : null;
                                break;
                            case "defaultUrlSetId":
                                builder.defaultUrlSetId = (fieldToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? mStringParser.parse(p) : null;
                                break;
                            case "audioTracks":
                                builder.audioTracks = (fieldToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? mAudioTrackMetadataListParser.parse(p) : null;
                                break;
                            case "cuepoints":
                                builder.cuepoints = (fieldToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? mCuepointsParser.parse(p) : null;
                                break;
                            case "urlSetsMetadata":
                                builder.urlSetsMetadata = (fieldToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? mPlaybackUrlSetMapV2MetadataParser.parse(p) : null;
                                break;
                            case "urlSets":
                                builder.urlSets = (fieldToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? mPlaybackUrlSetMapV2Parser.parse(p) : null;
                                break;
                            default:
                                // Unknown keys are skipped. skipChildren jumps past a nested
                                // object or array, so the next nextToken lands on the following
                                // field name; for a scalar value it does nothing.
                                p.skipChildren();
                                break;
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException ex) {
                        com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentFieldName + " failed to parse when parsing VodPlaybackUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }

        @java.lang.Override
        public VodPlaybackUrls parse(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            final java.lang.Object traceToken = proxy.beginTrace("VodPlaybackUrls:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private VodPlaybackUrls parseInternal(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            // A non-object node is rejected up front. Unknown keys need no skipping here, because
            // each value is fetched by name.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node, "VodPlaybackUrls");
            final VodPlaybackUrls.Builder builder = new VodPlaybackUrls.Builder();
            final java.util.Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final java.lang.String currentFieldName = iterator.next();
                // A JSON null arrives as a node whose isNull() is true, not as Java null, and the
                // checks below map it to an absent field.
                final com.fasterxml.jackson.databind.JsonNode fieldNode = node.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "defaultAudioTrackId":
                            builder.defaultAudioTrackId = (!fieldNode.isNull()) ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "defaultUrlSetId":
                            builder.defaultUrlSetId = (!fieldNode.isNull()) ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "audioTracks":
                            builder.audioTracks = (!fieldNode.isNull()) ? mAudioTrackMetadataListParser.parse(fieldNode) : null;
                            break;
                        case "cuepoints":
                            builder.cuepoints = (!fieldNode.isNull()) ? mCuepointsParser.parse(fieldNode) : null;
                            break;
                        case "urlSetsMetadata":
                            builder.urlSetsMetadata = (!fieldNode.isNull()) ? mPlaybackUrlSetMapV2MetadataParser.parse(fieldNode) : null;
                            break;
                        case "urlSets":
                            builder.urlSets = (!fieldNode.isNull()) ? mPlaybackUrlSetMapV2Parser.parse(fieldNode) : null;
                            break;
                        default:
                            break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException ex) {
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentFieldName + " failed to parse when parsing VodPlaybackUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new VodPlaybackUrls(builder);
        }
    }

    /**
     * A builder for {@link com.amazon.urlvending.getfeatureplaybackurls.VodPlaybackUrls}
     */
    public static class Builder {
        public java.lang.String defaultAudioTrackId;

        public java.lang.String defaultUrlSetId;

        public com.google.common.collect.ImmutableList<com.amazon.urlvending.AudioTrackMetadata> audioTracks;

        public com.amazon.urlvending.getfeatureplaybackurls.Cuepoints cuepoints;

        public com.amazon.urlvending.PlaybackUrlSetMapV2Metadata urlSetsMetadata;

        public com.google.common.collect.ImmutableMap<java.lang.String, com.amazon.urlvending.PlaybackUrlSetV2> urlSets;
    }
}

/*
 * Adapts a parsed Adroit Smooth Streaming manifest to the generic Manifest interface. The
 * constructor wraps each underlying stream in a SmoothStreamStreamIndex at the same array
 * position, and getVideoStream depends on that alignment to map an underlying index back to its
 * wrapper. Audio and video selection reads each stream's sorted quality levels and compares the
 * FourCC of the first one. Period, live-window, subtitle and image queries return fixed empty,
 * zero or null values. A protection header is wrapped only when the underlying header carries
 * encoded data.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.smoothstream.rubymanifestparser.RubyProtectionHeader;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adroit implementation of {@link Manifest}
 */
public class SmoothStreamManifest implements Manifest {
    /**
     * Underlying parsed manifest; duration, timescale, stream types and protection data are read
     * from it on each call.
     */
    public final com.amazon.avod.playback.smoothstream.Manifest mManifest;
    /**
     * Wrappers built once in the constructor; position i wraps the underlying stream at position
     * i.
     */
    public final StreamIndex[] mStreams;

    /**
     * Create a manifest out of an Adroit manifest
     */
    public SmoothStreamManifest(@Nonnull final com.amazon.avod.playback.smoothstream.Manifest manifest) {
        mManifest = manifest;
        // Sized from the underlying stream array, and the loop passes each position as the
        // wrapper's own index so the two arrays stay aligned.
        mStreams = new SmoothStreamStreamIndex[manifest.getAvailableStreams().length];
        for (int streamIndex = 0; streamIndex < mManifest.getAvailableStreams().length; streamIndex++) {
            mStreams[streamIndex] = new SmoothStreamStreamIndex(
                    this, mManifest.getAvailableStreams()[streamIndex], streamIndex);
        }
    }

    @Override
    @Nullable
    public StreamIndex getAudioStream(@Nonnull final String codec, @Nullable final String language) {
        // Select the lowest bitrate audio track if told to do so and multiple versions are available.
        if (SmoothStreamingPlaybackConfig.INSTANCE.shouldSelectLowerAudioBitrates()) {
            // -1 means no stream with a matching codec has been seen yet; it stays -1 and the
            // method returns null when nothing matches.
            int lowestIndex = -1;
            int lowestBitrate = Integer.MAX_VALUE;
            for (int index = 0; index < getNumStreams(); index++) {
                StreamIndex streamIndex = mStreams[index];
                String streamCodec = streamIndex.getSortedQualityLevels(0)[0].getFourCC();
                if (codec.equalsIgnoreCase(streamCodec)) {
                    // Only the first sorted quality level of each stream is compared, so two
                    // streams are ranked by that single bitrate.
                    int streamBitrate = streamIndex.getSortedQualityLevels(0)[0].getBitrate();
                    // Strict less-than keeps the earlier stream on ties; with matching streams at
                    // 128000 and 64000 bps, the second one is returned.
                    if (streamBitrate < lowestBitrate) {
                        lowestBitrate = streamBitrate;
                        lowestIndex = index;
                    }
                }
            }
            if (lowestIndex >= 0) {
                return mStreams[lowestIndex];
            }
            return null;
        }

        // Return the first audio stream that matches the codec type.
        for (StreamIndex streamIndex : mStreams) {
            // Without the low-bitrate setting, stream order decides and the first FourCC match
            // wins, ignoring case.
            String streamCodec = streamIndex.getSortedQualityLevels(0)[0].getFourCC();
            if (codec.equalsIgnoreCase(streamCodec)) {
                return streamIndex;
            }
        }
        return null;
    }

    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguages(@Nonnull final String codecType) {
        // Returns an empty set for any codec type.
        return ImmutableSet.of();
    }

    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguagesAcrossAudioStreams() {
        return ImmutableSet.of();
    }

    @Override
    public long getAvailabilityStartTimeMillis() {
        return -1L;
    }

    @Override
    public TimeSpan getManifestStartTime() {
        return TimeSpan.ZERO;
    }

    @Override
    public List<Long> getPeriodDurationsInMs() {
        // This manifest format does not support multiple periods, so we simply return an empty list.
        return new ArrayList<>();
    }

    @Override
    public int getNumPeriods() {
        // This manifest format does not support multiple periods
        return 0;
    }

    @Override
    public boolean hasMultiPeriodSupport() {
        // The Adroit player does not support multi period for smooth streaming.
        return false;
    }

    @Override
    public boolean hasStitchedAds() {
        return false;
    }

    @Override
    public String getContentIdForCurrentPeriod(final int currentPeriodIndex) {
        return null;
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

    @Override
    public TimeSpan getTimeshiftBufferDuration() {
        return null;
    }

    @Override
    public TimeSpan getMinimumUpdatePeriod() {
        return TimeSpan.ZERO;
    }

    @Override
    public Boolean isPatternTemplateManifest() {
        return null;
    }

    @Override
    public TimeSpan getSuggestedFrontMargin() {
        return TimeSpan.ZERO;
    }

    @Override
    public TimeSpan getManifestEndTime() {
        // Start time is reported as zero, so the end time equals the full duration.
        return getDuration();
    }

    @Override
    public long getManifestHandle() {
        return 0L;
    }

    @Override
    public List<StreamIndex> getSupportedAudioStreams(
            @Nullable final String language,
            @Nonnull final List<String> mimeTypes) {
        // The message names the parameter "supportedCodecs", because the list holds FourCC codes
        // compared against each stream's first quality level.
        Preconditions.checkNotNull(mimeTypes, "supportedCodecs");

        final ImmutableList.Builder<StreamIndex> result = ImmutableList.builder();
        for (final StreamIndex stream : mStreams) {
            final QualityLevel[] qualityLevels = stream.getSortedQualityLevels(0);
            // Streams with no quality levels are skipped. The FourCC test is case-sensitive,
            // unlike getAudioStream, while the language test ignores case; a null language accepts
            // every stream.
            if (qualityLevels.length > 0
                    && mimeTypes.contains(qualityLevels[0].getFourCC())
                    // Check if the language matches only if the specified language is not null.
                    && (language == null || language.equalsIgnoreCase(stream.getLanguage()))) {
                result.add(stream);
            }
        }

        // The immutable result keeps the order of mStreams and may be empty.
        return result.build();
    }

    @Override
    public StreamIndex getSubtitleStream() {
        // No subtitles in SmoothStream
        return null;
    }

    @Override
    public StreamIndex getImageStream() {
        // No image stream in SmoothStream
        return null;
    }

    @Override
    public StreamIndex getVideoStream() {
        final StreamType streamType = StreamType.VIDEO;
        // Reached only if the field is null, because the constructor dereferences the manifest
        // before it is assigned.
        if (mManifest == null) {
            throw new IllegalArgumentException();
        }

        // Index of the first stream of video type, -1 if there is none.
        int videoIndex = -1;
        final com.amazon.avod.playback.smoothstream.StreamIndex[] availableStreams = mManifest.getAvailableStreams();
        if (availableStreams != null) {
            for (int i = 0; i < mManifest.getAvailableStreams().length; i++) {
                com.amazon.avod.playback.smoothstream.StreamIndex streamIndex = mManifest.getAvailableStreams()[i];
                // Streams with a null type are skipped; the first whose type string maps to VIDEO
                // wins.
                if (streamIndex.getType() != null && streamType == StreamType.fromString(streamIndex.getType())) {
                    videoIndex = i;
                    break;
                }
            }
        }
        // The underlying index is valid for mStreams because the constructor built both arrays in
        // the same order.
        return videoIndex >= 0 ? mStreams[videoIndex] : null;
    }

    @Override
    public TimeSpan getDuration() {
        // The duration is expressed in units of the manifest's timescale, so both values are
        // passed to TimeSpan together.
        return new TimeSpan(mManifest.getDuration(), mManifest.getTimeScale());
    }

    @Nullable
    @Override
    public QualityLevel getHighestVideoQualityLevel() {
        final StreamIndex videoStream = getVideoStream();
        if (videoStream == null) {
            return null;
        }

        // the level array is sorted in ascending order.
        final QualityLevel[] levels = videoStream.getSortedQualityLevels(0);
        // Takes the last entry; an empty level array would throw ArrayIndexOutOfBoundsException
        // here.
        return levels[levels.length - 1];
    }

    @Override
    public boolean isHdr() {
        final StreamIndex stream = getVideoStream();
        if (stream == null) {
            return false;
        }
        final QualityLevel[] levels = stream.getSortedQualityLevels(0);
        // Only the first level's FourCC is checked; lowercasing with Locale.US keeps the "dvhe"
        // match independent of the device locale.
        final String fourCC = levels.length > 0 ? levels[0].getFourCC() : null;
        // Dolby Vision streams are identified by their FourCC.
        return fourCC != null && fourCC.toLowerCase(Locale.US).contains("dvhe");
    }

    /**
     * Indicates if the video contains at least one track of HDTV resolution or above.
     *
     * @return True if at least one track is HDTV resolution or above; False otherwise.
     */
    @Override
    public boolean isHD() {
        final StreamIndex stream = getVideoStream();
        if (stream == null) {
            return false;
        }

        final QualityLevel[] levels = stream.getSortedQualityLevels(0);
        for (final QualityLevel qualityLevel : levels) {
            // Assumes every level of the video stream is a VideoQualityLevel; any other type
            // raises ClassCastException.
            if (((VideoQualityLevel) qualityLevel).isHD()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getNumStreams() {
        return mStreams.length;
    }

    @Override
    public List<StreamIndex> getStreams() {
        // Returns an immutable copy, so callers cannot change mStreams through the list.
        return ImmutableList.copyOf(mStreams);
    }

    @Override
    public boolean isEncrypted() {
        // Builds and discards a new header wrapper just to test whether encoded protection data
        // exists.
        return getProtectionHeader() != null;
    }

    @Override
    public ProtectionHeader getProtectionHeader() {
        RubyProtectionHeader encryptedData = mManifest.getProtectionHeader();
        // Both null and empty encoded data count as unencrypted, which also satisfies the
        // SmoothStreamProtectionHeader constructor check.
        if (encryptedData != null && !Strings.isNullOrEmpty(encryptedData.mEncodedProtectionData)) {
            return new SmoothStreamProtectionHeader(encryptedData);
        }

        return null;
    }

    @Override
    public void release() {

    }

    @Override
    public String getContentDescriptionTypeForCurrentPeriod(final int currentPeriodIndex) {
        return null;
    }
}

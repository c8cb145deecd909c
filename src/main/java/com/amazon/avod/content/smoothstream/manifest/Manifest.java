package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.TimeSpan;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Interface to a Smooth Streaming Manifest.
 */
public interface Manifest {

    boolean isHD();

    boolean isEncrypted();

    int getNumStreams();

    List<StreamIndex> getStreams();

    StreamIndex getAudioStream(String audioLanguage, String directPlayQualities);

    StreamIndex getImageStream();

    TimeSpan getDuration();

    TimeSpan getManifestStartTime();

    TimeSpan getManifestEndTime();

    long getManifestHandle();

    /** Checks whether manifest provides multiple periods in a single manifest. */
    boolean hasMultiPeriodSupport();

    /** Checks whether manifest provides ads for current title or not */
    boolean hasStitchedAds();

    /** Reflects if the manifest is considered as live or not. */
    boolean isDynamic();

    /**
     * Indicates the smallest period of time the content is guaranteed to not change.
     */
    @Nullable
    TimeSpan getMinimumUpdatePeriod();

    /**
     * Indicates the suggested front margin of the presentation for live playback.
     */
    @Nonnull
    TimeSpan getSuggestedFrontMargin();

    /**
     * Indicates the length of the buffered presentation available for live content.
     */
    @Nonnull
    TimeSpan getTimeshiftBufferDuration();

    /**
     * Unlike the other timing accessors, this returns raw milliseconds rather than a TimeSpan.
     */
    long getAvailabilityStartTimeMillis();

    boolean isHdr();

    /**
     * @return whether or not this is a template manifest.
     */
    Boolean isPatternTemplateManifest();

    QualityLevel getHighestVideoQualityLevel();

    StreamIndex getVideoStream();

    StreamIndex getSubtitleStream();

    Set<String> getAvailableAudioLanguages(String directPlayQualities);

    /**
     * Unlike getAvailableAudioLanguages, this takes no directPlayQualities argument.
     */
    Set<String> getAvailableAudioLanguagesAcrossAudioStreams();

    /**
     * Returns a list, so one language can yield several audio streams.
     */
    List<StreamIndex> getSupportedAudioStreams(String language, List<String> values);

    ProtectionHeader getProtectionHeader();

    /**
     * Releases the resources held for this manifest.
     */
    void release();

    /**
     * @return content description type for the period index.
     */
    String getContentDescriptionTypeForCurrentPeriod(final int periodIndex);

    /**
     * @return content id of the period at the given index.
     */
    String getContentIdForCurrentPeriod(final int periodIndex);

    /**
     * @return The number of periods in the manifest.
     */
    int getNumPeriods();

    /**
     * @return the durations of each period in the manifest in milliseconds, in period order.
     */
    List<Long> getPeriodDurationsInMs();
}

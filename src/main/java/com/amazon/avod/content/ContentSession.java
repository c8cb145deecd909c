package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.PlaybackTimelineManager;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/**
 * One streaming or download session for a title. begin() starts it, end() stops it, and isActive()
 * turns false once end() has been called. Time units differ between methods: download and position
 * queries take nanoseconds, while the time window is in milliseconds. Convert before comparing
 * them.
 */
public interface ContentSession {

    /**
     * Gets the Protocol for this ContentSession i.e. SMOOTH_STREAMING or DASH.
     */
    PlaybackSessionProtocol getProtocol();


    /**
     * @return the {@link ContentSessionContext} associated with this ContentSession.
     */
    ContentSessionContext getContext();

    /**
     * @return the {@link ReadyToWatch} instance associated with this ContentSession.
     */
    ReadyToWatch getReadyToWatch();

    /**
     * Gets the playback timeline manager.
     *
     * @return Instance of {@link PlaybackTimelineManager} maintaining video and playback timings.
     */
    PlaybackTimelineManager getPlaybackTimelineManager();

    /**
     * Gets the ManifestCapturer for this ContentSession
     *
     * @return ManifestCapturer for this ContentSession.
     */
    ManifestCapturerInterface getManifestCapturer();

    /**
     * Gets the amount of content that has been downloaded and is therefore available.
     *
     * @return {@link TimeSpan} representing the content downloaded.
     */
    TimeSpan getLastAvailableTime();

    /**
     * Begin the playback session.
     */
    void begin() throws MediaException;

    /**
     * End the playback session.
     */
    void end(final boolean isStreamingContent);

    /**
     * @return {@code true} if end() is not called.
     */
    boolean isActive();

    /**
     * a {@link ContentUrlSelector} that selects the urls to stream content from.
     * @return the {@link ContentUrlSelector} used.
     */
    ContentUrlSelector getContentUrlSelector();

    /**
     * Returns the {@link ContentManagementEventBus} for this {@link ContentSession}
     * so other classes can fire its own events.
     */
    ContentManagementEventBus getEventDispatcher();

    /**
     * Set the {@link ContentSessionEventListener} to be notified of playback and download progress.
     */
    void setListener(ContentSessionEventListener contentSessionEventListener);

    /**
     * Used to set playback restricted to buffered content, should only be called when buffering.
     * This will notify the player when there is new content available.
     * @param restricted True for playback restricted true to buffered content.
     */
    void setPlaybackRestrictedToBufferedContent(boolean restricted);

    /**
     * @return the consumption id of this ContentSession.
     */
    String getConsumptionId();

    /**
     * @return The {@link AudioVideoUrls} for this session.
     */
    AudioVideoUrls getAudioVideoUrls();

    /**
     * @return The {@link QualityLevel} video resolution cap for this session.
     */
    QualityLevel getResolutionCap(final int videoResolutionCap);

    /**
     * Gets the encoded encryption header to pass to the {@link DrmLicenseService}.
     * Returns null if there is none.
     *
     * @return The encoded encryption header or null if there is none.
     */
    String getEncodedEncryptionHeader() throws ContentException;

    /**
     * @return whether this session is, or the session will be, fully downloaded.
     */
    boolean isFullyDownloadedFromNanos(final long nanoTimeDownloadedUntil);

    /**
     * @return amount of content that has been downloaded after the play head.
     */
    long getDownloadedTimeAfterPositionInNanos(final long position);

    /**
     * @return The start time of the time window in milliseconds.
     */
    long getTimeWindowStartMillis() throws ContentException;

    /**
     * @return The end time of DVR window.
     */
    long getTimeWindowEndMillis() throws ContentException;

    /**
     * Set the max bitrate when gpu band width is restricted.
     *
     * @param mediaPerformanceRequirement used to generate BitrateCapBps.
     */
    void setPlaybackPerformanceReport(PlaybackPerformanceReport mediaPerformanceRequirement);

    /**
     * @return The cap value on bitrate that manifestTransformer construct with.
     */
    int getBitrateCapBps();

    /**
     * Refreshes the manifest.
     */
    void refreshManifest() throws MediaException;

    /**
     * Verifies the cached audio content.
     * @param positionToVerify The position in playback to verify at.
     */
    boolean verifyAudioCachedContent(long positionToVerify) throws ContentException;

    void notifyPlayerBindStateChange(final PlayerBindState setBoundStateNotifyListener);

    String getAuditPingUrl(final String reportingLevel);

    /**
     * Gets the total size of content needed, in bytes.
     */
    long getTotalNeededSizeInBytes();

    /**
     * Counterpart of getTotalNeededSizeInBytes(), in the same unit, giving the part of that total
     * still needed.
     */
    long getRemainingNeededSizeInBytes();

    /**
     * @return if the session is currently trying to restart for some errors reason
     */
    boolean isRestarting();

    boolean isEncryptedContent();

    /**
     * The video and audio default key ids are exposed separately. Callers should not assume the
     * two arrays are equal.
     */
    byte[] getVideoDefaultKeyId();

    byte[] getAudioDefaultKeyId();

    /**
     * Language of the audio currently in use, from the same language set that
     * getAvailableAudioLanguages() reports.
     */
    String getCurrentAudioLanguage();

    /**
     * Can hold several tracks for the same language. Use getAvailableAudioLanguages() when only
     * the distinct languages matter.
     */
    ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList();

    boolean shouldSwitchAudioAdaptationSet();

    /**
     * Get the set of all available audio languages.
     * Includes only unique audio languages, not all audio track metadata.
     * @return Set of available Audio languages.
     */
    Set<String> getAvailableAudioLanguages();

    /**
     *
     * @return return a list of video qualities if they belong to given audio stream
     */
    List<QualityLevel> getQualityLevelsForGivenAudioStream(final String language);

    /**
     * @return ContentException if any fatal error has been encountered in this session,
     *         null otherwise
     */
    ContentException getLastFatalError();

    /**
     * Takes a QualityLevel, the same type returned by getQualityLevelsForGivenAudioStream() and
     * getResolutionCap().
     */
    void setVideoQualityOverride(QualityLevel mediaStreamInfo);
}

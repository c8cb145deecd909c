package com.amazon.avod.media.ads;

import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.Extension;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.CacheStatus;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidCreativeJSHandler;

import java.util.List;

/**
 * Represents a single clip of a linear ad break.
 */
public interface AdClip {
    /**
     * Gets the adId of this AdClip.
     *
     * @return The adId.
     */
    String getAdId();

    /**
     * Gets the {@link AdSkipInfo} for this ad clip.
     *
     * @return The AdSkipInfo.
     */
    AdSkipInfo getAdSkipInfo();

    /**
     * Returns the cache status of this {@link AdClip}.
     *
     * @return the cache status of this AdClip.
     */
    CacheStatus getCacheStatus();

    /**
     * Returns content type of this {@link AdClip}.
     *
     * @return the content type of this AdClip.
     */
    String getContentType();

    /**
     * The time span of this clip.
     *
     * @return The duration of this clip in {@link TimeSpan}.
     */
    TimeSpan getDuration();

    /**
     * Returns a list of vast extension data.
     *
     * @return the list of vast extension data.
     */
    List<Extension> getExtensions();

    /**
     * Returns the InfoUrl of this {@link AdClip}.
     *
     * @return the InfoUrl of this AdClip.
     */
    String getInfoUrl();

    /**
     * Returns the name of AdSystem assigned to this AdClip. It can be null.
     * @return the AdSystem of this AdClip.
     */
    String getAdSystem();

    /**
     * Returns the player used to play this AdClip.
     *
     * @return the player used to play this AdClip.
     */
    VideoPlayer getPlayer();

    /**
     * Whether this AdClip has been marked as played.
     *
     * @return Whether this AdClip has finished playing.
     */
    boolean isPlayed();

    /**
     * Whether this AdClip has been prepared.
     *
     * @return Whether this AdClip has been prepared.
     */
    boolean isPrepared();

    /**
     * Pre-loads data for this ad clip.
     *
     * @param bufferDuration The length of time in the this ad clip to pre-load.
     * @param forceReset True if internal clip players should be reset, false for normal behavior.
     * @param reason The reason why this preload operation is being made.
     */
    void preload(TimeSpan bufferDuration, boolean forceReset, String reason);

    /**
     * Pre-loads creative for SIMID AdClip.
     *
     * @param simidCreativeJSHandler {@link AdClipSimidCreativeJSHandler}
     */
    void preloadCreative(final AdClipSimidCreativeJSHandler simidCreativeJSHandler);

    /**
     * Adds timeline events for the primary content's timeline for clip level events.
     *
     * @param timelineMonitor The timeline monitor on which to add timeline events.
     * @param playerManager The player manager with which to report ads events.
     * @param eventReporter The event reporter with which to report ads events.
     * @param adIdentifier The identifier to associate with any reported ad event.
     */
    void scheduleTimelineEventsWithPrimaryPlayer(
            TimelineMonitor timelineMonitor,
            VideoPlayer playerManager,
            PlaybackEventReporter eventReporter,
            String adIdentifier);
}

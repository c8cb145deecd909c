package com.amazon.avod.media.ads;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidCreativeJSHandler;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;

import java.util.List;
import java.util.Set;

/**
 * Represents an ad break.
 */
public interface AdBreak {
    /**
     * Called when this {@link AdBreak} is scheduled to be played.
     */
    void adBreakScheduled();

    /**
     * @return The absolute start time of this ad break.
     */
    TimeSpan getAbsoluteStartTime();

    /**
     * @return the first clip in this ad break, which hasn't been marked as played. Returns null, if no such clip could be found
     */
    AdClip findNextUnplayedClip();

    /**
     * Return the list of this ad break's clips.
     * @return the list of this ad break's clips.
     */
    List<AdClip> getClips();

    /**
     * Return the time span that this ad break represents.
     * @return the time span that this ad break represents.
     */
    TimeSpan getDuration();

    /**
     * Unique identifier of this ad break.
     * @return the id of this ad break.
     */
    String getId();

    /**
     * Return this ad break's ad system.
     * @return this ad break's ad system, may be null.
     */
    String getAdSystem();

    /**
     * Get the {@link Set} of interactive (IVA) clips of this ad break.
     *
     * @return the IVA clips of this ad break.
     */
    Set<AdClip> getIvaClips();

    /**
     * The start time of this ad break, relative to its parent's timeline.
     *
     * @return The relative start time of this ad break.
     */
    TimeSpan getRelativeStartTime();

    /**
     * @deprecated Use {@link #getAbsoluteStartTime()} instead
     */
    @Deprecated
    TimeSpan getStartTime();

    /**
     * Whether this {@link AdBreak} has been marked as played.
     *
     * @return Whether this {@link AdBreak} is played.
     */
    boolean isPlayed();

    /**
     * Whether this AdBreak is scheduled or not.
     * @return true if this AdBreak is scheduled to be played else false.
     */
    boolean isAdBreakScheduled();

    /**
     * Pre-loads data for this ad break.
     *
     * @param bufferDuration The length of time in this ad break that pre-loading should occur for.
     * @param forceReset True if internal clip players should be reset, false for normal behavior.
     * @param reason The reason why this preload operation is being made.
     */
    void preload(TimeSpan bufferDuration, boolean forceReset, String reason);

    /**
     * Schedules timeline events relative to the primary content's timeline.
     *
     * @param primaryContentStartTime The start time of the primary content.
     * @param playerManager The player manager with which to report ads events.
     * @param timelineMonitor The timeline monitor on which to add timeline events.
     * @param eventReporter The event reporter with which to report ads events.
     * @param pmetMetricReporter {@link PlaybackPmetMetricReporter}
     */
    void scheduleAdBreakSeekOver(
            TimeSpan primaryContentStartTime,
            VideoPlayer playerManager,
            TimelineMonitor timelineMonitor,
            PlaybackEventReporter eventReporter,
            PlaybackPmetMetricReporter pmetMetricReporter);

    /**
     * Sets the time stamp at which this ad break was triggered.
     *
     * @param timeSinceAdTriggeredTimeStamp The triggered time stamp.
     */
    void setAdTriggeredTimeStamp(TimeSpan timeSinceAdTriggeredTimeStamp);

    /**
     * Whether the ad break should be scheduled for timeline events (adBreakStart/AdBreakSeekOver).
     * @return true if AdBreak is scheduled for timeline events.
     */
    boolean isAdBreakSeekOverScheduled();

    /**
     * Sends adBreak start beacon.
     */
    void sendAdBreakStart();

    /**
     * Sends adBreak End beacon.
     */
    void sendAdBreakEnd();

    /**
     * Get the position type of this ad break,
     * used to distinguish pre-roll, mid-roll and post-roll.
     *
     * @return the position type, {@link AdPositionType}
     */
    AdPositionType getAdPositionType();

    /**
     * Hands this ad break the SIMID creative JS handler for its IVA clips. AdClip#preloadCreative
     * and AdErrorReporter's IVA reports take the same handler type, so an implementation can pass
     * this one on to its clips.
     */
    void setIvaCreativeJSHandler(AdClipSimidCreativeJSHandler ivaCreativeJSHandler);
}

/*
 * Builds a two-scale timeline for a stream with ads stitched into the manifest, and maps absolute
 * positions (ads plus main content) to relative positions (main content only) and back. The
 * two-argument notifyAdPlanRetrievalComplete starts an initialization latch and runs init, which
 * turns the ad plan into an ordered list of AD and MAIN vectors. It then completes the latch and
 * rewrites the video spec start time onto the absolute scale. The conversion methods require the
 * latch to be initialized and hand the range lookup to ServerInsertedTimelineManagerUtil. They
 * return the unconverted position when the ad plan duration is zero or no vector matches.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.TimelineManager;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.pmet.ServerInsertedStreamPmetMetrics;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This takes ad breaks information from adplan and create the corresponding timeline vectors
 * to be used for the normalised pts from time calculation for scale bar.
 */
public class ServerInsertedManifestTimelineManager implements TimelineManager {

    /**
     * Supplies the content session, which gives the manifest duration, and the video spec whose
     * start time is moved to the absolute scale.
     */
    public final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Starts as the empty plan and is replaced by each init call.
     */
    public AdPlan mAdPlan = EmptyAdPlan.INSTANCE;
    public final VideoPresentationEventReporter mPresentationEventReporter;

    /**
     * Assigned only on the first two-argument notifyAdPlanRetrievalComplete call, and the
     * one-argument overload calls updateTimeline on it, so that call has to happen first.
     */
    public AdPlaybackStateMachineContext mPlaybackStateMachineContext;
    /**
     * Total ad time from the plan; while it is zero, both conversion methods skip the vectors and
     * return their input unchanged.
     */
    public TimeSpan mAdPlanDuration = TimeSpan.ZERO;
    /**
     * Manifest duration minus ad plan duration, which is the main content length returned by
     * getPlaybackDuration.
     */
    public TimeSpan mSessionDuration = TimeSpan.ZERO;
    /**
     * Total absolute length; without a post-roll, the trailing MAIN vector ends here.
     */
    public TimeSpan mManifestDuration = TimeSpan.ZERO;

    /**
     * Nullable; used only to estimate the manifest duration when the content session supplies
     * none.
     */
    public TimeSpan mPlaybackDuration;
    /**
     * Ordered by absolute position, with each vector starting where the previous one ends; init
     * replaces it as a whole only for a plan with breaks, otherwise it keeps its previous
     * contents.
     */
    public List<ServerInsertedTimelineVector> mServerInsertedTimelineVectors = new ArrayList<>();
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * getAndSet on this flag lets only one caller start the latch, even if several report
     * retrieval at once.
     */
    public AtomicBoolean mInitializationLatchStarted = new AtomicBoolean(false);
    /**
     * Set once the video spec start time has been moved to the absolute scale with a non-empty ad plan.
     */
    private boolean mVideoStartTimeIsAbsolute = false;
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    /**
     * Latch timeout in milliseconds, read from AdsConfig once at construction.
     */
    public final Long mTimeoutDuration;

    /**
     * @param playbackDuration : PlaybackDuration is optional parameter (not mandatory). When set, it is
     * added to the ad plan duration as the manifest duration, unless the content session provides one.
     */
    public ServerInsertedManifestTimelineManager(@Nonnull final PlaybackSessionContext playbackSessionContext,
                                                 @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
                                                 @Nullable final TimeSpan playbackDuration) {

        final Long timeoutDuration = AdsConfig.getInstance().mTimelineManagerInitializationTimeoutInMilliseconds.getValue();
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mPresentationEventReporter = Preconditions.checkNotNull(videoPresentationEventReporter, "VideoPresentationEventReporter");
        Preconditions.checkNotNull(mAdPlan, "adPlan");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(PlaybackPmetMetricReporter.SingletonHolder.INSTANCE, "pmetMetricReporter");
        mPlaybackDuration = playbackDuration;
        mTimeoutDuration = Preconditions.checkNotNull(timeoutDuration, "timeline manager timeout duration");
    }

    @Override
    public TimeSpan getNormalisedRelativePosition(long playbackPositionNanos) {
        // checkArgument throws IllegalArgumentException outside the try below, so a call made
        // before the latch completes fails instead of falling back.
        Preconditions.checkArgument(mInitializationLatch.isInitialized(), "notifyRetrievalComplete() needs to be called before "
                + "you use this method because the ad plan has not been retrieved.");
        if (!mAdPlanDuration.isZero()) {
            try {
                // Example with vectors AD abs [0,10s) rel [0,0], MAIN [10s,40s) rel [0,30s), AD
                // [40s,60s) rel [30s,30s], MAIN [60s,130s) rel [30s,100s]: absolute 25s gives 15s,
                // and absolute 45s, inside the mid-roll, gives 30s.
                long normalizedRelativePositionInNanos = ServerInsertedTimelineManagerUtil.getNormalisedRelativePosition(mServerInsertedTimelineVectors,
                        playbackPositionNanos);
                return new TimeSpan(normalizedRelativePositionInNanos);
            } catch (IllegalArgumentException ex) {
                final String message = String.format(" Encountered issue while converting relative playback position to absolute playback.  %s", ex.getMessage());
                reportMetric("ServerInsertedTimelineError", message);
            }
        }
        return new TimeSpan(playbackPositionNanos);
    }

    @Override
    public TimeSpan getPlaybackDuration() {
        // Stays zero until init has run.
        return mSessionDuration;
    }

    /**
     * Only MAIN vectors are searched. With the example vectors, relative 35s gives 60s + 5s = 65s.
     * Relative 30s gives 60s because the first MAIN relative range is closed-open, so a position
     * on a break boundary lands after the ad.
     */
    public TimeSpan getPlaybackAbsolutePositionFromRelativePositionForMain(long playbackPositionNanos) {
        Preconditions.checkArgument(mInitializationLatch.isInitialized(), "notifyRetrievalComplete() needs to be called before "
                + "you use this method because the ad plan has not been retrieved.");
        if (!mAdPlanDuration.isZero()) {
            try {
                long absolutePlaybackPosition = ServerInsertedTimelineManagerUtil.getPlaybackAbsolutePositionForRelativePosition(mServerInsertedTimelineVectors,
                        playbackPositionNanos, ServerInsertedTimelineVectorType.MAIN);
                return new TimeSpan(absolutePlaybackPosition);
            } catch (IllegalArgumentException ex) {
                final String message = String.format("ServerInsertedPlaybackSession: Encountered issue while converting absolute position to relative position for main vector.  %s", ex.getMessage());
                reportMetric("ServerInsertedTimelineError", message);
            }
        }
        return new TimeSpan(playbackPositionNanos);
    }

    /**
     * Breaks must come in ascending start order: each MAIN vector runs from the previous vector's
     * absolute end to the break start, and Guava Range throws IllegalArgumentException when the
     * start exceeds the end, which init does not catch.
     */
    public final void init(@Nonnull final AdPlan adPlan) {
        for (final AdBreak adBreak : adPlan.getBreaks()) {
            adBreak.getId();
        }
        mAdPlan = adPlan;
        mAdPlanDuration = adPlan.getDuration();
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();

        // Estimate the absolute length as playback duration plus ad time, or MAX_VALUE when that
        // is unknown; a duration from the content session context overrides either value below.
        if (mPlaybackDuration != null && !mPlaybackDuration.isZero()) {
            mManifestDuration = TimeSpan.add(mPlaybackDuration, adPlan.getDuration());
        } else {
            mManifestDuration = TimeSpan.MAX_VALUE;
        }
        try {
            if (contentSession != null && contentSession.getContext() != null) {
                mManifestDuration = contentSession.getContext().getDuration();
            }
        } catch (final IllegalStateException exception) {
            DLog.logf("ServerInsertedPlaybackSession: Ran into a ISE while reading manifest duration from content session: %s", exception.getMessage());
        }

        // Example: a 130s manifest and 30s of ads give a session duration of 100s.
        mSessionDuration = TimeSpan.difference(mManifestDuration, mAdPlanDuration);

        if (mAdPlan.getBreaks().size() == 0) {
            reportMetric("AdEmptyAdPlan", "Encountered adPlan with zero adBreaks.");
            mPlaybackPmetMetricReporter.reportServerInsertedStreamMetrics(ServerInsertedStreamPmetMetrics.EMPTY_AD_PLAN);
        } else {
            // Create the timeline vectors from the ad plan and the manifest duration.
            final long manifestDurationInNanos = mManifestDuration.mTimeNanoSeconds;
            final ServerInsertedTimelineVectorType mainVectorType = ServerInsertedTimelineVectorType.MAIN;
            Preconditions.checkNotNull(mAdPlan, "adPlan");
            final List<AdBreak> adbreaks = mAdPlan.getBreaks();
            final List<ServerInsertedTimelineVector> timelineVectors = new ArrayList<>();

            if (adbreaks.size() == 0) {
                DLog.logf("ServerInsertedPlaybackSession: Cannot create TimelineVectors for empty adplan");
            } else {
                boolean postRollFound = false;
                // Running total of ad time before the current break; subtracting it from an
                // absolute position in main content gives the relative position.
                long previousAdBreaksDurationInNanos = 0L;

                for (int itr = 0; itr < adbreaks.size(); itr++) {

                    final AdBreak adBreak = adbreaks.get(itr);

                    final long adBreakAbsolutePositionInNanos = adBreak.getStartTime().mTimeNanoSeconds;
                    final long adBreakDurationInNanos = adBreak.getDuration().mTimeNanoSeconds;
                    final AdPositionType adBreakPositionType = adBreak.getAdPositionType();
                    DLog.logf("ServerInsertedPlaybackSession: AdBreak: %s", adBreak.toString());

                    // The pre-roll's absolute range begins at 0 whatever start time the break
                    // reports.
                    if (adBreakPositionType == AdPositionType.PRE_ROLL) {
                        // If adbreak is preroll, then adbreak has to be the at the beginning of the content.
                        // so, adbreak vector will start from 0 and ends with adbreak duration on the absolute scale,
                        // while on the relative scale it stays at 0.
                        long adBreakAbsoluteEndPosition = adBreakDurationInNanos;
                        long adBreakRelativeStartPosition = TimeSpan.ZERO.mTimeNanoSeconds;
                        long adBreakRelativeEndPosition = adBreakRelativeStartPosition;
                        final ServerInsertedTimelineVector adContentItem = ServerInsertedTimelineManagerUtil.createAdContentVector(0L, adBreakAbsoluteEndPosition, adBreakRelativeStartPosition, adBreakRelativeEndPosition);
                        timelineVectors.add(adContentItem);
                    } else {
                        final long previousContentVectorAbsoluteEndPosition = ServerInsertedTimelineManagerUtil.getLastVectorAbsoluteEndPosition(timelineVectors);

                        // Relative start of the new MAIN vector; after a 10s pre-roll, previous
                        // end 10s minus 10s of ads gives 0.
                        final long expectedStartPosition = Math.max(0, previousContentVectorAbsoluteEndPosition - previousAdBreaksDurationInNanos);
                        final long mainContentTImelineAbsoluteEndPosition = adBreakAbsolutePositionInNanos;
                        // Create the absolute and relative range for main content vector.
                        final long mainContentTImelineRelativeEndPosition = (adBreakAbsolutePositionInNanos - previousContentVectorAbsoluteEndPosition) + expectedStartPosition;
                        final Range<Long> mainContentAbsoluteRange = Range.closedOpen(previousContentVectorAbsoluteEndPosition, mainContentTImelineAbsoluteEndPosition);
                        final Range<Long> mainContentRelativeRange = Range.closedOpen(expectedStartPosition, mainContentTImelineRelativeEndPosition);

                        final ServerInsertedTimelineVector mainContentItem = new ServerInsertedTimelineVector(mainContentAbsoluteRange, mainContentRelativeRange, mainVectorType);
                        timelineVectors.add(mainContentItem);

                        final long lastVectorEndRelativePosition =  timelineVectors.get(timelineVectors.size() - 1).mVectorRelativeRange.upperEndpoint();
                        final long adBreakAbsoluteEndPosition = adBreakAbsolutePositionInNanos + adBreakDurationInNanos;
                        // A 20s mid-roll at 40s covers 40s to 60s absolute but collapses to the
                        // single relative point 30s, so every position inside it maps to 30s.
                        final long adBreakRelativeEndPosition = lastVectorEndRelativePosition;
                        final ServerInsertedTimelineVector adContentItem = ServerInsertedTimelineManagerUtil.createAdContentVector(adBreakAbsolutePositionInNanos, adBreakAbsoluteEndPosition, lastVectorEndRelativePosition, adBreakRelativeEndPosition);
                        timelineVectors.add(adContentItem);
                        // A post-roll's ad vector ends the list, so no trailing MAIN vector is
                        // added after it.
                        if (adBreakPositionType == AdPositionType.POST_ROLL) {
                            postRollFound = true;
                        }
                    }
                    // Total duration of all ad breaks so far, used to place the next main content vector.
                    previousAdBreaksDurationInNanos += adBreakDurationInNanos;
                }
                if (!postRollFound) {
                    // Without a post-roll adbreak, a main vector spans from the last adbreak till the end.
                    final long lastVectorAbsoluteEndPosition = ServerInsertedTimelineManagerUtil.getLastVectorAbsoluteEndPosition(timelineVectors);
                    // Continuing with a 130s manifest: last end 60s minus 30s of ads gives 30s, so
                    // MAIN spans absolute [60s,130s) and relative [30s,100s]. The relative range
                    // is closed so that the session end 100s still maps back to absolute.
                    final long lastVectorRelativeEndPosition = Math.max(0, lastVectorAbsoluteEndPosition - previousAdBreaksDurationInNanos);
                    final long mainContentAbsoluteEndPosition = manifestDurationInNanos;
                    final long mainContentRelativeEndPosition = (manifestDurationInNanos - lastVectorAbsoluteEndPosition) + lastVectorRelativeEndPosition;
                    final Range<Long> mainContentAbsoluteRange = Range.closedOpen(lastVectorAbsoluteEndPosition, mainContentAbsoluteEndPosition);
                    final Range<Long> mainContentRelativeRange = Range.closed(lastVectorRelativeEndPosition, mainContentRelativeEndPosition);
                    final ServerInsertedTimelineVector mainContentItem = new ServerInsertedTimelineVector(mainContentAbsoluteRange, mainContentRelativeRange, mainVectorType);
                    timelineVectors.add(mainContentItem);
                }
            }
            mServerInsertedTimelineVectors = timelineVectors;

            final StringBuilder sb = new StringBuilder();
            for (final ServerInsertedTimelineVector item : mServerInsertedTimelineVectors) {
                DLog.logf("ServerInsertedPlaybackSession: Item: %s", item.toString());
                sb.append(String.format("%s, %n", item.toString()));
            }
            reportMetric("ServerInsertedTimelineCreated", sb.toString());
        }
        reportMetric("ServerInsertedTimelineInformation", String.format("ManifestDuration: %s, SessionDuration: %s, AdPlanDuration: %s",
                mManifestDuration, mSessionDuration, mAdPlanDuration));

    }

    @Override
    public void notifyAdPlanRetrievalComplete(@Nonnull AdPlan adPlan) {
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();

        // Returning here skips init, so the vectors and durations from any earlier call remain.
        if(contentSession == null || contentSession.getContext() == null) {
            DLog.logf("ServerInsertedPlaybackSession: Early return,  encountered empty(null) contentSession.");
            return;
        }

        init(adPlan);
        // Called after init so the state machine sees the rebuilt vectors.
        mPlaybackStateMachineContext.updateTimeline();
    }

    public final void reportMetric(@Nonnull final String name, @Nonnull final String message) {
        // Without a playback reporter the message is neither reported nor logged.
        if(mPresentationEventReporter.getPlaybackReporter() == null) {
            return;
        }
        mPresentationEventReporter.getPlaybackReporter().reportMetric("AdEvent", name, null, message, null);
        DLog.logf("ServerInsertedPlaybackSession: %s", message);
    }

    @Override
    public void notifyAdPlanRetrievalComplete(@Nonnull AdPlan adPlan, @Nonnull AdPlaybackStateMachineContext playbackStateMachineContext) {

        // Only the first caller stores the context and starts the latch; later calls keep the
        // first context even if they pass a different one.
        if (!mInitializationLatchStarted.getAndSet(true) && !mInitializationLatch.isInitialized()) {
            mPlaybackStateMachineContext = Preconditions.checkNotNull(playbackStateMachineContext, "playbackStateMachineContext");
            mInitializationLatch.start(mTimeoutDuration, TimeUnit.MILLISECONDS);
        }

        // A null or empty plan skips init, so the previous vectors and durations stay in effect.
        if (adPlan == null || adPlan == EmptyAdPlan.INSTANCE) {
            reportMetric("AdEmptyAdPlan", "ServerInsertedPlaybackSession: Encountered empty(null) adplan. aborting Timeline creation.");
            mPlaybackPmetMetricReporter.reportServerInsertedStreamMetrics(ServerInsertedStreamPmetMetrics.EMPTY_AD_PLAN);
        } else {
            init(adPlan);
        }

        if(!mInitializationLatch.isInitialized()) {
            // The latch completes only after init, so the conversion methods' checks pass once the
            // vectors and durations are set.
            mInitializationLatch.complete();
        }

        final AdPlaybackStateMachineContext stateMachineContext = mPlaybackStateMachineContext;
        Preconditions.checkArgument(mInitializationLatch.isInitialized(), "notifyRetrievalComplete() needs to be called before "
                + "you use this method because the ad plan has not been retrieved.");

        final TimeSpan videoStartTime = mPlaybackSessionContext.getVideoSpec().mStartTime;

        // A zero start time, or one already on the absolute scale, needs no conversion.
        if (!mVideoStartTimeIsAbsolute && !videoStartTime.equals(TimeSpan.ZERO)) {
            final TimeSpan videoStartPlaybackTime = getPlaybackAbsolutePositionFromRelativePositionForMain(videoStartTime.mTimeNanoSeconds);
            DLog.logf("ServerInsertedPlaybackSession: VideoSpec start time: %s, VideoSpec absolute start time: %s", videoStartTime, videoStartPlaybackTime);
            Preconditions.checkArgument(mInitializationLatch.isInitialized(), "notifyRetrievalComplete() needs to be called before "
                    + "you use this method because the ad plan has not been retrieved.");
            Preconditions.checkNotNull(videoStartPlaybackTime, "playbackStartTime");
            // Replace the start time with its absolute position and hand the new spec to the state machine.
            final VideoSpecification.Builder builder = new VideoSpecification.Builder(mPlaybackSessionContext.getVideoSpec());
            builder.mStartTime = videoStartPlaybackTime;
            final VideoSpecification videoSpecification = builder.build();
            mPlaybackSessionContext.setVideoSpec(videoSpecification);
            Objects.requireNonNull(stateMachineContext);
            Preconditions.checkNotNull(videoSpecification, "videoSpecification cannot be null");
            // Both the session context and the state machine receive the same new spec.
            stateMachineContext.mVideoSpecification = videoSpecification;
            mVideoStartTimeIsAbsolute = !mAdPlanDuration.isZero();
        }
    }

}

package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * Implementation of {@link AdPlan}.
 */
public class AdManagerBasedAdPlan implements AdPlan {

    /** Offset that is used to provide a margin of error. */
    public static final TimeSpan OFFSET_MARGIN = TimeSpan.fromMilliseconds(2000L);

    public final List<AdBreak> mBreaks;
    
    public TimeSpan mAdPlanDuration;

    public final AdManagerBasedFactory mAdManagerBasedFactory;
    public final AdErrorReporter mAdErrorSender;
    public final String mOfferType;
    public final boolean mShowCountdownTimer;
    public final QOSCommunicationService mQOSCommunicationService;

    public boolean mIsAdPlanContainsIva;
    
    /**
     * Constructor
     * 
     * @param factory                   Factory that creates {@link AdBreak}s
     * @param reportingExecutorService  Sends error messages on this executor
     * @param offerType                 Customer's offer type
     * @param showCountdownTimer        Will show Ad countdown timer if true.
     */
    public AdManagerBasedAdPlan(final AdManagerBasedFactory factory,
                                final ExecutorService reportingExecutorService,
                                final String offerType, final boolean showCountdownTimer,
                                final QOSCommunicationService qosCommunicationService) {
        // The reporter wraps the given executor, so every error this plan sends runs on that
        // executor rather than the calling thread.
        final AdErrorReporter reporterSender = new AdErrorReporter(reportingExecutorService);
        mBreaks = new LinkedList<>();
        // A new plan has no breaks and a zero duration.
        mAdPlanDuration = TimeSpan.ZERO;
        // Factory and QOS service must be non-null and fail here; offerType may be null.
        mAdManagerBasedFactory = Objects.requireNonNull(factory);
        mAdErrorSender = reporterSender;
        mOfferType = offerType;
        mShowCountdownTimer = showCountdownTimer;
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService,
                                                              "qosCommunicationService");

        mIsAdPlanContainsIva = false;
    }

    @Override
    public List<AdBreak> getBreaks() {
        // Read-only view over the live list: later changes to mBreaks show through it, but callers
        // cannot modify it.
        return Collections.unmodifiableList(mBreaks);
    }

    @Override
    public TimeSpan getDuration() {
        return mAdPlanDuration;
    }

    @Override
    public boolean hasPlayableAds() {
        for (AdBreak adBreak : mBreaks) {
            // A break with no clips does not count; an empty plan returns false.
            if (!adBreak.getClips().isEmpty()) {
                return true;
            }
        }
        return false;
    }
        
    @Override
    public boolean isAdPlanContainsIva() {
        return mIsAdPlanContainsIva;
    }

    @Override
    public boolean isDraper() {
        // Calling equals on the literal keeps a null offer type from throwing; null or any other
        // value counts as Draper.
        return !"AD_SUPPORTED".equals(mOfferType);
    }

    public final void reportAdBreakBeyondPrimaryContent(final AdBreakInfo adBreakInfo, final TimeSpan videoDuration) {
        final AdInfoErrorCode code = AdInfoErrorCode.PLAYER_EXPECTING_DIFFERENT_DURATION;
        // Locale.US keeps the message format independent of the device locale.
        final String message =
                String.format(
                        Locale.US,
                        "adBreak (%s) was not added to addPlan because it extended past primaryContent length %s, AdBreakPosition: %s.",
                        adBreakInfo.mInnerAdBreak.mBreakId, videoDuration,
                        adBreakInfo.mOffset.getDuration(videoDuration.getTotalMilliseconds()));
        DLog.logf(message);
        // Throws IllegalStateException after logging but before any error is sent, so nothing is
        // reported for an unresolved document.
        Preconditions.checkState(adBreakInfo.mDocument != null, "Document has not been resolved.");
        mAdErrorSender.sendError(adBreakInfo.mDocument.mAdPod, code);
        // Also surfaces the same message to playback as a retriable error at time zero.
        mQOSCommunicationService.getEventTransport()
            .postEvent(
                new RetriablePlaybackErrorEvent(TimeSpan.ZERO, new ContentException(
                        ContentException.ContentError.UNKNOWN_ERROR, message, null, null)));

        /**
         * Report all of the ads that exist in the current ad break's buffet as well.
         */
        Preconditions.checkState(adBreakInfo.mDocument != null, "Document has not been resolved.");
        // Each buffet ad gets the same code as the pod; an empty buffet adds no further reports.
        for (final AdInfo adInfo : adBreakInfo.mDocument.mAdBuffet) {
            mAdErrorSender.sendError(adInfo, code);
        }
    }
    
    @Override
    public boolean showCountdownTimer() {
        return mShowCountdownTimer;
    }

    /**
     * Method that returns the absolute video duration of the content we are watching.
     * Returns the movieDuration that is passed in.
     * @param movieDuration The movie duration (not accounting for any ad-breaks) 
     * @param videoDuration The current video duration.
     * @return the movieDuration passed in.
     */
    public TimeSpan getAbsoluteVideoDuration(final TimeSpan movieDuration,
                                             final TimeSpan videoDuration) {
        return movieDuration;
    }

    /**
     * Orders ad breaks by their offset, resolved against the video duration when one is known.
     */
    static class Java7TimeTravelFix implements Comparator<AdBreakInfo> {
        private final TimeSpan videoDuration;

        public Java7TimeTravelFix(final TimeSpan videoDuration) {
            this.videoDuration = videoDuration;
        }

        @Override
        public int compare(final AdBreakInfo adBreakInfo1, final AdBreakInfo adBreakInfo2) {
            // Without a video duration the raw offset is compared; with one, each offset is resolved
            // against the total milliseconds. Long.compare avoids subtraction overflow.
            final long first = videoDuration == null? adBreakInfo1.mOffset.mDuration.mMilliseconds : adBreakInfo1.mOffset.getDuration(videoDuration.getTotalMilliseconds()).mMilliseconds;
            final long second = videoDuration == null? adBreakInfo2.mOffset.mDuration.mMilliseconds : adBreakInfo2.mOffset.getDuration(videoDuration.getTotalMilliseconds()).mMilliseconds;
            return Long.compare(first, second);
        }
    }
}

package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Represents whether a particular {@link AdBreak} available in preroll position is already prepared for playback.
 */
public enum PrerollStatus {
    /**
     * The ad clips are available and fully cached locally.
     */
    CACHED(true, "cached"),
    /**
     * The ad clips are available but not fully cached and it is not acceptable for playback to commence
     * without all clips available. This state indicates it is necessary to wait for the clips to
     * become available before commencing playback.
     */
    NOT_CACHED_REQUIRED(true, "not_cached_required"),
    /**
     * The ad clips are available but not fully cached and it is acceptable for playback to commence
     * without all clips available.
     */
    NOT_CACHED_NOT_REQUIRED(false, "not_cached_not_required"),
    /**
     * No usable ad break is available in preroll position.
     */
    NOT_AVAILABLE(false, "not_available"),
    /**
     * The customer is resuming from a non-zero playback time, therefore ads must be skipped.
     */
    RESUME_POINT(false, "resume_point"),
    ;

    /**
     * This is true only for CACHED and NOT_CACHED_REQUIRED. NOT_CACHED_NOT_REQUIRED is false even
     * though clips exist.
     */
    public final boolean mIsPlayable;
    public final String mReportingName;

    private PrerollStatus(final boolean isPlayable, final String reportingName) {
        mIsPlayable = isPlayable;
        // A null reporting name fails at enum initialisation.
        mReportingName = Preconditions.checkNotNull(reportingName, "reportingName");
    }

    /**
     * Determines the current playback status of the preroll fetched.
     *
     * @param primaryContentStartTime The start time of primary content.
     * @param currentPreroll The ad break in preroll position.
     * @param context The current ad playback state machine context.
     * @return PrerollState (CACHED, NOT_AVAILABLE, NOT_CACHED_REQUIRED, NOT_CACHED_NOT_REQUIRED, RESUME_POINT)
     *          * If primaryContentStartTime > 0, return RESUME_POINT
     *          * If AdBreak is not available in preroll position, return NOT_AVAILABLE
     *          * If AdBreak contains NO playable clip, but is in preroll position, return NOT_AVAILABLE
     *          * If AdBreak contains only fully cached clips, return CACHED
     *          * If AdBreak contains a clip that is not fully cached and is in preroll position, return one of the following:
     *                  * NOT_CACHED_REQUIRED - Useful for cases in which it is desirable playback not commence until caching is complete
     *                  * NOT_CACHED_NOT_REQUIRED - Useful for cases in which it is desirable to begin playback before caching is complete
     */
    public static PrerollStatus getPrerollStatus(final TimeSpan primaryContentStartTime, final AdBreak currentPreroll,
                                                 final AdPlaybackStateMachineContext context) {
        // currentPreroll may be null, but these two arguments may not.
        Preconditions.checkNotNull(primaryContentStartTime, "primaryContentStartTime");
        Preconditions.checkNotNull(context, "context");

        //if the current start time of primary content is greater than zero, then this is a resume case and we will want
        //to skip ads and play main content
        if (!primaryContentStartTime.isZero()) {
            // The resume check comes first, so a start of 5000 ms returns RESUME_POINT even when
            // no preroll exists.
            return PrerollStatus.RESUME_POINT;
        }

        //if there is no preroll (or if the preroll is not available) then simply return NOT_AVAILABLE
        if ((currentPreroll == null) || !currentPreroll.getStartTime().equals(TimeSpan.ZERO)) {
            // A break that does not start exactly at zero is not treated as a preroll.
            return PrerollStatus.NOT_AVAILABLE;
        }

        //We have an ad break scheduled to play for preroll but if it contains no clips then that is an error condition
        final List<AdClip> adClips = currentPreroll.getClips();
        if (adClips.isEmpty()) {
            DLog.logf("CheckPrerollState - Ad services are vending manifests with an AdBreak and no clip. This is probably a bug.");
            return PrerollStatus.NOT_AVAILABLE;
        }

        //Some prerolls may not be permitted to hold for caching, and if so that is indicated here using a different
        //return state.
        final String offerType = context.getOfferType();
        // The first clip that is not fully cached decides the result. For example, with three
        // clips where only the second is uncached, the result is one of the NOT_CACHED values.
        for (final AdClip clip : adClips) {
            if (!clip.getCacheStatus().isFullyCached()) {
                // Offer types listed in mDNWFDOfferTypeList may start playback before caching
                // finishes. The offer type is read once, before the loop.
                if (context.getAdsConfig().mDNWFDOfferTypeList.getValue().contains(offerType)) {
                    return PrerollStatus.NOT_CACHED_NOT_REQUIRED;
                } else {
                    return PrerollStatus.NOT_CACHED_REQUIRED;
                }
            }
        }

        // This is reached only when the list is non-empty and every clip reports fully cached.
        return PrerollStatus.CACHED;
    }
}

package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.amazon.avod.util.DLog;

/**
 * FragmentTimeoutSelector that removes timeout if the same quality is tried twice.
 * It relies on the fact that once request timeout is reached, the state of try quality is not updated.
 * So the quality stored in {@link StreamingBitrateSelectionState#mPreviousQuality} actually refers to
 * an attempted quality (if try count > 0).
 */
public class RetryQualityTrackingFragmentTimeoutSelector implements FragmentTimeoutSelector {

    public final FragmentTimeoutSelector mDelegateSelector;

    public RetryQualityTrackingFragmentTimeoutSelector(final FragmentTimeoutSelector delegateSelector) {
        mDelegateSelector = delegateSelector;
    }

    @Override
    public long getFragmentTimeoutDurationInNanos(final StreamingBitrateSelectionState state, final QualityLevel qualityLevel) {
        // Bitrates are compared, not objects, so a different level object with the same bitrate
        // still counts as a repeat. On the first attempt, with try count 0, mPreviousQuality is
        // never read.
        if (state.getTryCount() > 0 && state.mPreviousQuality.getBitrate() == qualityLevel.getBitrate()) {
            DLog.logf("Fragment timeout set to MAX [Lowest bitrate tried: %s]", qualityLevel.getBitrate());
            // Long.MAX_VALUE acts as no timeout, so the same bitrate is not timed out twice.
            return Long.MAX_VALUE;
        }
        return mDelegateSelector.getFragmentTimeoutDurationInNanos(state, qualityLevel);
    }
}

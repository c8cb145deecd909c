/*
 * Wraps another timeout selector and passes its timeout through until a fragment has been tried
 * more times than the configured limit. After that it returns Long.MAX_VALUE, so further attempts
 * effectively have no timeout.
 */
package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * FragmentTimeoutSelector that returns the delegate's timeout until the try count exceeds
 * the allowed number of tries, after which the timeout is removed (set to MAX).
 */
public class RetryCountingFragmentTimeoutSelector implements FragmentTimeoutSelector {

    public final FragmentTimeoutSelector mDelegateSelector;
    public final int mTriesBeforeRemovingTimeout;

    public RetryCountingFragmentTimeoutSelector(final FragmentTimeoutSelector delegateSelector, 
            final int triesBeforeRemovingTimeout) {
        mDelegateSelector = delegateSelector;
        // Zero is accepted, which drops the timeout from the first retry onward; a negative value
        // makes the constructor throw IllegalStateException.
        Preconditions.checkState(triesBeforeRemovingTimeout >= 0, "triesBeforeRemovingTimeout must be positive!");
        mTriesBeforeRemovingTimeout = triesBeforeRemovingTimeout;
    }

    @Override
    public long getFragmentTimeoutDurationInNanos(final StreamingBitrateSelectionState state, final QualityLevel qualityLevel) {
        // With a limit of 2, try counts 0, 1 and 2 get the delegate's timeout, and a count of 3 or
        // more returns Long.MAX_VALUE.
        if (state.getTryCount() > 0 && state.getTryCount() > mTriesBeforeRemovingTimeout) {
            DLog.logf("Fragment timeout set to MAX [Try count: %d, Limit before removing timeout: %d]", 
                state.getTryCount(), mTriesBeforeRemovingTimeout);
            return Long.MAX_VALUE;
        }
        return mDelegateSelector.getFragmentTimeoutDurationInNanos(state, qualityLevel);
    }

}

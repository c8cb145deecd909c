/*
 * Derives a fragment download timeout from how much content is already buffered. The buffered time
 * is scaled by a fixed factor and clamped into a configured range, so a deeper buffer allows a
 * longer fetch.
 */
package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.google.common.collect.Range;

/**
 * Timeout algorithm considers current buffered content to determine timeout values.<br/>
 * Timeout is [BufferedTime * {@link #mScalingFactor}], clamped between [{@link #mTimeoutRange}].
 */
public class BufferAwareTimeoutSelector implements FragmentTimeoutSelector {

    public final Range<Long> mTimeoutRange;
    public final double mScalingFactor;

    public BufferAwareTimeoutSelector(final Range<Long> timeoutRange, final double scalingFactor) {
        mTimeoutRange = timeoutRange;
        mScalingFactor = scalingFactor;
    }

    @Override
    public long getFragmentTimeoutDurationInNanos(final StreamingBitrateSelectionState state,
            final QualityLevel qualityLevel) {

        // The cast truncates the double product toward zero; for example, 0.5 times 3,000,000,000
        // ns buffered gives 1,500,000,000 ns.
        final long bufferedBasedTimeout = (long) (mScalingFactor * state.mBufferedContentInNanoseconds);
        if (mTimeoutRange.contains(bufferedBasedTimeout)) {
            return bufferedBasedTimeout;
        }

        // Outside the range, values below it return the lower bound and every other value returns
        // the upper bound. Guava's Range throws if the endpoint being read is unbounded.
        if (bufferedBasedTimeout < mTimeoutRange.lowerEndpoint()) {
            return mTimeoutRange.lowerEndpoint();
        }

        return mTimeoutRange.upperEndpoint();
    }
}

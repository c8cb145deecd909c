/*
 * A single query that returns a duration in nanoseconds. It takes both the selection state and the
 * target level, so the timeout can differ by quality.
 */
package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * Chooses how long a fragment download at a given quality may take before it is given up.
 */
public interface FragmentTimeoutSelector {
    long getFragmentTimeoutDurationInNanos(StreamingBitrateSelectionState state, QualityLevel qualityLevel);
}

package com.amazon.avod.playback;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * What buffer we are currently analyzing.
 */
public enum BufferType implements MetricParameter {
    /**
     * Reported by constant name, so renaming a constant changes the reported value.
     */
    Video,
    Audio;

    @Override
    public String toReportableString() {
        return name();
    }
}

package com.amazon.avod.playbackresourcev2;

import com.google.common.base.Function;

public final class _$$Lambda$vFozrWowkzNRxfajfYGRRF1OrHI implements Function {
    public static final _$$Lambda$vFozrWowkzNRxfajfYGRRF1OrHI INSTANCE = new _$$Lambda$vFozrWowkzNRxfajfYGRRF1OrHI();

    @Override
    public final Object apply(Object obj) {
        // Reads mLiveLookbackMetadata. A null PlaybackData throws NullPointerException.
        return ((PlaybackData) obj).mLiveLookbackMetadata;
    }
}

package com.amazon.avod.playbackresourcev2;

import com.google.common.base.Function;

import java.util.concurrent.TimeUnit;

import org.joda.time.Period;

public final class _$$Lambda$PlaybackResourcesV2$lKFVnwxvmWeXHMnWDxaGzxkCOus implements Function {
    public static final _$$Lambda$PlaybackResourcesV2$lKFVnwxvmWeXHMnWDxaGzxkCOus INSTANCE = new _$$Lambda$PlaybackResourcesV2$lKFVnwxvmWeXHMnWDxaGzxkCOus();

    // Converts a period to milliseconds
    @Override
    public final Object apply(Object obj) {
        Period period = (Period) obj;
        // Weeks, days and hours count as fixed lengths, and months or years make toStandardSeconds
        // throw. For example, PT2M30S gives 150 s, which is 150000 ms.
        return TimeUnit.SECONDS.toMillis(period.toStandardSeconds().getSeconds());
    }
}

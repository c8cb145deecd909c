package com.amazon.avod.threading;

import android.os.SystemClock;

import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

/**
 * Holds various {@link Ticker} implementations.
 */
public class Tickers {
    private Tickers() {}

    /**
     * The value has millisecond resolution, so nanosecond readings are always multiples of
     * 1,000,000.
     */
    public static final Ticker ANDROID_TICKER = new Ticker() {
        @Override
        public long read() {
            // Clock keeps counting during deep sleep.
            return TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        }
    };
}

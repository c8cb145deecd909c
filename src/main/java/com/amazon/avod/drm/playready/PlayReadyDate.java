package com.amazon.avod.drm.playready;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PlayReadyDate {
    /**
     * Gap between the PlayReady epoch and the Unix epoch: 134774 days, which is 11644473600000 ms.
     */
    public static final long PLAYREADY_TO_UNIXTIME_OFFSET_MILLIS = TimeUnit.DAYS.toMillis(134774);

    /**
     * Converts a 16-digit hex PlayReady date (low 32-bit word first, in 100 ns units since 1601)
     * into a Java date.
     */
    public static Date javaDateFromPlayReadyDate(String hexEpoch) {
        boolean condition = hexEpoch.length() == 16;
        Preconditions.checkArgument(condition);
        String low32HexStr = "0x" + hexEpoch.substring(0, 8);
        String high32HexStr = "0x" + hexEpoch.substring(8, 16);
        // Decoding into a long keeps words at or above 0x80000000 positive, so "0x89ABCDEF" gives
        // 2309737967. Non-hex input throws NumberFormatException.
        long low32 = Long.decode(low32HexStr);
        long high32 = Long.decode(high32HexStr);
        long epochTime = high32 << 32;
        epochTime += low32;
        // Converts 100 ns ticks to milliseconds, dropping the sub-millisecond remainder.
        epochTime /= 10000;
        return new Date(epochTime - PLAYREADY_TO_UNIXTIME_OFFSET_MILLIS);
    }
}

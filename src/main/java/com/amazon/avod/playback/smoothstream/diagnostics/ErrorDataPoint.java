/*
 * Records a data point that holds a bitrate alongside its timestamp, with equality, hashing and
 * ordering that take both into account.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Objects;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to keep track of various parameters of errors, which are then used for diagnostics
 * purposes
 */
public class ErrorDataPoint extends DataPoint {

    public final int mBitrate;

    public ErrorDataPoint(@Nonnull final TimeSpan timeStamp, int bitrate) {
        super(timeStamp);
        mBitrate = bitrate;
    }

    @Override
    public boolean equals(@Nullable final Object had) {
        final boolean result;
        if (!super.equals(had)) {
            result = false;
        } else {
            // The cast relies on super.equals having rejected objects of other types, and throws
            // ClassCastException if it did not.
            final ErrorDataPoint impl = (ErrorDataPoint) had;
            result = Objects
                    .equal(this.getBitrate(),
                            impl.getBitrate());
        }
        return result;
    }

    public int getBitrate() {
        return mBitrate;
    }

    @Override
    public int hashCode() {
        // Mixes the parent hash with the bitrate so that objects equal under equals hash alike.
        return Arrays.hashCode(new Object[] { super.hashCode(), this.getBitrate() });
    }

    @Override
    public int compareTo(DataPoint dataPoint) {
        int result = this.mTimeStamp.compareTo(dataPoint.mTimeStamp);
        if (result == 0) {
            // A tie on timestamp falls back to bitrate, clamped to -1, 0 or 1. For example, 3000
            // against 5000 gives -2000, which is returned as -1. Only this branch casts the
            // argument.
            result = this.getBitrate() - ((ErrorDataPoint) dataPoint).getBitrate();
            if (result < 0) {
                result = -1;
            } else if (result > 0) {
                result = 1;
            }
        }
        return result;
    }
}

package com.amazon.avod.playbackclient.trickplay.download;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Exception thrown when the bif file does not conform to the expected specification.
 */
public class BifContractException extends Exception {
    public final Reason mExceptionReason;
    public final long mExceptionValue;

    public BifContractException(@Nonnull final Reason exceptionReason, final long exceptionValue) {
        // The reason must not be null, or construction throws NullPointerException. The value is
        // any long and is stored unchecked.
        Preconditions.checkNotNull(exceptionReason, "mExceptionValue");
        mExceptionReason = exceptionReason;
        mExceptionValue = exceptionValue;
    }

    @Override
    @Nonnull
    public String toString() {
        // The reason's label, a colon, then the value, e.g. "BufferUnderflow:42".
        return mExceptionReason.mReason + ":" + mExceptionValue;
    }

    /**
     * Reasons for the exception.
     */
    public enum Reason {
        /**
         * Magic Number of File is corrupted.
         */
        MAGIC_NUMBER("Magic Number Corruption"),
        /**
         * Memory Allocation Exception.
         */
        MEMORY_ALLOCATION("Memory Allocation"),
        /**
         * BufferUnderflow Exception.
         */
        BUFFER_UNDERFLOW("BufferUnderflow");

        public final String mReason;

        Reason(@Nonnull final String reason) {
            mReason = reason;
        }
    }
}

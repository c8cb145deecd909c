/*
 * Declares the Java side of the native renderer bridge through abstract hooks. They cover creating
 * and controlling the renderer, passing DRM headers and video regions, reserving writable regions,
 * queuing samples, exposing a statistics buffer and allocating cyclic audio and video buffers. A
 * static fair semaphore with one permit admits one owner at a time across all instances; callers
 * pair acquireOwnership with releaseOwnership. checkNativeLibraryVersion compares the loaded
 * library's version with the expected one and stops on a mismatch.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public abstract class NativeRendererJniBase {
    /**
     * With one permit and fairness on, waiting callers gain ownership in arrival order; being
     * static, the permit is shared by every instance of every subclass.
     */
    private static final Semaphore SINGLE_ACCESS_SEMAPHORE = new Semaphore(1, true);

    public static boolean acquireOwnership() {
        try {
            // Blocks until the permit is free; on interrupt it restores the thread's interrupt
            // flag and returns false without holding the permit.
            SINGLE_ACCESS_SEMAPHORE.acquire();
            return true;
        } catch (final InterruptedException ex) {
            DLog.exceptionf(ex, "Acquiring the single-access semaphore");
            Thread.currentThread().interrupt();
        }

        return false;
    }

    public static void releaseOwnership() {
        // Semaphore.release adds a permit even when none was acquired, so each successful acquire
        // should be matched by exactly one call.
        SINGLE_ACCESS_SEMAPHORE.release();
    }

    public void checkNativeLibraryVersion(@Nonnull final String libDesc) {
        final String actualVersion = getNativeLibraryVersion();
        final String expectedVersion = getExpectedLibraryVersion();

        DLog.logf("%s library: version %s, compile time %s", libDesc, actualVersion, getNativeCodeCompileTime());
        // Uses exact string equality, so any difference, including whitespace, throws
        // IllegalStateException naming both versions.
        Preconditions.checkState(actualVersion.equals(expectedVersion),
                "FATAL DEPLOYMENT ERROR: This AIV app is built to run with version %s of the lib%s.so library, " +
                        "but version %s was found on this device", expectedVersion, libDesc, actualVersion);
    }

    @Nonnull
    public abstract String getExpectedLibraryVersion();

    @Nonnull
    public abstract String getNativeLibraryVersion();

    @Nonnull
    public abstract String getNativeCodeCompileTime();

    // renderer controls
    public abstract int createRenderer(@Nonnegative long durationInNanos,
                                       @Nonnegative long bufferDurationNanos,
                                       @Nonnegative int audioCodecType,
                                       @Nonnegative int videoCodecType,
                                       boolean isSecure) throws PlaybackException, OutOfMemoryError;

    public abstract void pauseRenderer() throws PlaybackException;

    public abstract void flushRenderer() throws PlaybackException;

    public abstract void resumeRenderer() throws PlaybackException;

    public abstract void terminateRenderer();

    public abstract void setEndOfStream();

    public abstract void setDrmHeader(@Nonnull byte[] drmData) throws PlaybackException, OutOfMemoryError;

    public abstract void waitForSetDrmHeader() throws PlaybackException;

    public abstract void setVideoRegion(@Nonnegative int fromLeft,
                                        @Nonnegative int fromTop,
                                        @Nonnegative int width,
                                        @Nonnegative int height) throws PlaybackException;

    // Writable region and queue calls
    public abstract int getWritableAudioRegion(@Nonnegative int bytesRequested) throws PlaybackException;

    public abstract int getWritableVideoRegion(@Nonnegative int bytesRequested) throws PlaybackException;

    public abstract void queueToSampleMetaDataList(@Nonnull SampleMetadata sampleMetadata,
                                                   boolean flipIndex,
                                                   @Nonnegative int writtenIndex,
                                                   @Nonnegative int writtenSize,
                                                   @Nonnegative int writtenOffset,
                                                   @Nonnegative long writtenStreamStart,
                                                   @Nonnegative long writtenStreamEnd,
                                                   @Nonnegative int sampleType) throws PlaybackException;

    public abstract void queueSample(boolean flipIndex,
                                     @Nonnegative int writtenIndex,
                                     @Nonnegative int writtenSize,
                                     @Nonnegative int writtenOffset,
                                     @Nonnegative int writtenFlags,
                                     @Nonnegative long writtenStreamStart,
                                     @Nonnegative long writtenStreamEnd,
                                     @Nonnegative int sampleType) throws PlaybackException;

    // Statistics
    public abstract ByteBuffer getStatisticsBuffer();

    // Buffer allocation
    public abstract ByteBuffer allocateCyclicAudioBuffer(@Nonnegative int audioBufferCapacity) throws OutOfMemoryError;

    public abstract ByteBuffer allocateCyclicVideoBuffer(@Nonnegative int videoBufferCapacity) throws OutOfMemoryError;
}

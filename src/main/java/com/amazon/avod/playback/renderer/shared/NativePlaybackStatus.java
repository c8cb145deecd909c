package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Check status of AVODSDK native renderers.
 *
 * This class is used to query information about native renderers.
 *
 * IMPORTANT - There is a limitation on concurrency. In order to reduce overhead, the only protection provided is
 * synchronization during a single read or write of one value in the buffer. Reading several values in a row does
 * not give a consistent snapshot of the whole information.
 *
 */
public final class NativePlaybackStatus {

    /** Flag indicating everything is OK. No error is detected. */
    public static final int NATIVE_STATUS_OK = 0;

    /** Offset in the source buffer for the last timestamp (64bit) rendered by the video renderer, in microsecond. */
    private static final int LAST_RENDERED_TIMESTAMP = 0;

    /** Offset in the source for the last time the audio renderer considered elapsed (64bit), in microsecond. */
    private static final int LAST_AUDIO_TIMESTAMP_PASSED_TO_RENDERER = LAST_RENDERED_TIMESTAMP + 8;
    /** Offset in the source for the last time the video renderer considered elapsed (64bit), in microsecond. */
    private static final int LAST_VIDEO_TIMESTAMP_PASSED_TO_RENDERER = LAST_AUDIO_TIMESTAMP_PASSED_TO_RENDERER + 8;

    /** Offset in the source for the number of buffered Audio Samples in the AudioRenderer. (64bit) */
    private static final int SAMPLES_IN_AUDIO_BUFFER = LAST_VIDEO_TIMESTAMP_PASSED_TO_RENDERER + 8;
    /** Offset in the source for the number of buffered Video Samples in the VideoRenderer. (64bit) */
    private static final int SAMPLES_IN_VIDEO_BUFFER = SAMPLES_IN_AUDIO_BUFFER + 8;

    /** Offset in the source for the number of buffered Audio bytes in the AudioRenderer. (64bit) */
    private static final int BYTES_IN_AUDIO_BUFFER = SAMPLES_IN_VIDEO_BUFFER + 8;
    /** Offset in the source for the number of buffered Video bytes in the VideoRenderer. (64bit) */
    private static final int BYTES_IN_VIDEO_BUFFER = BYTES_IN_AUDIO_BUFFER + 8;

    /** Offset in the source for the Audio delivery FPS (64bit), scaled by 1e6. */
    private static final int SCALED_AUDIO_DELIVERY_FPS = BYTES_IN_VIDEO_BUFFER + 8;
    /** Offset in the source for the Video delivery FPS (64bit), scaled by 1e6. */
    private static final int SCALED_VIDEO_DELIVERY_FPS = SCALED_AUDIO_DELIVERY_FPS + 8;

    /** Offset in the source for the Audio rendering FPS (64bit), scaled by 1e6. */
    private static final int SCALED_AUDIO_RENDERING_FPS = SCALED_VIDEO_DELIVERY_FPS + 8;
    /** Offset in the source for the Video rendering FPS (64bit), scaled by 1e6. */
    private static final int SCALED_VIDEO_RENDERING_FPS = SCALED_AUDIO_RENDERING_FPS + 8;

    /** Offset in the source for the Audio bitrate (64bit). Placed after the end of stream status. */
    private static final int AUDIO_BITRATE = SCALED_VIDEO_RENDERING_FPS + 16;
    /** Offset in the source for the Video bitrate (64bit). */
    private static final int VIDEO_BITRATE = AUDIO_BITRATE + 8;

    /**
     * Check if the streams are finished. (64bit)
     *
     * It MUST contain only one of the following values: 0 (not finished), 1 (only audio), 2 (only video) or 3 (both).
     */
    private static final int END_OF_STREAM_STATUS = SCALED_VIDEO_RENDERING_FPS + 8;

    /** Offset in the source of the most recent error code reported by the renderer (64bit).*/
    private static final int MOST_RECENT_ERROR_CODE = VIDEO_BITRATE + 8;

    /**
     * Maximum timestamp that will be considered valid.  We use this to catch spurious data that could cause a freeze
     * in the downloader on the native side.  Anything larger indicates something is wrong.
     */
    private static final long IMPOSSIBLY_LARGE_TIMESTAMP_US = TimeSpan.fromHours(1000000L).getTotalMicroseconds();

    /**
     * Buffer where the source data will be read.
     *
     * CAUTION - The following code assumed the buffer contains a valid data layout. If it does not, the return value
     * is unspecified. No mechanism is provided to ensure the consistency of the buffer.
     */
    private ByteBuffer mSourceBuffer;

    /**
     * Guards every single read or write of the source buffer.
     */
    private final Object mMutex = new Object();
    /**
     * The slot layout gives these offsets: timestamps at 0/8/16, samples at 24/32, bytes at 40/48,
     * delivery FPS at 56/64, rendering FPS at 72/80, end of stream at 88, bitrates at 96/104 and
     * the error code at 112. The buffer needs at least 120 bytes, or getLong throws
     * IndexOutOfBoundsException. Before init this throws IllegalStateException.
     */
    private long getValueFromBuffer(final int offset) {
        synchronized (mMutex) {
            Preconditions.checkState(mSourceBuffer != null);

            return mSourceBuffer.getLong(offset);
        }
    }

    /**
     * The lock covers only this one 8-byte write. The native side writes without this mutex.
     */
    private void setValueToBuffer(final int offset, final long value) {
        synchronized (mMutex) {
            Preconditions.checkState(mSourceBuffer != null);

            mSourceBuffer.putLong(offset, value);
        }
    }

    /**
     * Set the buffer shared with the native renderers from which data are read.
     *
     * The buffer is switched to little endian byte order.
     */
    public void init(final ByteBuffer buffer) {
        // The byte order is set inside the lock, so no reader can see the buffer before it is
        // little endian. This changes the order on the caller's buffer object itself.
        synchronized (mMutex) {
            mSourceBuffer = Objects.requireNonNull(buffer);

            mSourceBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * Check for any errors reported by the renderer.
     *
     * @return The most recent error code, {@link #NATIVE_STATUS_OK} if no error is detected.
     */
    public int checkRendererError() {
        // The cast keeps only the low 32 bits of the 64-bit slot.
        return (int) getValueFromBuffer(MOST_RECENT_ERROR_CODE);
    }

    /**
     * Returns the bitrate (of data passed to the renderer) for the provided sample type.
     */
    public int getBitrate(final SampleType type) {
        // Any type other than VIDEO_SAMPLE, null included, reads the audio slot. The cast to int
        // drops the upper 32 bits.
        return (int) getValueFromBuffer(SampleType.VIDEO_SAMPLE == type ? VIDEO_BITRATE : AUDIO_BITRATE);
    }

    /**
     * Returns the number of fps (inputs) of data passed to the renderer for the provided sample type.
     */
    public double getDeliveryFPS(final SampleType type) {
        // The stored value is scaled by 1e6, so 29970000 reads as 29.97.
        return getValueFromBuffer(SampleType.VIDEO_SAMPLE == type ? SCALED_VIDEO_DELIVERY_FPS : SCALED_AUDIO_DELIVERY_FPS) / 1e6;
    }

    /**
     * Get the timestamp of the last buffer rendered by the video renderer, in nanoseconds.
     */
    public long getLastRenderedTimeStampInNanos() throws InvalidRendererTimestampException {
        final long valueMicroseconds = getValueFromBuffer(LAST_RENDERED_TIMESTAMP);

        // Zero and negative values are rejected too. The upper bound is 1,000,000 h = 3.6e15 us,
        // so the conversion to nanoseconds (3.6e18) stays below Long.MAX_VALUE.
        if (valueMicroseconds <= 0 || valueMicroseconds > IMPOSSIBLY_LARGE_TIMESTAMP_US) {
            throw new InvalidRendererTimestampException(String.format(Locale.US,
                "Invalid last rendered timestamp: %d microseconds", valueMicroseconds));
        }
        return TimeUnit.MICROSECONDS.toNanos(valueMicroseconds);
    }

    /** Get the timestamp of the last buffer sent to the renderer for rendering. */
    public long getLastTimeStampPassedToRendererInNanos(final SampleType type) {
        final long valueInMicro = getValueFromBuffer(
                SampleType.VIDEO_SAMPLE == type
                ? LAST_VIDEO_TIMESTAMP_PASSED_TO_RENDERER
                : LAST_AUDIO_TIMESTAMP_PASSED_TO_RENDERER);

        // Negative values read as 0 instead of throwing, unlike the last rendered timestamp.
        return TimeUnit.MICROSECONDS.toNanos(Math.max(0, valueInMicro));
    }

    /** Returns the number of bytes buffered in the renderer for the provided sample type. */
    public long getNumberOfBytesInQueue(final SampleType type) {
        return getValueFromBuffer(SampleType.VIDEO_SAMPLE == type ? BYTES_IN_VIDEO_BUFFER : BYTES_IN_AUDIO_BUFFER);
    }

    /** Returns the number of samples buffered in the renderer for the provided sample type. */
    public long getNumberOfSamplesInQueue(final SampleType type) {
        return getValueFromBuffer(SampleType.VIDEO_SAMPLE == type ? SAMPLES_IN_VIDEO_BUFFER : SAMPLES_IN_AUDIO_BUFFER);
    }

    /** Returns the number of fps (outputs) of data rendered from a renderer for the provided sample type. */
    public double getRenderingFPS(final SampleType type) {
        return getValueFromBuffer(SampleType.VIDEO_SAMPLE == type ? SCALED_VIDEO_RENDERING_FPS : SCALED_AUDIO_RENDERING_FPS) / 1e6;
    }

    /**
     * Check if the streams have reached end of stream.
     *
     * @return True if both audio and video have reached EOS. False otherwise.
     */
    public boolean haveStreamsReachedEnd() {
        final long endOfStreamIndicator = getValueFromBuffer(END_OF_STREAM_STATUS);

        // Ensure the indicator contained the proper value. If not, the return value is unspecified since this is not
        // a proper bitfield.
        final long invalidBitsMask = ~3L;
        // Stray bits are only logged. Because the whole value is compared with 3 below, any stray
        // bit makes the result false.
        if ((endOfStreamIndicator & invalidBitsMask) != 0) {
            // only the audio and video bits are accepted
            DLog.errorf("INVALID STREAM STATUS FLAGS: 0x%x read from the source buffer", endOfStreamIndicator);
        }

        // 3 means both audio (1) and video (2) have reached end of stream
        return endOfStreamIndicator == 3L;
    }

    /**
     * Negative input is stored as 0. Conversion to microseconds truncates, so 1,999 ns is stored
     * as 1 us.
     */
    public void setLastTimeStampPassedToRenderInNanos(final SampleType type,
                                                      final long timestampInNanos)
    {
        setValueToBuffer(
                SampleType.VIDEO_SAMPLE == type ? LAST_VIDEO_TIMESTAMP_PASSED_TO_RENDERER
                        : LAST_AUDIO_TIMESTAMP_PASSED_TO_RENDERER,
                TimeUnit.NANOSECONDS.toMicros(Math.max(0, timestampInNanos)));
    }

    /** Decode to a nice string to make log readable */
    @Override
    public String toString() {
        // Each field is read separately under its own lock, so the values can come from different
        // moments. Before init this throws IllegalStateException.
        String lastRenderedStr = "INVALID";
        try {
            // Truncating to milliseconds and then dividing gives seconds with millisecond
            // precision, e.g. 12,345,678,901 ns gives "12.345s".
            lastRenderedStr = String.format(Locale.US, "%.03fs",
                    TimeUnit.NANOSECONDS.toMillis(getLastRenderedTimeStampInNanos()) / 1000.0F);
        } catch (final InvalidRendererTimestampException e) {
            //  Bad value, leave it as INVALID
        }

        // The slot is read again, not taken from haveStreamsReachedEnd, so the partial states can
        // be labelled. Values outside 0-3 stay INVALID.
        final long endOfStreamIndicator = getValueFromBuffer(END_OF_STREAM_STATUS);
        String endOfStream = "INVALID";
        if (endOfStreamIndicator == 0) {
            endOfStream = "false";
        } else if (endOfStreamIndicator == 1L) {
            endOfStream = "audio";
        } else if (endOfStreamIndicator == 2L) {
            endOfStream = "video";
        } else if (endOfStreamIndicator == 3L) {
            endOfStream = "audio and video";
        }

        return String.format(
                Locale.US,
                "LastSubmitted=(%.03fs,%.03fs) "
                    + "LastRendered=%s "
                    + "BufferedSamples=(%d,%d) "
                    + "BufferedBytes=(%d,%d) "
                    + "DeliveryFPS=(%.03f,%.03f) "
                    + "RenderingFPS=(%.03f,%.03f) "
                    + "Bitrate=(%d,%d) "
                    + "ReachedEndOfStream: %s",
                TimeUnit.NANOSECONDS.toMillis(
                        getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE)) / 1000.0F,
                TimeUnit.NANOSECONDS.toMillis(
                        getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE)) / 1000.0F,
                lastRenderedStr,
                getNumberOfSamplesInQueue(SampleType.AUDIO_SAMPLE),
                getNumberOfSamplesInQueue(SampleType.VIDEO_SAMPLE),
                getNumberOfBytesInQueue(SampleType.AUDIO_SAMPLE),
                getNumberOfBytesInQueue(SampleType.VIDEO_SAMPLE),
                getDeliveryFPS(SampleType.AUDIO_SAMPLE), getDeliveryFPS(SampleType.VIDEO_SAMPLE),
                getRenderingFPS(SampleType.AUDIO_SAMPLE), getRenderingFPS(SampleType.VIDEO_SAMPLE),
                 getBitrate(SampleType.AUDIO_SAMPLE),  getBitrate(SampleType.VIDEO_SAMPLE),
                endOfStream);
    }
}

package com.amazon.avod.playback.sampling;

/**
 * Enumerates possible outcomes of requesting a sample.
 */
public enum SampleReadResult {
    /**
     * Indicates a sample is ready.
     */
    SAMPLE_READY,

    /**
     * Indicates that there is no more data, typically because we are at the end of the stream.
     */
    NO_MORE_DATA,

    /**
     * Indicates that the request was unsuccessful but that we are waiting on I/O. Simply retrying
     * the request may result in success.
     */
    WAITING_FOR_IO,

    /**
     * Indicates that the request was unsuccessful because the requested sample was larger than the
     * provided storage.
     * <br>
     * Retrying the request with a sufficiently large storage should result in success.
     */
    SAMPLE_LARGER_THAN_DESTINATION,

    /**
     * Indicates that the sample is unavailable for this stream type.
     * <br>
     * The player is operating in a mode where this stream type is not active and should treat it
     * as unsampled.
     */
    NO_STREAM_AVAILABLE
}

package com.amazon.bolthttp;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

/**
 * Listener interface for monitoring execution lifecycle.
 * <p>
 * e.g. for supplying analytics/metrics
 *
 */
public abstract class EventListener
{
    /**
     * A listener that does nothing on every event.
     */
    public static final EventListener NO_OP_LISTENER = new EventListener() {};

      /**
     * State of the overall execution.
     */
    public static final class ExecutionCompleteEvent
    {
        /**
         * State of the execution
         */
        public enum State
        {
            /**
             * Indicates that the execution was successful
             */
            SUCCESS,
            /**
             * Indicates that the execution completed but failed to return data.
             */
            FAILURE
        }

        /**
         * The state of the execution.
         */
        public final State mState;
        /**
         * The duration of the execution.
         */
        public final long mExecutionDuration;
        /**
         * Structure holding statistics about the download.
         */
        public final DownloadStatistics mDownloadStatistics;

        /**
         * state and downloadStatistics are required and throw NullPointerException when null.
         */
        public ExecutionCompleteEvent(final State state,
                                      final long executionDuration,
                                      final BoltException exception,
                                      final DownloadStatistics downloadStatistics)
        {
            mState = Preconditions.checkNotNull(state, "state");
            // Stored as given, with no sign check, unlike NetworkConnectionEvent, which rejects
            // negative durations.
            mExecutionDuration = executionDuration;
            mDownloadStatistics = Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        }
    }

    /**
     * Indicates that execution is starting
     * <p>
     *
     * @param request {@link Request} that will be executed.
     */
    public void onExecutionStart(final Request<?> request) {}

    /**
     * Indicates that execution has finished.
     * <p>
     *
     * @param executionEvent Object containing data about the execution of the {@link Request}
     * @param request        {@link Request} that was executed.
     */
    public void onExecutionCompleteEvent(final ExecutionCompleteEvent executionEvent,
                                         final Request<?> request) {}

    /**
     * State of the network call.
     */
    public static final class NetworkEvent
    {
        /**
         * State of the network call
         */
        public enum State
        {
            /**
             * Indicates that the network call was successful
             */
            SUCCESS,
            /**
             * Indicates that the network call failed to return data.
             */
            FAILURE
        }

        /**
         * The state of the execution.
         */
        public final State mState;
        /**
         * The number of times the network client has been invoked.
         */
        public final int mAttemptCount;
        /**
         * The duration of the network call.
         */
        public final long mAttemptDuration;
        /**
         * The exception encountered, if any.
         */
        public final Exception mException;

        /**
         * Only state is required. count and dur are stored without range checks.
         */
        public NetworkEvent(final State state,
                            final int count,
                            final long dur,
                            final Exception e)
        {
            mState = Preconditions.checkNotNull(state, "state");
            mAttemptCount = count;
            mAttemptDuration = dur;
            // Null when the attempt raised no exception.
            mException = e;
        }

        public int getAttemptCount()
        {
            return mAttemptCount;
        }
    }

    /**
     * Indicates that the network call has finished.
     * <p>
     *
     * @param networkEvent Object containing data about the network call
     * @param request      {@link Request} that was executed.
     */
    public void onNetworkEvent(final NetworkEvent networkEvent,
                               final Request<?> request) {}


    /**
     * Timing of a network connection phase.
     */
    public static final class NetworkConnectionEvent
    {
        /**
         * Phase of the network connection
         */
        public enum State
        {
            /**
             * Indicates that time spend was all in DNS look-up
             */
            DNS_LOOKUP_ONLY,
            /**
             * Indicates that time spend was all in connection establishment (including TCP handshake)
             */
            CONNECTION_SETUP_ONLY,

            /**
             * Indicates that time spend was including body upload
             */
            REQUEST_SEND_ONLY,
            /**
             * Indicates that the time when first byte of network response was returned
             */
            RESPONSE_FIRST_BYTE,
            /**
             * Indicates that the time when last byte of network response was returned
             */
            RESPONSE_LAST_BYTE
        }

        /**
         * The state of the execution.
         */
        public final State mState;
        /**
         * The duration of the attempt in milliseconds.
         */
        public final long mAttemptDurationMillis;
        /**
         * The number of bytes, if known.
         */
        public final Long mByteCount;

        public NetworkConnectionEvent(final State state,
                                      final long attemptDurationMillis,
                                      final Long bytesCount)
        {
            // Checked before state, so a negative duration together with a null state throws
            // IllegalArgumentException, not NullPointerException.
            if (attemptDurationMillis < 0L)
            {
                throw new IllegalArgumentException("attemptDuration < 0");
            }
            mState = Preconditions.checkNotNull(state, "state");
            mAttemptDurationMillis = attemptDurationMillis;
            // Boxed so that null can mean the byte count is unknown.
            mByteCount = bytesCount;
        }
    }

    /**
     * Indicates that a network connection phase has finished.
     * <p>
     *
     * @param networkConnectionEvent Object containing data about the connection phase
     * @param request      {@link Request} that was executed.
     */
    public void onNetworkConnectionEvent(final NetworkConnectionEvent networkConnectionEvent,
                                         final Request<?> request) {}

    /**
     * State of the response handling.
     */
    public static final class ResponseHandlerEvent
    {
        /**
         * State of {@link HttpResponse.Handler}
         */
        public enum State
        {
            /**
             * Indicates that {@code&#64;Handler} processed response successfully
             */
            SUCCESS,
            /**
             * Indicates that {@code&#64;Handler} failed to process response.
             */
            FAILURE
        }

        /**
         * The state of the execution.
         */
        public final State mState;
        /**
         * The number of times the response handler has been invoked.
         */
        public final int mAttemptCount;
        /**
         * The duration of the response processing.
         */
        public final long mAttemptDuration;
        /**
         * The exception encountered, if any.
         */
        public final Exception mException;

        /**
         * Same rules as NetworkEvent: state required, count and duration unchecked, e may be null.
         */
        public ResponseHandlerEvent(final State state,
                                    final int count,
                                    final long dur,
                                    final Exception e)
        {
            mState = Preconditions.checkNotNull(state, "state");
            mAttemptCount = count;
            mAttemptDuration = dur;
            mException = e;
        }

        public int getAttemptCount()
        {
            return mAttemptCount;
        }
    }

    /**
     * Indicates that response handling has finished.
     * <p>
     *
     * @param responseHandler Object containing data about the response handling
     * @param request         {@link Request} that was executed.
     */
    public void onResponseHandlerEvent(final ResponseHandlerEvent responseHandler,
                                       final Request<?> request) {}
}

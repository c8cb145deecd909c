package com.amazon.avod.events;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * The result of the event call.
 *
 */
public class EventResponse {

    /**
     * The response codes that matter to clients.
     */
    public enum ResponseCode {
        SUCCESS ("Success"),
        FAILED ("Failure"),
        SKIPPED ("Skip"),
        ;

        /**
         * The wire value is accepted but not stored.
         */
        private ResponseCode(@SuppressWarnings("unused") final String wireValue) { }
    }

    /**
     * Types of failures that may occur. These are a broad category of failures that tell the client what to do with a failed event.
     */
    public enum FailureType {
        /**
         * The event should be retried.
         */
        RETRIABLE,
        /**
         * The event should be deleted.
         */
        NON_RETRIABLE,
        ;
    }

    /**
     * These shared responses carry no failure type or category.
     */
    public static final EventResponse SUCCESS_RESPONSE = new EventResponse(ResponseCode.SUCCESS, null, null);
    public static final EventResponse SKIPPED_RESPONSE = new EventResponse(ResponseCode.SKIPPED, null, null);

    /**
     * Builds a failure event response.
     *
     * @param failureType the {@link FailureType}. Cannot be {@code null}.
     * @param failureCategory the category of the failure. Cannot be {@code null}.
     * @return the failure {@link EventResponse}
     */
    public static EventResponse forFailure(final FailureType failureType, final String failureCategory) {
        // Requiring both means every response built here for a failure says what the client should
        // do and why.
        Preconditions.checkNotNull(failureType, "failureType");
        Preconditions.checkNotNull(failureCategory, "failureCategory");
        return new EventResponse(ResponseCode.FAILED, failureType, failureCategory);
    }

    public final ResponseCode mResponseCode;

    /**
     * If this event was a failure, then this will have information about the type of failure. Will be null if the event was a success.
     */
    public final FailureType mFailureType;

    /**
     * If this event was a failure, then information about the category of the failure.
     */
    public final String mFailureCategory;

    /**
     * Constructor.
     *
     * @param responseCode response code
     * @param failureType type of the failure
     * @param failureCategory category of the failure
     */
    public EventResponse(final ResponseCode responseCode,
            final FailureType failureType,
            final String failureCategory
    ) {
        // Only the response code is required. The constructor does not check that the failure
        // fields match the code.
        mResponseCode = Preconditions.checkNotNull(responseCode);
        mFailureType = failureType;
        mFailureCategory = failureCategory;
    }

    /**
     * Null fields are omitted, so success and skip responses print only the response code.
     */
    @Override
    public String toString() {
        //@formatter:off
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("responseCode", mResponseCode)
                .add("failureType", mFailureType)
                .add("failureCategory", mFailureCategory)
                ;
        //@formatter:on
        return toStringHelper.toString();
    }
}

package com.amazon.avod.insights;

import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.google.common.base.Preconditions;

/**
 * Log event subclass specific for Insights events.
 * Implements batch composition rather than separate event submission.
 */
public class InsightsLogEvent extends AbstractEvent {

    public final BatchedEventHelper mBatchedHelper;

    public InsightsLogEvent(final EventData eventData) {
        super(eventData, new DefaultEventPolicy());
        // Always uses the default config's helper, whatever config created the event.
        final BatchedEventHelper batchedHelper = InsightsConfig.getInstance().mBatchedHelper;
        Preconditions.checkNotNull(batchedHelper, "batchedHelper");
        mBatchedHelper = batchedHelper;
    }

    /**
     * Returns SKIPPED once the event is stored in a batch, so nothing is sent here. The batch is
     * sent separately.
     */
    @Override
    public EventResponse process(final EventPersistance eventPersistance) {
        // Check expiration locally, prior to insertion.
        if (mBatchedHelper.isChildEventExpired(this)) {
            // Non-retriable, because an expired event cannot become unexpired. A failed insert
            // below is retriable instead.
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        }

        // Add to database in batched form.
        if (!mBatchedHelper.addToBatchedEventInternal(eventPersistance, this)) {
            // Retry addition in case of failure.
            return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "Persistence");
        }

        // We successfully created a batched event in our cache. We return Skipped so that the
        // event does not actually get sent home yet.
        return EventResponse.SKIPPED_RESPONSE;
    }
}

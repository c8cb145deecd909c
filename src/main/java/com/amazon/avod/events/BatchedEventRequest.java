/*
 * Decides, before a parent event is sent, whether its stored child events should go out as one
 * batch. preProcess loads the children through the batching helper. It then skips when no batch is
 * due, fails non-retriably when every child has expired, or returns null to let processing
 * continue. A batch is due when the config forces it, or when the child count, the parent's age or
 * the total encoded body size reaches its configured limit. Both child lists are cached on the
 * instance once loaded, so a later call on the same instance does not see storage changes.
 */
package com.amazon.avod.events;

import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.nio.charset.Charset;
import java.util.List;

import okhttp3.MediaType;

/**
 * Implementation of {@link BatchedEvent}.
 * @param <T> The event's result type.
 */
public abstract class BatchedEventRequest<T> extends ServiceCallV2Event<T> implements BatchedEvent {
    /**
     * Set on the first getChildEvents call and reused afterwards, so the eventStorage passed to
     * later calls is not consulted.
     */
    public List<EventData> mCachedChildEvents;
    public List<EventData> mCachedUnexpiredChildEvents;

    public BatchedEventHelper mBatchingHelper;
    public BatchedEventConfig mEventConfig;

    @Override
    public List<EventData> getChildEvents(final EventPersistance eventStorage) {
        if (mCachedChildEvents == null) {
            mCachedChildEvents = mBatchingHelper.getChildEvents(eventStorage, this);
        }
        return mCachedChildEvents;
    }

    @Override
    public List<EventData> getUnexpiredChildEvents(final EventPersistance eventStorage) {
        // Built from the cached child list, keeping only entries that the helper's UnexpiredFilter
        // accepts; FluentIterable.toList yields an immutable list.
        if (mCachedUnexpiredChildEvents == null) {
            mCachedUnexpiredChildEvents = FluentIterable.from(getChildEvents(eventStorage))
                                                        .filter(mBatchingHelper.new UnexpiredFilter())
                                                        .toList();
        }
        return mCachedUnexpiredChildEvents;
    }

    @Override
    public EventResponse preProcess(final EventPersistance eventStorage) {
        // Forcing short-circuits makeBatch, so a forced request goes ahead even with one young,
        // small child.
        final boolean shouldProcess = mEventConfig.shouldForceProcess() || makeBatch(getChildEvents(eventStorage));
        if (!shouldProcess) {
            return EventResponse.SKIPPED_RESPONSE;
        }
        final List<EventData> unexpiredChildEvents = getUnexpiredChildEvents(eventStorage);
        // Every child has expired, so nothing is left to send: the request fails as NON_RETRIABLE
        // with category "Expired".
        if (unexpiredChildEvents.isEmpty()) {
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        }
        // Reached only when a batch is due and at least one unexpired child remains; no response
        // is produced here.
        return null;
    }

    /**
     * Determines if events should be batched. Returns true if the number of children is at least
     * {@link BatchedEventConfig#getMaxBatchChildCount()}, or if the parent event's age is at least
     * {@link BatchedEventConfig#getMaxBatchAgeMillis()}, or if the total data size of all of the
     * children data is at least {@link BatchedEventConfig#getMaxBatchDataSizeKb()}.
     *
     * @param childEvents The children of this parent event.
     * @return True if events can be batched.
     */
    private boolean makeBatch(final List<EventData> childEvents) {
        // Example: with a limit of 10 and 12 children, this returns true at once; age and size are
        // checked only when the earlier conditions are false.
        return childEvents.size() >= mEventConfig.getMaxBatchChildCount()
                || getAgeMillis() >= mEventConfig.getMaxBatchAgeMillis()
                || totalDataSizeExceedsLimit(childEvents);
    }

    private boolean totalDataSizeExceedsLimit(final List<EventData> childEvents) {
        float totalDataSizeKiloBytes = 0;
        final MediaType mediaType = HttpRequestBuilder.LazyLoad.STRING_MEDIA_TYPE;
        Preconditions.checkState(mediaType != null, "mediaType null");
        // Bodies are encoded in the shared string media type's charset, or in UTF-8 if it declares
        // none.
        final Charset charset = MoreObjects.firstNonNull(mediaType.charset(), Charsets.UTF_8);
        for (final EventData event : childEvents) {
            totalDataSizeKiloBytes += DataUnit.BYTES.toKiloBytes(event.getBody().getBytes(charset).length);
        }
        // Per-child sizes are summed as float kilobytes and compared inclusively against the
        // limit.
        return totalDataSizeKiloBytes >= mEventConfig.getMaxBatchDataSizeKb();
    }

    protected BatchedEventRequest(final EventData eventData, final EventPolicy policy,
            final BatchedEventHelper batchingHelper, final BatchedEventConfig eventConfig) {
        super(eventData, policy);
        mBatchingHelper = Preconditions.checkNotNull(batchingHelper, "batchingHelper");
        mEventConfig = Preconditions.checkNotNull(eventConfig, "eventConfig");
    }
}

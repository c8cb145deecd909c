package com.amazon.avod.events;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.CancelledException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Convenience class that can be extended and then registered as an event with the Event Manager.
 *
 */
public abstract class ServiceCallV2Event<T> extends AbstractEvent {
    // Exceptions that should be retried
    @Nonnull
    private static final ImmutableSet<Class<? extends Exception>> SHOULD_RETRY_THESE_EXCEPTIONS = ImmutableSet.<Class<? extends Exception>>builder()
            .addAll(Retryability.AGGRESSIVE_RETRYABLE_NETWORK_EXCEPTIONS)
            .add(CancelledException.class)
            .add(InterruptedException.class)
            .build();

    public final ServiceClient mServiceClient;

    /**
     * Creates a new instance of {@link ServiceCallV2Event} from an  {@link EventData} instance.
     *
     * @param eventData      the data of the event
     * @param policy         The {@link EventPolicy} to use when queuing and persisting the event.
     */
    public ServiceCallV2Event(@Nonnull final EventData eventData,
                              @Nonnull final EventPolicy policy) {


        // The superclass rejects a null policy before the singleton checks below run.
        super(eventData, policy);

        NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        ServiceClient serviceClient = ServiceClient.SingletonHolder.sInstance;

        // Both singletons must exist before any such event is built; otherwise construction fails
        // with a NullPointerException naming the missing one.
        Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");

        String eventTag = getClass().getSimpleName();


    }

    /**
     * Sends the event's request unless {@link #preProcess} answers for it, and hands the result to
     * the post-processing step; a request that cannot be built is not retried.
     */
    @Override
    public EventResponse process(final EventPersistance persistance) {
        final EventResponse preProcessResponse = preProcess(persistance);
        if (preProcessResponse != null) {
            return preProcessResponse;
        }
        final Response<T> response;
        try {
            response = mServiceClient.executeSync(createRequest(persistance));
        } catch (final RequestBuildException e) {
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "RequestBuildFailure");
        }
        if (response.hasException()) {
            final EventResponse failureResponse = postProcessFailure(persistance, response.mException);
            return failureResponse != null ? failureResponse
                    : EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(response.mException.mComponent));
        }
        final EventResponse successResponse = postProcessSuccess(persistance, response.mValue);
        return successResponse != null ? successResponse : EventResponse.SUCCESS_RESPONSE;
    }

    /**
     * Checks the event before it is sent: a response to record instead of sending it, or null to
     * send it. Events with nothing to check send as they are.
     */
    public EventResponse preProcess(final EventPersistance eventStorage) {
        return null;
    }

    /**
     * Builds the service request this event sends. Events that send no request of their own
     * fail to build one.
     */
    @Nonnull
    public Request<T> createRequest(@Nonnull final EventPersistance persistance) throws RequestBuildException {
        throw new RequestBuildException(getClass().getSimpleName() + " builds no request");
    }

    /**
     * Handles the parsed response of a sent request: a response to record, or null for success.
     */
    public EventResponse postProcessSuccess(@Nonnull final EventPersistance persistance, final T response) {
        return null;
    }

    /**
     * Handles a failed request; by default the event is retried.
     */
    public EventResponse postProcessFailure(@Nonnull final EventPersistance persistance,
            @Nonnull final BoltException boltException) {
        return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(boltException.mComponent));
    }

    /**
     * The failure category reported for a failure in the given part of the request pipeline.
     */
    @Nonnull
    public static String toFailureCategory(@Nonnull final BoltException.Component component) {
        return component == BoltException.Component.NETWORK ? "NetworkFailure" : "ResponseHandlerFailure";
    }
}

package com.amazon.bolthttp.internal.command;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.CancelledException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazon.bolthttp.internal.Affinity.OverlordAffinity;
import com.amazon.bolthttp.internal.Command;
import com.amazon.bolthttp.internal.Logger;
import com.amazon.bolthttp.internal.OverlordSharedState;
import com.amazon.bolthttp.internal.ResponseHandler;
import com.amazon.bolthttp.internal.ResponseHandlerMultimap;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;

/**
 * Command in charge of invoking callbacks.
 */
public final class InvokeCallback<T> extends Command<OverlordAffinity, OverlordSharedState> {

    public final Response<T> mResponse;

    /**
     * The InvokeCallback command will notify all callbacks associated with the request in the
     * responseHandler multimap.
     */
    public InvokeCallback(final Response<T> response) {
        super(OverlordAffinity.class);
        Preconditions.checkNotNull(response, "response");
        this.mResponse = response;
    }

    /**
     * Static helper method to construct and instance of {@code InvokeCallback<T>} for a provided
     * {@link Request} and {@link Exception}.
     */
    public static <T> InvokeCallback<T> onFailure(final Request<T> request, final BoltException.Component component, final Exception exception, final DownloadStatistics downloadStatistics) {
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(component, "component");
        Preconditions.checkNotNull(exception, "exception");
        Preconditions.checkNotNull(downloadStatistics, "statistics");
        // This wraps the cause together with the failing component and the request URL.
        final BoltException boltException = new BoltException(component, request.mUrl, exception);
        Preconditions.checkNotNull(boltException, "exception");
        // A failure response carries no result, only the BoltException.
        return new InvokeCallback<>(new Response<T>(request, null, boltException, downloadStatistics));
    }

    @Override
    public void execute() {
        // Grab the multimap and find the callback.
        final ResponseHandlerMultimap map = this.mSharedState.mResponseHandlerMultimap;

        //Verify we have a valid callback.
        if (!map.containsKey(this.mResponse.mRequest)) {
            // This throws if no handler is waiting. For example, a second response for the same
            // request arrives after the first one removed the entry.
            throw new IllegalStateException("callback not found for request: " + this.mResponse.mRequest);
        }

        // Extract the callback and delete the entry in the map.
        final List<ResponseHandler<?>> handlers = new LinkedList<>();
        if (map.mMap.containsKey(this.mResponse.mRequest)) {
            // The entry is removed before any handler runs. An equal request issued later
            // therefore starts a new fetch instead of joining this finished one.
            handlers.addAll(map.mMap.remove(this.mResponse.mRequest));
        }

        this.mLogger.log(Logger.Type.VERBOSE, "InvokeCallback: Invoking %s callback(s) for Request@%s",
                handlers.size(), this.mResponse.mRequest.mSimpleLogString);

        final BoltException exception = this.mResponse.mException;
        if (exception != null && exception.getCause() instanceof CancelledException) {
            // TODO - This is where we can do some introspection into the error object and map to
            // a BoltException with Cancelled as the category.
        }

        // Invoke the callbacks.
        //noinspection unchecked
        handlers.forEach(c -> ((ResponseHandler<T>) c).handleResponse(this.mResponse));
    }

    @Override
    public String getTraceName() {
        return String.format("%s:%s", InvokeCallback.class.getSimpleName(),
                this.mResponse.mRequest.mUrl.getPath());
    }

    @Override
    public String toString() {
        return String.format("Command[class=%s, %s, %s]",
                InvokeCallback.class.getSimpleName(), this.mResponse.mRequest.mSimpleLogString, this.mResponse);
    }
}

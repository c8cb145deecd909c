package com.amazon.bolthttp.internal.command;

import com.amazon.bolthttp.Request;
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
 * Command in charge of determining if this request is a duplicate. If not, we should go ahead and
 * issue a request over the network.
 */
public final class CheckDuplicateRequests<T> extends Command<OverlordAffinity, OverlordSharedState> {

    public final Request<T> mRequest;
    public final ResponseHandler<T> mResponseHandler;

    /**
     * Verify if the request is a duplicate.
     */
    public CheckDuplicateRequests(final Request<T> request, final ResponseHandler<T> responseHandler) {
        super(OverlordAffinity.class);
        Preconditions.checkNotNull(request, "request");
        this.mRequest = request;
        Preconditions.checkNotNull(responseHandler, "responseHandler");
        this.mResponseHandler = responseHandler;
    }

    @Override
    public void execute() {
        final ResponseHandlerMultimap multimap = this.mSharedState.mResponseHandlerMultimap;
        // This must be read before the handler is added below. After the add, the key always has a
        // non-empty list, so every request would look like a duplicate.
        final boolean isDuplicate = multimap.containsKey(this.mRequest);

        // Update the multimap with the new response handler.
        Preconditions.checkNotNull(this.mRequest, "key");
        Preconditions.checkNotNull(this.mResponseHandler, "value");
        final List<ResponseHandler<?>> handlers;
        if (!multimap.mMap.containsKey(this.mRequest)) {
            handlers = new LinkedList<>();
            multimap.mMap.put(this.mRequest, handlers);
        } else {
            handlers = multimap.mMap.get(this.mRequest);
        }
        // Every handler is queued, duplicate or not. The single response for equal requests later
        // reaches all of them.
        handlers.add(this.mResponseHandler);

        // If it is not a duplicate, lets complete the interaction and issue a request.
        if (!isDuplicate) {
            final FetchFromServer<T> s = new FetchFromServer<>(this.mRequest, null);
            this.mDispatcher.dispatch(s);
        } else {
            this.mLogger.log(Logger.Type.DEBUG, "CheckDuplicateRequests: Found duplicate %s",
                    this.mRequest.mSimpleLogString);
        }
    }

    @Override
    public String getTraceName() {
        return String.format("%s:%s", CheckDuplicateRequests.class.getSimpleName(),
                this.mRequest.mUrl.getPath());
    }

    @Override
    public String toString() {
        return String.format("Command[class=%s, %s]",
                CheckDuplicateRequests.class.getSimpleName(), this.mRequest.mSimpleLogString);
    }
}

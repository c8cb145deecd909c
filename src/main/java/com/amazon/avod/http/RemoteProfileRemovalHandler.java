/*
 * Listens to request events and reacts when the service reports that the caller's profile was
 * removed. A network event triggers handling only for a MissingAuthTokenException that also passes
 * the actor-not-associated check. A response-handler event triggers it only for an
 * ATVHttpStatusCodeException reporting removal from Prime Video. Handling reads the request's
 * token key from the future. If the event manager has not already recorded that key as
 * invalidated, handling schedules deletion and invalidation of the key's events on the event
 * manager's processing executor.
 */
package com.amazon.avod.http;

import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.http.internal.BearerToken;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class RemoteProfileRemovalHandler extends EventListener {
    public final Future<TokenKey> mRequestTokenKeyFuture;

    public RemoteProfileRemovalHandler(Future<TokenKey> requestTokenKeyFuture) {
        Preconditions.checkNotNull(requestTokenKeyFuture, "requestTokenKeyFuture");
        this.mRequestTokenKeyFuture = requestTokenKeyFuture;
    }

    public void onNetworkEvent(NetworkEvent event, Request<?> request) {
        boolean shouldHandleNetworkException = event.mException instanceof MissingAuthTokenException && BearerToken.isActorNotAssociatedError(null);
        if (shouldHandleNetworkException) {
            this.handleProfileRemoval();
        }

    }

    public void onResponseHandlerEvent(ResponseHandlerEvent event, Request<?> request) {
        boolean profileRemovedInPrimeVideo = event.mException instanceof ATVHttpStatusCodeException && ((ATVHttpStatusCodeException)event.mException).isProfileRemovedFromPrimeVideo();
        if (profileRemovedInPrimeVideo) {
            this.handleProfileRemoval();
        }

    }

    public final void handleProfileRemoval() {
        TokenKey tokenKey = null;
        // A pending future is reported through failWeakly; if that returns, handling goes on with
        // a null key, so no events are invalidated.
        if (!this.mRequestTokenKeyFuture.isDone()) {
            Preconditions2.failWeakly("Reached the handler w/o a populated TokenKey!");
        } else {
            try {
                // The future is already done, so this does not block.
                tokenKey = Uninterruptibles.getUninterruptibly(this.mRequestTokenKeyFuture);
            } catch (ExecutionException e) {
                throw new IllegalStateException("Unexpected scenario", e);
            }
        }

        if (tokenKey != null) {
            EventManager eventManager = EventManager.getInstance();
            Preconditions.checkNotNull(tokenKey, "tokenKey");
            // Keys already recorded as invalidated are skipped, so such a key gets no further
            // deletion task.
            if (eventManager.mInvalidatedTokenKeys.get(tokenKey) == null) {
                TokenKey invalidatedTokenKey = tokenKey;
                eventManager.mProcessingExecutor.submit(() -> {
                    eventManager.deleteAndInvalidateEvents(invalidatedTokenKey);
                });
            }
        }

        Identity identity = Identity.SingletonHolder.sInstance;
        if (identity.isInitialized()) {
            identity.getHouseholdInfo();
            throw new NullPointerException();
        } else {
            DLog.logf("RemoteProfileRemovalHandler: skipping - current user identity not yet known");
        }

    }
}

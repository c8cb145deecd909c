/*
 * Reacts to HTTP response-handler events whose exception is an ATVHttpStatusCodeException
 * reporting a wrong region, by consulting the process-wide Identity singleton. The constructor
 * only stores the given token-key future after a null check.
 */
package com.amazon.avod.http;

import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;

import java.util.concurrent.Future;

/**
 * Handler for responses that report the account as being in the wrong region.
 *
 */
public class WrongRegionHandler extends EventListener {

    public final Future<TokenKey> mRequestTokenKeyFuture;

    public WrongRegionHandler(
            final Future<TokenKey> requestTokenKeyFuture) {
        // Fails fast with a NullPointerException naming the argument, so the public field is never
        // null.
        Preconditions.checkNotNull(requestTokenKeyFuture, "requestTokenKeyFuture");
        mRequestTokenKeyFuture = requestTokenKeyFuture;
    }

    @Override
    public void onResponseHandlerEvent(ResponseHandlerEvent event, Request<?> request) {
        if (event.mException instanceof ATVHttpStatusCodeException) {
            ATVHttpStatusCodeException atvException = (ATVHttpStatusCodeException)event.mException;

            if (atvException.isWrongRegion()) {
                final Identity identity = Identity.SingletonHolder.sInstance;
                // getHouseholdInfo first calls checkInitialized on the same latch this tests, so
                // before identity initialization the event is only logged and ignored.
                if (!identity.isInitialized()) {
                    DLog.logf("WrongRegionHandler: skipping - current user not yet known");
                    return;
                }

                identity.getHouseholdInfo();
                throw null;
            }
        }
    }

}

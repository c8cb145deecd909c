/*
 * Extends the default retry policy so that a release-rights listener hears about each successful
 * event. The base class handles every response first. Only a SUCCESS response code then notifies
 * the listener, and any other code gets just the default handling. The listener is required at
 * construction and fixed afterwards.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventResponse;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class ReleaseRightsPolicy extends DefaultEventPolicy {
    public final RightsManager.ReleaseRightsEventCompletionListener mReleaseListener;

    public ReleaseRightsPolicy(@Nonnull final RightsManager.ReleaseRightsEventCompletionListener releaseListener,
            final int maxRetryCount) {
        super(maxRetryCount);

        Preconditions.checkNotNull(releaseListener, "releaseListener");
        mReleaseListener = releaseListener;
    }

    @Override
    public void onResponse(@Nonnull final EventResponse response,
                           @Nonnull final Event event,
                           @Nonnull final EventPersistance persistance) {
        // The base handling runs first, so the listener is notified only after the default policy
        // has processed the response.
        super.onResponse(response, event, persistance);

        if (response.mResponseCode == EventResponse.ResponseCode.SUCCESS) {
            // Notify release listener
            mReleaseListener.onReleaseRightsEventCompletion();
        }
    }
}

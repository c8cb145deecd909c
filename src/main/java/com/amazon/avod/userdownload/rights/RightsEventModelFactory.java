/*
 * Turns stored event data back into a runnable rights event, choosing the type by its name.
 * createEvent checks the latch first and then passes the policy fields straight into the new
 * events, so those fields are expected to be set by then. Any name that matches none of the three
 * cases, including null, yields a DeprecatedEvent.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.DeprecatedEvent;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Creates the correct Rights Management service call type based on the name of event data.
 */
public class RightsEventModelFactory implements EventModelFactory {
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    public EventPolicy mConsumeContentPolicy;
    public EventPolicy mReleaseRightsPolicy;


    @Override
    public @Nonnull Event createEvent(@Nonnull final EventData eventData) {
        Preconditions.checkNotNull(eventData, "eventData");
        mInitializationLatch.checkInitialized();

        if ("Consume".equals(eventData.getName())) {
            return new ConsumeContentEvent(eventData, mConsumeContentPolicy);
        } else if ("Release".equals(eventData.getName())) {
            return new ReleaseRightsEvent(eventData, mReleaseRightsPolicy);
        } else if ("BulkRelease".equals(eventData.getName())) {
            // Bulk releases share the same policy instance as single-title releases.
            return new BulkReleaseRightsEvent(eventData, mReleaseRightsPolicy);
        } else {
            return new DeprecatedEvent(eventData);
        }
    }
}

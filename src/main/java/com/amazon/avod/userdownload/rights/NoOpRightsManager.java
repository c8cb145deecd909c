/*
 * A RightsManager that reports nothing. It reuses the shared event, session and identity
 * singletons, but it never registers the Licensing event type and ignores right consumption.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.EventManager;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.session.ServiceSessionManager;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The rights manager of the player SDK's downloads: the application holding the SDK keeps the
 * rights of its titles with its own service, so no licensing event is registered or sent here.
 */
public class NoOpRightsManager extends RightsManager {
    public NoOpRightsManager() {
        // Passing false skips registerEventType, but the parent constructor still builds the
        // policies and latch.
        super(EventManager.Holder.sInstance, ServiceSessionManager.SingletonHolder.sInstance,
                Identity.SingletonHolder.sInstance, false);
    }

    /**
     * The empty body means no Consume event is queued, and the arguments are not even
     * null-checked.
     */
    @Override
    public void consumeDownloadRight(@Nonnull final String asin, @Nonnull final Map<String, String> playbackSessionContext) {
    }
}

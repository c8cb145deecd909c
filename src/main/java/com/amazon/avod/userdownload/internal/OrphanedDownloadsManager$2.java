package com.amazon.avod.userdownload.internal;

import com.amazon.avod.events.ClientEventType;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JSONUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Sends a bulk rights release event for every user registered on the device.
 */
public class OrphanedDownloadsManager$2 implements Runnable
{
    public final OrphanedDownloadsManager mOrphanedDownloadsManager;

    public OrphanedDownloadsManager$2(final OrphanedDownloadsManager orphanedDownloadsManager)
    {
        mOrphanedDownloadsManager = orphanedDownloadsManager;
    }

    @Override
    public void run()
    {
        final RightsManager rightsManager = mOrphanedDownloadsManager.mRightsManager;
        // One event is sent per registered user, whether or not that user has downloads. Each
        // element is cast to User.
        for (final Object registeredUser : rightsManager.mIdentity.getAllRegisteredUsers()) {
            final String customerId = ((User) registeredUser).mAccountId;
            DLog.logf("DWNLD Bulk-Releasing rights for customer");
            final String sessionId = rightsManager.mServiceSessionManager.getSessionId();
            // This check comes after the log line and the session lookup. A null account id throws
            // and skips the remaining users.
            Preconditions.checkNotNull(customerId, "customerId");
            final ImmutableMap.Builder<String, String> payloadBuilder = new ImmutableMap.Builder<>();
            payloadBuilder.put("customerId", customerId);
            payloadBuilder.put("version", "2");
            final ImmutableMap<String, String> payload = payloadBuilder.build();
            final BaseEventData eventData = new BaseEventData(ClientEventType.Licensing, "BulkRelease", sessionId,
                    EventPriority.High, null, JSONUtils.getMapAsJsonString(payload), new TokenKey(customerId, null));
            // Processing is asynchronous, so run returns before the events are sent, and send
            // failures are not seen here.
            rightsManager.mEventManager.processEventAsync(eventData);
        }
    }
}

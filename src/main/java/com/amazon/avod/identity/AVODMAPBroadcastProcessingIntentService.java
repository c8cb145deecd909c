package com.amazon.avod.identity;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * Processes Identity-related MAP broadcasts on the background thread (see {@link IntentService}).
 *
 */
public class AVODMAPBroadcastProcessingIntentService extends IntentService {
    
    public final Identity mIdentity;

    /**
     * Need to have default no-args for system to instantiate.
     */
    public AVODMAPBroadcastProcessingIntentService() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(AVODMAPBroadcastProcessingIntentService.class.getSimpleName());
        final Identity identity = Identity.SingletonHolder.sInstance;
        Preconditions.checkNotNull(identity, "identity");
        mIdentity = identity;
        // If the process dies before onHandleIntent returns, the system restarts the service and
        // hands the same intent back.
        setIntentRedelivery(true); // deliver unprocessed intents
    }

    /**
     * Handle the MAP broadcast behind the scenes.
     * @param intent containing the MAP broadcast information.
     */
    @Override
    public void onHandleIntent(final Intent intent) {
        // A null intent or one without extras only logs a null action; processing still goes
        // ahead.
        final Bundle extras = (intent != null ? intent.getExtras() : null);
        final Identity identity = mIdentity;
        DLog.logf("Processing MAP broadcast in IntentService: %s",
                extras != null ? extras.getString("mapBroadcastAction") : null);
        // Refreshing requires an initialized identity, so the worker thread waits here first.
        identity.mInitializationLatch.waitOnInitializationUninterruptibly();
        identity.refreshIdentitySync(Identity.RefreshSource.NETWORK);
    }
}

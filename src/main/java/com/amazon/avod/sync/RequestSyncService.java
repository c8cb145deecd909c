/*
 * Handles each queued intent on the IntentService worker thread. It forwards the intent's extras
 * and the sync_authority string to RequestSyncDelegate.requestSync.
 */
package com.amazon.avod.sync;

import android.app.IntentService;
import android.content.Intent;

import com.amazon.avod.framework.R;

/**
 * RequestSyncService is responsible to request a sync from SyncAdapter Framework.
 */
public class RequestSyncService extends IntentService {

    public RequestSyncService() {
        super("AIV.RequestSyncService");
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // A null intent carries no extras, so no sync is requested.
        if (intent == null) {
            return;
        }

        // requestSync rejects a null bundle, so the intent must carry extras.
        RequestSyncDelegate.requestSync(getApplicationContext(),
                getString(R.string.sync_authority),
                intent.getExtras());
    }
}

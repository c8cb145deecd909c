/*
 * Android IntentService that turns upload intents into EventsUploader.sendEvents calls on its
 * worker thread. Each intent first triggers a one-time injection, then its action picks a path: a
 * single-producer upload driven by intent extras, or a multi-producer upload that rebuilds an
 * AlarmUploadScheduler from a config string and uploads every producer it lists. Null intents and
 * unknown actions are only logged.
 */
package com.amazon.client.metrics.nexus;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

public class EventUploadService extends IntentService {
    public EventsUploader mEventsUploader;
    private boolean mIsInitialized;

    public EventUploadService() {
        super("EventUploadService");
        this.mIsInitialized = false;
    }

    /**
     * The mIsInitialized guard means injection happens once per service instance, even though
     * every intent calls this method.
     */
    public void initDependencies() {
        if (!this.mIsInitialized) {
            ComponentSingleton.getInstance(this).inject(this);
            this.mIsInitialized = true;
        }
    }

    @Override // android.app.IntentService
    public void onHandleIntent(Intent intent) {
        initDependencies();
        if (intent != null) {
            if ("com.amazon.client.metrics.nexus.action.UPLOAD_EVENTS".equals(intent.getAction())) {
                String producerId = intent.getStringExtra("EXTRA_PRODUCER_ID");
                // The wifi flag arrives as an int. Only 1 means wifi-only, and a missing extra
                // reads as 0.
                boolean wifiOnly = intent.getIntExtra("WIFI_ONLY_UPLOAD_CONFIG", 0) == 1;
                boolean forcedUpload = intent.getBooleanExtra("FORCED_UPLOAD", false);
                // Only scheduled uploads cancel the producer's pending alarm first; forced uploads
                // leave it in place.
                if (!forcedUpload) {
                    AlarmUploadScheduler.cancelOldAlarm(getApplicationContext(), producerId);
                }
                // A null scheduler makes sendEvents skip its cancel step, and a missing producer
                // id extra is ignored inside sendEvents.
                this.mEventsUploader.sendEvents(producerId, wifiOnly, forcedUpload ? EventsUploader.UploadType.FORCED_UPLOAD : EventsUploader.UploadType.SCHEDULED_UPLOAD, null);
            } else if ("com.amazon.client.metrics.nexus.action.MULTI_UPLOAD_EVENTS".equals(intent.getAction())) {
                String config = intent.getStringExtra("EXTRA_CONFIG");
                if (config == null) {
                    Log.e(Constants.TAG, "AlarmUploadSchedulerConfig is missing");
                    return;
                }
                SharedMultipleProducerIdScheduler<AlarmUploadSchedulerConfig> scheduler = new AlarmUploadScheduler(config);
                Set<String> allProducerIds = scheduler.getAllProducerIds(getApplicationContext());
                AlarmUploadSchedulerConfig alarmUploadSchedulerConfig = scheduler.getSchedulerConfig();
                for (String producerId : allProducerIds) {
                    // Producers are uploaded one after another with the shared wifi setting and
                    // scheduler, so each pass can run the storage cancel check.
                    this.mEventsUploader.sendEvents(producerId, alarmUploadSchedulerConfig.isRequireWifiOnlyUpload(), EventsUploader.UploadType.SCHEDULED_UPLOAD, scheduler);
                }
            } else {
                Log.w(Constants.TAG, "Unrecognized Intent action: " + intent.getAction());
            }
        } else {
            Log.d(Constants.TAG, "Received intent is null");
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
    }
}

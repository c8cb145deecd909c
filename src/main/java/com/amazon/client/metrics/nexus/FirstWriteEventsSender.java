/*
 * Uploads events once per scheduler config, shortly after the first write.
 * queueStartupEventsSender records the scheduler's config in a synchronized set, and only a config
 * not seen before gets a task posted with a 30-second delay. When that task runs it starts a new
 * thread. The thread takes the shared EventsUploader from ComponentSingleton and sends a
 * STARTUP_UPLOAD for each producer id of the scheduler, using the scheduler's Wi-Fi-only setting.
 * The set belongs to this instance, so the once-only check holds per FirstWriteEventsSender
 * object.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Class to handle uploading of events when first event is written
 */
public class FirstWriteEventsSender {
    /**
     * SchedulerConfig objects are added to this set to ensure that events are sent on First Write only once per startup
     * per SchedulerConfig
     */
    public Set<SchedulerConfig> sSchedulesAlreadyAdded;
    private final Context mContext;
    private static final String TAG = "com.amazon.client.metrics.nexus.FirstWriteEventsSender";
    /**
     * 30 seconds converted to milliseconds, 30000, the delay before the upload task runs.
     */
    private static final long DELAY_PERIOD = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    public FirstWriteEventsSender(Context context, NexusWeblabs nexusWeblabs) {
        sSchedulesAlreadyAdded = Collections.synchronizedSet(new HashSet<SchedulerConfig>());
        mContext = context;
    }

    /**
     * Uses the calling thread's Looper when it has one, otherwise the app's main Looper, so a
     * caller on a thread without a Looper can still post.
     */
    private Looper getLooperWhereToPost() {
        Looper currentRegisteredLooper = Looper.myLooper();
        if (currentRegisteredLooper == null) {
            currentRegisteredLooper = mContext.getMainLooper();
            Log.w(TAG, "Used the main looper to post the scheduler");
        } else {
            Log.w(TAG, "Use");
        }
        return currentRegisteredLooper;
    }

    private Runnable getUploadTask(final SharedMultipleProducerIdScheduler<?> sharedMultipleProducerIdScheduler) {
        return new Runnable() {
            @Override
            public void run() {
                startUpload(sharedMultipleProducerIdScheduler);
            }
        };
    }

    private void queueUploadtask(SharedMultipleProducerIdScheduler<?> sharedMultipleProducerIdScheduler) {
        // A new Handler is made on each call; postDelayed runs the task DELAY_PERIOD (30000 ms)
        // later on that Looper's thread.
        new Handler(getLooperWhereToPost()).postDelayed(getUploadTask(sharedMultipleProducerIdScheduler), DELAY_PERIOD);
    }

    /**
     * The Looper thread only starts this thread; the sendEvents calls run on it, one after
     * another, one per producer id.
     */
    private void startUpload(final SharedMultipleProducerIdScheduler<?> sharedMultipleProducerIdScheduler) {
        Thread eventsUploader = new Thread(new Runnable() {
            @Override
            public void run() {
                EventsUploader eventsUploaderObject = getEventsUploaderObject();
                for (String producerId : sharedMultipleProducerIdScheduler.getAllProducerIds(mContext)) {
                    eventsUploaderObject.sendEvents(producerId, sharedMultipleProducerIdScheduler.getSchedulerConfig().isRequireWifiOnlyUpload(), EventsUploader.UploadType.STARTUP_UPLOAD, sharedMultipleProducerIdScheduler);
                }
            }
        });
        eventsUploader.start();
    }

    public EventsUploader getEventsUploaderObject() {
        return ComponentSingleton.getInstance(mContext).eventsUploader();
    }

    public void queueStartupEventsSender(SharedMultipleProducerIdScheduler<?> sharedMultipleProducerIdScheduler) {
        SchedulerConfig schedulerConfig = sharedMultipleProducerIdScheduler.getSchedulerConfig();
        // Set.add returns false when an equal config is already present, so a repeat call with an
        // equal config queues nothing.
        if (sSchedulesAlreadyAdded.add(schedulerConfig)) {
            queueUploadtask(sharedMultipleProducerIdScheduler);
        }
    }
}

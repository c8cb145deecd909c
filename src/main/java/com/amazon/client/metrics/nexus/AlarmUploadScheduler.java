/*
 * Schedules repeating upload triggers through Android's AlarmManager. Each alarm fires a
 * PendingIntent that starts EventUploadService with the multi-producer upload action and the
 * serialized scheduler config as an extra. Every such PendingIntent uses the config's hashCode as
 * its request code, so starting, checking and cancelling a schedule all refer to the same intent
 * for equal configs. startSchedule adds a random jitter to the configured interval, and
 * isSchedulerActive looks the intent up without creating it. cancelOldAlarm clears an intent of
 * the single-producer form, whose request code is the producer id's hashCode.
 */
package com.amazon.client.metrics.nexus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Random;

/**
 * Configure the schedule to trigger upload through the an alarm manager at a
 * regular internal with a random bias.
 *
 */
public class AlarmUploadScheduler
        extends SharedMultipleProducerIdScheduler<AlarmUploadSchedulerConfig> {

    /**
     * Cancel the old PendingIntent (based on previous SchedulerConfig class)
     * if it exists.
     */
    public static void cancelOldAlarm(final Context context,
            final String producerId) {
        // A null producer id returns at once, because the request code is taken from
        // producerId.hashCode().
        if (producerId == null) {
            return;
        }
        final Intent intent = new Intent(context, EventUploadService.class)
                .setAction(Constants.ACTION_UPLOAD_EVENTS);
        // Only the action, component and request code need to match the scheduled intent for the
        // cancel to find it, because Android's intent matching ignores extras.
        final PendingIntent pendingIntent = PendingIntent.getService(context,
                producerId.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself, not just the alarm, makes a later FLAG_NO_CREATE
        // lookup return null.
        pendingIntent.cancel();
    }

    public PendingIntent getCancelPendingIntent(final Context context,
            final AlarmUploadSchedulerConfig config) {
        final Intent intent = new Intent(context, EventUploadService.class)
                .setAction(Constants.ACTION_UPLOAD_EVENTS_MULTI_PRODUCERS);
        // No config extra is added here, yet this still matches the intent from getPendingIntent
        // for an equal config, because the action and request code are the same and extras are
        // ignored.
        return PendingIntent.getService(context, config.hashCode(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public PendingIntent getPendingIntent(final Context context,
            final String schedulerConfigAsString,
            final AlarmUploadSchedulerConfig config, final int flag) {
        final Intent intent = new Intent(context, EventUploadService.class)
                .putExtra(Constants.EXTRA_CONFIG, schedulerConfigAsString)
                .setAction(Constants.ACTION_UPLOAD_EVENTS_MULTI_PRODUCERS);
        // The caller's flag sets the behaviour: FLAG_NO_CREATE only looks up an existing intent,
        // while FLAG_UPDATE_CURRENT replaces its extra with the current config string.
        return PendingIntent.getService(context, config.hashCode(), intent, flag);
    }

    public long getCurrentElapsedTimer() {
        // Time since boot, including deep sleep, which is the clock the ELAPSED_REALTIME alarm in
        // startSchedule is measured against.
        return SystemClock.elapsedRealtime();
    }

    public int getJitterTimerInMillis() {
        // Uniform in [0, UPLOAD_INTERVAL_JITTER_MILLIES), which is up to one hour, so devices with
        // the same interval spread their uploads out.
        return new Random().nextInt(Constants.UPLOAD_INTERVAL_JITTER_MILLIES);
    }

    /**
     * Constructs the scheduler based on the trigger type with an interval and a random offset.
     */
    public AlarmUploadScheduler(final AlarmUploadSchedulerConfig config) {
        super(config, AlarmUploadSchedulerConfig.class);
    }

    /**
     * Constructs the scheduler with a config string.
     */
    public AlarmUploadScheduler(final String configAsString) {
        super(configAsString, AlarmUploadSchedulerConfig.class);
    }

    @Override
    public void cancelScheduler(Context context,
            AlarmUploadSchedulerConfig config) {
        PendingIntent pendingIntent = getCancelPendingIntent(context, config);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    @Override
    public boolean isSchedulerActive(Context context, AlarmUploadSchedulerConfig config) {
        final PendingIntent pendingIntent = getPendingIntent(context, getSchedulerConfigAsString(),
                config, PendingIntent.FLAG_NO_CREATE);
        // A non-null result means a matching intent exists, so a schedule for an equal config has
        // been set and not cancelled.
        return pendingIntent != null;
    }

    @Override
    public void startSchedule(
            Context context,
            AlarmUploadSchedulerConfig config) {
        // Seconds to milliseconds, e.g. 3600 s becomes 3,600,000 ms.
        final int intervalInMillis = config.getIntervalSeconds() * 1000;
        // Example: 3,600,000 ms plus a jitter of 1,200,000 ms gives 4,800,000 ms, so the alarm
        // first fires 80 minutes from now and then about every 80 minutes.
        final long firstTriggerMillis
                = intervalInMillis + getJitterTimerInMillis();
        final String configAsString = getSchedulerConfigAsString();
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Inexact repeating alarm; the jittered interval is used both as the first
        // delay and as the repeat interval.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                firstTriggerMillis + getCurrentElapsedTimer(),
                firstTriggerMillis,
                getPendingIntent(context, configAsString, config, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}

package com.amazon.avod.qos.internal;

import android.content.Context;
import android.content.Intent;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Reports TimedEvents based on the state change of the HDMI connection.
 */
public class HdmiReceiver extends ReportingBroadcastReceiver<PlaybackEventReporter> {

    /**
     * Creates a new receiver. It only receives events once registered.
     *
     * @param context Android Application context. Be sure to unregister this receiver to release the Context.
     */
    public HdmiReceiver(@Nonnull final Context context) {
        // No broadcasts arrive until register() is called, and the Context stays referenced until
        // unregister().
        super(context, "android.intent.action.HDMI_AUDIO_PLUG");
    }

    @Override
    public void onReceive(@Nonnull final Intent intent) {
        // If the intent has no "state" extra, the value defaults to 0, which ends the HDMI timed
        // event.
        final int state = intent.getIntExtra("state", 0);
        // mReporter is null until register() sets it. Broadcasts that arrive while it is null are
        // dropped with a warning.
        if (mReporter != null) {
            // A state of 1 means HDMI was plugged in, which starts the timed event; anything else ends it.
            final TimeSpan now = TimeSpan.now();
            final ReporterContext.TimedEventType eventType = ReporterContext.TimedEventType.HDMI;
            if (state == 1) {
                mReporter.mReporterContext.timedEventStart(eventType, null, now);
            } else {
                mReporter.mReporterContext.timedEventEnd(eventType, null, now);
            }
        } else {
            DLog.warnf("Reporter is null, not sending HDMI event.");
        }
    }
}

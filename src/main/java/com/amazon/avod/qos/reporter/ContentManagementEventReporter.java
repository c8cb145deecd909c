/*
 * Reports content-level QoS events for one session: audio adaptation-set switches, errors
 * (including low memory) and download progress. Each report reads or updates the shared reporter
 * context under its mutex, fills a metrics builder obtained from the base class and hands it to
 * sendMetric. A pending audio switch context must already be stored in the shared context before
 * handleAudioAdaptationSetSwitch is called, and that method clears it once the switch has been
 * reported.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.internal.DurationTimer;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.reporter.internal.EventReporterBase;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * Reporter responsible for reporting player state QoS events.
 */
public class ContentManagementEventReporter extends EventReporterBase {
    public final DurationTimer mDownloadTimer = new DurationTimer();
    public double mNextReportInterval = 25.0;
    public final String mServerConfigVersion;
    
    /**
     * The reporting config version is read once here, so later changes to the config are not
     * reflected in mServerConfigVersion.
     */
    public ContentManagementEventReporter(final QoSConfig config, final QoSMetricEventSender eventSender) {
        super(eventSender);
        mServerConfigVersion = config.getReportingConfigVersion();
    }
    
    public void handleAudioAdaptationSetSwitch(final String toAdaptationSet, final int toBitrate) {
        final AudioAdaptationSetSwitchContext context;
        // The pending switch is read under the mutex and then used as a local copy, so the
        // reporting below runs outside the lock.
        synchronized (mReporterContext.mMutex) {
            context = mReporterContext.mAudioAdaptationSetSwitchContext;
        }
        // Throws IllegalArgumentException if no switch is pending, so callers should check
        // isAudioAdaptationSetSwitching first.
        Preconditions.checkArgument(context != null);
        final String eventName = QOSEventName.AudioBitrateChange.name();
        final String cause = context.mCause;
        final int fromBitrate = context.getBitrate();
        final String fromAdaptationSet = context.mAdaptationSetName;
        final String note = context.mStreamSelectionParams;
        QALog.NO_OP_QALOG
                    .addMetric(PlaybackQAMetric.CAUSE, cause)
                    .addMetric(PlaybackQAMetric.OLD_QUALITY, fromBitrate)
                    .addMetric(PlaybackQAMetric.NEW_QUALITY, toBitrate)
                    .addMetric(PlaybackQAMetric.OLD_ADAPTATION_SET, fromAdaptationSet)
                    .addMetric(PlaybackQAMetric.NEW_ADAPTATION_SET, toAdaptationSet)
                    .addMetric(PlaybackQAMetric.NOTE, note)
                    .send();
        // The "from" values come from the pending switch context and the "to" values from the
        // arguments, with the switch cause sent as the event subtype.
        final MetricsBuilder metricsBuilder = this.getMetricsBuilder();
        metricsBuilder.eventSubtype = cause;
        metricsBuilder.fromBitrate = fromBitrate;
        metricsBuilder.fromAdaptationSet = fromAdaptationSet;
        metricsBuilder.toBitrate = toBitrate;
        metricsBuilder.toAdaptationSet = toAdaptationSet;
        metricsBuilder.note = note;
        sendMetric(eventName, metricsBuilder, false);

        // The switch has been reported, so it is no longer pending
        synchronized (mReporterContext.mMutex) {
            // The context is cleared only if it is still the one just reported; if another switch
            // replaced it while this one was being sent, the newer pending switch is kept.
            if (mReporterContext.mAudioAdaptationSetSwitchContext == context) {
                mReporterContext.mAudioAdaptationSetSwitchContext = null;
            }
        }
    }
    
    public boolean isAudioAdaptationSetSwitching() {
        synchronized (mReporterContext.mMutex) {
            return mReporterContext.mAudioAdaptationSetSwitchContext != null;
        }
    }
    
    /**
     * This checks the stream switch context, not the audio adaptation-set context, so it can
     * return true while isAudioAdaptationSetSwitching returns false.
     */
    public boolean isAudioTrackSwitching() {
        synchronized (mReporterContext.mMutex) {
            return mReporterContext.mStreamSwitchContext != null;
        }
    }
    
    @Override
    public void reportLowMemory() {
        // Sent as an Error event with subtype LowMemory and severity 4, which is above the
        // threshold of 2 in onError, so it does not raise the session error count.
        this.onError("LowMemory", null, 4, null, null);
    }

    public void onError(final String eventSubtype, 
                        final String errorMessage, 
                        final int errorSeverity,
                        final String note,
                        final String streamUrl) {
        // Only severities of 2 or below count toward the session error count; for example,
        // severity 2 is counted and severity 3 is not.
        if (errorSeverity <= 2) {
            mReporterContext.incrementErrorCount();
        }

        final MetricsBuilder metricsBuilder = getMetricsBuilder();
        metricsBuilder.errorMessage = errorMessage;
        metricsBuilder.errorSeverity = errorSeverity;
        metricsBuilder.eventSubtype = eventSubtype;
        metricsBuilder.note = note;
        metricsBuilder.url = streamUrl;
        sendMetric(QOSEventName.Error.name(), metricsBuilder, streamUrl != null);
    }
    
    /**
     * Report percentage of completion of a current download
     * when in progress.
     * 
     * It is safe to call this method repeatedly.
     * 
     * @param percentage valid range 0 - 100.0
     */
    public void setDownloadPercentage(final float percentage) {
        // The range check is written in negated form so that NaN, which fails both comparisons, is
        // also rejected; for example, 100.5, -1 or NaN is logged and dropped without touching the
        // context.
        if (!(percentage >= 0 && percentage <= 100.0f)) {
            DLog.warnf("Qos got an unexpected error percentage %s, ignoring", percentage);
            return;
        }

        mReporterContext.setDownloadPercentage(percentage);
    }
}

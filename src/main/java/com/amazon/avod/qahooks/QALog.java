package com.amazon.avod.qahooks;

import android.util.Log;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides API for generating structured AV log messages for QA automation. These log messages are
 * constructed into JSON objects at runtime and written to logcat.
 */
public class QALog {

    /**
     * The log tag under which the mEvent is processed by QA automation.
     */
    private static final String S_QA_EVENT_LOG_LEVEL = "AmazonVideo.QAMessage";

    /**
     * The event that will send to a Logger.
     */
    public final QALoggableEvent mEvent;

    /**
     * A map representing the key/value pairs produced and sent to logcat
     */
    public final Map<QALoggableMetric, String> mMetrics;

    /**
     * No-op instance.
     */
    public static final QALog NO_OP_QALOG = new NoOpQALog();

    /**
     * Prevents instantiation.
     */
    private QALog() {
        // Both fields stay null for every instance built here, including NO_OP_QALOG; the
        // NoOpQALog overrides never read them.
        mEvent = null;
        mMetrics = null;
    }

    private QALog(@Nonnull final QALoggableEvent event) {
        mEvent = Preconditions.checkNotNull(event, "event");
        mMetrics = new LinkedHashMap<>();
    }

    /**
     * A log of the given event, or the no-op log when the app mode does not support QA.
     */
    @Nonnull
    public static QALog newQALog(@Nonnull final QALoggableEvent event) {
        return QaSettings.SingletonHolder.INSTANCE.mAppMode.mSupportsQa ? new QALog(event) : NO_OP_QALOG;
    }

    /**
     * Appends the string form of an object as a metric.
     */
    public QALog addMetric(@Nullable final QALoggableMetric key, final Object value) {
        // Calls toString on value, so a null Object throws here instead of reaching the "null"
        // handling of the String overload.
        return addMetric(key, value.toString());
    }

    /**
     * Appends Strings as metrics to export.
     */
    public QALog addMetric(@Nullable final QALoggableMetric key, @Nullable final String value) {
        // A null key is stored under CoreQAMetric.NONE, and a null value as the text "null", or
        // "none" when both are null. A repeated key, NONE included, overwrites the earlier value.
        if (key == null && value == null) {
            mMetrics.put(CoreQAMetric.NONE, "none");
        } else if (key == null) {
            mMetrics.put(CoreQAMetric.NONE, value);
        } else if (value == null) {
            mMetrics.put(key.getQAMetric(), "null");
        } else {
            mMetrics.put(key.getQAMetric(), value);
        }

        return this;
    }

    /**
     * Appends booleans as metrics to export.
     */
    public QALog addMetric(@Nonnull final QALoggableMetric key, final boolean value) {
        return addMetric(key, Boolean.toString(value));
    }

    /**
     * Add int as metrics to export.
     */
    public QALog addMetric(@Nonnull final QALoggableMetric key, final int value) {
        return addMetric(key, Integer.toString(value));

    }

    /**
     * Export long as metrics to export.
     */
    public QALog addMetric(@Nonnull final QALoggableMetric key, final long value) {
        return addMetric(key, Long.toString(value));
    }

    /**
     * When called, event sent to logcat for QA processing.
     */
    public void send() {
        final JSONObject messageJson = new JSONObject();
        final JSONObject metricsJson = new JSONObject();

        for (final Map.Entry<QALoggableMetric, String> metric : mMetrics.entrySet()) {
            // Keys are written by their toString, so two metrics with equal text collapse into one
            // entry.
            tryJsonPut(metricsJson, metric.getKey().toString(), metric.getValue());
        }
        // Builds a single property named by the event's toString, shaped like
        // {"<event>":{"<metric>":"<value>"}}.
        tryJsonPut(messageJson, mEvent.toString(), metricsJson);

        // Written at verbose level under the tag that QA automation reads.
        Log.v(S_QA_EVENT_LOG_LEVEL, messageJson.toString());
    }

    /**
     * Puts the value into the JSON object, logging instead of throwing on failure.
     */
    public final void tryJsonPut(@Nonnull final JSONObject json, @Nonnull final String name, @Nonnull final Object value) {
        // A JSONException is logged and not rethrown, so a failing put drops only that entry.
        try {
            json.put(name, value);
        } catch (final JSONException e) {
            DLog.exceptionf(e, "Unable to print %s using JSONObject", mEvent);
        }
    }

    /**
     * Marks objects which can be a key for JSON maps to export.
     */
    public interface QALoggableMetric {

        /**
         * The metric used as the key.
         */
        QALoggableMetric getQAMetric();
    }

    /**
     * Marks objects which can be logged as QA events.
     */
    public interface QALoggableEvent { }

    /**
     * Overrides every public entry point, so the null event and metrics are never read.
     */
    public static class NoOpQALog extends QALog {
        private NoOpQALog() {
            super();
        }

        @Override
        public QALog addMetric(final QALoggableMetric key, final Object value) {
            // NoOp
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric key, final String value) {
            // NoOp
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric key, final boolean value) {
            // NoOp
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric key, final int value) {
            // NoOp
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric key, final long value) {
            // NoOp
            return this;
        }

        @Override
        public void send() {
            // NoOp
        }
    }

}

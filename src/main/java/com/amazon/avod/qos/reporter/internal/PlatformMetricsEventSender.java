package com.amazon.avod.qos.reporter.internal;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import android.content.Context;

import com.amazon.avod.qos.EventThrottle;
import com.amazon.avod.util.sequence.ConstantIntSequence;
import com.amazon.cloud9.android.knobs.Knobs;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides whether platform metrics events may be reported, based on configuration and a throttle.
 */
public class PlatformMetricsEventSender {

    public final Context mContext;
    public final PlatformMetricsConfig mConfig;
    public final EventThrottle mThrottle;

    public PlatformMetricsEventSender(@Nonnull final Context context) {
        final PlatformMetricsConfig metricsConfig = PlatformMetricsConfig.SingletonHolder.INSTANCE;
        // The throttle period is read once, here. Later config changes do not affect this
        // instance. With the default of 120 seconds the cool-down is 2 minutes between events.
        final EventThrottle throttle = new EventThrottle(
                new ConstantIntSequence(metricsConfig.getThrottlePeriodSeconds()),
                TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mConfig = Preconditions.checkNotNull(metricsConfig, "config");
        mThrottle = Preconditions.checkNotNull(throttle, "throttle");
    }

    public static String nullSafeToString(@Nullable final Object o) {
        // Returns the text "null" for null instead of throwing.
        return o == null ? "null" : o.toString();
    }

    /**
     * Configuration for the platform metrics reporter.
     */
    public static class PlatformMetricsConfig extends ServerConfigBase {

        // Enables or disables platform metrics
        public final ConfigurationValue<Boolean> mIsPlatformMetricsEnabled =
                newBooleanConfigValue("platformMetrics_isEnabled", false);

        // Is the "throttle period" for Platform Metrics events: The cool down time between sending subsequent events.
        public final ConfigurationValue<Integer> mPlatformMetricsThrottlePeriodSeconds =
                newIntConfigValue("platformMetrics_throttlePeriodSeconds", 2 * 60);

        /**
         * Static holder for lazy initialization of the singleton.
         */
        public static final class SingletonHolder {
            public static final PlatformMetricsConfig INSTANCE = new PlatformMetricsConfig();

            private SingletonHolder() {
            }
        }

        private PlatformMetricsConfig() {
        }

        public int getThrottlePeriodSeconds() {
            return mPlatformMetricsThrottlePeriodSeconds.getValue();
        }
    }

    /**
     * @return true if platform metrics are enabled (by server config or knob) and the throttle
     * allows sending an event now.
     */
    public boolean canReportNow() {
        // Either the server config or the knob can enable reporting. && short-circuits, so the
        // throttle is consulted only when reporting is enabled.
        final boolean platformMetricsEnabled = mConfig.mIsPlatformMetricsEnabled.getValue()
                || Knobs.get("platformMetrics_isEnabled", false);
        return platformMetricsEnabled && mThrottle.shouldSendEvent();
    }
}

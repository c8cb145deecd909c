/*
 * Resolves the QoE evaluator settings once, at construction, from three override maps and a
 * wrapped QoeConfigInterface. Each value is looked up under a qoe_-prefixed key, with the wrapped
 * config's value as the default, using the lookup that matches the field's type: enum, boolean,
 * int, long or float. The two time windows go through milliseconds, since they are looked up as
 * long values and rebuilt as TimeSpan objects. After construction the getters return only the
 * stored fields, so the wrapped config is never read again and every caller sees the same values
 * for the life of the object.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.content.urlvending.QoeModelType;
import com.amazon.avod.media.TimeSpan;
import java.util.Map;

/**
 * Fixed implementation of the {@link QoeConfigInterface}. Every value is resolved once, at construction: an override
 * replaces the wrapped config's value, and a value that fails to parse keeps the wrapped value.
 */
public class FixedQoeConfig extends HeuristicsConfigBase implements QoeConfigInterface {
    /**
     * Resolved through the enum lookup with QoeModelType.class passed in, so the lookup has the
     * enum type it needs to turn override text into a QoeModelType constant.
     */
    private final QoeModelType mQoeModelType;
    /**
     * Live and VOD evaluation have separate keys, so overriding one flag leaves the other at its
     * wrapped value.
     */
    private final boolean mIsQoeEvaluatorEnabledForLive;
    private final boolean mIsQoeEvaluatorEnabledForVOD;
    private final boolean mIsQoeCdnSwitchingEnabled;
    /**
     * This count and the window below are resolved independently, so an override can change the
     * switch limit without changing the window length or the reverse.
     */
    private final int mMaxNumOfCdnSwitchesCausedByQoeWithinWindow;
    /**
     * Kept as a TimeSpan, but looked up under a key ending in Millis, so any override for it is a
     * millisecond count.
     */
    private final TimeSpan mWindowLengthForTrackingCdnSwitchesCausedByQoe;
    /**
     * All sample counts are ints resolved through the integer lookup, each under its own key, so
     * they can be tuned one at a time.
     */
    private final int mNumOfSamplesForAvgLatency;
    private final int mNumOfSamplesForAvgQoe;
    private final int mNumOfSamplesForLatencySmoothing;
    private final int mNumOfSamplesForLatencyChangeSmoothing;
    private final int mNumOfSamplesForQoeChangeSmoothing;
    private final int mNumOfSamplesForBandwidthChangeSmoothing;
    /**
     * Weights are stored at float precision because the fields are float; an override such as 0.1
     * is kept as the nearest float value.
     */
    private final float mLatencyWeight;
    private final float mLatencyChangeWeight;
    private final float mBandwidthWeight;
    private final float mBandwidthChangeWeight;
    private final float mBitrateWeight;
    private final float mTimeSpentBufferingWeight;
    private final float mNumOfBufferingEventWeight;
    private final float mFrontBufferSizeWeight;
    /**
     * Another int sample count, resolved like the others even though it sits among the weight
     * fields.
     */
    private final int mNumOfSamplesForAvgBandwidth;
    private final float mManifestLatencyWeight;
    private final float mManifestLatencyChangeWeight;
    private final int mNumOfSamplesForManifestLatencySmoothing;
    private final int mNumOfSamplesForManifestLatencyChangeSmoothing;
    private final int mNumOfSamplesForManifestAvgLatency;
    private final int mNumOfSamplesForBitrateSmoothing;
    private final int mNumOfSamplesForBandwidthSmoothing;
    private final int mNumOfSamplesForFrontBufferSizeSmoothing;
    /**
     * A float like the weights, resolved under its own key independent of the CDN switching flag.
     */
    private final float mThresholdForCdnSwitching;
    private final int mNumOfSamplesBeforeSwitching;
    /**
     * Like the CDN switch window, built from a millisecond value at construction.
     */
    private final TimeSpan mWindowLengthForTrackingBufferingEvent;
    private final boolean mShouldReportQoeDiagnosticEvent;

    public FixedQoeConfig(final Map<String, String> debugOverride,
            final Map<String, String> sessionSettingsOverride,
            final Map<String, String> appLoadOverride,
            final QoeConfigInterface config) {
        // Runs first so the override maps are in place before any of the lookups below.
        super(debugOverride, sessionSettingsOverride, appLoadOverride);
        // The wrapped model type is the lookup's default, so the wrapped getter is always called
        // even when an override exists.
        mQoeModelType = getEnumConfigValue("qoe_qoeModelType", config.getQoeModelType(), QoeModelType.class);
        mIsQoeEvaluatorEnabledForLive = getBooleanConfigValue("qoe_isQoeEvaluatorEnabledForLive", config.isQoeEvaluatorEnabledForLive());
        mIsQoeEvaluatorEnabledForVOD = getBooleanConfigValue("qoe_isQoeEvaluatorEnabledForVOD", config.isQoeEvaluatorEnabledForVOD());
        mIsQoeCdnSwitchingEnabled = getBooleanConfigValue("qoe_isQoeCdnSwitchingEnabled", config.isQoeCdnSwitchingEnabled());
        mMaxNumOfCdnSwitchesCausedByQoeWithinWindow = getIntegerConfigValue("qoe_maxNumOfCdnSwitchesCausedByQoeWithinWindow", config.getMaxNumOfCdnSwitchesCausedByQoeWithinWindow());
        // The window is turned into milliseconds for the lookup and then back into a TimeSpan. For
        // example, a wrapped window of 30 seconds is passed as 30000, and an override of 60000
        // under this Millis key yields a 60-second TimeSpan. An override written in seconds would
        // be read as that many milliseconds.
        mWindowLengthForTrackingCdnSwitchesCausedByQoe = TimeSpan.fromMilliseconds(getLongConfigValue("qoe_windowLengthForTrackingCdnSwitchesCausedByQoeMillis", config.getWindowLengthForTrackingCdnSwitchesCausedByQoe().getTotalMilliseconds()));
        mNumOfSamplesForAvgLatency = getIntegerConfigValue("qoe_numOfSamplesForAvgLatency", config.getNumOfSamplesForAvgLatency());
        mNumOfSamplesForAvgQoe = getIntegerConfigValue("qoe_numOfSamplesForAvgQoe", config.getNumOfSamplesForAvgQoe());
        mNumOfSamplesForLatencySmoothing = getIntegerConfigValue("qoe_numOfSamplesForLatencySmoothing", config.getNumOfSamplesForLatencySmoothing());
        mNumOfSamplesForLatencyChangeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForLatencyChangeSmoothing", config.getNumOfSamplesForLatencyChangeSmoothing());
        mNumOfSamplesForQoeChangeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForQoeChangeSmoothing", config.getNumOfSamplesForQoeChangeSmoothing());
        mNumOfSamplesForBandwidthChangeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForBandwidthChangeSmoothing", config.getNumOfSamplesForBandwidthChangeSmoothing());
        // Every weight uses the float lookup, with the wrapped weight as its default.
        mLatencyWeight = getFloatConfigValue("qoe_latencyWeight", config.getLatencyWeight());
        mLatencyChangeWeight = getFloatConfigValue("qoe_latencyChangeWeight", config.getLatencyChangeWeight());
        mBandwidthWeight = getFloatConfigValue("qoe_bandwidthWeight", config.getBandwidthWeight());
        mBandwidthChangeWeight = getFloatConfigValue("qoe_bandwidthChangeWeight", config.getBandwidthChangeWeight());
        mBitrateWeight = getFloatConfigValue("qoe_bitrateWeight", config.getBitrateWeight());
        mTimeSpentBufferingWeight = getFloatConfigValue("qoe_timeSpentBufferingWeight", config.getTimeSpentBufferingWeight());
        mNumOfBufferingEventWeight = getFloatConfigValue("qoe_numOfBufferingEventWeight", config.getNumOfBufferingEventWeight());
        mFrontBufferSizeWeight = getFloatConfigValue("qoe_frontBufferSizeWeight", config.getFrontBufferSizeWeight());
        // The average-bandwidth sample count is resolved here, between the weights, with the same
        // integer lookup as the other counts.
        mNumOfSamplesForAvgBandwidth = getIntegerConfigValue("qoe_numOfSamplesForAvgBandwidth", config.getNumOfSamplesForAvgBandwidth());
        // The manifest latency settings are tuned apart from the fragment latency settings above,
        // under keys of their own.
        mManifestLatencyWeight = getFloatConfigValue("qoe_manifestLatencyWeight", config.getManifestLatencyWeight());
        mManifestLatencyChangeWeight = getFloatConfigValue("qoe_manifestLatencyChangeWeight", config.getManifestLatencyChangeWeight());
        mNumOfSamplesForManifestLatencySmoothing = getIntegerConfigValue("qoe_numOfSamplesForManifestLatencySmoothing", config.getNumOfSamplesForManifestLatencySmoothing());
        mNumOfSamplesForManifestLatencyChangeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForManifestLatencyChangeSmoothing", config.getNumOfSamplesForManifestLatencyChangeSmoothing());
        mNumOfSamplesForManifestAvgLatency = getIntegerConfigValue("qoe_numOfSamplesForManifestAvgLatency", config.getNumOfSamplesForManifestAvgLatency());
        mNumOfSamplesForBitrateSmoothing = getIntegerConfigValue("qoe_numOfSamplesForBitrateSmoothing", config.getNumOfSamplesForBitrateSmoothing());
        mNumOfSamplesForBandwidthSmoothing = getIntegerConfigValue("qoe_numOfSamplesForBandwidthSmoothing", config.getNumOfSamplesForBandwidthSmoothing());
        mNumOfSamplesForFrontBufferSizeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForFrontBufferSizeSmoothing", config.getNumOfSamplesForFrontBufferSizeSmoothing());
        // The threshold is resolved like the weights, as a float with the wrapped threshold as its
        // default.
        mThresholdForCdnSwitching = getFloatConfigValue("qoe_thresholdForCdnSwitching", config.getThresholdForCdnSwitching());
        mNumOfSamplesBeforeSwitching = getIntegerConfigValue("qoe_numOfSamplesBeforeSwitching", config.getNumOfSamplesBeforeSwitching());
        // The same millisecond round trip as the CDN switch window, under its own Millis key, so
        // the two windows can be overridden separately.
        mWindowLengthForTrackingBufferingEvent = TimeSpan.fromMilliseconds(getLongConfigValue("qoe_windowLengthForTrackingBufferingEventMillis", config.getWindowLengthForTrackingBufferingEvent().getTotalMilliseconds()));
        // Uses the boolean lookup with the wrapped flag as default. Its getter is named with get
        // rather than is, unlike the other flags.
        mShouldReportQoeDiagnosticEvent = getBooleanConfigValue("qoe_shouldReportQoeDiagnosticEvent", config.getShouldReportQoeDiagnosticEvent());
    }

    @Override
    public QoeModelType getQoeModelType() {
        return mQoeModelType;
    }

    @Override
    public boolean isQoeEvaluatorEnabledForLive() {
        return mIsQoeEvaluatorEnabledForLive;
    }

    @Override
    public boolean isQoeEvaluatorEnabledForVOD() {
        return mIsQoeEvaluatorEnabledForVOD;
    }

    @Override
    public boolean isQoeCdnSwitchingEnabled() {
        return mIsQoeCdnSwitchingEnabled;
    }

    @Override
    public int getMaxNumOfCdnSwitchesCausedByQoeWithinWindow() {
        return mMaxNumOfCdnSwitchesCausedByQoeWithinWindow;
    }

    /**
     * Returns the TimeSpan built in the constructor, the same object on every call.
     */
    @Override
    public TimeSpan getWindowLengthForTrackingCdnSwitchesCausedByQoe() {
        return mWindowLengthForTrackingCdnSwitchesCausedByQoe;
    }

    @Override
    public int getNumOfSamplesForAvgLatency() {
        return mNumOfSamplesForAvgLatency;
    }

    @Override
    public int getNumOfSamplesForAvgQoe() {
        return mNumOfSamplesForAvgQoe;
    }

    @Override
    public int getNumOfSamplesForLatencySmoothing() {
        return mNumOfSamplesForLatencySmoothing;
    }

    @Override
    public int getNumOfSamplesForLatencyChangeSmoothing() {
        return mNumOfSamplesForLatencyChangeSmoothing;
    }

    @Override
    public int getNumOfSamplesForQoeChangeSmoothing() {
        return mNumOfSamplesForQoeChangeSmoothing;
    }

    @Override
    public int getNumOfSamplesForBandwidthChangeSmoothing() {
        return mNumOfSamplesForBandwidthChangeSmoothing;
    }

    @Override
    public float getLatencyWeight() {
        return mLatencyWeight;
    }

    @Override
    public float getLatencyChangeWeight() {
        return mLatencyChangeWeight;
    }

    @Override
    public float getBandwidthWeight() {
        return mBandwidthWeight;
    }

    @Override
    public float getBandwidthChangeWeight() {
        return mBandwidthChangeWeight;
    }

    @Override
    public float getBitrateWeight() {
        return mBitrateWeight;
    }

    @Override
    public float getTimeSpentBufferingWeight() {
        return mTimeSpentBufferingWeight;
    }

    @Override
    public float getNumOfBufferingEventWeight() {
        return mNumOfBufferingEventWeight;
    }

    @Override
    public float getFrontBufferSizeWeight() {
        return mFrontBufferSizeWeight;
    }

    @Override
    public int getNumOfSamplesForAvgBandwidth() {
        return mNumOfSamplesForAvgBandwidth;
    }

    @Override
    public float getManifestLatencyWeight() {
        return mManifestLatencyWeight;
    }

    @Override
    public float getManifestLatencyChangeWeight() {
        return mManifestLatencyChangeWeight;
    }

    @Override
    public int getNumOfSamplesForManifestLatencySmoothing() {
        return mNumOfSamplesForManifestLatencySmoothing;
    }

    @Override
    public int getNumOfSamplesForManifestLatencyChangeSmoothing() {
        return mNumOfSamplesForManifestLatencyChangeSmoothing;
    }

    @Override
    public int getNumOfSamplesForManifestAvgLatency() {
        return mNumOfSamplesForManifestAvgLatency;
    }

    @Override
    public int getNumOfSamplesForBitrateSmoothing() {
        return mNumOfSamplesForBitrateSmoothing;
    }

    @Override
    public int getNumOfSamplesForBandwidthSmoothing() {
        return mNumOfSamplesForBandwidthSmoothing;
    }

    @Override
    public int getNumOfSamplesForFrontBufferSizeSmoothing() {
        return mNumOfSamplesForFrontBufferSizeSmoothing;
    }

    @Override
    public float getThresholdForCdnSwitching() {
        return mThresholdForCdnSwitching;
    }

    @Override
    public int getNumOfSamplesBeforeSwitching() {
        return mNumOfSamplesBeforeSwitching;
    }

    /**
     * Returns the window rebuilt from milliseconds at construction, not the wrapped config's own
     * TimeSpan object.
     */
    @Override
    public TimeSpan getWindowLengthForTrackingBufferingEvent() {
        return mWindowLengthForTrackingBufferingEvent;
    }

    @Override
    public boolean getShouldReportQoeDiagnosticEvent() {
        return mShouldReportQoeDiagnosticEvent;
    }
}

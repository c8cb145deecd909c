/*
 * Holds the native renderer's server-tunable settings as one shared instance. Each getter calls
 * getValue on every call, so it returns whatever its ConfigurationValue holds at that moment.
 * Every value gets its key and default in its field: the booleans default to false, the decoded
 * sample buffer to 4, and the analytics report time and thresholds to 0. No getter combines
 * values; the rendering-mode flags, the device list and the analytics numbers are handed out
 * separately.
 */
package com.amazon.avod.playback.renderer.telvinex;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

import java.util.Set;

/**
 * Server tunables of the TelviNex software renderer: rendering mode, buffer size, thread priority,
 * the native analytics filter and the surface and background audio abilities.
 */
public final class TelviNexRendererConfig extends MediaConfigBase {
    /**
     * The only instance. The constructor is private, so every reader shares these
     * ConfigurationValue objects.
     */
    public static final TelviNexRendererConfig INSTANCE = new TelviNexRendererConfig();

    private final ConfigurationValue<Boolean> mVideoSurfaceHotSwapSupported = newBooleanConfigValue("telviNex_videoSurfaceHotSwapSupported", false);
    private final ConfigurationValue<Boolean> mBackgroundAudioPlaybackSupported = newBooleanConfigValue("telviNex_backgroundAudioPlaybackSupported", false);
    /**
     * Built by the semicolon-delimited set factory, with no default passed here, unlike the other
     * fields.
     */
    private final ConfigurationValue<Set<String>> mYuvRenderingBlacklist = newSemicolonDelimitedStringSetConfigurationValue("telviNex_yuvRenderingBlacklist");
    private final ConfigurationValue<Boolean> mRenderingModeYuv = newBooleanConfigValue("telviNex_renderingModeYuv", false);
    private final ConfigurationValue<Boolean> mRenderingModeYuvArm64AndroidL = newBooleanConfigValue("telviNex_renderingModeYuvArm64AndroidL", false);
    private final ConfigurationValue<Integer> mDecodedSampleBufferSize = newIntConfigValue("telviNex_decodedSampleBufferSize", 4);
    private final ConfigurationValue<Boolean> mEnableRunningAtHigherPriority = newBooleanConfigValue("telviNex_enableRunningAtHigherPriority", false);
    /**
     * This key names its unit as seconds, while the four threshold keys below use milliseconds;
     * all five default to 0.
     */
    private final ConfigurationValue<Integer> mReportTime = newIntConfigValue("telviNex_analyticsReportTimeSeconds", 0);
    private final ConfigurationValue<Integer> mSourceTimeThreshold = newIntConfigValue("telviNex_analyticsSourceTimeThresholdMillis", 0);
    private final ConfigurationValue<Integer> mDecodeTimeThreshold = newIntConfigValue("telviNex_analyticsDecodeTimeThresholdMillis", 0);
    private final ConfigurationValue<Integer> mRenderTimeThreshold = newIntConfigValue("telviNex_analyticsRenderTimeThresholdMillis", 0);
    private final ConfigurationValue<Integer> mJitterTimeThreshold = newIntConfigValue("telviNex_analyticsJitterTimeThresholdMillis", 0);
    private final ConfigurationValue<Boolean> mEnableCpuLoad = newBooleanConfigValue("telviNex_analyticsEnableCpuLoad", false);
    private final ConfigurationValue<Boolean> mEnableMetricsLogging = newBooleanConfigValue("telviNex_enableMetricsLogging", false);

    private TelviNexRendererConfig() {
    }

    public boolean isTelviNexVideoSurfaceHotSwapSupported() {
        return mVideoSurfaceHotSwapSupported.getValue();
    }

    public boolean isTelviNexBackgroundAudioPlaybackSupported() {
        return mBackgroundAudioPlaybackSupported.getValue();
    }

    /**
     * @return whether this device model must keep the default rendering mode
     */
    public boolean isDeviceOnYuvRenderingBlacklist(final String deviceModel) {
        // Membership is decided by Set.contains, so a model matches only as a whole, equal string:
        // a listed "ABC" does not match "abc" or "ABC1".
        return mYuvRenderingBlacklist.getValue().contains(deviceModel);
    }

    public boolean getRenderingModeYuv() {
        return mRenderingModeYuv.getValue();
    }

    /**
     * A separate flag; nothing here ties it to the general YUV flag or to the device list.
     */
    public boolean getRenderingModeYuvArm64AndroidL() {
        return mRenderingModeYuvArm64AndroidL.getValue();
    }

    /**
     * @return how many decoded samples the native renderer buffers
     */
    public int getDecodedSampleBufferSize() {
        return mDecodedSampleBufferSize.getValue();
    }

    public boolean getEnableRunningAtHigherPriority() {
        return mEnableRunningAtHigherPriority.getValue();
    }

    /**
     * @return how often the native analytics report, 0 for never
     */
    public int getReportTime() {
        return mReportTime.getValue();
    }

    public int getSourceTimeThreshold() {
        return mSourceTimeThreshold.getValue();
    }

    public int getDecodeTimeThreshold() {
        return mDecodeTimeThreshold.getValue();
    }

    public int getRenderTimeThreshold() {
        return mRenderTimeThreshold.getValue();
    }

    public int getJitterTimeThreshold() {
        return mJitterTimeThreshold.getValue();
    }

    public boolean getEnableCpuLoad() {
        return mEnableCpuLoad.getValue();
    }

    /**
     * @return whether the native side logs the performance data it reports
     */
    public boolean getEnableMetricsLogging() {
        return mEnableMetricsLogging.getValue();
    }
}

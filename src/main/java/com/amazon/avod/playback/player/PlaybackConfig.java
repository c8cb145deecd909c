package com.amazon.avod.playback.player;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.error.LicenseError;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Server-tunable playback settings. Each field registers its key and default with the config
 * source when an instance is built, and the code default applies when the source has no value for
 * that key.
 */
public class PlaybackConfig extends MediaConfigBase {

    /**
     * Created eagerly when the class loads. The constructor is public, so more instances can be
     * built, and each one runs every field initializer again.
     */
    public static final PlaybackConfig INSTANCE = new PlaybackConfig();

    ////////////////////////////////////////////////////////////////////////////////////////
    // Renderer config
    ////////////////////////////////////////////////////////////////////////////////////////

    /** Time interval to check if the rendered time of the video is advancing. */
    public final ConfigurationValue<Integer> mRenderedTimeCheckIntervalMillis =
            newIntConfigValue(
                    "playback_RenderedTimeCheckIntervalMillis",
                    /* Default */ 1000);

    /**
     * If activated, the current renderer is considered inactive if not signalling activity
     * for at least {@code mRendererInactivityThreshold}.
     */
    public final ConfigurationValue<Boolean> mIsRendererActivityWatchdogEnabled =
            newBooleanConfigValue(
                    "playback_rendererActivityWatchdogEnabled",
                    /* Default */ true);

    /**
     * The minimum wait time allowed from renderer activity signal.
     */
    public final TimeConfigurationValue mRendererInactivityThreshold =
            newTimeConfigurationValue(
                    "playback_rendererInactivityThresholdInMillis",
                    /* Default threshold duration - 4 seconds. */
                    /* Default */ TimeSpan.fromMilliseconds(4000),
                    /* Time unit */TimeUnit.MILLISECONDS);

    /** Maximum drift from real time that is tolerated by the realtime playback renderer. */
    public final ConfigurationValue<Integer> mRealtimeDriftThresholdMillis =
            newIntConfigValue(
                    "playback_RealtimeRendererDriftThresholdMillis",
                    /* Default threshold is 250 millis */
                    /* Default */ 250);

    /** Time interval to smoothly transition between two video region size changes. */
    public final ConfigurationValue<Integer> mVideoRegionChangeInterpolationTimeMillis =
            newIntConfigValue(
                    "playback_VideoRegionChangeInterpolationTimeMillis",
                    /* Default */ 300);

    /** Time in ms of native buffer required to start playback. */
    public final ConfigurationValue<Integer> mNativeBufferRequiredForStartPlaybackInMs =
            newIntConfigValue(
                    "NativeBufferRequiredForStartPlaybackInMs",
                    /* Default */ 2000);

    /** Time in ms of native buffer required to continue playing. */
    public final ConfigurationValue<Integer> mNativeBufferRequiredForContinueInMs =
            newIntConfigValue(
                    "NativeBufferRequiredForContinueInMs",
                    /* Default */ 50);

    /** The number of consecutive intervals possessing measured FPS below some threshold required
     * before adjusting the frame drop strategy to allow for more frame drops. */
    public final ConfigurationValue<Integer> mConsecutiveLowFpsIntervalsRequired =
            newIntConfigValue(
                    "playback_consecutiveLowFpsIntervalsRequired",
                    /* Default */ 5);


    /**
     * If the target of a 'seekTo' operation is within `mSeekTriggerProximityThreshold` from the
     * current playback head position, do not trigger a seek.
     */
    public final TimeConfigurationValue mSeekTriggerProximityThreshold =
            newTimeConfigurationValue(
                    "playback_seekTriggerProximityThresholdInMillis",
                    /* Default threshold duration - 100ms. */
                    /* Default */ TimeSpan.fromMilliseconds(100),
                    /* Time unit */TimeUnit.MILLISECONDS);

    // Registered with the config source only; the values are not kept.
    {
        // Both keys are read in milliseconds: 50 ms here, and fromSeconds(10.0) below becomes
        // 10000 ms.
        newTimeConfigurationValue(
                "rendererInitializeSleepMS",
                /* Default sleep - 50MS*/
                /* Default */ TimeSpan.fromMilliseconds(50),
                /* Time unit */TimeUnit.MILLISECONDS);

        newTimeConfigurationValue(
                "rendererInitializeTimeoutMS",
                /* Default timeout - 10 seconds*/
                /* Default */ TimeSpan.fromSeconds(10.0),
                /* Time unit */TimeUnit.MILLISECONDS);
    }

    /** Interval for how often renderer statistics should be updated */
    public final TimeConfigurationValue mRendererUpdateStatisticsInterval =
            newTimeConfigurationValue(
                    "rendererUpdateStatisticsIntervalMS",
                    /* Default interval - 1 minute */
                    /* Default */ TimeSpan.fromSeconds(60.0),
                    /* Time unit */TimeUnit.MILLISECONDS);

    /** Time rendered before posting resume */
    public final TimeConfigurationValue mTimeToRenderBeforePostingResume =
            newTimeConfigurationValue(
                    "playback_timeRenderedBeforePostingResumeMS",
                    /* Default sleep - 100 Milliseconds*/
                    /* Default */ TimeSpan.fromMilliseconds(100),
                    /* Time unit */TimeUnit.MILLISECONDS);

    /** Timeout by which a renderer has to have completed its termination step.
     */
    public final TimeConfigurationValue mRendererTerminationTimeout =
            newTimeConfigurationValue(
                "rendererTerminationTimeoutMS",
                /* Default timeout */
                /* Default */ TimeSpan.fromMilliseconds(3000),
                TimeUnit.MILLISECONDS);

    /**
     * Defaults to true. No getter wraps it, so callers read the field directly.
     */
    public final ConfigurationValue<Boolean> mPauseDownloadWhileStreaming =
            newBooleanConfigValue(
                    "playback_pauseDownloadWhileStreaming",
                    /* Default */ true);

    ////////////////////////////////////////////////////////////////////////////////////////
    // LiveTimeWindow config
    ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The starting threshold, in milliseconds, of the live time window.
     */
    public final TimeConfigurationValue mTimeWindowStartThreshold =
            newTimeConfigurationValue(
                    "live_timeWindowStartThresholdMillis",
                    /* Default truncation - 10000 Milliseconds */
                    /* Default */ TimeSpan.fromMilliseconds(10000),
                    TimeUnit.MILLISECONDS);

    /**
     * Off by default. The key ends in _2, so a value stored under the key without that suffix is
     * not read here.
     */
    public final ConfigurationValue<Boolean> mRendererReuseEnabled =
            newBooleanConfigValue(
                    "playback_rendererReuseEnabled_2",
                    /* Default */ false);

    /**
     * Defines strings used to detect license failures.
     *
     * Serialized to the configuration source as semicolon-delimited list, e.g.
     * DECRYPTION_FAILURE_EXPIRED_KEY;DECRYPTION_FAILURE_MISSING_KEY
     */
    public final ConfigurationValue<Set<String>> mLicenseFailureErrorStrings =
            newSemicolonDelimitedStringSetConfigurationValue(
                    "playback_licenseFailuresErrorStrings", new String[] {
                    LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE.getExternalCode().getName(),
                    StandardErrorCode.DECRYPTION_FAILURE_MISSING_KEY.name(),
                    StandardErrorCode.DECRYPTION_FAILURE_EXPIRED_KEY.name()});

    /**
     * Whether Widevine should be used for TNF.
     */
    public final ConfigurationValue<Boolean> mShouldUseWidevineForTnf =
            newBooleanConfigValue(
                    "playback_shouldUseWidevineForTnf",
                    /* Default */ false);

    /**
     * Whether OMX should be forced for TNF.
     */
    public final ConfigurationValue<Boolean> mShouldForceOmxForTnf =
            newBooleanConfigValue(
                    "playback_shouldForceOmxForTnf",
                    /* Default */ false);

    /**
     * Whether the stream should be restarted on a corrupt fragment.
     */
    public final ConfigurationValue<Boolean> mShouldRestartOnCorruptFragment =
            newBooleanConfigValue(
                    "playback_shouldRestartOnCorruptFragment",
                    /* Default */ true);

    /**
     * Whether MediaCodec with MediaDrm should be forced for TNF.
     */
    public final ConfigurationValue<Boolean> mShouldForceMediaCodecMediaDrmForTnf =
            newBooleanConfigValue(
                    "playback_shouldForceMediaCodecMediaDrmForTnf",
                    /* Default */ false);

    /**
     * On by default. The four codes below are plain integers with no range check here.
     */
    public final ConfigurationValue<Boolean> mIsAuditPingEnabled =
            newBooleanConfigValue(
                    "playback_auditPingEnabled",
                    /* Default */ true);

    /**
     * Start defaults to 1 and stop to 3. Each is a separate key, so changing one leaves the other
     * as it is.
     */
    public final ConfigurationValue<Integer> mAuditPingStartCode =
            newIntConfigValue(
                    "playback_auditPingNielsenStartCode",
                    /* Default */ 1);

    public final ConfigurationValue<Integer> mAuditPingStopCode =
            newIntConfigValue(
                    "playback_auditPingNielsenStopCode",
                    /* Default */ 3);

    /**
     * Opt-in defaults to 0 and opt-out to 1, so by default opt-out shares the value 1 with the
     * start code. Nothing here requires opt-in and opt-out to differ.
     */
    public final ConfigurationValue<Integer> mAuditPingUooStatusOptInCode =
            newIntConfigValue(
                    "playback_auditPingUooStatusOptInCode",
                    /* Default */ 0);

    public final ConfigurationValue<Integer> mAuditPingUooStatusOptOutCode =
            newIntConfigValue(
                    "playback_auditPingUooStatusOptOutCode",
                    /* Default */ 1);

    /**
     * Holds one name as a plain string. Unlike mLicenseFailureErrorStrings, it is not split on
     * semicolons.
     */
    public final ConfigurationValue<String> mSupportedAdAgencyForAuditPing =
            newStringConfigValue(
                    "playback_supportedAdAgencyForAuditPing",
                    /* Default */ "Nielsen");

    public final ConfigurationValue<Boolean> mIsDrmSystemBusyRecoveryEnabled =
            newBooleanConfigValue(
                    "playback_isDrmSystemBusyRecoveryEnabled",
                    /* Default */ true);

    /** Toggle the renderer buffer stats logging */
    public final ConfigurationValue<Boolean> mIsRendererBufferStatsEnabled =
            newBooleanConfigValue(
                    "playback_isRendererBufferStatsEnabled",
                    /* Default */ true);

    /** Toggle the AV Sync stats reporting */
    public final ConfigurationValue<Boolean> mIsAVSyncStatsReportingEnabled =
            newBooleanConfigValue(
                    "playback_isAVSyncStatsReportingEnabled",
                    /* Default */ true);

    /**
     * Whether the client cache can be disabled
     */
    public final ConfigurationValue<Boolean> mCanDisableCache =
            newBooleanConfigValue(
                    "playback_canDisableCache",
                    /* Default */ true);

    /**
     * Default true, matching mCanDisableCache. Only the cache flag has a getter, so this one is
     * read through the field.
     */
    public final ConfigurationValue<Boolean> mCanDisableDownloads =
            newBooleanConfigValue(
                    "playback_canDisableDownloads",
                    /* Default */ true);

    /** Timeout for the Player's lifecycle state machine on termination */
    public final TimeConfigurationValue mPlayerLifecycleStateMachineTerminateTimeout =
            newTimeConfigurationValue(
                    "playback_playerLifecycleStateMachineTimeoutMillis",
                    /* Default */ TimeSpan.fromMilliseconds(20000),
                    TimeUnit.MILLISECONDS);

    /** Timeout for Player to wait for a surface creation */
    public final TimeConfigurationValue mSurfaceCreationTimeout =
            newTimeConfigurationValue(
                    "playback_surfaceCreationTimeoutMillis",
                    /* Default */ TimeSpan.fromMilliseconds(15000),
                    TimeUnit.MILLISECONDS);

    /**
     * The factor of exponential growth
     * applied in {@link PlaybackLiveTimeWindowTracker}.
     */
    public final ConfigurationValue<Float> mExponentialTimeWindowStartFactor =
            newFloatConfigValue(
                    "playback_exponentialTimeWindowStartFactor",
                    /* Default */ 2f);

    /**
     * Whether the live time window start threshold grows exponentially.
     */
    public final ConfigurationValue<Boolean> mIsExponentialTimeWindowStartThresholdEnabled =
            newBooleanConfigValue(
                    "playback_exponentialTimeWindowStartThresholdEnabled",
                   /* Default */ true);

    /**
     * The maximum timeline duration, in milliseconds.
     * The default time is 60 seconds.
     */
    public final TimeConfigurationValue mTimeWindowStartMaxThreshold =
            newTimeConfigurationValue(
                    "live_timeWindowStartMaxThresholdMillis",
                    TimeSpan.fromMilliseconds(60000),
                    TimeUnit.MILLISECONDS);

    /** Whether stream metadata should be reported */
    public final ConfigurationValue<Boolean> mShouldReportStreamMetaData =
            newBooleanConfigValue(
                    "playback_shouldReportStreamMetaData",
                    /* Default */ true);

    public final ConfigurationValue<Boolean> mIsOutputDisplayChangeSupported =
            newBooleanConfigValue(
                    "playback_isOutputDisplayChangeSupported",
                    /* Default */ true);

    /** The rate, in milliseconds, at which the playback state machine should "tick" */
    public final TimeConfigurationValue mPlaybackStateMachineTickInterval =
            newTimeConfigurationValue(
                    "playback_playbackStateMachineTickIntervalMillis",
                    /* Default */ TimeSpan.fromMilliseconds(15),
                    TimeUnit.MILLISECONDS);

    /** Native buffer sizes, in megabytes. */
    public final ConfigurationValue<Integer> mNativeAudioBufferSizeMb =
            newIntConfigValue(
                    "playback_nativeAudioBufferSizeMb",
                    2);

    /**
     * Sizes are whole megabytes per stream type: 2 for audio, 8 for AVC video and 20 for HEVC. The
     * int type cannot hold a fraction of a megabyte.
     */
    public final ConfigurationValue<Integer> mNativeAvcVideoBufferSizeMb =
            newIntConfigValue(
                    "playback_nativeAvcVideoBufferSizeMb",
                    8);

    /**
     * HEVC gets 20 MB by default, 2.5 times the 8 MB AVC buffer.
     */
    public final ConfigurationValue<Integer> mNativeHevcVideoBufferSizeMb =
            newIntConfigValue(
                    "playback_nativeHevcVideoBufferSizeMb",
                    20);

    /**
     * The rate at which {@link com.amazon.avod.playback.event.PlaybackStatusEventListener} events should be sent.
     */
    public final TimeConfigurationValue mPlaybackStatusEventIntervalMillis =
        newTimeConfigurationValue(
                "playback_playbackStatusEventIntervalMillis",
                TimeSpan.fromMilliseconds(250),
                TimeUnit.MILLISECONDS);

    // Registered with the config source only; the values are not kept.
    {
        newBooleanConfigValue(
            "playback_shouldAppendTelevisionUiModeToTvClient",
            /* Default */ true);

        newBooleanConfigValue(
            "playback_hackForceIntoTelevisionModeOnPipSupportedPlaybackActivity",
            /* Default */ false);
    }

    /** Toggle REX reporting of manifest features. */
    public final ConfigurationValue<Boolean> mShouldReportManifestFeatureToREX =
            newBooleanConfigValue(
                    "playback_shouldReportManifestFeatureToREX",
                    /* Default */ true);

    /**
     * The client ids for which a playback session fetches its player resources in a state of its own,
     * semicolon delimited; empty by default.
     */
    public final ConfigurationValue<Set<String>> mPlaybackGetResourcesStateEnabledClientIds =
            newSemicolonDelimitedStringSetConfigurationValue(
                    "playback_getResourcesStateEnabledClientIds", new String[0]);

    //////////////////////
    // Public interface //
    //////////////////////

    public boolean getPlaybackGetResourcesStateEnabled(final String clientId) {
        return clientId != null && mPlaybackGetResourcesStateEnabledClientIds.getValue().contains(clientId);
    }

    public boolean canDisableCache() {
        // Each getter unboxes the wrapped value on every call, and nothing is cached in this
        // class. If getValue() returned null, the unboxing would throw NullPointerException.
        return mCanDisableCache.getValue();
    }

    public int getAuditPingStartCode() {
        return mAuditPingStartCode.getValue();
    }

    public int getAuditPingStopCode() {
        return mAuditPingStopCode.getValue();
    }

    public int getAuditPingUooStatusOptInCode() {
        return mAuditPingUooStatusOptInCode.getValue();
    }

    public int getAuditPingUooStatusOptOutCode() {
        return mAuditPingUooStatusOptOutCode.getValue();
    }

    /**
     * Defaults to 5, so four low-FPS intervals in a row are not yet enough. The fifth consecutive
     * one is.
     */
    public int getConsecutiveLowFpsIntervalsRequired() {
        return mConsecutiveLowFpsIntervalsRequired.getValue();
    }

    /**
     * Defaults to 2. PlaybackLiveTimeWindowTracker passes it as the factor to ExponentialBackoff.
     */
    public float getExponentialTimeWindowStartFactor() {
        return mExponentialTimeWindowStartFactor.getValue();
    }

    public int getNativeAudioBufferSizeMb() {
        return mNativeAudioBufferSizeMb.getValue();
    }

    public int getNativeAvcVideoBufferSizeMb() {
        return mNativeAvcVideoBufferSizeMb.getValue();
    }

    public int getNativeHevcVideoBufferSizeMb() {
        return mNativeHevcVideoBufferSizeMb.getValue();
    }

    /**
     * Defaults to 15 ms, which is about 66 ticks per second (1000 / 15 = 66.7).
     */
    public TimeSpan getPlaybackStateMachineTickInterval() {
        return mPlaybackStateMachineTickInterval.getValue();
    }

    public boolean shouldForceMediaCodecMediaDrmForTnf() {
        return mShouldForceMediaCodecMediaDrmForTnf.getValue();
    }

    public PlaybackConfig() {}

    public ConfigurationValue<Boolean> getCanDisableDownloads() {
        return mCanDisableDownloads;
    }

    public ConfigurationValue<Boolean> shouldForceOmxForTnf() {
        return mShouldForceOmxForTnf;
    }

    public ConfigurationValue<Boolean> shouldUseWidevineForTnf() {
        return mShouldUseWidevineForTnf;
    }
}

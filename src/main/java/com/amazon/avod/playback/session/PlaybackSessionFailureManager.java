/*
 * Counts known unrecoverable playback errors in a sliding time window and runs a recovery action
 * once the count reaches the configured threshold. notifyMediaException filters each exception by
 * config and error name, records it in the policy's exception tracker under the policy mutex, then
 * checks the threshold and calls executeRecoveryAction. The recovery action asks the renderer
 * scheme controller to update the failed scheme. Only if that returns true does it clear the video
 * cache and player resources cache, log and report the recovery, and count hardware acceleration
 * as disabled. The policy comes from a singleton, so the exception window is shared by every
 * instance.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.playback.support.HardwareAccelerationState;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.cache.ForwardingPlayerResourcesCache;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.pmet.EnumeratedPlaybackPmetMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

/**
 * Class to monitor various aspects and events of a client side playback session and provide
 * centralized functionality for listening for and reacting to any relevant playback issues.
 */
public class PlaybackSessionFailureManager {

    public final RendererSchemeController mRendererSchemeController;
    /**
     * Each instance holds the same singleton policy, so its tracker, mutex and config are shared
     * across all sessions.
     */
    public final PlaybackSessionFailureManagerPolicy mPolicy;
    public final VideoPresentationEventReporter mVideoPresentationEventReporter;
    public final VideoCacheManager mCacheManager;
    public final ForwardingPlayerResourcesCache mPlayerResourcesCache;
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    public final AloysiusReportingExtensions mREX;


    /**
     * Constructor for PlaybackSessionFailureManager.
     *
     * @param rendererSchemeController controller that promotes or demotes renderer schemes as
     *                                 they succeed or fail to indicate prefer and fallback states.
     * @param videoPresentationEventReporter to report playback rendering diagnostic metrics.
     * @param cacheManager a video cache manager to allow clearing of file system cache (e.g. whisper cache)
     */
    public PlaybackSessionFailureManager(RendererSchemeController rendererSchemeController,
                                  VideoPresentationEventReporter videoPresentationEventReporter,
                                  VideoCacheManager cacheManager) {

        // These four collaborators come from singletons rather than arguments; the null checks
        // below still make construction fail if any holder yields null.
        final PlaybackSessionFailureManagerPolicy policy = PlaybackSessionFailureManagerPolicy.SingletonHolder.INSTANCE;
        final ForwardingPlayerResourcesCache playerResourcesCache = ForwardingPlayerResourcesCache.SingletonHolder.INSTANCE;
        final PlaybackPmetMetricReporter playbackPmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
        final AloysiusReportingExtensions rex = AloysiusReportingExtensions.SingletonHolder.INSTANCE;


        this.mRendererSchemeController =
                Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        this.mPolicy = Preconditions.checkNotNull(policy, "policy");
        this.mVideoPresentationEventReporter = Preconditions.checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter");
        this.mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
        this.mPlayerResourcesCache = Preconditions.checkNotNull(playerResourcesCache, "forwardingPlayerResourcesCache");
        this.mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        this.mREX = Preconditions.checkNotNull(rex, "rex");

    }

    /**
     * Does any work only when changeRendererSchemeStatus returns true for this exception and
     * scheme, with true passed as its third argument; when it returns false, nothing is cleared,
     * logged or reported.
     */
    public void executeRecoveryAction(MediaException mediaException,
                               RendererSchemeType playerType) {
        Preconditions.checkNotNull(mediaException, "terminationCause");
        Preconditions.checkNotNull(playerType, "rendererSchemeType");

        // Update the renderer scheme status for the failed scheme.
        if (mRendererSchemeController.changeRendererSchemeStatus(mediaException, playerType, true) ) {

            DLog.errorf("PlaybackSessionFailureManager clearing "
                    + "ALL whisper cache data and cached playback resources following %s renderer scheme failure!",
                    playerType);

            // Both the file system cache and the playback resources cache are cleared after a
            // scheme failure, so later playback does not reuse data cached before it.
            mCacheManager.clearCache();

            mPlayerResourcesCache.clear();

            // Report the playback rendering failure.
            String recoveryActionMessage = String.format(Locale.US,
                    "PlaybackSessionFailureManager executing recovery action on error: %s, policy: %s",
                    mediaException,
                    String.format(Locale.US,
                    "windowLength: %s windowThreshold: %s errorSet: %s",
                    mPolicy.mConfig.getSlidingWindowLength(),
                    mPolicy.mConfig.getSlidingWindowThreshold(),
                    mPolicy.mConfig.mHandledUnrecoverableErrorSet.getValue()));

            DLog.warnf(recoveryActionMessage);

            mVideoPresentationEventReporter.getPlaybackReporter()
                    .reportMetric(
                            QOSEventName.Information.toString(),
                            "PlaybackStackFailureRecoveryTriggered",
                            null,
                            recoveryActionMessage,
                            null);

            mREX.report(AloysiusReportingExtensions.REXType.PlaybackStackFailureRecoveryTriggered, recoveryActionMessage);

            // Report hardware acceleration as disabled, with the reason taken from the external error code
            HardwareAccelerationState hardwareAccelerationDisabledState;
            // Picks the reported reason from the external error code. AUTO_EVAL_CANARY_FAILURE
            // gives DISABLED_CANARY, AUTO_EVAL_POOR_PLAYER_PERFORMANCE gives DISABLED_PERFORMANCE,
            // and any other code gives DISABLED_FATAL.
            if (mediaException.getErrorCode().getExternalCode() == StandardErrorCode.AUTO_EVAL_CANARY_FAILURE) {
                hardwareAccelerationDisabledState = HardwareAccelerationState.DISABLED_CANARY;
            } else if (mediaException.getErrorCode().getExternalCode() == StandardErrorCode.AUTO_EVAL_POOR_PLAYER_PERFORMANCE) {
                hardwareAccelerationDisabledState = HardwareAccelerationState.DISABLED_PERFORMANCE;
            } else {
                hardwareAccelerationDisabledState = HardwareAccelerationState.DISABLED_FATAL;
            }

            MediaInternalErrorCode errorCode = mediaException.getErrorCode();
            Preconditions.checkNotNull(hardwareAccelerationDisabledState, "newState");
            Preconditions.checkNotNull(errorCode, "errorCode");
            // Reports the hardware acceleration counter with the state's reportable string, joined
            // by the colon separator, and the internal error code as its single parameter.
            Profiler.reportCounterWithParameters(EnumeratedPlaybackPmetMetrics.PLAYBACK_HARDWARE_ACCELERATION,
                    ImmutableList.of(Separator.COLON, HardwareAccelerationState.toReportableString(hardwareAccelerationDisabledState)),
                    ImmutableList.of(ImmutableList.of(errorCode)));
        }
    }

    /**
     * Notify the failure manager of an exception thrown from media subsystem.
     *
     * @param mediaException root cause exception that caused playback
     *                                   termination
     * @param playerType the type of player that generated the termination cause exception.
     */
    public void notifyMediaException(MediaException mediaException,
                                     RendererSchemeType playerType) {

        Preconditions.checkNotNull(mediaException, "terminationCause");
        Preconditions.checkNotNull(playerType, "rendererSchemeType");

        // Only handled unrecoverable errors count, and only when the failure manager is enabled on a non-Amazon device
        boolean recordAsKnownUnrecoverableError;
        // An error is recorded only when the failure manager is enabled in config and the device
        // check in the policy's playback config returns false. Otherwise nothing is recorded and
        // no recovery can follow from this call.
        if (mPolicy.mConfig.mPlaybackSessionFailureManagerEnabled.getValue().booleanValue()
                && !mPolicy.mPlaybackConfig.isAmazonDevice()) {
            // Matching is by enum constant name against the configured string set, so the error
            // code must be an enum constant; any other implementation makes this cast throw
            // ClassCastException.
            String errorName = ((Enum<?>) mediaException.getErrorCode()).name();
            recordAsKnownUnrecoverableError = mPolicy.mConfig.mHandledUnrecoverableErrorSet.getValue().contains(errorName);
        } else {
            recordAsKnownUnrecoverableError = false;
        }

        if (recordAsKnownUnrecoverableError) {

            // The timestamp and record happen under the policy mutex, shared through the singleton
            // policy, so sessions on different threads all record into one tracker.
            synchronized (mPolicy.mExceptionWindowMutex) {
                TimeSpan eventTimestamp = TimeSpan.now();
                mPolicy.mExceptionTracker.recordEvent(eventTimestamp);
                DLog.warnf("PlaybackSessionFailureManagerPolicy recorded exception eventTimestamp: %s currentExceptionCount: %s exceptionWindowLength: %s exceptionWindowThreshold: %s",
                        eventTimestamp, Integer.valueOf(mPolicy.mExceptionTracker.getEventCount()),
                        mPolicy.mConfig.getSlidingWindowLength(),
                        Integer.valueOf(mPolicy.mConfig.getSlidingWindowThreshold()));
            }

            boolean policyConditionsMet;
            // The threshold check takes the mutex again in a separate block, so it can also count
            // events that other threads recorded after the record above. With a threshold of 3,
            // for example, two recorded errors still in the window leave this false and a third
            // makes it true.
            synchronized (mPolicy.mExceptionWindowMutex) {
                policyConditionsMet = mPolicy.mExceptionTracker.isEventCountGreaterThanOrEqualToThreshold();
            }

            if (policyConditionsMet) {

                // Runs outside the mutex, so the recovery work, such as clearing caches and
                // reporting, does not block other threads from recording errors.
                executeRecoveryAction(mediaException, playerType);
            }
        }
    }
}

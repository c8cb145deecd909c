/*
 * Decides whether a DRM error should trigger a wipe of all PlayReady licenses and, if so, performs
 * it. handleMediaException first requires a data connection and the enabled flag, then requires
 * the error code to be in the configured set and the stored reset count to be below the maximum. A
 * matching error is recorded in the shared sliding window, and once the window reports its
 * threshold reached, executeAutoReset runs and the error is replaced by an
 * AIV_PLAYREADY_DRM_AUTO_RESET licensing exception. The policy and its tracker come from
 * process-wide singletons, so counts and window state are shared by every manager, and locks are
 * always taken policy mutex first, then window mutex.
 */
package com.amazon.avod.drm.autorecovery;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.reporting.DrmReporter;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Central class responsible for managing auto recovery of Android Drm error.
 */
public class DrmAutoRecoveryManager {
    public final DrmFramework mDrmFramework;
    public final DrmAutoRecoveryPolicy mDrmAutoRecoveryPolicy;
    public final NetworkConnectionManager mNetworkConnectionManager;
    public final Set<ResetObserver> mResetObservers = new HashSet<>();
    public final Object mResetObserverSetMutex = new Object();

    public final DrmReporter mDrmReporter;

    /**
     * @param drmFramework {@link DrmFramework} instance that will be reset on drm error.
     * @param reporterFactory Reporter Factory instance for this DRM reset instance.
     */
    public DrmAutoRecoveryManager(final DrmFramework drmFramework, final EventReporterFactory reporterFactory) {
        // Each manager reports under its own name, "AndroidDrmFramework_" followed by a random
        // UUID, so events from separate instances can be told apart.
        final DrmReporter drmReporter = new DrmReporter(reporterFactory, String.format(Locale.US, "AndroidDrmFramework_%s", UUID.randomUUID().toString()));
        this.mNetworkConnectionManager = Preconditions.checkNotNull(NetworkConnectionManager.SingletonHolder.sInstance, "networkConnectionManager");
        // The singleton policy means the reset count and the exception window are shared across
        // all managers rather than kept per DrmFramework.
        this.mDrmAutoRecoveryPolicy = Preconditions.checkNotNull(DrmAutoRecoveryPolicy.SingletonHolder.INSTANCE, "drmAutoRecoveryPolicy");
        this.mDrmFramework = Preconditions.checkNotNull(drmFramework, "drmFramework");
        this.mDrmReporter = Preconditions.checkNotNull(drmReporter, "DrmReporter");
    }

    /**
     * Handle MediaExceptions thrown from Android Drm Framework. Decides whether an auto reset needs
     * to be performed. A reset deletes all the licenses in the drm subsystem, so this may be an
     * expensive operation.
     * 
     * @param mediaException Exception from Playback Framework.
     * @return Returns either the mediaException passed in by the caller or a new {@link DrmLicensingException}
     * when the drm subsystem was reset.
     */
    public MediaException handleMediaException(final MediaException mediaException) {
        final MediaException processedException;

        boolean canProcessedException;
        final boolean hasConnectivity = mNetworkConnectionManager.hasDataConnection();
        final boolean drmAutoRecoveryEnabled = mDrmAutoRecoveryPolicy.mAutoResetConfig.mDrmAutoRecoveryEnabled.getValue();
        // Both must hold: while offline or while the feature is disabled, the exception is
        // returned untouched and nothing is recorded.
        canProcessedException = hasConnectivity && drmAutoRecoveryEnabled;
        DLog.logf("getDrmAutoRecoveryEnabled = %b hasCocnnection: %b AutoRecoveryEnabled: %b", canProcessedException, hasConnectivity, drmAutoRecoveryEnabled);

        if (canProcessedException) {
            final DrmAutoRecoveryPolicy.AutoResetConfig autoResetConfig = mDrmAutoRecoveryPolicy.mAutoResetConfig;
            final boolean isTracked = mDrmAutoRecoveryPolicy.mExceptionTracker.isTracked(mediaException);
            // getAutoResetCount may clear an expired count before the comparison. With the default
            // maximum of 3, stored counts 0, 1 and 2 let the error through to tracking, and at 3
            // it is returned unchanged without being recorded.
            final boolean isResetCountLessThanMax = autoResetConfig.getAutoResetCount() < autoResetConfig.getDrmAutoRecoveryMaxResets();
            canProcessedException = isTracked && isResetCountLessThanMax;
            DLog.logf("Exception from DRM subsystem, ExceptionErrorCode: %d, shouldHandle = %b. istracked: %b isResetCountLessThanMax: %b",
                    mediaException.getIntegerErrorCode(), canProcessedException, isTracked, isResetCountLessThanMax);
            if (canProcessedException) {
                // Same lock order as considerAutoRecoveryAndHandleMediaException, policy mutex
                // then window mutex, which keeps the two paths from deadlocking each other.
                synchronized (mDrmAutoRecoveryPolicy.mExceptionTrackerMutex) {
                    final DrmAutoRecoveryExceptionTracker exceptionTracker = mDrmAutoRecoveryPolicy.mExceptionTracker;
                    Preconditions.checkNotNull(mediaException, "exception");
                    // Membership is tested again while holding the policy lock, before the event
                    // is written into the window.
                    if (exceptionTracker.isTracked(mediaException)) {
                        synchronized (exceptionTracker.mWindowStateMutex) {
                            DLog.logf("Tracked event for exception %s for DRM Auto Recovery", mediaException);
                            // The tracker was built with AutoResetConfig, so the window length and
                            // threshold it applies come from that config's sliding-window getters.
                            exceptionTracker.mExceptionWindow.recordEvent(TimeSpan.now());
                        }
                    }
                }
                // Runs only after the event is recorded, so the current error already counts
                // toward the threshold being checked.
                processedException = considerAutoRecoveryAndHandleMediaException(mediaException);
            } else {
                processedException = mediaException;
            }
        } else {
            processedException = mediaException;
        }
        return processedException;
    }

    /**
     * Handle exceptions thrown from DRM licensing so that the result is always a
     * {@link DrmLicensingException}.
     * 
     * @param mediaException DrmLicensing Exception that was thrown by the operation.
     * @return Returns a {@link DrmLicensingException} with recovery specific information embedded into it.
     */
    public DrmLicensingException handleLicensingException(final DrmLicensingException mediaException) {
        // Returns either the same instance that was passed in or, after a reset, a new
        // AIV_PLAYREADY_DRM_AUTO_RESET licensing exception.
        final MediaException processedMediaException = handleMediaException(mediaException);

        final DrmLicensingException finalException;
        if (processedMediaException instanceof DrmLicensingException) {
            finalException = (DrmLicensingException) processedMediaException;
        } else {
            finalException = new DrmLicensingException(LicenseError.UNKNOWN_PLAYREADY_ERROR, processedMediaException);
        }
        return finalException;
    }

    /**
     * The threshold is read under both locks, but the reset itself runs after they are released,
     * so other threads can record events while licenses are being removed.
     */
    private MediaException considerAutoRecoveryAndHandleMediaException(final MediaException mediaException) {
        boolean exceptionOverrideRequired;
        synchronized (mDrmAutoRecoveryPolicy.mExceptionTrackerMutex) {
            final DrmAutoRecoveryExceptionTracker exceptionTracker = mDrmAutoRecoveryPolicy.mExceptionTracker;
            synchronized (exceptionTracker.mWindowStateMutex) {
                exceptionOverrideRequired = exceptionTracker.mExceptionWindow.isEventCountGreaterThanOrEqualToThreshold();
            }
            DLog.logf("Attempting to reset DRM subsystem, Should Reset = %b", exceptionOverrideRequired);
        }
        if (exceptionOverrideRequired) {
            // Reported before the reset so the original error's message and text are kept, because
            // the caller receives a replacement exception afterwards.
            mDrmReporter.mEventReporter.reportError("RetriedLicensingException", mediaException.getMessage(), mediaException.toString());
            executeAutoReset(mediaException);
        }

        final MediaException processedException;
        if (exceptionOverrideRequired) {
            processedException = new DrmLicensingException(LicenseError.AIV_PLAYREADY_DRM_AUTO_RESET, "Drm System was in a bad state and was reset");
        } else {
            processedException = mediaException;
        }

        return processedException;
    }

    /**
     * The count and timestamp are updated before removal is attempted, so a reset whose removal
     * fails still counts toward the maximum and restarts the 24-hour expiry window.
     */
    public final void executeAutoReset(final MediaException mediaException) {
        DLog.warnf("Executing Drm Auto Reset, DRM subsystem will be reset and all the licenses will be deleted and reacquired");
        final DrmAutoRecoveryPolicy.AutoResetConfig autoResetConfig = mDrmAutoRecoveryPolicy.mAutoResetConfig;
        autoResetConfig.mAutoResetCount.updateValue(autoResetConfig.getAutoResetCount() + 1);
        autoResetConfig.mAutoResetLastTimestamp.updateValue(TimeSpan.now());
        mDrmReporter.mEventReporter.reportError("DrmReset", mediaException.getMessage(), null);

        Profiler.reportCounterMetric(new SimpleCounterMetric("DrmReset-Attempt", SimpleCounterMetric.DEFAULT_TYPE_LIST, 1L));

        try {
            // Client calls are enabled before the removal request is issued.
            mDrmFramework.enableDrmClientCalls();
            mDrmFramework.removeRights("playready://AllLicenses.playready", "dummyOfflineKeyId", DrmScheme.PLAYREADY); // remove all licenses. 

            Profiler.reportCounterMetric(new SimpleCounterMetric("DrmReset-Success", SimpleCounterMetric.DEFAULT_TYPE_LIST, 1L));
        } catch (final DrmLicensingException drmLicensingException) {
            Profiler.reportCounterMetric(new SimpleCounterMetric("DrmReset-Failure", SimpleCounterMetric.DEFAULT_TYPE_LIST, 1L));
            mDrmReporter.mEventReporter.reportError("DrmResetFailure", drmLicensingException.getMessage(),
                    "DRM auto reset system decided to perform a reset, but drm reset call failed");
        }

        // Observers run while the set mutex is held, so addResetObserver blocks until every
        // notifyReset call has returned.
        synchronized (mResetObserverSetMutex) {
            for (final ResetObserver resetObserver : mResetObservers) {
                DLog.logf("Notifying observer %s of drm auto-reset", resetObserver.getClass().getSimpleName());
                resetObserver.notifyReset();
            }
        }
    }

    /**
     * Backed by a HashSet, so an observer equal to one already registered is not added a second
     * time.
     */
    public void addResetObserver(final ResetObserver resetObserver) {
        Preconditions.checkNotNull(resetObserver, "resetObserver");
        synchronized (mResetObserverSetMutex) {
            mResetObservers.add(resetObserver);
        }
    }
}

/*
 * Base class for the states of the player lifecycle state machine: IDLE, PREPARING, ACTIVE and
 * TEARDOWN. Its constructor fixes, once per state object, whether manifests may be uploaded on
 * fatal errors and the severity threshold for doing so. enter() times the subclass's doEnter with
 * the session profiler and sends any MediaException to handleError. handleError either restarts
 * playback when the renderer scheme controller flags an auto-eval canary failure, or posts a fatal
 * error event, may upload a manifest and triggers teardown. mManifestCapturer is public, mutable
 * and not set here, and manifest upload is skipped while it is null.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.fsm.StateBase;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackErrorEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * All <code>PlayerLifecycleState</code>s should derive from this class.
 */
@Deprecated
public abstract class PlayerLifecycleState extends StateBase<PlayerLifecycleState.Type, Triggers.Type> {
    public final Type mType;
    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;
    public final boolean mIsUploadManifestsWhenBufferAndFatalEnabled;
    public final int mErrorSeverityLevelToUploadManifest;
    public final ErrorReportingConfiguration mErrorConfig;
    public ManifestCapturerInterface mManifestCapturer;

    /**
     * The currently recognized states.
     */
    public enum Type {
        /**
         * Idle.
         */
        IDLE,
        /**
         * Preparing.
         */
        PREPARING,
        /**
         * Active.
         */
        ACTIVE,
        /**
         * Tearing down.
         */
        TEARDOWN
    }

    /**
     * @param parent The containing state machine.
     */
    public PlayerLifecycleState(final PlayerLifecycleStateMachine parent,
                                final Type type,
                                final PlaybackSessionResources playbackSessionResources,
                                final PlaybackSessionContext playbackSessionContext) {
        super(parent);
        mType = type;
        mPlaybackSessionResources = playbackSessionResources;
        mPlaybackSessionContext = playbackSessionContext;
        ManifestCapturerConfig config = ManifestCapturerConfig.INSTANCE;
        boolean mIsUploadManifestsWhenBufferEnabled;
        // A T1 treatment of this weblab forces upload-on-buffering on regardless of config; any
        // other treatment falls back to the ManifestCapturerConfig value.
        final String weblabName = "AIVPLAYERS_243004";
        final MobileWeblab weblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get(weblabName);
        if (WeblabTreatment.T1.equals(weblab.getCurrentTreatment())) {
            mIsUploadManifestsWhenBufferEnabled = true;
            DLog.logf("Buffering based PostManifest enabled by weblab %s", weblabName);
        } else {
            mIsUploadManifestsWhenBufferEnabled = config.mIsUploadManifestsWhenBufferEnabled.getValue().booleanValue();
            DLog.logf("Buffering based PostManifest %s by config", mIsUploadManifestsWhenBufferEnabled ? "enabled" : "disabled");
        }
        // The local decision is copied into the final field, and postManifestIfNecessary later
        // checks it before uploading on a fatal error.
        mIsUploadManifestsWhenBufferAndFatalEnabled = mIsUploadManifestsWhenBufferEnabled;
        // Read once at construction, so later config changes do not affect states that already
        // exist.
        mErrorSeverityLevelToUploadManifest = config.getErrorSeverityLevelToUploadManifest();
        mErrorConfig = new ErrorReportingConfiguration();
    }

    @Override
    public Type getType() {
        return mType;
    }

    @Override
    public void enter(final Trigger<Triggers.Type> trigger) {
        // The timer is keyed by the concrete subclass name, so a subclass named Foo is profiled as
        // "Foo.onEnter()".
        final String timerName = getClass().getSimpleName() + ".onEnter()";

        mPlaybackSessionResources.getProfiler().start(timerName);
        try {
            // Only MediaException is caught and turned into handleError; handleError runs before
            // the timer is stopped, so its work counts toward the enter time.
            doEnter(trigger);
        } catch (MediaException mpe) {
            handleError(mpe);
        }

        mPlaybackSessionResources.getProfiler().stop(timerName);
    }

    /**
     * Implements <code>onEnter</code> template method.
     *
     * @param trigger the <code>Trigger</code> that caused the transition.
     */
    public abstract void doEnter(Trigger<Triggers.Type> trigger) throws MediaException;

    /**
     * Leaving a state does nothing by default; subclasses override this when they need cleanup.
     */
    @Override
    public void exit(final Trigger<Triggers.Type> trigger) {
    }

    public void handleError(final MediaException mpe) {
        // ContentSession may have been destroyed already
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        // The consumption id stays null when the session is gone or throws IllegalStateException,
        // and the fatal event is then posted without one.
        String consumptionId = null;
        if (contentSession != null) {
            try {
                consumptionId = contentSession.getConsumptionId();
            } catch (final IllegalStateException e) {
                // Content session may have been destroyed and lost its consumptionId
            }
        }

        // When the controller reports a canary failure, the error is handled as a restart instead
        // of a fatal error, and the method returns before any fatal event, manifest upload or
        // teardown.
        if (mPlaybackSessionResources.getRendererSchemeController().notifyAutoEvalCanaryPlaybackFailureEvent(mpe)) {
            DLog.warnf("Restarting the player as auto eval canary has failed due to: %s", mpe);
            final VideoPlaybackEngine engine = mPlaybackSessionContext.getPlaybackEngine();
            // Converts the engine position from nanoseconds, e.g. 12,500,000,000 ns becomes 12,500
            // ms, and uses 0 when no engine exists yet.
            final long lastKnownPlayLocationMs = engine != null ? TimeUnit.NANOSECONDS.toMillis(engine.getCurrentPositionInNanos()) : 0;

            mPlaybackSessionResources.getPlaybackEventTransport().postEvent(PlaybackRestartEvent.newAutoEvalCanaryFailedRestartEvent(
                    lastKnownPlayLocationMs,
                    mpe.getErrorCode().getExternalCode().getName()));
            mPlaybackSessionResources.getEventReporter().mPlaybackReporterView.reportMetric(QoSMetric.Information.toString(),
                    "PlayerAutoEvalCanaryFailed", TimeSpan.ZERO,
                    String.format(Locale.US, "AutoEvalCanary failed: %s", mpe), null);
            return;
        }

        // A ContentException adds its status code and pre-cache flag to the fatal event, and both
        // feed the severity used for manifest upload; other exceptions use the shorter
        // constructor.
        if (mpe instanceof ContentException) {
            final ContentException contentException = (ContentException) mpe;
            final FatalPlaybackErrorEvent event = new FatalPlaybackErrorEvent(TimeSpan.ZERO, mpe, null, contentException.getStatusCode(),
                                                                        consumptionId, contentException.mIsPreCache);
            mPlaybackSessionResources.getPlaybackEventTransport().postEvent(event);
            postManifestIfNecessary(event);
        } else {
            final FatalPlaybackErrorEvent event = new FatalPlaybackErrorEvent(TimeSpan.ZERO, mpe, null, consumptionId);
            mPlaybackSessionResources.getPlaybackEventTransport().postEvent(event);
            postManifestIfNecessary(event);
        }
        // Every non-canary error ends by triggering teardown with false, after the event has been
        // posted and any manifest upload has been attempted.
        doTrigger(new Triggers.TearDown(false));
    }

    public final void postManifestIfNecessary(final PlaybackErrorEvent event) {
        Preconditions.checkNotNull(event, "event");
        final MediaException exception = event.mPlaybackException;
        // The event is cast to FatalPlaybackErrorEvent to read its pre-cache flag, so callers must
        // pass that subtype.
        int severityLevel = mErrorConfig.getSeverityFor(exception, ((FatalPlaybackErrorEvent) event).mIsPreCache, event.getHttpErrorCode());
        // Upload needs a capturer, the feature enabled and a severity no greater than the
        // threshold; with a threshold of 2, severity 2 uploads and severity 3 returns early.
        if (mManifestCapturer == null || !mIsUploadManifestsWhenBufferAndFatalEnabled || severityLevel > mErrorSeverityLevelToUploadManifest) {
            return;
        }
        DLog.logf("Attempt to post manifest due to exception: %s", exception);
        mManifestCapturer.uploadFromException(exception);
    }
}

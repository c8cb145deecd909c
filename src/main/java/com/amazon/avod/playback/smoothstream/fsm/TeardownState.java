/*
 * Entry action of the teardown state: it releases a session's resources in a fixed order, and what
 * it releases depends on the trigger type. On RESTART it first posts a RestartBeginEvent
 * describing the old and new spec, keeps the data collector and event transport alive, ends the
 * content session only partially, and fires TEARDOWN_COMPLETE so the machine returns to idle for
 * the next Prepare. On TEARDOWN it also shuts down the event transport, notifies the live cache
 * for live streams and counts down the termination latch.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

/**
 * Lifecycle state responsible for gracefully closing down all resources
 * associated with the playback session.
 */
@Deprecated
public class TeardownState extends PlayerLifecycleState {

	public TeardownState(
            final PlayerLifecycleStateMachine stateMachine,
            PlaybackSessionResources mPlaybackSessionResources,
            PlaybackSessionContext mPlaybackSessionContext) {
		
		super(stateMachine, PlayerLifecycleState.Type.TEARDOWN, mPlaybackSessionResources, mPlaybackSessionContext);
	}
	
	@Override
	public void doEnter(final Trigger<Triggers.Type> trigger) {
		// A null trigger throws NullPointerException before anything is released.
		Preconditions.checkNotNull(trigger, "exit() must be called with a valid trigger.");
		
		DLog.logf("Closing playback session.");
		// Measures the whole teardown, which is logged once cleanup finishes.
		final Stopwatch closeWatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
		
		if (trigger.getType() == Triggers.Type.RESTART) {
			final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
			final Triggers.Restart restartTrigger = (Triggers.Restart) trigger;
			// The restart path reads the content session without a null check. While it is already
			// restarting, placeholders ("unknown" and bitrate 0) replace the stream-selection
			// details.
			if (contentSession.isRestarting()) {
				mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new RestartBeginEvent(
						mPlaybackSessionContext.getVideoSpec(),
						restartTrigger.newSpec,
						"unknown",
						"unknown",
						0,
						"unknown",
						restartTrigger.mCause));
			} else {
				final StreamSelections mediaStreamSelection = contentSession.getContext().mStreamSelections;
				final StreamIndex mediaStream = mediaStreamSelection.mPrimaryAudioStreamAndQualityPair.mStreamIndex;
				// A primary audio stream without a language is reported as "unknown".
				final String targetLanguage = MoreObjects.firstNonNull(mediaStream.getLanguage(), "unknown"); 
				mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new RestartBeginEvent(
						mPlaybackSessionContext.getVideoSpec(),
						restartTrigger.newSpec,
						targetLanguage,
						mediaStream.getFourCC(),
						mediaStreamSelection.mPrimaryAudioStreamAndQualityPair.mAudioQualityLevel.getBitrate(),
						mediaStreamSelection.mSelectionParams,
						restartTrigger.mCause));
			}
		}
		
		// The data collector and sonar adapter are shut down only on a real teardown, so they keep
		// running across a restart.
		if (trigger.getType() != Triggers.Type.RESTART) {
			mPlaybackSessionResources.getDataCollector().shutdown();
			if (mPlaybackSessionResources.getSonarEventAdapter() != null) {
				mPlaybackSessionResources.getSonarEventAdapter().terminate();
			}
		}
		
		// Detach from the content event stream
		final SmoothStreamingContentEventAdapter contentEventAdapter = mPlaybackSessionResources.getContentEventAdapter();
		final EventDispatcher contentEventDispatcher = contentEventAdapter.mContentEventDispatcher;
		// Both the adapter and its manifest-retry adapter are unregistered, so neither receives
		// content events after this point.
		if (contentEventDispatcher != null) {
			contentEventDispatcher.unregisterEventBusHandler(contentEventAdapter);
			contentEventAdapter.mContentEventDispatcher.unregisterEventBusHandler(contentEventAdapter.mManifestRetryContentEventAdapter);
		}
		if (mPlaybackSessionContext.getPlaybackEngine() != null){
			// caller gets to decide whether to keep reusable components or not
			boolean shouldRetainReusableComponents = false;
			// Only a TearDown trigger carries the retain flag; a RESTART always closes the engine
			// with false.
			if (trigger instanceof Triggers.TearDown) {
				shouldRetainReusableComponents = ((Triggers.TearDown)trigger).mShouldRetainReusableComponents;
			}

			// The engine is told whether the stream is live; this needs a non-null video spec in
			// the context.
			mPlaybackSessionContext.getPlaybackEngine().close(shouldRetainReusableComponents, mPlaybackSessionContext.getVideoSpec().isLiveStream());
		}
		
		final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
		
		if (contentSession != null) {
			/**
			 * The session is only fully ended when not restarting, as a restart starts the session again.
			 */
			contentSession.end(trigger.getType() != Triggers.Type.RESTART);
		}

		// The DRM session is shut down on every trigger type, including restart.
		mPlaybackSessionResources.getDrmSystem().shutdownDrmSession(
				mPlaybackSessionContext.getDrmScheme(),
				mPlaybackSessionContext.getRendererSchemeType());

		mPlaybackSessionResources.getEventReporter().releaseAll();
		
		PauseToken downloadsPausedToken = mPlaybackSessionContext.getDownloadsPausedToken();
		// Resumes downloads paused for this playback, if any, and lifts the background-download
		// restriction.
		if (downloadsPausedToken != null) {
			mPlaybackSessionResources.getDownloadManager().resume(downloadsPausedToken);
		}
		mPlaybackSessionResources.getDownloadService().restrictBackgroundDownloads(false);

		// If we are really shutting down, we also notify the live cache that playback terminated if applicable
		if (trigger.getType() == Triggers.Type.TEARDOWN) {
		    // The event transport is shut down only for TEARDOWN, because a restarted session
		    // keeps posting events through it.
		    mPlaybackSessionResources.getPlaybackEventTransport().shutdown();
		    
		    if (mPlaybackSessionContext.getVideoSpec().isLiveStream()) {
		        mPlaybackSessionResources.getCacheManager().getLiveCache().notifyPlaybackTerminated();
		    }
		
			// Counted down last, after all cleanup, so anyone waiting on the latch sees a fully
			// closed session.
			mPlaybackSessionContext.getTerminationLatch().countDown();
		}
		
        closeWatch.stop();
        final TimeSpan closeDuration = new TimeSpan(closeWatch);
        DLog.logf("Closed playback session in %s.", closeDuration);
        
        // Teardown is complete and the session is closed. If we were processing a restart,
        // inform our state machine that the process is done so it can reset itself back
        // to IdleState. If we were terminating then we simply stop here.
        if (trigger.getType() == Triggers.Type.RESTART) {
            // Fired synchronously on the executor thread, so the machine is idle before the
            // Prepare that restart queued next is run.
            doTrigger(Triggers.TEARDOWN_COMPLETE_TRIGGER);
		}
	}
}

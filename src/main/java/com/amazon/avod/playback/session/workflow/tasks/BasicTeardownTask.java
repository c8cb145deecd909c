package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Independent task that performs the minimal common clean-up (including listener un-registration, reporter release and content session ending)
 * that is required when playback ends.
 */
public abstract class BasicTeardownTask extends SimpleTask {
    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;
    public final boolean mShouldRetainReusableComponents;
    public final Ticker mTicker;
    @Nullable
    public final MediaException mTerminationCause;

    /**
     * Create a teardown task.
     * @param eventBus Event bus.
     * @param exceptionCallback The exception callback to use.
     * @param playbackSessionResources The playback session resources from which components needed to perform teardown can be obtained.
     * @param playbackSessionContext The playback session context from which components needed to perform teardown can be obtained.
     * @param shouldRetainReusableComponents Whether the underlying video player should retain any reusable components.
     * @param terminationCause The cause behind the playback session's termination.
     */
    public BasicTeardownTask(@Nonnull final EventBus eventBus,
                             @Nonnull final ExceptionCallback exceptionCallback,
                             @Nonnull final PlaybackSessionResources playbackSessionResources,
                             @Nonnull final PlaybackSessionContext playbackSessionContext,
                             final boolean shouldRetainReusableComponents,
                             @Nullable final MediaException terminationCause) {
        super(eventBus, exceptionCallback);

        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        this.mShouldRetainReusableComponents = shouldRetainReusableComponents;
        // The teardown duration logged at the end is measured on this ticker.
        this.mTicker = Preconditions.checkNotNull(Tickers.ANDROID_TICKER, "ticker");
        this.mTerminationCause = terminationCause;
    }

    @Override
    public final void execute() throws MediaException {
        DLog.logf("Closing playback session.");
        // Step order: pre hook, adapter unregistration, engine close, content session end,
        // reporter release, download resume, bandwidth restriction lifted, post hook. A
        // MediaException from either hook skips every later step.
        Stopwatch stopwatch = Stopwatch.createStarted(mTicker);

        executePreContentSessionTerminationTasks();

        // Unregister the content event adapters from the content event dispatcher.
        SmoothStreamingContentEventAdapter contentAdapter = mPlaybackSessionResources.getContentEventAdapter();
        // The dispatcher may be absent; when present, the adapter and its manifest retry adapter
        // are always unregistered together.
        if (null != contentAdapter.mContentEventDispatcher) {
            contentAdapter.mContentEventDispatcher.unregisterEventBusHandler(contentAdapter);
            contentAdapter.mContentEventDispatcher.unregisterEventBusHandler(contentAdapter.mManifestRetryContentEventAdapter);
        }

        VideoPlaybackEngine playbackEngine = mPlaybackSessionContext.getPlaybackEngine();
        // Each component below is null-checked so teardown also runs for a session that was only
        // partly set up.
        if (playbackEngine != null) {
            // Tell the player engine to start tearing itself down.
            VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
            // A missing video spec is treated as not live.
            boolean isLiveStream = videoSpec != null && videoSpec.isLiveStream();
            playbackEngine.close(mShouldRetainReusableComponents, isLiveStream);
        }


        ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        if (contentSession != null) {
            contentSession.end(false);
        }

        mPlaybackSessionResources.getEventReporter().releaseAll();

        PauseToken pauseTokenDownloadResume = mPlaybackSessionContext.getDownloadsPausedToken();
        // Downloads are resumed only when this playback recorded a pause token.
        if (pauseTokenDownloadResume != null) {
            // Resume the downloads that were paused for this playback.
            mPlaybackSessionResources.getDownloadManager().resume(pauseTokenDownloadResume);
        }
        // Revert any restrictions we may have placed on download bandwidth
        mPlaybackSessionResources.getDownloadService().restrictBackgroundDownloads(false);

        executePostContentSessionTerminationTasks();
        stopwatch.stop();
        DLog.logf("Closed playback session in %s.", (new TimeSpan(stopwatch)));
    }

    /**
     * Runs first, before any content adapter is unregistered.
     */
    public abstract void executePreContentSessionTerminationTasks() throws MediaException;

    /**
     * Runs last, after downloads are resumed and the bandwidth restriction is lifted.
     */
    public abstract void executePostContentSessionTerminationTasks() throws MediaException;

}

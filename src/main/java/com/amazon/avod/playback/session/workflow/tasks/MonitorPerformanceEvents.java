package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Monitor performance events published by {@link PlaybackEventTransport}
 * for subscribing clients until playback teardown sequence.
 */
public class MonitorPerformanceEvents extends AsyncResponseBasedTask {

    @Nonnull public final PlaybackSessionResources mPlaybackSessionResources;
    @Nonnull public final PlaybackSessionContext mPlaybackSessionContext;

    /**
     * Creates {@link MonitorPerformanceEvents} task.
     */
    public MonitorPerformanceEvents(@Nonnull final PlaybackSession playbackSession,
                             @Nonnull final EventBus eventBus,
                             @Nonnull final ExceptionCallback exceptionCallback) {
        super(eventBus, exceptionCallback);

        final AVODServiceConfig avodServiceConfig = AVODServiceConfig.SingletonHolder.INSTANCE;
        // Resources and context are taken from the session once, at construction.
        this.mPlaybackSessionResources = playbackSession.getResources();
        this.mPlaybackSessionContext = playbackSession.getContext();
    }

    /**
     * Executes the task; starts monitoring performance events published by {@link PlaybackEventTransport}.
     * @throws MediaException
     */
    @Override
    public void execute() throws MediaException {
        // A missing transport fails the task before anything is registered.
        final PlaybackEventTransport playbackEventTransport =
                Preconditions.checkNotNull(mPlaybackSessionResources.getPlaybackEventTransport(), "playbackEventTransport");
        // Completion is not reported here; the task keeps listening until abort, whose base
        // implementation reports success.
        playbackEventTransport.registerEventBusHandler(this);
    }

    /**
     * Executes the abort task; stops monitoring performance events published by {@link PlaybackEventTransport}.
     */
    @Override
    public void executeAbort() {
        // Must unregister from the same transport it registered on in execute.
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    }

    /**
     * Notified on {@link PlaybackEventTransport} publishes {@link PlaybackPerformanceEvent} events.
     */
    @Subscribe
    public void onPlaybackPerformanceEvent(final PlaybackPerformanceEvent event) {
        final ContentSession session = mPlaybackSessionContext.getContentSession();
        // A performance event arriving without a content session throws IllegalStateException.
        Preconditions.checkState(session != null);

        // Only streaming sessions take the performance report.
        if (session.getContext() == null || session.getContext().getEffectiveSessionType() != ContentSessionType.STREAMING) {
            return;
        }

        // Set the latest playback performance report to the content session.
        session.setPlaybackPerformanceReport(event.mPerformanceReport);
   }
}

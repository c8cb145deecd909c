/*
 * Assembles the Aloysius reporters used for one Sye playback session. On each create call, the
 * nested Factory builds a fresh reporter of each kind on the shared event queue and collects most
 * of them into the list handed to PlaybackMediaEventReporters. It registers the Sye playback
 * reporter with a periodic scheduler and returns the bundle. The config, queue, dispatcher,
 * producers, bootstrap loader, context and device reporter are held by the factory and reused by
 * every create call. All other reporters are new for each session.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Provider;

public class SyeAloysiusReporters extends PlaybackMediaEventReporters {

    /**
     * Forwards every argument unchanged to PlaybackMediaEventReporters, so this type adds no
     * behavior of its own.
     */
    public SyeAloysiusReporters(@Nonnull final AloysiusConfig aloysiusConfig,
                                @Nonnull final List<MediaEventReporter> mediaEventReporters,
                                @Nonnull final Set<MediaEventProducer> mediaEventProducers,
                                @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                                @Nonnull final PeriodicMediaEventScheduler periodicMediaEventScheduler,
                                @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                                @Nonnull final AloysiusInterfaceReporter aloysiusInterfaceReporter,
                                @Nonnull final AloysiusTimedTextReporter aloysiusTimedTextReporter,
                                @Nonnull final AloysiusPlaybackReporter aloysiusPlaybackReporter,
                                @Nonnull final AloysiusDiagnosticsReporter aloysiusDiagnosticsReporter,
                                @Nonnull final AloysiusInteractionReporter aloysiusInteractionReporter,
                                @Nonnull final AloysiusAdIdentifierReporter aloysiusAdIdentifierReporter,
                                @Nonnull final AloysiusFailoverReporter aloysiusFailoverReporter,
                                @Nonnull final AloysiusDeviceReporter aloysiusDeviceReporter,
                                @Nonnull final AloysiusPlayerHeuristicReporter aloysiusPlayerHeuristicReporter,
                                @Nonnull final AloysiusContentReporter aloysiusContentReporter,
                                @Nonnull final AloysiusStallEventReporter aloysiusStallEventReporter) {
        super(aloysiusConfig, mediaEventReporters, mediaEventProducers, mediaEventDispatcher,
                periodicMediaEventScheduler, aloysiusBootstrapLoader, aloysiusInterfaceReporter,
                aloysiusTimedTextReporter, aloysiusPlaybackReporter, aloysiusDiagnosticsReporter,
                aloysiusInteractionReporter, aloysiusAdIdentifierReporter, aloysiusFailoverReporter,
                aloysiusDeviceReporter, aloysiusPlayerHeuristicReporter, aloysiusContentReporter,
                aloysiusStallEventReporter);
    }

    /**
     * Builds per-session reporter bundles from dependencies supplied once when the factory is
     * constructed.
     */
    public static class Factory extends PlaybackMediaEventReporters.Factory {

        public Factory(@Nonnull final MediaEventQueue eventQueue,
                       @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                       @Nonnull final Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider,
                       @Nonnull final Set<MediaEventProducer> mediaEventProducers,
                       @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                       @Nonnull final Context context,
                       @Nonnull final AloysiusDeviceReporter aloysiusDeviceReporter) {
            super(eventQueue, mediaEventDispatcher, periodicSchedulerProvider, mediaEventProducers, aloysiusBootstrapLoader, context, aloysiusDeviceReporter);
        }

        /**
         * Called per playback session. eventTransport reaches only the playback, diagnostics,
         * audio track and error reporters, and playbackSessionId reaches only the playback
         * reporter. The result is a plain PlaybackMediaEventReporters, not a SyeAloysiusReporters.
         */
        public PlaybackMediaEventReporters create(@Nonnull final PlaybackEventTransport eventTransport,
                                                  @Nonnull final String playbackSessionId) {

            // The LinkedList keeps insertion order, which is the order in which the reporters are
            // passed on to PlaybackMediaEventReporters.
            final List<MediaEventReporter> mediaEventReporters =  new LinkedList<>();
            final AloysiusInterfaceReporterImpl aloysiusInterfaceReporter = new AloysiusInterfaceReporterImpl(mEventQueue, true);
            final AloysiusDisplayReporter aloysiusDisplayReporter = new AloysiusDisplayReporter(mEventQueue, mContext);
            final AloysiusTimedTextReporter aloysiusTimedTextReporter = new AloysiusTimedTextReporter(mEventQueue);
            // Sye-specific playback reporter: it is added to the reporter list and is also
            // registered below as a periodic producer.
            final SyeAloysiusPlaybackReporter aloysiusPlaybackReporter = new SyeAloysiusPlaybackReporter(mEventQueue, eventTransport, playbackSessionId);
            // The cast gives the null argument the AloysiusPlaybackStateTracker type, so no state
            // tracker is passed.
            final AloysiusInteractionReporter aloysiusInteractionReporter = new AloysiusInteractionReporter(mEventQueue, (AloysiusPlaybackStateTracker) null);
            final AloysiusDiagnosticsReporter aloysiusDiagnosticsReporter = new AloysiusDiagnosticsReporter(mEventQueue, null, eventTransport);
            final AloysiusAudioTrackReporter aloysiusAudioTrackReporter = new AloysiusAudioTrackReporter(mEventQueue, eventTransport);
            // The Sye error reporter, whose EventBus handlers turn Sye error, exit, fallback and
            // UDP-block events into error events on the same queue.
            final SyeAloysiusErrorEventReporter aloysiusErrorEventReporter = new SyeAloysiusErrorEventReporter(mEventQueue, eventTransport);
            final AloysiusAdIdentifierReporterImpl aloysiusAdIdentifierReporter = new AloysiusAdIdentifierReporterImpl(mEventQueue);
            final AloysiusFailoverReporter aloysiusFailoverReporter = new AloysiusFailoverReporter(mEventQueue, null);
            final AloysiusPlayerHeuristicReporter aloysiusPlayerHeuristicReporter = new AloysiusPlayerHeuristicReporter(mEventQueue);
            final AloysiusContentReporter aloysiusContentReporter = new AloysiusContentReporter(mEventQueue);
            final AloysiusStallEventReporter aloysiusStallEventReporter = new AloysiusStallEventReporter(mEventQueue);

            // Eleven reporters go into the list. The interaction and stall reporters are not added
            // here and reach the bundle only through their own constructor arguments. The display
            // and audio track reporters appear only in this list.
            mediaEventReporters.add(aloysiusDisplayReporter);
            mediaEventReporters.add(aloysiusInterfaceReporter);
            mediaEventReporters.add(aloysiusTimedTextReporter);
            mediaEventReporters.add(aloysiusPlaybackReporter);
            mediaEventReporters.add(aloysiusDiagnosticsReporter);
            mediaEventReporters.add(aloysiusAudioTrackReporter);
            mediaEventReporters.add(aloysiusErrorEventReporter);
            mediaEventReporters.add(aloysiusAdIdentifierReporter);
            mediaEventReporters.add(aloysiusFailoverReporter);
            mediaEventReporters.add(aloysiusPlayerHeuristicReporter);
            mediaEventReporters.add(aloysiusContentReporter);

            // The scheduler is fetched from the provider on each create call, and only the
            // playback reporter is registered with it as a periodic producer.
            final PeriodicMediaEventScheduler periodicMediaEventScheduler = mPeriodicSchedulerProvider.get();
            periodicMediaEventScheduler.addMediaEventProducer(aloysiusPlaybackReporter);

            // The session-independent members come from the factory's fields: config, shared
            // producers, dispatcher, bootstrap loader and device reporter. As a result, every
            // bundle from this factory shares the same device reporter instance.
            return new PlaybackMediaEventReporters(mAloysiusConfig, mediaEventReporters,
                mProducers, mMediaEventDispatcher, periodicMediaEventScheduler,
                mAloysiusBootstrapLoader, aloysiusInterfaceReporter, aloysiusTimedTextReporter,
                aloysiusPlaybackReporter, aloysiusDiagnosticsReporter, aloysiusInteractionReporter,
                    aloysiusAdIdentifierReporter, aloysiusFailoverReporter,
                    mAloysiusDeviceReporter, aloysiusPlayerHeuristicReporter, aloysiusContentReporter,
                    aloysiusStallEventReporter);
        }
    }
}

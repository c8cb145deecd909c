package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.util.BetaConfigProvider;
import com.amazon.avod.util.NoOpBetaConfig;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * A container for event reporter implementations associated with a singular {@link VideoPlayer}.
 */
public class PlaybackMediaEventReporters {
    private final PeriodicMediaEventScheduler mPeriodicMediaEventScheduler;
    private final List<MediaEventReporter> mEventReporters;
    private final AloysiusInterfaceReporter mAloysiusInterfaceReporter;
    private final AloysiusTimedTextReporter mAloysiusTimedTextReporter;
    private final AloysiusPlaybackReporter mPlaybackReporter;
    private final AloysiusDiagnosticsReporter mDiagnosticsReporter;
    private final AloysiusInteractionReporter mAloysiusInteractionReporter;
    private final MediaEventDispatcher mMediaEventDispatcher;
    private final AloysiusAdIdentifierReporter mAloysiusAdIdentifierReporter;
    private final AloysiusFailoverReporter mAloysiusFailoverReporter;
    private final AloysiusPlayerHeuristicReporter mAloysiusPlayerHeuristicReporter;
    private final AloysiusDeviceReporter mAloysiusDeviceReporter;
    private final MobileWeblab mAloysiusRefactorWeblab;
    private final AloysiusContentReporter mAloysiusContentReporter;
    private final AloysiusStallEventReporter mAloysiusStallEventReporter;
    private final AloysiusBootstrapLoader mAloysiusBootstrapLoader;
    private final AloysiusAcquisitionReporter mAloysiusAcquisitionReporter;
    private final AloysiusErrorEventReporter mAloysiusErrorEventReporter;
    private final AloysiusConfig mAloysiusConfig;
    private final PlaybackReportersConfig mPlaybackReportersConfig;

    private boolean mIsAloysiusEnabled;

    /**
     * Constructs a bucket of reporters set up in a sensible manner.
     *
     * @param aloysiusConfig config that specifies whether reporting is enabled.
     * @param eventReporters A collection of {@link MediaEventReporter}s to be managed.
     * @param mediaEventProducers {@link MediaEventProducer}s associated with these reporters.
     * @param mediaEventDispatcher A dispatcher used for queueing events emitted by the reporters.
     * @param periodicMediaEventScheduler A scheduler for reporter events.
     * @param aloysiusBootstrapLoader A bootstrap loader for Aloysius.
     * @param aloysiusInterfaceReporter MediaEvent reporter tracking rendering events.
     * @param aloysiusTimedTextReporter MediaEvent reporter tracking timed-text events.
     * @param playbackReporter MediaEvent reporter tracking playback events.
     * @param diagnosticsReporter MediaEvent reporter tracking diagnostic events.
     * @param aloysiusInteractionReporter MediaEvent reporter tracking interaction events.
     * @param aloysiusAdIdentifierReporter MediaEvent reporter responsible for reporting ad identifier
     * @param deviceReporter MediaEvent reporter to send device specific aloysius events.
     * @param aloysiusContentReporter MediaEvent reporter responsible for content events.
     */
    public PlaybackMediaEventReporters(final AloysiusConfig aloysiusConfig,
                                       final List<MediaEventReporter> eventReporters,
                                       final Set<MediaEventProducer> mediaEventProducers,
                                       final MediaEventDispatcher mediaEventDispatcher,
                                       final PeriodicMediaEventScheduler periodicMediaEventScheduler,
                                       final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                                       final AloysiusInterfaceReporter aloysiusInterfaceReporter,
                                       final AloysiusTimedTextReporter aloysiusTimedTextReporter,
                                       final AloysiusPlaybackReporter playbackReporter,
                                       final AloysiusDiagnosticsReporter diagnosticsReporter,
                                       final AloysiusInteractionReporter aloysiusInteractionReporter,
                                       final AloysiusAdIdentifierReporter aloysiusAdIdentifierReporter,
                                       final AloysiusFailoverReporter aloysiusFailoverReporter,
                                       final AloysiusDeviceReporter deviceReporter,
                                       final AloysiusPlayerHeuristicReporter playerHeuristicReporter,
                                       final AloysiusContentReporter aloysiusContentReporter,
                                       final AloysiusStallEventReporter stallEventReporters) {
        // This constructor passes null for the acquisition and error reporters. Holders built this
        // way skip acquisition setup in initialize(), and getAloysiusErrorEventReporter() returns
        // null. The refactor weblab is looked up by key in PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.
        this(aloysiusConfig, PlaybackReportersConfig.getInstance(), eventReporters, mediaEventProducers, mediaEventDispatcher,
                periodicMediaEventScheduler, aloysiusBootstrapLoader, aloysiusInterfaceReporter,
                aloysiusTimedTextReporter, playbackReporter, diagnosticsReporter,
                aloysiusInteractionReporter, aloysiusAdIdentifierReporter, aloysiusFailoverReporter,
                deviceReporter, playerHeuristicReporter,
                PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AV_ANDROID_ALOYSIUS_287513"),
                aloysiusContentReporter, null, stallEventReporters, null);
    }

    /**
     * Constructs a bucket of reporters set up in a sensible manner.
     *
     * @param aloysiusConfig config that specifies whether reporting is enabled.
     * @param eventReporters A collection of {@link MediaEventReporter}s to be managed.
     * @param mediaEventProducers {@link MediaEventProducer}s associated with these reporters.
     * @param mediaEventDispatcher A dispatcher used for queueing events emitted by the reporters.
     * @param periodicMediaEventScheduler A scheduler for reporter events.
     * @param aloysiusBootstrapLoader A bootstrap loader for Aloysius.
     * @param aloysiusInterfaceReporter MediaEvent reporter tracking rendering events.
     * @param aloysiusTimedTextReporter MediaEvent reporter tracking timed-text events.
     * @param playbackReporter MediaEvent reporter tracking playback events.
     * @param diagnosticsReporter MediaEvent reporter tracking diagnostic events.
     * @param aloysiusInteractionReporter MediaEvent reporter tracking interaction events.
     * @param aloysiusAdIdentifierReporter MediaEvent reporter responsible for reporting ad identifiers.
     * @param deviceReporter MediaEvent reporter to send device specific aloysius events.
     * @param aloysiusAcquisitionReporter MediaEvent reporter responsible for acquisition events.
     * @param aloysiusErrorEventReporter MediaEvent reporter responsible for error events.
     */
    public PlaybackMediaEventReporters(final AloysiusConfig aloysiusConfig,
                                       final List<MediaEventReporter> eventReporters,
                                       final Set<MediaEventProducer> mediaEventProducers,
                                       final MediaEventDispatcher mediaEventDispatcher,
                                       final PeriodicMediaEventScheduler periodicMediaEventScheduler,
                                       final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                                       final AloysiusInterfaceReporter aloysiusInterfaceReporter,
                                       final AloysiusTimedTextReporter aloysiusTimedTextReporter,
                                       final AloysiusPlaybackReporter playbackReporter,
                                       final AloysiusDiagnosticsReporter diagnosticsReporter,
                                       final AloysiusInteractionReporter aloysiusInteractionReporter,
                                       final AloysiusAdIdentifierReporter aloysiusAdIdentifierReporter,
                                       final AloysiusFailoverReporter aloysiusFailoverReporter,
                                       final AloysiusDeviceReporter deviceReporter,
                                       final AloysiusPlayerHeuristicReporter playerHeuristicReporter,
                                       final AloysiusContentReporter aloysiusContentReporter,
                                       final AloysiusAcquisitionReporter aloysiusAcquisitionReporter,
                                       final AloysiusStallEventReporter stallEventReporters,
                                       final AloysiusErrorEventReporter aloysiusErrorEventReporter) {
        // This is the same as the constructor above, but it forwards the acquisition and error
        // reporters. Neither of them is null-checked.
        this(aloysiusConfig, PlaybackReportersConfig.getInstance(), eventReporters, mediaEventProducers, mediaEventDispatcher,
                periodicMediaEventScheduler, aloysiusBootstrapLoader, aloysiusInterfaceReporter,
                aloysiusTimedTextReporter, playbackReporter, diagnosticsReporter,
                aloysiusInteractionReporter, aloysiusAdIdentifierReporter, aloysiusFailoverReporter,
                deviceReporter, playerHeuristicReporter,
                PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AV_ANDROID_ALOYSIUS_287513"),
                aloysiusContentReporter, aloysiusAcquisitionReporter, stallEventReporters, aloysiusErrorEventReporter);
    }

    /**
     * This is the full constructor. Every dependency except the acquisition and error reporters
     * must be non-null, or construction fails with a NullPointerException. The refactor weblab is
     * also required, because initialize() queries its treatment.
     */
    public PlaybackMediaEventReporters(final AloysiusConfig aloysiusConfig,
                                       final PlaybackReportersConfig playbackReportersConfig,
                                       final List<MediaEventReporter> eventReporters,
                                       final Set<MediaEventProducer> mediaEventProducers,
                                       final MediaEventDispatcher mediaEventDispatcher,
                                       final PeriodicMediaEventScheduler periodicMediaEventScheduler,
                                       final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                                       final AloysiusInterfaceReporter aloysiusInterfaceReporter,
                                       final AloysiusTimedTextReporter aloysiusTimedTextReporter,
                                       final AloysiusPlaybackReporter playbackReporter,
                                       final AloysiusDiagnosticsReporter diagnosticsReporter,
                                       final AloysiusInteractionReporter aloysiusInteractionReporter,
                                       final AloysiusAdIdentifierReporter aloysiusAdIdentifierReporter,
                                       final AloysiusFailoverReporter aloysiusFailoverReporter,
                                       final AloysiusDeviceReporter deviceReporter,
                                       final AloysiusPlayerHeuristicReporter playerHeuristicReporter,
                                       final MobileWeblab aloysiusRefactorWeblab,
                                       final AloysiusContentReporter aloysiusContentReporter,
                                       final AloysiusAcquisitionReporter aloysiusAcquisitionReporter,
                                       final AloysiusStallEventReporter stallEventReporters,
                                       final AloysiusErrorEventReporter aloysiusErrorEventReporter) {
        Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mAloysiusConfig = aloysiusConfig;

        // Re-evaluated in initialize() once the lifecycle observer state is known.
        mIsAloysiusEnabled = isAloysiusEnabled(mAloysiusConfig, false);

        Preconditions.checkNotNull(playbackReportersConfig, "playbackReportersConfig");
        mPlaybackReportersConfig = playbackReportersConfig;

        Preconditions.checkNotNull(eventReporters, "eventReporters");
        mEventReporters = eventReporters;

        Preconditions.checkNotNull(mediaEventDispatcher, "mediaEventDispatcher");
        mMediaEventDispatcher = mediaEventDispatcher;

        Preconditions.checkNotNull(periodicMediaEventScheduler, "periodicMediaEventScheduler");
        mPeriodicMediaEventScheduler = periodicMediaEventScheduler;

        Preconditions.checkNotNull(aloysiusBootstrapLoader, "aloysiusBootstrapLoader");
        mAloysiusBootstrapLoader = aloysiusBootstrapLoader;

        Preconditions.checkNotNull(aloysiusInterfaceReporter, "aloysiusInterfaceReporter");
        mAloysiusInterfaceReporter = aloysiusInterfaceReporter;

        Preconditions.checkNotNull(aloysiusTimedTextReporter, "aloysiusTimedTextReporter");
        mAloysiusTimedTextReporter = aloysiusTimedTextReporter;

        Preconditions.checkNotNull(playbackReporter, "playbackReporter");
        mPlaybackReporter = playbackReporter;

        Preconditions.checkNotNull(diagnosticsReporter, "diagnosticsReporter");
        mDiagnosticsReporter = diagnosticsReporter;

        Preconditions.checkNotNull(aloysiusInteractionReporter, "aloysiusInteractionReporter");
        mAloysiusInteractionReporter = aloysiusInteractionReporter;

        // The producer set must be non-null, but it is not stored on this holder.
        Preconditions.checkNotNull(mediaEventProducers, "mediaEventProducers");

        Preconditions.checkNotNull(aloysiusAdIdentifierReporter, "aloysiusAdIdentifierReporter");
        mAloysiusAdIdentifierReporter = aloysiusAdIdentifierReporter;

        Preconditions.checkNotNull(aloysiusFailoverReporter, "aloysiusFailoverReporter");
        mAloysiusFailoverReporter = aloysiusFailoverReporter;

        Preconditions.checkNotNull(playerHeuristicReporter, "heuristicReporter");
        mAloysiusPlayerHeuristicReporter = playerHeuristicReporter;

        Preconditions.checkNotNull(deviceReporter, "aloysiusDeviceReporter");
        mAloysiusDeviceReporter = deviceReporter;

        Preconditions.checkNotNull(aloysiusRefactorWeblab, "aloysiusRefactorWeblab");
        mAloysiusRefactorWeblab = aloysiusRefactorWeblab;

        Preconditions.checkNotNull(aloysiusContentReporter, "aloysiusContentReporter");
        mAloysiusContentReporter = aloysiusContentReporter;

        // The acquisition reporter may be null. initialize() checks it before use.
        mAloysiusAcquisitionReporter = aloysiusAcquisitionReporter;

        Preconditions.checkNotNull(stallEventReporters, "aloysiusStallEventReporter");
        mAloysiusStallEventReporter = stallEventReporters;

        // The error event reporter may be null, and getAloysiusErrorEventReporter() returns it
        // as-is.
        mAloysiusErrorEventReporter = aloysiusErrorEventReporter;
    }

    /**
     * Gets the {@link AloysiusAdIdentifierReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusAdIdentifierReporter}
     */
    public AloysiusAdIdentifierReporter getAloysiusAdIdentifierReporter() {
        // The holder's constructor rejects null here, so this is never null.
        return mAloysiusAdIdentifierReporter;
    }

    /**
     * Gets the {@link AloysiusDeviceReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusDeviceReporter}
     */
    public AloysiusDeviceReporter getAloysiusDeviceReporter() { return mAloysiusDeviceReporter; }

    /**
     * Gets the {@link AloysiusErrorEventReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusErrorEventReporter}
     */
    public AloysiusErrorEventReporter getAloysiusErrorEventReporter() { return mAloysiusErrorEventReporter; }

    /**
     * Gets the {@link AloysiusFailoverReporter} held by this {@link PlaybackMediaEventReporters}.
     * @return the {@link AloysiusFailoverReporter}
     */
    @Nonnull
    public AloysiusFailoverReporter getAloysiusFailoverReporter() {
        return mAloysiusFailoverReporter;
    }

    /**
     * Gets the {@link AloysiusInteractionReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusInteractionReporter}
     */
    @Nonnull
    public AloysiusInteractionReporter getAloysiusInteractionReporter() {
        return mAloysiusInteractionReporter;
    }

    /**
     * Gets the {@link AloysiusInterfaceReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusInterfaceReporter}
     */
    @Nonnull
    public AloysiusInterfaceReporter getAloysiusInterfaceReporter() {
        return mAloysiusInterfaceReporter;
    }

    /**
     * Gets the {@link AloysiusPlayerHeuristicReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusPlayerHeuristicReporter}
     */
    @Nonnull
    public AloysiusPlayerHeuristicReporter getAloysiusPlayerHeuristicReporter() {
        return mAloysiusPlayerHeuristicReporter;
    }

    /**
     * Gets the {@link AloysiusStallEventReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusStallEventReporter}
     */
    @Nonnull
    public AloysiusStallEventReporter getAloysiusStallEventReporter() {
        return mAloysiusStallEventReporter;
    }

    /**
     * Gets the {@link AloysiusTimedTextReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusTimedTextReporter}
     */
    @Nonnull
    public AloysiusTimedTextReporter getAloysiusTimedTextReporter() {
        return mAloysiusTimedTextReporter;
    }

    /**
     * Gets the {@link AloysiusContentReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusContentReporter}
     */
    @Nonnull
    public AloysiusContentReporter getContentReporter() {
        return mAloysiusContentReporter;
    }

    /**
     * Gets the {@link AloysiusDiagnosticsReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusDiagnosticsReporter}
     */
    @Nonnull
    public AloysiusDiagnosticsReporter getDiagnosticsReporter() {
        return mDiagnosticsReporter;
    }

    /**
     * Gets the {@link AloysiusPlaybackReporter} held by this {@link PlaybackMediaEventReporters}.
     *
     * @return the {@link AloysiusPlaybackReporter}
     */
    @Nonnull
    public AloysiusPlaybackReporter getPlaybackReporter() {
        return mPlaybackReporter;
    }

    /**
     * Initializes reporters, loading the bootstrap and starting cyclic event reporting.
     *
     * @param hasLifecycleObserver denotes whether lifecycle observer registration has succeeded
     */
    public void initialize(@Nonnull final VideoPlayer videoPlayer,
                           @Nonnull final PlaybackExperienceController playbackExperienceController,
                           boolean hasLifecycleObserver) {

        // This overwrites the value the constructor computed with a false observer flag.
        // terminate() reads this same field, so it acts on the decision made by the latest
        // initialize() call.
        mIsAloysiusEnabled = isAloysiusEnabled(mAloysiusConfig, hasLifecycleObserver);

        // The playback reporter is always prepared with the player and controller, even when
        // reporting is disabled. This keeps its playback state current, independent of the enabled
        // check below.
        if (mPlaybackReporter != null){
            mPlaybackReporter.initializeVideoPlayback(videoPlayer, playbackExperienceController, hasLifecycleObserver);
        }

        // The acquisition reporter is null when the holder was built through the constructor
        // without an acquisition reporter, so it is skipped then. Like the playback reporter, it
        // is prepared whether or not reporting is enabled.
        if (mAloysiusAcquisitionReporter != null) {
            mAloysiusAcquisitionReporter.initializeVideoPlayback(playbackExperienceController);
        }

        // Nothing below runs when reporting is disabled: no bootstrap task is scheduled, the
        // heartbeat stays unscheduled, and no reporter in mEventReporters is initialized.
        if (mIsAloysiusEnabled) {
            // Under treatment T1 the bootstrap loader is not scheduled. The heartbeat is resumed
            // and the reporters are initialized just as on the other branch.
            if (shouldReturnT1ForAloysiusRefactorWeblab()) {
                setCyclicReportingPaused(false);
                // Reporters are initialized in list order, which is the order the factory added
                // them.
                for (final MediaEventReporter reporter : mEventReporters) {
                    reporter.initialize();
                }
            } else {
                // On this branch the bootstrap task is scheduled before the heartbeat is resumed
                // and before any reporter is initialized.
                mAloysiusBootstrapLoader.scheduleTask(0, false);
                setCyclicReportingPaused(false);
                for (final MediaEventReporter reporter : mEventReporters) {
                    reporter.initialize();
                }
            }
        }
    }

    /**
     * Terminates the "cyclic" collection and reporting of events, including those from MediaEventReporters,
     * MediaEventProducers, and the MediaEventDispatcher.
     */
    public void terminate() {
        // This is a no-op when the last enable decision was false, so a holder that never started
        // reporting does not touch the scheduler, the reporters or the dispatcher.
        if (mIsAloysiusEnabled) {
            // Heartbeats are paused before the reporters are terminated, so the scheduler stops
            // polling its producers before they are torn down.
            setCyclicReportingPaused(true);
            for (final MediaEventReporter reporter : mEventReporters) {
                reporter.terminate();
            }
            // The dispatcher is shut down on its own executor.
            final MediaEventDispatcher mediaEventDispatcher = mMediaEventDispatcher;
            // The shutdown is only queued, so terminate() returns before the dispatcher has
            // finished shutting down.
            mediaEventDispatcher.mExecutor.execute(mediaEventDispatcher::shutdown);
        }
    }

    /**
     * This returns true only when the refactor weblab's current treatment equals T1. It relies on
     * getCurrentTreatment() returning a non-null treatment.
     */
    private boolean shouldReturnT1ForAloysiusRefactorWeblab() {
        if (mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)) {
            return true;
        }

        // On the non-T1 path, a missing singleton in either holder surfaces here as a
        // NullPointerException rather than later.
        Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
        Objects.requireNonNull(NoOpBetaConfig.SingletonHolder.INSTANCE);
        return false;
    }

    private boolean isAloysiusEnabled(final AloysiusConfig aloysiusConfig, boolean hasLifecycleObserver) {
        // Reporting is on only when the config enables it, and a live-content-only config also
        // needs a registered lifecycle observer. For example, with mLiveContentOnly true and no
        // observer the result is false. With mLiveContentOnly false it depends only on
        // isAloysiusEnabled().
        return (!aloysiusConfig.mLiveContentOnly.getValue() || hasLifecycleObserver) && aloysiusConfig.isAloysiusEnabled();
    }

    /**
     * Sets whether or not cyclic reporting of events is paused.
     * @param paused Provide true if cyclic reporting should be paused, false otherwise.
     */
    public void setCyclicReportingPaused(final boolean paused) {
        // Both branches change mDesiredInterval and call updateScheduledStatus() while holding the
        // scheduler's mutex, so the desired interval and the scheduled state change together.
        if (paused) {
            // An interval of -1 stops the periodic schedule.
            synchronized (mPeriodicMediaEventScheduler.mMutex) {
                mPeriodicMediaEventScheduler.mDesiredInterval = -1L;
                mPeriodicMediaEventScheduler.updateScheduledStatus();
            }
        } else {
            // The interval is read from config each time reporting resumes. With the default of 10
            // seconds this is 10000 ms.
            final long intervalMillis = mPlaybackReportersConfig.getHeartBeatInterval().getTotalMilliseconds();
            synchronized (mPeriodicMediaEventScheduler.mMutex) {
                mPeriodicMediaEventScheduler.mDesiredInterval = intervalMillis;
                mPeriodicMediaEventScheduler.updateScheduledStatus();
            }
        }
    }

    /**
     * Holds config values for the playback reporters.
     */
    public static class PlaybackReportersConfig extends MediaConfigBase {
        /**
         * The value is read under key "playback.aloysius.heartbeat.interval" in seconds and
         * defaults to 10 seconds when unset.
         */
        private final TimeConfigurationValue mHeartBeatInterval =
                newTimeConfigurationValue(
                        "playback.aloysius.heartbeat.interval",
                        TimeSpan.fromSeconds(10.0),
                        TimeUnit.SECONDS);

        /**
         * The shared instance is created when InstanceHolder is first loaded. JVM class
         * initialization makes that creation lazy and happens only once.
         */
        public static PlaybackReportersConfig getInstance() {
            return InstanceHolder.mConfig;
        }

        public TimeSpan getHeartBeatInterval() {
            return mHeartBeatInterval.getValue();
        }

        /**
         * The constructor is private, so getInstance() is the only source of instances.
         */
        private PlaybackReportersConfig() {

        }

        public static class InstanceHolder {
            private static final PlaybackReportersConfig mConfig = new PlaybackReportersConfig();

            private InstanceHolder() {}
        }
    }

    /**
     * Factory class which can be used to create new instances.
     */
    public static class Factory {
        @Nonnull public final AloysiusConfig mAloysiusConfig;
        @Nonnull public final MediaEventQueue mEventQueue;
        @Nonnull public final MediaEventDispatcher mMediaEventDispatcher;
        @Nonnull public final Provider<PeriodicMediaEventScheduler> mPeriodicSchedulerProvider;
        @Nonnull public final Set<MediaEventProducer> mProducers;
        @Nonnull public final AloysiusBootstrapLoader mAloysiusBootstrapLoader;
        @Nonnull public final Context mContext;
        @Nonnull public final AloysiusDeviceReporter mAloysiusDeviceReporter;
        @Nonnull public final AloysiusPlaybackStateTracker mAloysiusPlaybackStateTracker;

        /**
         * Constructs a factory for creating a collection of Aloysius reporters.
         */
        public Factory(@Nonnull final MediaEventQueue eventQueue,
                       @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                       @Nonnull final Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider,
                       @Nonnull final Set<MediaEventProducer> producers,
                       @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                       @Nonnull final Context context,
                       @Nonnull final AloysiusDeviceReporter aloysiusDeviceReporter) {
            // This uses the shared AloysiusConfig and AloysiusPlaybackStateTracker instances. The
            // full constructor takes the tracker before the device reporter, which is the reverse
            // of this constructor's parameter order.
            this(AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG,
                    eventQueue,
                    mediaEventDispatcher,
                    periodicSchedulerProvider,
                    producers,
                    aloysiusBootstrapLoader,
                    context,
                    AloysiusPlaybackStateTracker.getInstance(),
                    aloysiusDeviceReporter);
        }

        /**
         * Every dependency is null-checked, so a missing one fails here instead of during
         * create().
         */
        public Factory(@Nonnull final AloysiusConfig aloysiusConfig,
                       @Nonnull final MediaEventQueue eventQueue,
                       @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                       @Nonnull final Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider,
                       @Nonnull final Set<MediaEventProducer> producers,
                       @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                       @Nonnull final Context context,
                       @Nonnull final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker,
                       @Nonnull final AloysiusDeviceReporter aloysiusDeviceReporter) {
            mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
            mEventQueue = Preconditions.checkNotNull(eventQueue, "eventQueue");
            mMediaEventDispatcher = Preconditions.checkNotNull(mediaEventDispatcher, "mediaEventDispatcher");
            mPeriodicSchedulerProvider = Preconditions.checkNotNull(periodicSchedulerProvider, "periodicSchedulerProvider");
            mProducers = Preconditions.checkNotNull(producers, "producers");
            mAloysiusBootstrapLoader = Preconditions.checkNotNull(aloysiusBootstrapLoader, "aloysiusBootstrapLoader");
            mContext = Preconditions.checkNotNull(context, "context");
            mAloysiusPlaybackStateTracker = Preconditions.checkNotNull(aloysiusPlaybackStateTracker, "aloysiusBootstrapLoader");
            mAloysiusDeviceReporter = Preconditions.checkNotNull(aloysiusDeviceReporter, "aloysiusDeviceReporter");
        }

        /**
         * Creates and returns a new instance of {@code PlaybackMediaEventReporters} for a single playback session. If
         * the audio track or display reporters cannot be registered, the corresponding reporters will not initiate.
         *
         * @param eventBus The event bus through which content management events are received.
         * @param playbackEventTransport A way to send playback events out of queue.
         * @param adEventTransport A way to send ad events out of queue.
         * @param consumptionIdProvider an object responsible for creation and expiry of consumption Ids
         * @return A new {@link PlaybackMediaEventReporters} object.
         */
        @Nonnull
        public PlaybackMediaEventReporters create(@Nonnull final ContentManagementEventBus eventBus,
                                                  @CheckForNull final PlaybackEventTransport playbackEventTransport,
                                                  @CheckForNull final AdEventTransport adEventTransport,
                                                  @CheckForNull final ConsumptionIdProvider consumptionIdProvider) {
            // This defaults hasLifecycleObserver to true, so the interface reporter is built as if
            // an observer were registered.
            return this.create(eventBus, playbackEventTransport, adEventTransport, consumptionIdProvider, true);
        }

        /**
         * Creates and returns a new instance of {@code PlaybackMediaEventReporters} for a single playback session. If
         * the audio track or display reporters cannot be registered, the corresponding reporters will not initiate.
         *
         * @param eventBus The event bus through which content management events are received.
         * @param playbackEventTransport A way to send playback events out of queue.
         * @param adEventTransport A way to send ad events out of queue.
         * @param consumptionIdProvider an object responsible for creation and expiry of consumption Ids
         * @return A new {@link PlaybackMediaEventReporters} object.
         */
        @Nonnull
        public PlaybackMediaEventReporters create(@Nonnull final ContentManagementEventBus eventBus,
                                                  @CheckForNull final PlaybackEventTransport playbackEventTransport,
                                                  @CheckForNull final AdEventTransport adEventTransport,
                                                  @CheckForNull final ConsumptionIdProvider consumptionIdProvider,
                                                  boolean hasLifecycleObserver) {
            // The order in which reporters are added is the order in which initialize() and
            // terminate() visit them.
            final List<MediaEventReporter> reporters = new LinkedList<>();

            // The acquisition reporter goes first, so it is the first one initialized and
            // terminated.
            final AloysiusAcquisitionReporter acquisitionReporter =
                    new AloysiusAcquisitionReporter(Preconditions.checkNotNull(mEventQueue, "eventQueue"),
                    eventBus,
                    adEventTransport,
                    consumptionIdProvider);
            reporters.add(acquisitionReporter);

            // Each holder gets its own scheduler from the provider, so pausing one session's
            // heartbeat does not change another session's interval.
            final PeriodicMediaEventScheduler periodicMediaEventScheduler = mPeriodicSchedulerProvider.get();
            final AloysiusPlaybackReporter playbackReporter =
                    new AloysiusPlaybackReporter(mEventQueue, eventBus, playbackEventTransport, adEventTransport, consumptionIdProvider, mAloysiusPlaybackStateTracker);
            reporters.add(playbackReporter);
            // Only the playback reporter is registered as a producer on the periodic scheduler, so
            // it is the one polled on each heartbeat.
            periodicMediaEventScheduler.addMediaEventProducer(playbackReporter);

            // The observer flag is passed through so the interface reporter knows whether
            // lifecycle registration succeeded.
            final AloysiusInterfaceReporterImpl aloysiusInterfaceReporter = new AloysiusInterfaceReporterImpl(mEventQueue, hasLifecycleObserver);
            reporters.add(aloysiusInterfaceReporter);

            final AloysiusTimedTextReporter aloysiusTimedTextReporter = new AloysiusTimedTextReporter(mEventQueue);
            reporters.add(aloysiusTimedTextReporter);

            final AloysiusInteractionReporter aloysiusInteractionReporter = new AloysiusInteractionReporter(mEventQueue, mAloysiusPlaybackStateTracker);
            reporters.add(aloysiusInteractionReporter);

            // The audio track, display and content reporters are only registered
            // when a playback event transport is available.
            AloysiusContentReporter aloysiusContentReporter = new AloysiusContentReporter(mEventQueue);
            if (playbackEventTransport != null) {
                final AloysiusAudioTrackReporter aloysiusAudioTrackReporter = new AloysiusAudioTrackReporter(mEventQueue, playbackEventTransport);
                reporters.add(aloysiusAudioTrackReporter);

                final AloysiusDisplayReporter aloysiusDisplayReporter = new AloysiusDisplayReporter(mEventQueue, mContext);
                reporters.add(aloysiusDisplayReporter);
                reporters.add(aloysiusContentReporter);
            }

            // The ad identifier, error, failover, diagnostics, heuristic and stall reporters are
            // added even when transports, the consumption id provider or both are null. They
            // receive those nulls as given.
            AloysiusAdIdentifierReporterImpl aloysiusAdIdentifierReporterImpl = new AloysiusAdIdentifierReporterImpl(mEventQueue);
            AloysiusFailoverReporter reporter = new AloysiusFailoverReporter(mEventQueue, eventBus);
            reporters.add(aloysiusAdIdentifierReporterImpl);
            // The error reporter is added before the failover reporter, so it is initialized and
            // terminated first.
            AloysiusErrorEventReporter aloysiusErrorEventReporter =
                    new AloysiusErrorEventReporter(mEventQueue, playbackEventTransport, adEventTransport, eventBus, consumptionIdProvider);
            reporters.add(aloysiusErrorEventReporter);
            reporters.add(reporter);

            final AloysiusDiagnosticsReporter aloysiusDiagnosticsReporter =
                    new AloysiusDiagnosticsReporter(mEventQueue, eventBus, playbackEventTransport);
            reporters.add(aloysiusDiagnosticsReporter);

            final AloysiusPlayerHeuristicReporter aloysiusPlayerHeuristicReporter =
                    new AloysiusPlayerHeuristicReporter(mEventQueue);
            reporters.add(aloysiusPlayerHeuristicReporter);

            final AloysiusStallEventReporter aloysiusStallEventReporter =
                    new AloysiusStallEventReporter(mEventQueue);
            reporters.add(aloysiusStallEventReporter);

            // The holder takes the same reporter instances that are in the list, so its getters
            // return objects that initialize() and terminate() also manage.
            return new PlaybackMediaEventReporters(mAloysiusConfig,
                    reporters,
                    mProducers,
                    mMediaEventDispatcher,
                    periodicMediaEventScheduler,
                    mAloysiusBootstrapLoader,
                    aloysiusInterfaceReporter,
                    aloysiusTimedTextReporter,
                    playbackReporter,
                    aloysiusDiagnosticsReporter,
                    aloysiusInteractionReporter,
                    aloysiusAdIdentifierReporterImpl,
                    reporter,
                    mAloysiusDeviceReporter,
                    aloysiusPlayerHeuristicReporter,
                    aloysiusContentReporter,
                    acquisitionReporter,
                    aloysiusStallEventReporter,
                    aloysiusErrorEventReporter);
        }

        /**
         * Creates and returns an {@link AloysiusDiagnosticsReporter}.
         *
         * @return The new {@link AloysiusDiagnosticsReporter}.
         */
        @Nonnull
        public AloysiusDiagnosticsReporter createAloysiusDiagnosticsReporter() {
            // The event bus and playback transport are null here, so this reporter is bound only
            // to the event queue.
            return new AloysiusDiagnosticsReporter(mEventQueue, null, null);
        }

        /**
         * Creates and returns an {@link AloysiusDisplayReporter}.
         *
         * @return The new {@link AloysiusDisplayReporter}.
         */
        @Nonnull
        public AloysiusDisplayReporter createAloysiusDisplayReporter() { return new AloysiusDisplayReporter(mEventQueue, mContext); }

        /**
         * Creates and returns an {@link AloysiusErrorEventReporter}.
         *
         * @return The new {@link AloysiusErrorEventReporter}.
         */
        @Nonnull
        public AloysiusErrorEventReporter createErrorEventReporter() {
            // The transports, event bus and consumption id provider are all null, so this reporter
            // is bound only to the event queue.
            return new AloysiusErrorEventReporter(mEventQueue, null, null, null, null); }

        /**
         * Creates and returns an {@link AloysiusInteractionReporter}.
         *
         * @return The new {@link AloysiusInteractionReporter}.
         */
        @Nonnull
        public AloysiusInteractionReporter createInteractionReporter() { return new AloysiusInteractionReporter(mEventQueue, mAloysiusPlaybackStateTracker); }
    }
}

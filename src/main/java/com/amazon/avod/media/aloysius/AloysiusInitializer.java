/*
 * Builds the Aloysius reporters around one shared media event queue and initializes them once the
 * device has full network access and the refactor weblab's current treatment is T1. initialize
 * checks the cached network info first. Without full access it registers an
 * AloysiusConnectionEventListener, whose WAN or Wi-Fi callbacks call initialize again while the
 * shared InitializationLatch is not yet initialized. With access and T1, it starts the latch,
 * starts the bootstrap task and four reporters if the config enables Aloysius, then completes the
 * latch and unregisters the listener. getAloysiusDownloadReporter hands out the download reporter
 * only after that completion.
 */
package com.amazon.avod.media.aloysius;

import com.amazon.avod.connectivity.ConnectionEventListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDownloadReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInterfaceReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInterfaceReporterImpl;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackStateTracker;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusRemoteReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusStallEventReporter;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Configures and initializes Aloysius. This class also ensures that if Aloysius
 * initialization is attempted before network connectivity is available, then Aloysius will
 * be initialized once network connectivity becomes available.
 */
public class AloysiusInitializer {

    // Weblab gating the Aloysius refactor.
    public MobileWeblab mAloysiusRefactorWeblab;
    /**
     * Reporters built by the constructor on the shared queue; initialize calls initialize on the
     * interface, interaction, remote and download reporters, in that order.
     */
    public final AloysiusInterfaceReporter mAloysiusInterfaceReporter;
    public final AloysiusInteractionReporter mAloysiusInteractionReporter;
    public final AloysiusRemoteReporter mAloysiusRemoteReporter;
    public final AloysiusDownloadReporter mAloysiusDownloadReporter;
    /**
     * Taken from AloysiusConfig.InstanceHolder rather than a parameter; its isAloysiusEnabled
     * decides whether initialize starts the bootstrap task and the reporters.
     */
    public final AloysiusConfig mAloysiusConfig;
    public final AloysiusBootstrapLoader mAloysiusBootstrapLoader;
    public final MediaEventQueue mMediaEventQueue;

    /**
     * The same instance is handed to every connection listener, so both sides see one initialized
     * state. A gated initialize call completes it even when the config disables Aloysius.
     */
    public InitializationLatch mInitializationLatch;
    /**
     * Set when initialize finds no full network access; a gated initialize unregisters it and sets
     * it back to null.
     */
    public AloysiusConnectionEventListener mConnectionEventListener;

    /**
     * Builds the reporters itself, each on the given mediaEventQueue. It fetches the config
     * singleton and looks up the weblab by key in PlaybackWeblabs.PLAYBACK_WEBLABS_MAP. The
     * Preconditions checks reject a null loader, dispatcher or queue, and a key with no entry in
     * the map. The weblab is triggered as the last step of construction.
     */
    public AloysiusInitializer(final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                               final MediaEventDispatcher mediaEventDispatcher,
                               final MediaEventQueue mediaEventQueue) {
        // Construct the collaborators of AloysiusInitializer
        final AloysiusConfig aloysiusConfig = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG;
        final AloysiusInterfaceReporter aloysiusInterfaceReporter = new AloysiusInterfaceReporterImpl(mediaEventQueue, true);
        final AloysiusInteractionReporter aloysiusInteractionReporter =
                new AloysiusInteractionReporter(mediaEventQueue, (AloysiusPlaybackStateTracker) null);
        final AloysiusRemoteReporter aloysiusRemoteReporter = new AloysiusRemoteReporter(mediaEventQueue);
        final AloysiusDownloadReporter aloysiusDownloadReporter = new AloysiusDownloadReporter(mediaEventQueue);
        final AloysiusStallEventReporter aloysiusStallEventReporter = new AloysiusStallEventReporter(mediaEventQueue);
        final MobileWeblab aloysiusRefactorWeblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AV_ANDROID_ALOYSIUS_287513");

        // Created with this initializer; the same latch is passed to each
        // AloysiusConnectionEventListener that initialize creates.
        mInitializationLatch = new InitializationLatch(this);
        Preconditions.checkNotNull(aloysiusBootstrapLoader, "aloysiusBootstrapLoader");
        mAloysiusBootstrapLoader = aloysiusBootstrapLoader;
        Preconditions.checkNotNull(mediaEventDispatcher, "mediaEventDispatcher");
        Preconditions.checkNotNull(mediaEventQueue, "eventQueue");
        mMediaEventQueue = mediaEventQueue;
        Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mAloysiusConfig = aloysiusConfig;
        Preconditions.checkNotNull(aloysiusRefactorWeblab, "aloysiusRefactorWeblab");
        mAloysiusRefactorWeblab = aloysiusRefactorWeblab;
        Preconditions.checkNotNull(aloysiusInterfaceReporter, "aloysiusInterfaceReporter");
        mAloysiusInterfaceReporter = aloysiusInterfaceReporter;
        Preconditions.checkNotNull(aloysiusInteractionReporter, "aloysiusInteractionReporter");
        mAloysiusInteractionReporter = aloysiusInteractionReporter;
        Preconditions.checkNotNull(aloysiusRemoteReporter, "aloysiusRemoteReporter");
        mAloysiusRemoteReporter = aloysiusRemoteReporter;
        Preconditions.checkNotNull(aloysiusDownloadReporter, "aloysiusDownloadReporter");
        mAloysiusDownloadReporter = aloysiusDownloadReporter;
        Preconditions.checkNotNull(aloysiusStallEventReporter, "aloysiusStallEventReporter");
        // Trigger the Aloysius refactor weblab by default
        mAloysiusRefactorWeblab.trigger();
    }

    /**
     * Listens for network connectivity so that Aloysius can be initialized once it becomes
     * available, if it hasn't been initialized yet.
     */
    public static class AloysiusConnectionEventListener extends ConnectionEventListener {

        /**
         * Initializer to re-enter on connectivity, and the latch that initializer owns; once a run
         * completes the latch, callbacks stop calling initialize.
         */
        public AloysiusInitializer mInitializer;
        public InitializationLatch mInitializationLatch;

        public AloysiusConnectionEventListener(final AloysiusInitializer initializer,
                                               final InitializationLatch initializationLatch) {
            Preconditions.checkNotNull(initializer, "initializer");
            mInitializer = initializer;
            Preconditions.checkNotNull(initializationLatch, "initializationLatch");
            mInitializationLatch = initializationLatch;
        }

        @Override
        public void onWanConnected() {
            // Re-enters initialize on a WAN connection unless initialization has already
            // completed. initialize still rechecks full network access and can register a new
            // listener if access is not yet full.
            if (!mInitializationLatch.isInitialized()) {
                mInitializer.initialize();
            }
        }

        @Override
        public void onWifiConnected() {
            // Same check as the WAN case, for a Wi-Fi connection.
            if (!mInitializationLatch.isInitialized()) {
                mInitializer.initialize();
            }
        }

        @Override
        public void onDisconnected() {
            // Nothing to do on disconnect.
        }
    }

    /**
     * Passes three gates in order: full network access from the cached network info, treatment T1,
     * then the config flag. Without network access it only registers a listener and returns.
     * Without T1 it returns before starting the latch, so the latch stays uninitialized and
     * getAloysiusDownloadReporter keeps returning absent.
     */
    public void initialize() {
        // We need to wait for network connectivity before attempting Aloysius initialization.
        final DetailedNetworkInfo detailedNetworkInfo = NetworkConnectionManager.SingletonHolder.sInstance.getCachedNetworkInfo();

        if (!detailedNetworkInfo.hasFullNetworkAccess()) {
            // Set up a listener that will initialize Aloysius once network connectivity becomes available
            mConnectionEventListener = new AloysiusConnectionEventListener(this, mInitializationLatch);
            NetworkConnectionManager.SingletonHolder.sInstance.registerListener(mConnectionEventListener);
            return;
        }

        // Returning here leaves any registered listener in place, because unregistering happens
        // only at the end, so later connectivity events re-enter and stop at this check again.
        if (!shouldReturnT1ForAloysiusRefactorWeblab()) {
            return;
        }

        // Marks initialization as begun, with a 30 second limit, before any Aloysius work;
        // complete below ends it.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        if (mAloysiusConfig.isAloysiusEnabled()) {
            // The bootstrap load is scheduled before any reporter is initialized.
            mAloysiusBootstrapLoader.scheduleTask(0, false);

            // Initialize the Aloysius reporters now that network access is available
            final List<MediaEventReporter> aloysiusReporters = new ArrayList<>();
            aloysiusReporters.add(mAloysiusInterfaceReporter);
            aloysiusReporters.add(mAloysiusInteractionReporter);
            aloysiusReporters.add(mAloysiusRemoteReporter);
            aloysiusReporters.add(mAloysiusDownloadReporter);

            for (MediaEventReporter reporter : aloysiusReporters) {
                reporter.initialize();
            }
        }

        // save the "initialized" status
        mInitializationLatch.complete();

        // If Aloysius is initialized then we don't want to listen for network connectivity events
        if (null != mConnectionEventListener) {
            NetworkConnectionManager.SingletonHolder.sInstance.unregisterListener(mConnectionEventListener);
            // Cleared after unregistering, so a later completed run skips unregistering a listener
            // that is already gone.
            mConnectionEventListener  = null;
        }
    }

    /**
     * Check if the Aloysius refactor weblab is in treatment T1.
     *
     * @return true if we should proceed with Aloysius initialization or false otherwise
     */
    public final boolean shouldReturnT1ForAloysiusRefactorWeblab() {
        // Reads the current treatment on every call rather than caching it; any treatment other
        // than T1 gives false.
        final boolean triggeredAndIsInTreatment = (mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1));
        return triggeredAndIsInTreatment;
    }

    /**
     * @return the {@link AloysiusDownloadReporter} if the refactor weblab is in T1 and Aloysius
     *         has been initialized, otherwise Optional.absent.
     */
    public Optional<AloysiusDownloadReporter> getAloysiusDownloadReporter() {
        // Both conditions are read on every call, so a treatment change after initialization makes
        // this return absent again.
        if (shouldReturnT1ForAloysiusRefactorWeblab() && mInitializationLatch.isInitialized()) {
            return Optional.of(mAloysiusDownloadReporter);
        } else {
            return Optional.absent();
        }
    }
}

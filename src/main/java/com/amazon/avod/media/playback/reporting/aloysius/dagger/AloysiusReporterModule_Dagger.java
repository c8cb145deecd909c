/*
 * Dagger module that supplies Aloysius media event producers and the periodic scheduler they can
 * run on. Each method marked @IntoSet adds one producer to the Set<MediaEventProducer>
 * multibinding, and most of them build a new reporter on the given MediaEventQueue. The device
 * reporter is created once and cached, so its direct binding and its set entry are the same
 * object. The module owns one single-threaded executor, created in its constructor and shared by
 * every scheduler it returns.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import android.content.Context;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.AloysiusCommunicationService;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusAudioReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceFulfillmentReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDisplayReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusNetworkReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusWeblabReporter;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.purchase.AssociateTagProviderProxy;
import com.amazon.avod.threading.ScheduledExecutorBuilder;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Provider;

@Module
public class AloysiusReporterModule_Dagger {
    /**
     * One-thread pool named after the scheduler, with debug-level profiler tracing; it lives as
     * long as this module instance.
     */
    private final ScheduledExecutorService mPeriodicSchedulerExecutor;
    /**
     * Created on the first provideAloysiusDeviceReporter call and returned on every later call.
     */
    private AloysiusDeviceReporter mAloysiusDeviceReporter;

    private static final String PERIODIC_MEDIA_EVENT_SCHEDULER_EXECUTOR_NAME = "PeriodicMediaEventScheduler";

    public AloysiusReporterModule_Dagger() {
        mPeriodicSchedulerExecutor = ScheduledExecutorBuilder.newBuilderFor(PERIODIC_MEDIA_EVENT_SCHEDULER_EXECUTOR_NAME)
            .withFixedThreadPoolSize(1)
            .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
            .build();
    }
    @Provides @IntoSet
    public MediaEventProducer provideAloysiusAudioReporterEventProducer(final MediaEventQueue mediaEventQueue, final Provider<VolumeManager> volumeManagerProvider) {
        // The VolumeManager is resolved through its provider only when this producer is built.
        return new AloysiusAudioReporter(mediaEventQueue, volumeManagerProvider.get());
    }

    @Nonnull
    @Provides @IntoSet
    public MediaEventProducer provideAloysiusDeviceFulfillmentReporterEventProducer(
        @Nonnull final MediaEventQueue mediaEventQueue) {
        // Ignores the queue argument and returns the same shared instance on every call.
        return AloysiusDeviceFulfillmentReporter.INSTANCE;
    }

    @Nonnull
    @Provides
    public AloysiusDeviceReporter provideAloysiusDeviceReporter(
        @Nonnull final MediaEventQueue mediaEventQueue,
        @Nonnull final Context context,
        @Nonnull final RendererSchemeController rendererSchemeController) {

        // Only the first call builds the reporter. Later calls return the cached one and ignore
        // their arguments, even if they pass a different queue, context or controller.
        if (mAloysiusDeviceReporter == null) {
            // Device identity, player name and SDK version are read from the MediaSystem holder at
            // that first call only.
            final MediaSystem mediaSystem = MediaSystem.Holder.sInstance;
            mAloysiusDeviceReporter = new AloysiusDeviceReporter(
                mediaEventQueue,
                mediaSystem.mDeviceIdentity,
                mediaSystem.mPlayerName,
                mediaSystem.mPlayerSdkVersion,
                rendererSchemeController,
                context,
                AssociateTagProviderProxy.SingletonHolder.INSTANCE
            );
        }
        return mAloysiusDeviceReporter;
    }

    @Nonnull
    @Provides @IntoSet
    public MediaEventProducer provideAloysiusDeviceReporterEventProducer(
        @Nonnull final MediaEventQueue mediaEventQueue,
        @Nonnull final Context context,
        @Nonnull final RendererSchemeController rendererSchemeController) {
        // Delegates to the caching provider, so the set entry and the AloysiusDeviceReporter
        // binding share one instance.
        return provideAloysiusDeviceReporter(mediaEventQueue, context, rendererSchemeController);
    }

    @Nonnull
    @Provides @IntoSet
    public MediaEventProducer
        provideAloysiusDisplayReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                       @Nonnull final Context context) {
        return new AloysiusDisplayReporter(mediaEventQueue, context);
    }

    @Nonnull
    @Provides @IntoSet
    public MediaEventProducer provideAloysiusNetworkReporterEventProducer(
        @Nonnull final MediaEventQueue mediaEventQueue) {
        // Uses the NetworkConnectionManager singleton holder instead of an injected dependency.
        return new AloysiusNetworkReporter(mediaEventQueue,
            NetworkConnectionManager.SingletonHolder.sInstance);
    }

    @Nonnull
    @Provides @IntoSet
    public MediaEventProducer provideAloysiusWeblabReporter(
        @Nonnull final MediaEventQueue mediaEventQueue) {
        return new AloysiusWeblabReporter(mediaEventQueue);
    }

    /**
     * Each call makes a new scheduler, but all of them run on the single executor thread created
     * in the constructor, so their periodic tasks execute one at a time.
     */
    public PeriodicMediaEventScheduler providePeriodicMediaEventScheduler() {
        return new PeriodicMediaEventScheduler(mPeriodicSchedulerExecutor);
    }

    public QOSCommunicationService provideQOSCommunicationService(){
        // Returns the shared AloysiusCommunicationService instance as the QOSCommunicationService.
        return AloysiusCommunicationService.SingletonHolder.INSTANCE;
    }

}

package com.amazon.avod.media.guice;

import android.content.Context;

import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.platform.power.AndroidLockFactory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory;
import com.amazon.avod.media.playback.support.CachingPlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.profiling.PerfTracerMediaProfiler;
import com.amazon.avod.media.service.AVODContentUrlFetcher;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService;
import com.amazon.avod.media.service.WidevineAvodLicensingService;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory;

import java.util.concurrent.ExecutorService;

/**
 * Binding methods called by the generated factories. Those factories reject null, so none of these
 * methods may return null.
 */
public class MediaModule_Dagger {

    /**
     * The same shared instance is returned on every call.
     */
    public PlayerLifecycleConfig providePlayerLifecycleConfig() {
        return PlayerLifecycleConfig.SingletonHolder.INSTANCE;
    }

    /**
     * The same shared instance is returned on every call.
     */
    public PlaybackSupportEvaluator providePlaybackSupportEvaluator() {
        return CachingPlaybackSupportEvaluator.getInstance();
    }

    /**
     * Taken from the shared media context, so all consumers get the context's executor.
     */
    public ExecutorService provideExecutorService(MediaSystemSharedContext context) {
        return context.getExecutorService();
    }

    /**
     * Taken from the shared media context rather than from any injected Context.
     */
    public Context provideAppContext(MediaSystemSharedContext context) {
        return context.getAppContext();
    }

    /**
     * The same shared instance is returned on every call.
     */
    public DownloadService provideDownloadService() {
        return PrioritizingDownloadService.SingletonHolder.INSTANCE;
    }

    public MediaProfiler provideMediaProfiler() {
        // A new profiler is built on each call.
        return new PerfTracerMediaProfiler();
    }

    /**
     * Provide default implementation of ContentUrlFetcher
     * @param contentUrlFetcher Concrete implementation of the content URL contentUrlFetcher
     * @return the content URL fetcher
     */
    public ContentUrlFetcher provideContentUrlFetcher(final AVODContentUrlFetcher contentUrlFetcher) {
        // The argument is returned unchanged; this only exposes the concrete fetcher under the
        // interface type.
        return contentUrlFetcher;
    }

    /**
     * Provide default implementation of VideoPresentationFactory
     * @param videoPresentationFactory Concrete implementation of the content video presentation factory
     * @return the video presentation factory
     */
    public VideoPresentationFactory provideVideoPresentationFactory(final FirstMatchVideoPresentationFactory videoPresentationFactory) {
        // Several methods here return VideoPresentationFactory, each passing through a different
        // concrete factory.
        return videoPresentationFactory;
    }

    /**
     * Provide a playback support evaluator implementation
     * @param rendererSchemeController the renderer scheme controller used by the evaluator
     * @return the playback support evaluator
     */
    public ConfigurablePlaybackSupportEvaluator provideConfigurablePlaybackSupportEvaluator(
            RendererSchemeController rendererSchemeController) {
        return new ConfigurablePlaybackSupportEvaluator(rendererSchemeController);
    }

    /**
     * Provide the heuristics configuration synchronizer as a media component
     */
    public MediaComponent getHeuristicsConfigurationSynchronizerAsMediaComponent(final DefaultHeuristicsConfigurationSynchronizer config) {
        // The same synchronizer object is returned, now typed as MediaComponent.
        return config;
    }

    /**
     * Provide the ad enabled implementation of VideoPresentationFactory
     * @param videoPresentationFactory Concrete implementation of the ad enabled video presentation factory
     * @return the video presentation factory
     */
    public VideoPresentationFactory provideAdEnabledVideoPresentationFactory(final AdEnabledVideoPresentationFactory videoPresentationFactory) {
        return videoPresentationFactory;
    }

    /**
     * Provide the Android implementation of VideoPresentationFactory
     * @param videoPresentationFactory Concrete implementation of the Android video presentation factory
     * @return the video presentation factory
     */
    public VideoPresentationFactory provideAndroidVideoPresentationFactory(
            AndroidVideoPresentationFactory videoPresentationFactory) {
        return videoPresentationFactory;
    }

    /**
     * Provide the image implementation of VideoPresentationFactory
     * @param videoPresentationFactory Concrete implementation of the image video presentation factory
     * @return the video presentation factory
     */
    public VideoPresentationFactory provideImageVideoPresentationFactory(final ImageVideoPresentationFactory videoPresentationFactory) {
        return videoPresentationFactory;
    }

    /**
     * Provide PlayReady licensing service using service implementation
     * @param licensingService Concrete implementation of licensing service
     * @return PlayReady licensing service
     */
    public PlayReadyLicensingService providePlayReadyLicensingService(PlayReadyAvodLicensingService licensingService) {
        return licensingService;
    }

    /**
     * Provide Widevine licensing service using service implementation
     * @param licensingService Concrete implementation of licensing service
     * @return Widevine licensing service
     */
    public WidevineLicensingService provideWidevineLicensingService(WidevineAvodLicensingService licensingService) {
        return licensingService;
    }

    public FileSystem provideFileSystem(AndroidPlatform androidPlatform) {
        // AndroidPlatform is itself the FileSystem, so the same object is returned.
        return androidPlatform;
    }

    public PowerManagementLockFactory providePowerManagementLockFactory(AndroidLockFactory androidLockFactory) {
        // AndroidLockFactory is itself the PowerManagementLockFactory, so the same object is
        // returned.
        return androidLockFactory;
    }
}

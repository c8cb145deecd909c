/*
 * Declares accessors only, each handing a playback session one collaborator it needs: download,
 * DRM and licensing, ads, caching, subtitles, content sessions, profiling, reporting, event
 * transport and a thread executor. The interface has no state or logic of its own. Which objects
 * come back, and whether sessions share them, depends on the implementing class. Two per-stream
 * media reporter accessors are deprecated, leaving getMediaEventReporters as the single accessor
 * of that type.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.PlayerHealthReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.reporting.sonar.SonarEventAdapter;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.PVDownloadManagerPlayerShim;

import java.util.concurrent.ExecutorService;

/**
 * This interface groups the resources needed by a playback session to service its work.
 */
public interface PlaybackSessionResources {
    LiveWindowDuration getLiveWindowDuration();

    /**
     * Returns the session failure manager, the consumer of the sliding-window policy defined
     * alongside this interface.
     */
    PlaybackSessionFailureManager getPlaybackSessionFailureManager();

    DownloadService getDownloadService();

    AdUriProxy getAdUriProxy();

    MediaProfiler getProfiler();

    BaseDrmSystem getDrmSystem();

    IdentityShim getIdentity();

    VideoPlaybackEngineFactory getVideoPlaybackEngineFactory();

    PlayerHealthReporter getPlayerHealthReporter();

    AVODContentUrlPolicyManager getContentUrlPolicyManager();

    SmoothStreamingContentEventAdapter getContentEventAdapter();

    VideoCacheManager getCacheManager();

    DiagnosticDataCollector getDataCollector();

    LifecycleProfiler getLifecycleProfiler();

    /**
     * The PlaybackConfig returned here is the com.amazon.avod.playback.player class, not the
     * playbackclient.config PlaybackConfig that the failure manager policy reads.
     */
    PlaybackConfig getPlaybackConfig();

    SmoothStreamingBitrateChangeAdapter getBitrateChangeAdapter();

    SmoothStreamingVideoPresentationEventReporter getEventReporter();

    DrmLicenseAcquirer getLicenseAcquirer();

    PlaybackSupportEvaluator getPlaybackSupportEvaluator();

    AdPlanFactory getAdPlanFactory();

    PmetAcquisitionEventListener getPmetAcquisitionEventListener();

    /**
     * Deprecated together with getMediaEventReportersMain; both return the same type as
     * getMediaEventReporters, which has no ad or main split.
     */
    @Deprecated
    PlaybackMediaEventReporters getMediaEventReportersAd();

    @Deprecated
    PlaybackMediaEventReporters getMediaEventReportersMain();

    /**
     * The non-deprecated way to reach the media event reporters.
     */
    PlaybackMediaEventReporters getMediaEventReporters();

    SonarEventAdapter getSonarEventAdapter();

    /**
     * Despite the Bus in its name, this returns an AdEventTransport, the ad counterpart of
     * getPlaybackEventTransport.
     */
    AdEventTransport getAdEventBus();

    /**
     * Carries playback events, while getContentManagementEventBus carries content management
     * events.
     */
    PlaybackEventTransport getPlaybackEventTransport();

    TimelineMonitor getTimelineMonitor();

    PVDownloadManagerPlayerShim getDownloadManager();

    RendererSchemeController getRendererSchemeController();

    VideoPlayerLifecyleEventHandler getVideoPlayerLifecyleEventHandler();

    /**
     * Work the session hands off runs on this ExecutorService; this interface does not say whether
     * it is shared or who shuts it down.
     */
    ExecutorService getExecutor();

    ContentSessionFactory getContentSessionFactory();

    ContentManagementEventBus getContentManagementEventBus();

    SubtitlesEngine getSubtitlesEngine();
}

/*
 * Builds the trickplay download setup for a video presentation while the feature is not destroyed:
 * a QoS reporter, a plugin context with a per-title plugin directory and any trickplay manifest
 * the active content session already holds, an initialized TrickplayPlugin, and a new event
 * dispatch attached to the player. It then turns image downloads on only when the server config
 * allows trickplay and the network rule permits it. Every result is written into fields of the
 * shared feature object.
 */
package com.amazon.video.sdk.avod.playbackclient.activity.feature;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.image.BaseImageDownloader;
import com.amazon.avod.content.image.TrickplayManifest;
import com.amazon.avod.content.smoothstream.ImageDownloader;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playbackclient.reporting.MetricEventReporter;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatchFactory;
import com.amazon.video.sdk.avod.playbackclient.control.states.PlaybackControllerContext;
import com.amazon.video.sdk.avod.playbackclient.trickplay.download.TrickplayPlugin;
import com.google.common.base.Preconditions;

import java.io.File;

/** Sets up the trickplay plugin and event dispatch for a presentation unless the feature was destroyed. */
public final class TrickplayPluginRunnable implements Runnable {
    public final PlaybackTrickplayFeature feature;
    public final VideoPresentation presentation;

    @Override // java.lang.Runnable
    public final void run() {
        // Checked once at the start; destruction is not checked again during the run, so once past
        // this point all steps below run.
        if (!feature.mIsFeatureDestroyed.get()) {
            new MetricEventReporter.Factory();
            feature.mQosReporter = new MetricEventReporter(presentation.getReporter());
            VideoSpecification specification = presentation.getSpecification();
            VideoOptions videoOptions = presentation.getVideoOptions();
            PlaybackEventReporter reporter = presentation.getReporter();
            File generalFileDir = StorageHelper.Holder.sInstance.getGeneralFileDir();
            // For a title id of "abc" this gives the directory
            // generalFileDir/streaming-plugins/abc.
            File pluginDir = new File(generalFileDir, String.format("streaming-plugins/%s", specification.mTitleId));

            // Take the trickplay manifest from an active content session's image downloader, if there is one
            ContentSession contentSession = presentation.getPlayer().getContentSession();
            TrickplayManifest trickplayManifest = null;
            // A null or inactive session leaves the manifest null, and the plugin context is then
            // created without one.
            if (contentSession != null && contentSession.isActive()) {
                ImageDownloader imageDownloader = contentSession.getProtocol().getImageDownloader();
                if (imageDownloader != null) {
                    // Any ImageDownloader that is not a BaseImageDownloader throws
                    // ClassCastException here.
                    BaseImageDownloader downloader = (BaseImageDownloader) imageDownloader;
                    // The manifest reference is read while holding the downloader's mutex.
                    synchronized (downloader.mMutex) {
                        trickplayManifest = downloader.mTrickplayManifest;
                    }
                }
            }

            feature.mContentFetcherPluginContent = new ContentFetcherPluginContext(specification, pluginDir, reporter,
                    ContentFetcherPluginContext.PluginSessionType.PLAYBACK, true, trickplayManifest,
                    videoOptions.mSessionContext);
            Context context = feature.mContext;
            DownloadService downloadService = feature.mDownloadService;
            // Both must already be set on the feature, or checkNotNull throws NullPointerException
            // and no plugin is created, although the plugin context field has already been
            // replaced by then.
            Preconditions.checkNotNull(context, "context cannot be null");
            Preconditions.checkNotNull(downloadService, "downloadService cannot be null");
            feature.mTrickplayPlugin = new TrickplayPlugin(context, downloadService);
            // The plugin is initialized with the context built just above, so it sees the same
            // title, directory and manifest.
            feature.mTrickplayPlugin.init(feature.mContentFetcherPluginContent);

            feature.mVideoPlayer = presentation.getPlayer();
            PlaybackExperienceController playbackExperienceController = feature.mVideoPlayer.getPlaybackExperienceController();
            // The reporter is left null when the player has no experience controller.
            feature.mAloysiusReporters = playbackExperienceController != null
                    ? playbackExperienceController.getAloysiusReporter() : null;

            feature.mPlaybackControllerContext = new PlaybackControllerContext("Main2");
            feature.mPlaybackEventDispatch = new PlaybackEventDispatchFactory()
                    .createAndAttachDispatch(feature.mVideoPlayer, feature.mPlaybackControllerContext);
            // Starts the dispatch's UI proxies delivering events; the playback start listener is
            // then added to the state proxy of this same dispatch.
            feature.mPlaybackEventDispatch.initialize();
            feature.mPlaybackEventDispatch.mStateEventListenerProxy.addListener(feature.mPlaybackStartListener);

            // If the server disables trickplay, this only logs. If trickplay is on but not allowed
            // over WAN and the cached network is WAN, this only logs. Otherwise, for example when
            // trickplay is enabled, WAN is disallowed and the network is not WAN, image downloads
            // are switched on. Neither disabled branch sets the flag to false, so it keeps
            // whatever value it already had.
            if (!feature.mTrickplayConfig.mIsTrickplayEnabled.getValue().booleanValue()) {
                DLog.logf("Trickplay is disabled for all titles from the server.");
            } else if (!feature.mTrickplayConfig.mIsTrickplayEnabledOverWan.getValue().booleanValue()
                    && feature.mConnectionManager.getCachedNetworkInfo().mNetworkType == NetworkType.WAN) {
                DLog.logf("Trickplay is disabled during WAN streaming from the server.");
            } else {
                feature.mIsImageDownloadEnabled = true;
            }
        }
    }

    public TrickplayPluginRunnable(PlaybackTrickplayFeature playbackTrickplayFeature, VideoPresentation videoPresentation) {
        this.feature = playbackTrickplayFeature;
        this.presentation = videoPresentation;
    }
}

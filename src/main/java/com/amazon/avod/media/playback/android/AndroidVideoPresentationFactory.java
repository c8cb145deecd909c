/*
 * Creates a video presentation for a specification whose MIME type is supported; the list given to
 * the base class holds only video/mp4. newVideoPresentation picks the player from
 * AndroidVideoPlayerV2Config: the V2 player built through its Factory with the shared cache, or an
 * AndroidVideoPlayer from the injected provider. The chosen player is wrapped in
 * ViewFillingVideoPlayer and combined with a fresh event reporter, a diagnostics controller
 * holding the specification, a new lifecycle handler and verification logger, and the shared
 * watch-session id manager into a SinglePlayerVideoPresentation.
 */
package com.amazon.avod.media.playback.android;

import com.amazon.avod.media.ads.internal.AndroidVideoPlayerV2Cache;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.SinglePlayerVideoPresentation;
import com.amazon.avod.media.playback.UserWatchSessionIdManager;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactoryBase;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.ViewFillingVideoPlayer;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.qahooks.VerificationLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;

import javax.inject.Provider;

public class AndroidVideoPresentationFactory extends VideoPresentationFactoryBase {
    public final AndroidVideoPlayerV2Cache mAndroidVideoPlayerV2Cache;
    public final MediaSystemSharedContext mContext;
    public final Provider<AndroidVideoPlayerDiagnosticsController> mDiagControllerProvider;
    public final Provider<AndroidVideoPlayer> mPlayerProvider;
    public final Provider<VideoPresentationEventReporter> mPresentationReporterProvider;
    public final Provider<QOSCommunicationService> mQOSCommunicationServiceProvider;
    public final AndroidVideoPlayerV2Config mConfig;
    public final UserWatchSessionIdManager mUserWatchSessionIdManager;

    public AndroidVideoPresentationFactory(Provider<AndroidVideoPlayer> viewProvider, Provider<VideoPresentationEventReporter> presentationReporterProvider, Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider, MediaSystemSharedContext context, Provider<QOSCommunicationService> qosCommunicationServiceProvider, AndroidVideoPlayerV2Cache exoPlayerCache) {
        super(Lists.newArrayList("video/mp4"));
        // Each dependency is null-checked here, so a missing binding fails when the factory is
        // built rather than at first playback.
        this.mPlayerProvider = Preconditions.checkNotNull(viewProvider, "viewProvider");
        this.mPresentationReporterProvider = Preconditions.checkNotNull(presentationReporterProvider, "presentationReporterProvider");
        this.mDiagControllerProvider = Preconditions.checkNotNull(diagControllerProvider, "diagControllerProvider");
        this.mContext = Preconditions.checkNotNull(context, "context");
        this.mQOSCommunicationServiceProvider = Preconditions.checkNotNull(qosCommunicationServiceProvider, "qosCommunicationServiceProvider");
        // The config and the watch-session manager come from process-wide singletons, not from the
        // constructor arguments.
        this.mConfig = Preconditions.checkNotNull(AndroidVideoPlayerV2Config.INSTANCE, "config");
        this.mAndroidVideoPlayerV2Cache = Preconditions.checkNotNull(exoPlayerCache, "exoPlayerCache");
        this.mUserWatchSessionIdManager = Preconditions.checkNotNull(UserWatchSessionIdManager.SingletonHolder.sInstance, "userWatchSessionIdManager");
    }

    @Override
    public VideoPresentation newVideoPresentation(VideoSpecification videoSpecification, File playerRendererConfigFile, VideoOptions videoOptions) {
        VideoPlayerBase videoPlayer = null;
        if (supportsMimeType(videoSpecification.mMimeType)) {
            // This check can trigger a weblab for every presentation created.
            if (this.mConfig.isAndroidVideoPlayerV2Enabled()) {
                videoPlayer = new AndroidVideoPlayerV2.Factory(this.mContext, this.mConfig, this.mQOSCommunicationServiceProvider.get(), this.mAndroidVideoPlayerV2Cache).create();
            } else {
                videoPlayer = this.mPlayerProvider.get();
            }
        }
        if (videoPlayer == null) {
            // Callers get null, not an exception, for an unsupported MIME type.
            return null;
        }
        AndroidVideoPlayerDiagnosticsController androidVideoPlayerDiagnosticsController = this.mDiagControllerProvider.get();
        // The controller reads this specification to build its text, so it has to be set before
        // the presentation can show diagnostics.
        androidVideoPlayerDiagnosticsController.mSpecification = videoSpecification;
        return new SinglePlayerVideoPresentation(videoSpecification, videoOptions, new ViewFillingVideoPlayer(videoPlayer, this.mContext.getAppContext()), this.mPresentationReporterProvider.get(), androidVideoPlayerDiagnosticsController, new VideoPlayerLifecyleEventHandler(), playerRendererConfigFile, new VerificationLogger(), this.mUserWatchSessionIdManager);
    }
}

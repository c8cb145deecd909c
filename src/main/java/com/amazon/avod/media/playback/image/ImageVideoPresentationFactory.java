package com.amazon.avod.media.playback.image;

import android.content.Context;

import com.amazon.avod.media.playback.SinglePlayerVideoPresentation;
import com.amazon.avod.media.playback.UserWatchSessionIdManager;
import com.amazon.avod.media.playback.VideoOptions;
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

/**
 * A factory for image video presentations
 */
public class ImageVideoPresentationFactory extends VideoPresentationFactoryBase {
    public final Provider<ImageVideoPlayer> mPlayerProvider;
    public final Provider<VideoPresentationEventReporter> mPresentationReporterProvider;
    public final Provider<ImageVideoPlayerDiagnosticsController> mDiagControllerProvider;
    public final Context mContext;
    public final UserWatchSessionIdManager mUserWatchSessionIdManager;

    /**
     * @param playerProvider the provider of the player that will be used by the presentations
     *                       returned by this factory
     * @param context A context object to use when creating views
     */
    public ImageVideoPresentationFactory(final Provider<ImageVideoPlayer> playerProvider,
                                         final Provider<VideoPresentationEventReporter> presentationReporterProvider,
                                         final Provider<ImageVideoPlayerDiagnosticsController> diagControllerProvider,
                                         final Context context) {

        // Only these two MIME types are given to the base class; newVideoPresentation asks
        // supportsMimeType before building anything, so specs with any other type get null.
        super(Lists.newArrayList(
                "image/jpeg",
                "image/png"
        ));

        // The session ID manager comes from the process-wide singleton holder, not from the
        // constructor, so every presentation from every instance of this factory shares the same
        // one.
        final UserWatchSessionIdManager userWatchSessionIdManager = UserWatchSessionIdManager.SingletonHolder.sInstance;
        // Each dependency is checked here so that a missing one fails at construction, with the
        // argument name as the message, rather than later when a presentation is first built.
        mPlayerProvider = Preconditions.checkNotNull(playerProvider, "playerProvider");
        mPresentationReporterProvider =
                Preconditions.checkNotNull(presentationReporterProvider, "presentationReporterProvider");
        mDiagControllerProvider = Preconditions.checkNotNull(diagControllerProvider, "diagControllerProvider");
        mContext = Preconditions.checkNotNull(context, "context");
        mUserWatchSessionIdManager = Preconditions.checkNotNull(userWatchSessionIdManager, "userWatchSessionIdManager");
    }

    /**
     * Creates an video presentation of the video referenced by {@code videoSpec}.
     * @param videoSpec The {@link VideoSpecification} containing information on the actual video content
     * @param representationFile The {@link File} backing the presentation
     * @param videoOptions Any requested {@link VideoOptions} for the video
     * @return A {@link VideoPresentation} for the requested video or null if the video is not supported
     */
    @Override
    public VideoPresentation newVideoPresentation(final VideoSpecification videoSpec,
                                                     final File representationFile,
                                                     final VideoOptions videoOptions) {

        // A player is requested from the provider only for a supported MIME type, so an
        // unsupported spec never causes a player to be created.
        final ImageVideoPlayer player = supportsMimeType(videoSpec.mMimeType) ? mPlayerProvider.get() : null;

        // Null here covers both an unsupported MIME type and a provider that returned null.
        if (player == null) {
            return null;
        }

        final ImageVideoPlayerDiagnosticsController diagnosticsController = mDiagControllerProvider.get();
        // The spec is set on the controller before the presentation is built, so the controller
        // already holds it when the presentation receives it.
        diagnosticsController.mSpecification = videoSpec;

        // The player is wrapped with the stored context. A new lifecycle handler and verification
        // logger are created for each presentation, while the session ID manager is shared.
        return new SinglePlayerVideoPresentation(
                videoSpec,
                videoOptions,
                new ViewFillingVideoPlayer(player, mContext),
                mPresentationReporterProvider.get(),
                diagnosticsController,
                new VideoPlayerLifecyleEventHandler(),
                representationFile,
                new VerificationLogger(),
                mUserWatchSessionIdManager);
    }
}

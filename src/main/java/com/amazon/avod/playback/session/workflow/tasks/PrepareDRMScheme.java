package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Prepare the widevine config.
 * All prerequisite work should have been finished in {@link PrepareDownloadResources} and {@link PreparePlaybackSession}
 * AFTER this task, playbackSessionContext should be updated with the app's config on which DrmScheme it is using to DRM protect content.
 */
public class PrepareDRMScheme extends SimpleTask {
    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;

    /**
     * @param eventBus the event bus to watch for events
     * @param exceptionCallback the exception callback to notify for exceptions
     */
    public PrepareDRMScheme(@Nonnull final EventBus eventBus, @Nonnull final ExceptionCallback exceptionCallback,
                         @Nonnull final PlaybackSessionResources playbackSessionResources,
                         @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    public void execute() throws MediaException {
        // The renderer scheme's current DRM scheme is only the default. A stored download scheme,
        // the TNF rule or the DASH rule below may replace it.
        RendererScheme scheme = this.mPlaybackSessionResources.getRendererSchemeController().getRendererScheme(this.mPlaybackSessionContext.getRendererSchemeType(), null);
        DrmScheme selectedDrmScheme = scheme.getDrmFramework().getCurrentDrmScheme();

        final PVDownloadPlayerShim download = this.mPlaybackSessionContext.getDownload();
        if (download != null) {
            // Downloads play back with the DRM scheme stored with the download
            final Optional<DrmScheme> downloadDrmScheme = download.getDrmScheme();

            // A download with no stored scheme keeps the renderer scheme's default, and the
            // TNF and DASH checks still apply.
            if (downloadDrmScheme.isPresent()) {
                selectedDrmScheme = downloadDrmScheme.get();
            }
        }

        // Use Widevine for TNF when the playback config asks for it
        if (mPlaybackSessionContext.getAudioVideoUrls().mContentUrls.get(0).isTnf()
                && (mPlaybackSessionResources.getPlaybackConfig().mShouldUseWidevineForTnf.getValue()
                    || mPlaybackSessionResources.getPlaybackConfig().shouldForceMediaCodecMediaDrmForTnf())) {
            // get(0) needs audio/video URLs with at least one content URL. This override runs
            // before the DASH check, so a non-DASH TNF session still ends up on PlayReady.
            DLog.warnf("Falling back to use Widevine DrmScheme for TNF!");
            selectedDrmScheme = DrmScheme.WIDEVINE;
        }

        // Widevine is only supported for DASH streams.
        if (selectedDrmScheme == DrmScheme.WIDEVINE && !mPlaybackSessionContext.isDashSession()) {
            DLog.warnf("Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
            selectedDrmScheme = DrmScheme.PLAYREADY;
        }

        // Read later by PrepareLicense and PreparePlayerEngine through getDrmScheme().
        mPlaybackSessionContext.setDrmScheme(selectedDrmScheme);
    }
}

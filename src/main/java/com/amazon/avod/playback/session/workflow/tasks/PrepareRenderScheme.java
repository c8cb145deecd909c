/*
 * Picks the renderer scheme for a playback session and stores it on the session context. A
 * download that carries its own scheme wins. Otherwise the renderer scheme controller chooses one,
 * taking the video spec's scheme string as an override when it is present. When the first content
 * URL reports isTnf, the scheme may then be replaced by a config-forced one, and the result is
 * written back with setRendererSchemeType.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

public class PrepareRenderScheme extends SimpleTask {
    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;

    public PrepareRenderScheme(final EventBus eventBus, final ExceptionCallback exceptionCallback,
                               final PlaybackSessionResources playbackSessionResources,
                               final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);

        Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionResources = playbackSessionResources;

        Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mPlaybackSessionContext = playbackSessionContext;
    }

    @Override
    public void execute() throws MediaException {
        final PVDownloadPlayerShim download = mPlaybackSessionContext.getDownload();
        final RendererSchemeType schemeType;
        if (download != null && download.getRendererSchemeType().isPresent()) {
            schemeType = download.getRendererSchemeType().get();
        } else {
            // A null scheme string passes a null override, which leaves the choice to the
            // controller; a non-null string is mapped through fromSchemeString and unwrapped with
            // get().
            final String rendererSchemeTypeString = mPlaybackSessionContext.getVideoSpec().mRendererSchemeTypeString;
            final RendererSchemeType overrideSchemeType =
                    rendererSchemeTypeString == null ? null :
                            RendererSchemeType.fromSchemeString(rendererSchemeTypeString).get();
            schemeType = mPlaybackSessionResources.getRendererSchemeController().getRendererScheme(overrideSchemeType, null).getSchemeType();
        }

        final AudioVideoUrls audioVideoUrls = mPlaybackSessionContext.getAudioVideoUrls();
        // Only the first entry of mContentUrls decides whether the TNF adjustment runs.
        final RendererSchemeType adjustedRendererSchemeType = audioVideoUrls.mContentUrls.get(0).isTnf() ?
                adjustSchemeForTnf(mPlaybackSessionResources, schemeType) : schemeType;
        mPlaybackSessionContext.setRendererSchemeType(adjustedRendererSchemeType);
    }

    /**
     * Returns OMXIL when mShouldForceOmxForTnf is on, else MEDIACODEC_MEDIADRM when
     * shouldForceMediaCodecMediaDrmForTnf is true, else the input unchanged; OMX is checked first,
     * so it wins when both configs are set.
     */
    private static RendererSchemeType adjustSchemeForTnf(final PlaybackSessionResources resources, final RendererSchemeType rendererSchemeType) {
        if (resources.getPlaybackConfig().mShouldForceOmxForTnf.getValue()) {
            return RendererSchemeType.OMXIL;
        }
        if (resources.getPlaybackConfig().shouldForceMediaCodecMediaDrmForTnf()) {
            return RendererSchemeType.MEDIACODEC_MEDIADRM;
        }
        return rendererSchemeType;
    }
}

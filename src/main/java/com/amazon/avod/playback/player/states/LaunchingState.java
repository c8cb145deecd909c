/*
 * Prepares the renderer's display and decryption before playback starts. onEnter accepts only a
 * LaunchAction. It configures the output display and any video region, then builds a decryption
 * context: a DRM context when the protocol reports encrypted content with an encoded header,
 * otherwise a clear-content context. The context is stored in the shared playback context and
 * initialized. For encrypted content the renderer's decryption is then configured, and after one
 * failure the context repairs itself and the configuration is tried once more. onExecute then
 * queues a Play action right away, which moves the machine forward without waiting for other
 * input.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.drm.ClearContentDecryptionContext;
import com.amazon.avod.drm.DecryptionContext;
import com.amazon.avod.drm.DrmDecryptionContext;
import com.amazon.avod.drm.DrmDecryptionContextFactory;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.LaunchAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.amazon.avod.threading.Tickers;
import com.google.common.base.Preconditions;

/**
 * LaunchingState handles the setup of resources to render content.  This includes
 * configuring the output display and the DRM systems for the renderer.
 */
public class LaunchingState extends PlaybackEngineState
{
    /**
     * Initialize player state environment. Any actions which cannot be performed in this state
     * will be dropped, and handled by other states.
     *
     * @param dependencies Playback State Dependencies.
     * @param context Playback State Context (for global state).
     */
    public LaunchingState(final PlaybackStateDependencies dependencies,
                   final PlaybackStateContext context)
    {
        super(dependencies, context, Tickers.ANDROID_TICKER);
    }

    @Override
    public PlaybackState getState()
    {
        return PlaybackState.Launching;
    }

    @Override
    public void onEnter(final Action action) throws MediaException
    {
        // Any other action type fails with IllegalArgumentException before anything is configured.
        Preconditions.checkArgument(action instanceof LaunchAction, "Can only accept LaunchAction in LaunchingState!");
        final LaunchAction launchAction = (LaunchAction) action;

        MediaProfiler profiler = mPlaybackStateDependencies.mMediaProfiler;
        VideoRenderer renderer = mPlaybackStateDependencies.mVideoRenderer;

        profiler.start("VideoRenderer.configureOutputDisplay");
        renderer.configureOutputDisplay(launchAction.mDisplaySettings);
        VideoSpecification videoSpec = mPlaybackStateContext.mVideoSpec;
        // The region is applied only when both a video specification and its region are present;
        // otherwise the display keeps its configured layout.
        if (null != videoSpec) {
            VideoRegion videoRegion = videoSpec.mVideoRegion;
            if (null != videoRegion) {
                renderer.setVideoRegion(videoRegion);
            }
        }
        profiler.stop("VideoRenderer.configureOutputDisplay");

        /* Configure DRM subsystems for playback */
        final PlaybackSessionProtocol protocol = mPlaybackStateContext.mProtocol;

        final String encodedInitDataString;
        // The header is fetched only for encrypted content; the null left for clear content
        // selects ClearContentDecryptionContext below.
        if (protocol.isEncryptedContent())
        {
            encodedInitDataString = protocol.getEncodedEncryptionHeader();
        }
        else
        {
            encodedInitDataString = null;
        }

        String offlineKeyId = launchAction.mOfflineKeyId;
        DrmScheme drmScheme = launchAction.mDrmScheme;
        DrmDecryptionContextFactory contextFactory = mPlaybackStateDependencies.mContextFactory;
        boolean isDownload = protocol.isDownload();
        final DecryptionContext decryptionContext;
        if (encodedInitDataString != null) {
            // The download flag picks the consumption type, for example a downloaded title yields
            // ConsumptionType.Download and a streamed one ConsumptionType.Streaming.
            ConsumptionType consumptionType = isDownload ? ConsumptionType.Download : ConsumptionType.Streaming;
            decryptionContext = new DrmDecryptionContext(contextFactory.mBaseDrmSystem, consumptionType,
                    mPlaybackStateContext.mVideoSpec, encodedInitDataString, offlineKeyId,
                    launchAction.mIsDash, drmScheme, launchAction.mRendererSchemeType,
                    mPlaybackStateContext.mContentSession);
        } else {
            decryptionContext = new ClearContentDecryptionContext();
        }
        Preconditions.checkNotNull(decryptionContext, "context");
        // Stored in the shared playback context so the decryption context stays reachable after
        // this state exits.
        mPlaybackStateContext.mDecryptionContext = decryptionContext;

        profiler.start("DecryptionContext.initialize");
        decryptionContext.initialize();
        profiler.stop("DecryptionContext.initialize");

        // Clear content ends here, after its context is initialized; the renderer's decryption is
        // never configured for it.
        if (!protocol.isEncryptedContent())
        {
            return;
        }
        
        byte [] data = protocol.getEncryptionInitializationData();
        LifecycleProfiler profile = mPlaybackStateContext.mLifecycleProfiler;
        
        profile.start(LifecycleProfilerMetrics.CONFIGURE_DECRYPTION);
        
        profiler.start("VideoRenderer.configureDecryption");
        try
        {
            renderer.configureDecryption(
                    data,
                    mPlaybackStateContext.mContentSession.getVideoDefaultKeyId(),
                    mPlaybackStateContext.mContentSession.getAudioDefaultKeyId(),
                    offlineKeyId, drmScheme);
        }
        catch (final PlaybackException playbackException)
        {
            // The first failure is posted as a retriable error, and the context gets a chance to
            // repair before a single second attempt; if that attempt throws, the exception leaves
            // onEnter.
            final RetriablePlaybackErrorEvent event = new RetriablePlaybackErrorEvent(TimeSpan.now(), playbackException);
            mPlaybackStateDependencies.mEventTransport.postEvent(event);
            decryptionContext.repairDecryptionInitializationFailure(playbackException);
            renderer.configureDecryption(
                    data,
                    mPlaybackStateContext.mContentSession.getVideoDefaultKeyId(),
                    mPlaybackStateContext.mContentSession.getAudioDefaultKeyId(),
                    offlineKeyId, drmScheme);
        } finally {
            // Runs on success and on failure, so both the lifecycle metric and the profiler timer
            // are always closed.
            mPlaybackStateContext.mLifecycleProfiler.end(LifecycleProfilerMetrics.CONFIGURE_DECRYPTION);
            profiler.stop("VideoRenderer.configureDecryption");
        }
    }

    /**
     * The queued PlayAction carries Launching as the state it was issued from.
     */
    @Override
    public void onExecute()
    {
        // Immediately request playback.  There will be no
        // transition gates to walk through.
        enqueueAction(new PlayAction(this.getState()));
    }

    @Override
    public void onExit()
    {
        /* Do nothing here */
    }
}

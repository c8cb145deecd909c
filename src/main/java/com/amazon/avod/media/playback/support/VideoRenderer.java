package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.qahooks.PlaybackQAEvent;

/**
 * A media component that renders audio and video samples.
 */
public interface VideoRenderer {
    /**
     * Initializes this component.
     * 
     * @param codecName
     *            The name of the codec.
     * @param mimeType
     *            The mimeType of the media container.
     * @param highDef
     *            Whether or not we are rendering HD video.
     * @return The result of initialization.
     * @throws PlaybackException
     *             if initialization fails.
     */
    int initialize(String codecName, String mimeType, boolean highDef)
            throws PlaybackException;
    
    /**
     * Configure audio and video codecs. Call this after calling initialize().
     * @param videoConfig The video config needed to configure the video decoder.
     * @param audioConfig The audio config needed to configure the audio decoder.
     * @param isHdContent
     *           Flag determining whether we have HD content.
     * @param initiateLoadAt
     *            The position at which to initiate loading.
     * @throws PlaybackException
     *             if configuration fails.
     * @return The result of codec configuration.
     */
    int configureCodecs(VideoConfig videoConfig, AudioConfig audioConfig, boolean isHdContent, TimeSpan initiateLoadAt)
            throws PlaybackException;
    
    /**
     * Indicates whether the streams have reached their end.
     * @return true if the end of the streams has been reached
     */
    boolean haveStreamsReachedEnd();
    
    /**
     * Start playback of the component.
     * 
     * @throws PlaybackException
     *             if starting playback fails.
     */
    void resume() throws PlaybackException;
    
    /**
     * Pause playback of the component.
     * 
     * @throws PlaybackException
     *             if pausing playback fails.
     */
    void pause() throws PlaybackException;
    
    /**
     * Flush all samples submitted so far.
     * 
     * @throws PlaybackException
     *             if the flush operation fails.
     */
    void flush() throws PlaybackException;
    
    /**
     * Stops any activity within the component. Results will be undefined should component be used following the
     * release call.
     * 
     * @param normalRelease
     *            Whether this is a normal release.
     */
    void dispose(boolean normalRelease);
    
    /**
     * Sets the master volume for the renderer.
     * @param volume The target volume.
     */
    void setVolume(float volume);
    
    /**
     * Sets the playback speed for the renderer.
     * @param playbackSpeed The playback speed.
     */
    void setPlaybackSpeed(float playbackSpeed);
    
    /**
     * Sets the video output region to a new value. Video content will be rendered within this region.
     * @param videoRegion the region where source video content will be rendered.
     */
    void setVideoRegion(VideoRegion videoRegion);
    
    /**
     * Get the video output region currently in use. Video content will be rendered within this region.
     * @return The video output region
     */
    VideoRegion getVideoRegion();

    /**
     * Sets the HDR status for the renderer.
     * @param isHdr The HDR status.
     */
    void setHdrStatus(boolean isHdr);
    
    /**
     * Returns the last rendered timestamp in nanoseconds, and throws an exception if timestamp is invalid.
     * 
     * @return Valid timestamp of last rendered sample.
     * @throws InvalidRendererTimestampException if timestamp is invalid.
     */
    long getLastRenderedTimeStampInNanos() throws InvalidRendererTimestampException;
    
    /**
     * Returns the last timestamp of sample passed to video renderer in nanoseconds.
     * This does not wait until the sample is rendered.
     *
     * @return Timestamp of last timestamp passed to video renderer.
     */
    long getLastTimeStampPassedToRendererInNanos(SampleType sampleType);
    
    /**
     * Get basic video codec information.
     * 
     * @return Basic information about the video codec.
     */
    String getCodecInfo();
    
    /**
     * Get video renderer performance data.
     * 
     * @return Video renderer performance data.
     */
    RendererPerformanceData getRendererPerformanceData();
    
    /**
     * Determines whether the next sample type required for the video renderer is audio or video.
     *
     * @return SampleType.Audio or SampleType.Video.
     */
    SampleType getRequiredNextSampleType();
    
    /**
     * Indicates if the renderer has any more current samples to process.
     * 
     * @return true the renderer has no data to process after current position.
     */
    boolean isOutOfSamples();
    
    /**
     * Indicates if the renderer needs more samples before it will begin playback.
     * 
     * @return true if more samples are needed to start playback.
     */
    boolean needsMoreSamplesToStartPlaying();
    
    /**
     * Indicates if the renderer needs more samples before it can continue playback.
     * 
     * @return true if more samples are needed to continue playback.
     */
    boolean needsMoreSamplesToContinuePlaying();
    
    /**
     * Check if there is any render error and throw a {@link MediaException} if
     * there are error(s) on renderer.
     */
    void checkRendererError(boolean resetErrors) throws MediaException;
    
    /**
     * Checks if there is space in the renderer for more samples.
     * 
     * @param sampleType
     *            The type of sample being added (AUDIO or VIDEO).
     * @return true if there is space for more samples.
     */
    boolean hasSpaceForMoreSamples(SampleType sampleType);
    
    /**
     * Submits a sample to be rendered in real time.
     * 
     * @param sample
     *            The sample to be submitted for rendering.
     * @throws PlaybackException
     *             if submitting the sample fails.
     */
    void submitSample(SampleHolder sample) throws PlaybackException;
    
    /**
     * Recreates the audio track.
     * 
     * @throws PlaybackException
     *             if recreating the audio track fails.
     */
    void recreateAudioTrack() throws PlaybackException;

    /**
     * Recreates the video track.
     */
    void recreateVideoTrack();
    
    /**
     * Configure renderer output display.
     * 
     * @throws PlaybackException
     */
    void configureOutputDisplay(VideoRenderingSettings videoRenderingSettings) throws PlaybackException;
    
    /**
     * Configure decryption for the renderer.
     * 
     * @param watchSessionId
     *            The watch session Id of the video
     * @param keyId
     *            The key id from the stream
     * @param SessionId
     *            Session Id from the DRM Engine
     * @param licenseUrl
     *            The license url
     * @param drmScheme
     *            The DRM scheme in which the request was sent
     * @throws PlaybackException
     */
    void
            configureDecryption(byte[] watchSessionId, final byte[] keyId, final byte[] SessionId, String licenseUrl, DrmScheme drmScheme)
                    throws PlaybackException;

    /**
     * Implementations are expected to pass renderer performance events to every listener added
     * here.
     */
    void addListener(RendererPerformanceEventListener rendererPerformanceEventListener);

    /**
     * Renderers that don't override this report RendererCapabilities.NONE, so callers must not
     * assume any capability unless an implementation declares it.
     */
    default RendererCapabilities getRendererCapabilities() {
        return RendererCapabilities.NONE;
    }

    /**
     * Set the zoom level of the underlying renderer.
     *
     * @param zoomLevel The new {@link PlaybackZoomLevel} to be applied.
     * @param animate Whether or not the new zoom level should be applied smoothly, as possible.
     */
    void setZoomLevel(PlaybackZoomLevel zoomLevel, boolean animate) throws PlaybackException;

    /**
     * The bitrate is requested per sample type, so audio and video are reported separately.
     */
    int getBitrate(SampleType sampleType);

    /**
     * Get extra debug info from a particular renderer.
     */
    String getRendererDebugInfo();

    /**
     * Helper class to hold class constants.
     */
    class RendererStatusFlags
    {
        /**
         * These are single-bit flags that callers combine with bitwise OR. The values are 0, 1, 2,
         * 4 and 8. For example, AIV_PLAY_RELEASED | OMX_CLIENT_POWERED_DOWN is 0x6. Any new flag
         * needs its own unused bit and a decision in both mapping methods below.
         */
        public static final int FLAGS_NONE = 0x0;
        /**
         * Checked first in both mapping methods, so this bit overrides every other flag when set.
         */
        public static final int RENDERER_REUSE_NOT_SUPPORTED = 1 << 0;
        public static final int AIV_PLAY_RELEASED = 1 << 1;
        public static final int OMX_CLIENT_POWERED_DOWN = 1 << 2;
        /**
         * This groups with AIV_PLAY_RELEASED and OMX_CLIENT_POWERED_DOWN. Any one of them is
         * enough to report the renderer as not reused.
         */
        public static final int NEW_RENDERER_INSTANCE_CREATED = 1 << 3;

        /**
         * The checks have a precedence. RENDERER_REUSE_NOT_SUPPORTED wins over everything else.
         * Any of the other three set bits means not reused. FLAGS_NONE, or only unknown higher
         * bits, means reused. For example, 0x9 (not supported plus new instance) gives
         * RendererReuseNotSupported, and 0x6 gives RendererNotReused.
         */
        public static String getReportingString(final int rendererStatusFlags) {
            if ((rendererStatusFlags & RendererStatusFlags.RENDERER_REUSE_NOT_SUPPORTED) != 0) {
                return RendererStatus.RENDERER_REUSE_NOT_SUPPORTED;
            } else if (
                    (rendererStatusFlags & RendererStatusFlags.NEW_RENDERER_INSTANCE_CREATED) != 0 ||
                    (rendererStatusFlags & RendererStatusFlags.AIV_PLAY_RELEASED) != 0 ||
                    (rendererStatusFlags & RendererStatusFlags.OMX_CLIENT_POWERED_DOWN) != 0)
            {
                return RendererStatus.RENDERER_NOT_REUSED;
            }
            return RendererStatus.RENDERER_REUSED;
        }

        /**
         * This must keep the same precedence as getReportingString so that QA events match the
         * reported strings for the same flags. For example, 0x0 gives RENDERER_REUSED in both, and
         * 0x1 gives the not-supported value in both.
         */
        public static PlaybackQAEvent getQAEvent(final int rendererStatusFlags) {
            if ((rendererStatusFlags & RendererStatusFlags.RENDERER_REUSE_NOT_SUPPORTED) != 0) {
                return PlaybackQAEvent.RENDERER_REUSE_NOT_SUPPORTED;
            } else if (
                (rendererStatusFlags & RendererStatusFlags.NEW_RENDERER_INSTANCE_CREATED) != 0 ||
                (rendererStatusFlags & RendererStatusFlags.AIV_PLAY_RELEASED) != 0 ||
                (rendererStatusFlags & RendererStatusFlags.OMX_CLIENT_POWERED_DOWN) != 0)
            {
                return PlaybackQAEvent.RENDERER_NOT_REUSED;
            }
            return PlaybackQAEvent.RENDERER_REUSED;
        }
    }

    /**
     * Reporting Class just for grouping the reporting Strings to avoid code duplication.
     */
    class RendererStatus
    {
        /**
         * These strings are what getReportingString returns, so renaming one changes the reported
         * value for that status.
         */
        public static final String RENDERER_REUSED = "RendererReused";
        public static final String RENDERER_NOT_REUSED = "RendererNotReused";
        public static final String RENDERER_REUSE_NOT_SUPPORTED = "RendererReuseNotSupported";
    }
}

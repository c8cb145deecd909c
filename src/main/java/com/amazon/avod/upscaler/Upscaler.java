package com.amazon.avod.upscaler;

import android.util.Size;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * An interface for any implementation that can upscale video frames.
 */
public interface Upscaler {

    /**
     * Fetches the list of supported upscaled resolutions.
     */
    List<Size> getSupportedResolutions();

    /**
     * Fetches the statistics associated with the {@link Upscaler}.
     */
    UpscalerStatistics getUpscalerStatistics();

    /**
     * Fetches the status associated with the {@link Upscaler}.
     */
    UpscalerStatus getUpscalerStatus();

    /**
     * Initializes the {@link Upscaler} implementation.
     */
    void initialize(float bitrateMbps, SurfaceView surfaceView);

    /**
     * Notifies the {@link Upscaler} implementation that a frame was dropped.
     */
    void onFrameDropped();

    /**
     * Notifies the {@link Upscaler} implementation that playback has started.
     */
    void onPlaybackStart();

    /**
     * Notifies the {@link Upscaler} implementation that playback has stopped.
     */
    void onPlaybackStop();

    /**
     * Upscales the YUV frame in the input byte buffer and renders the upscaled YUV frame on the
     * surface (set via {@link #initialize(float, SurfaceView)}).
     *
     * @param yuvByteBuffer The byte buffer containing the YUV frame.
     * @param width The width of the frame.
     * @param height The height of the frame.
     * @param rowStride The row stride.
     * @param presentationTimeUS The presentation time (in microseconds) of the frame.
     * @param yuvOrder The format of the byte buffer to be upscaled.
     * @return A boolean indicating whether the frame was upscaled.
     */
    boolean upscaleAndRenderByteBuffer(ByteBuffer yuvByteBuffer,
                                       int width,
                                       int height,
                                       int rowStride,
                                       int presentationTimeUS,
                                       int yuvOrder);
}

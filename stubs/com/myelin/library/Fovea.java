// Stand-in for the video upscaler SDK (com.myelin.library), a native library no registry serves:
// it reports the library as not loaded, as on a device without it.
package com.myelin.library;

import android.content.Context;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/** The upscaler. Without its native library it supports nothing and cannot be initialized. */
public final class Fovea {
    private static final Fovea INSTANCE = new Fovea();

    private Fovea() {
    }

    public static Fovea getInstance() {
        return INSTANCE;
    }

    public static void initWithContext(Context context) {
    }

    public List<Size> getSupportedResolutions() {
        return Collections.emptyList();
    }

    public UpScalerStatus getUpScalerStatus() {
        return UpScalerStatus.LIBRARY_LOAD_ERROR;
    }

    public void initialize(float bitrateMbps, FoveaSurfaceView view) {
        throw new UnsatisfiedLinkError("upscaler native library is not available");
    }

    public void onFrameDropped() {
    }

    public void onPlaybackStart() {
    }

    public void onPlaybackStop() {
    }

    public UpscaleInfo upscaleAndRenderByteBuffer(ByteBuffer buffer, int width, int height, int rowStride,
            int presentationTimeUs, int yuvOrder) {
        return new UpscaleInfo(width, height);
    }
}

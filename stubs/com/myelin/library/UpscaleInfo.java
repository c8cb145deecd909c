// Stand-in for the video upscaler SDK (com.myelin.library), a native library no registry serves:
// it reports the library as not loaded, as on a device without it.
package com.myelin.library;

/** What was done to one frame. */
public class UpscaleInfo {
    private final int mWidth;
    private final int mHeight;

    public UpscaleInfo(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public boolean isUpScaled() {
        return false;
    }

    public String getModelName() {
        return null;
    }

    public String getDeviceType() {
        return "NO_OP";
    }

    public int getUpScaledWidth() {
        return mWidth;
    }

    public int getUpScaledHeight() {
        return mHeight;
    }

    public double getScaleFactor() {
        return 1.0;
    }
}

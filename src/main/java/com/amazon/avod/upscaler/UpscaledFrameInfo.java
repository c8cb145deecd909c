/*
 * Holds one frame's result copied from Fovea's UpscaleInfo in public mutable fields. Each
 * setFromFoveaUpscaleInfo call replaces all six values, and toString formats them for logging.
 */
package com.amazon.avod.upscaler;

import com.google.common.base.MoreObjects;
import com.myelin.library.UpscaleInfo;

import java.util.Objects;

/**
 * A data class representing the various parameters of interest for an upscaled frame.
 */
public class UpscaledFrameInfo {

    public boolean mUpscaled;
    public String mModelName;
    public String mDeviceType;
    public int mUpscaledWidth;
    public int mUpscaledHeight;
    public double mScaleFactor;

    public void setFromFoveaUpscaleInfo(final UpscaleInfo upscaleInfo) {
        // A null result throws NullPointerException before any field is touched, so the previous
        // frame's values stay intact.
        Objects.requireNonNull(upscaleInfo);

        mUpscaled = upscaleInfo.isUpScaled();
        mModelName = upscaleInfo.getModelName();
        mDeviceType = upscaleInfo.getDeviceType();
        mUpscaledWidth = upscaleInfo.getUpScaledWidth();
        mUpscaledHeight = upscaleInfo.getUpScaledHeight();
        mScaleFactor = upscaleInfo.getScaleFactor();
    }

    @Override
    public String toString() {
        // Labels use short keys such as model and device rather than the field names, and every
        // field is included, even when null.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this.getClass());
        toStringHelper.add("upscaled", mUpscaled);
        toStringHelper.add("model", mModelName);
        toStringHelper.add("device", mDeviceType);
        toStringHelper.add("upscaledWidth", mUpscaledWidth);
        toStringHelper.add("upscaledHeight", mUpscaledHeight);
        toStringHelper.add("scaleFactor", mScaleFactor);
        return toStringHelper.toString();
    }
}

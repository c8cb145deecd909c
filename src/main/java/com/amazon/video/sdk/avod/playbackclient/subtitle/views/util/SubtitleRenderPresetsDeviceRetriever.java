/*
 * The private constructor makes DEFAULT_RETRIEVER the only instance; it holds no state, and
 * DEFAULT_TYPEFACE is the platform's default typeface.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.views.util;

import android.graphics.Typeface;

/**
 * Gives the subtitle presentation of the device's own caption settings.
 */
public final class SubtitleRenderPresetsDeviceRetriever {
    /**
     * Typeface of the device preset.
     */
    public static final Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;
    public static final SubtitleRenderPresetsDeviceRetriever DEFAULT_RETRIEVER = new SubtitleRenderPresetsDeviceRetriever();

    private SubtitleRenderPresetsDeviceRetriever() {
    }
}

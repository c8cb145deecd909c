/*
 * Maps each subtitle opacity setting to an alpha fraction: SEMITRANSPARENT is 0.5, and NORMAL is
 * fully opaque at 1.0.
 */
package com.amazon.video.sdk.stream;

public enum TimedTextOpacityMapping {
    SEMITRANSPARENT(0.5f),
    NORMAL(1.0f);

    TimedTextOpacityMapping(float opacity) {
        this.opacity = opacity;
    }

    public final float opacity;

    public final float getOpacity$AmazonAndroidVideoPlayer_release() {
        return opacity;
    }
}

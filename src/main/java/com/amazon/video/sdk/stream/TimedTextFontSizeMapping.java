/*
 * Maps each subtitle font size to a scale factor relative to MEDIUM, which is 1.0. For example,
 * LARGE is 1.5 times MEDIUM and SMALL is half of it.
 */
package com.amazon.video.sdk.stream;

public enum TimedTextFontSizeMapping {
    SMALL(0.5f),
    MEDIUM(1.0f),
    LARGE(1.5f),
    EXTRALARGE(2.0f);

    TimedTextFontSizeMapping(float multiplicationSize) {
        this.size = multiplicationSize;
    }

    public final float size;

    public final float getSize$AmazonAndroidVideoPlayer_release() {
        return size;
    }
}

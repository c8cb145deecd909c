/*
 * Each break and each clip has a begin callback and an end callback, and errors arrive with the
 * break or clip they hit.
 */
package com.amazon.avod.media.ads;

/**
 * Told when the ad playback moves into and out of ad breaks and their clips, and of their errors.
 */
public interface AdEnabledVideoEventListener {
    void onBeginAdBreak(AdBreak adBreak);

    void onEndAdBreak(AdBreak adBreak);

    void onAdBreakError(AdBreak adBreak, AdError error);

    void onBeginAdClip(AdClip clip);

    void onEndAdClip(AdClip clip);

    void onAdClipError(AdClip clip, AdError error);
}

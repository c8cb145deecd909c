/*
 * Owns one native configuration handle and converts preferences to and from JSON on the Java side.
 * createHandle stores the new handle in the public field, which configure then uses. Every other
 * accessor takes its handle as an argument, so it works on whatever config handle it is given,
 * including the stored one. Video preferences go through SyeVideoPreferences' JSON constructor and
 * toJson, and audio preferences through SyeAudioPreferences.parseJson and toJson.
 */
package com.valvovik.sye.syeClient.internal;

import com.valvovik.sye.syeClient.audio.SyeAudioPreferences;
import com.valvovik.sye.syeClient.video.SyeVideoPreferences;

/**
 * A player configuration held by the native client, reached through its handle. Preferences
 * cross as JSON. The native library must be loaded first (see
 * {@link com.valvovik.sye.syeClient.SyeAPI#setup}).
 */
public final class NativeSyePlayerConfig {
    /**
     * Zero, the default long value, until createHandle runs.
     */
    public long handle;

    /**
     * Every call makes a new native config and overwrites handle with it.
     */
    public long createHandle() {
        handle = nativeCreate();
        return handle;
    }

    /**
     * Resets the configuration to the client's defaults when asked to.
     */
    public void configure(boolean useDefaults) {
        // Passes the stored field, so createHandle must run first.
        nativeConfigure(handle, useDefaults);
    }

    public SyeVideoPreferences getVideoPreferences(long handle) {
        // Builds a fresh object on every call, so edits to it reach the native side only through
        // setVideoPreferences.
        return new SyeVideoPreferences(nativeGetVideoPreferences(handle));
    }

    public void setVideoPreferences(long handle, SyeVideoPreferences preferences) {
        nativeSetVideoPreferences(handle, preferences.toJson());
    }

    public SyeAudioPreferences getAudioPreferences(long handle) {
        return SyeAudioPreferences.parseJson(nativeGetAudioPreferences(handle));
    }

    public void setAudioPreferences(long handle, SyeAudioPreferences preferences) {
        nativeSetAudioPreferences(handle, preferences.toJson());
    }

    public native boolean getDeferAudioVideoStreamChangeCallbacks(long handle);

    public native void setDeferAudioVideoStreamChangeCallbacks(long handle, boolean defer);

    public native int getStallPlayingThresholdMillis(long handle);

    public native void setStallPlayingThresholdMillis(long handle, int millis);

    public native int getPlayingStallThresholdMillis(long handle);

    public native void setPlayingStallThresholdMillis(long handle, int millis);

    private static native long nativeCreate();

    private static native void nativeConfigure(long handle, boolean useDefaults);

    private static native String nativeGetVideoPreferences(long handle);

    private static native void nativeSetVideoPreferences(long handle, String json);

    private static native String nativeGetAudioPreferences(long handle);

    private static native void nativeSetAudioPreferences(long handle, String json);
}

/*
 * Exposes the native player as static JNI functions keyed by a long handle, and cannot be
 * instantiated. create returns that handle and receives the SyePlayer that the callbacks target;
 * every other call takes the handle back. SyePlayer pairs create with destroy, which it runs on
 * its poll thread after marking itself released.
 */
package com.valvovik.sye.syeClient.internal;

import com.valvovik.sye.syeClient.SyePlayer;

/**
 * The native player behind a {@link SyePlayer}, reached through its handle. {@link #poll} delivers
 * the events and samples queued since the last poll by calling the player's {@code on*} methods
 * on the polling thread. Structured values cross as JSON.
 */
public final class NativeSyePlayer {
    private NativeSyePlayer() {}

    public static native long create(long configHandle, String baseUrl, String token, SyePlayer player);

    public static native void updateSyeSystem(long handle, String baseUrl, String token);

    public static native void playFromLive(long handle, String channelId);

    public static native void playFromUtcTime(long handle, String channelId, long utcTimeMillis);

    public static native void start(long handle);

    public static native void pause(long handle);

    public static native void playResume(long handle);

    public static native void stop(long handle);

    public static native void destroy(long handle);

    public static native void poll(long handle);

    public static native String getMetrics(long handle);

    /**
     * Null means there is no video stream yet, and SyePlayer then returns null too.
     */
    public static native String getVideoStreamInfo(long handle);

    /**
     * A JSON array of objects carrying an int channelId, which is the shape SyePlayer parses.
     */
    public static native String getScteChannelInfo(long handle);

    public static native void setClosedCaptionsEnabled(long handle, boolean enabled);

    /**
     * Receives CCType.value rather than the enum.
     */
    public static native void setSelectedCCType(long handle, int ccType);

    public static native void cacheThumbnailsForInterval(long handle, long startUtcMillis, long endUtcMillis);
}

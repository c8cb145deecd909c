/*
 * Gathers audio track buffer sizing values from MediaDefaultConfiguration into the single INSTANCE
 * and converts buffer durations into byte counts. Each value is read once, in the private
 * constructor, when the class initializes INSTANCE.
 */
package com.amazon.avod.media.playback.render;

import com.amazon.avod.media.playback.MediaDefaultConfiguration;

import java.util.concurrent.TimeUnit;

public class AudioTrackFactory {
    public static final AudioTrackFactory INSTANCE = new AudioTrackFactory();

    public final int mAudioTrackBufferMultiplicationFactor;

    // Time duration of buffer
    public final long mPassThroughAudioTrackBufferSizeUs;

    public final long mAudioTrackBufferMinSizeUs;
    public final long mAudioTrackBufferMaxSizeUs;
    public final long mTunnelModeAudioTrackBufferSizeUs;
    public final float mTunnelModeAudioTrackSizeScaleFactor;

    private AudioTrackFactory() {
        MediaDefaultConfiguration defConfig = MediaDefaultConfiguration.INSTANCE;
        mAudioTrackBufferMultiplicationFactor = defConfig.getAudioTrackBufferMultiplicationFactor();
        mPassThroughAudioTrackBufferSizeUs = defConfig.mPassThroughAudioTrackTrackBufferSizeUs.getValue();
        mAudioTrackBufferMinSizeUs = defConfig.mAudioTrackBufferMinSizeUs.getValue();
        mAudioTrackBufferMaxSizeUs = defConfig.mAudioTrackBufferMaxSizeUs.getValue();
        mTunnelModeAudioTrackBufferSizeUs = defConfig.mTunnelModeAudioTrackTrackBufferSizeUs.getValue();
        mTunnelModeAudioTrackSizeScaleFactor = defConfig.getTunnelModeAudioTrackSizeScaleFactor();
    }

    public final long durationUsToBytes(long durationUs, int sampleRate, int frameSizeInBytes) {
        // The duration is multiplied by the sample rate before dividing by one million
        // microseconds, so whole frames are kept before the frame size is applied; a partial frame
        // is truncated. Example: 100,000 µs at 48,000 Hz with 4-byte frames gives 4,800,000,000 /
        // 1,000,000 = 4,800 frames, or 19,200 bytes. The product durationUs × sampleRate must fit
        // in a long.
        return durationUs * sampleRate / TimeUnit.SECONDS.toMicros(1) * frameSizeInBytes;
    }
}

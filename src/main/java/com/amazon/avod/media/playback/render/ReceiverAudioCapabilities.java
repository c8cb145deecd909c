/*
 * Records which audio encodings a connected external device supports, kept as a sorted array of
 * AudioFormat encoding constants.
 */
package com.amazon.avod.media.playback.render;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.os.Build;

import java.util.Arrays;

/**
 * Class represents supported encodings of external device connected to this device.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ReceiverAudioCapabilities {

    /**
     * The fallback capability set, with 16-bit PCM as its only encoding.
     */
    public static final ReceiverAudioCapabilities DEFAULT_RECEIVER_AUDIO_CAPABILITIES = new ReceiverAudioCapabilities(new int[]{AudioFormat.ENCODING_PCM_16BIT});

    public final int[] mSupportedEncodings;

    public ReceiverAudioCapabilities(final int[] supportedEncodings) {
        if (supportedEncodings != null) {
            // The caller's array is copied before sorting, so the caller's order is left as it
            // was. The field then holds its own array, sorted in ascending order.
            mSupportedEncodings = Arrays.copyOf(supportedEncodings, supportedEncodings.length);
            Arrays.sort(mSupportedEncodings);
        } else {
            // A null input gives an empty array, so the field is never null.
            mSupportedEncodings = new int[0];
        }
    }
}

/*
 * Holds an audio format decoded from a Parcel, so its fields can be checked against a
 * voMediaCodecInfo.
 */
package com.telvinex.OSMPUtils;

import android.os.Parcel;

/**
 * An audio format the native player asks about: codec string, sample rate and channel count
 * (0 when unknown).
 */
public final class VOAFormat {
    public final String codec;
    public final int sampleRate;
    public final int channelCount;

    public VOAFormat(String codec, int sampleRate, int channelCount) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    /**
     * Reads codec, sample rate and channel count from the start of the parcel; null without one.
     */
    public static VOAFormat parse(Parcel parcel) {
        if (parcel == null) {
            return null;
        }
        // Rewinds first so that a parcel just written is read from its start; this also moves the
        // caller's parcel position. The writer must have written a string, an int and an int in
        // this order, for example "mp4a", 48000, 2.
        parcel.setDataPosition(0);
        return new VOAFormat(parcel.readString(), parcel.readInt(), parcel.readInt());
    }
}

/*
 * Holds a video format decoded from a Parcel. A frameRate of 0 makes voMediaCodecInfo check the
 * size only.
 */
package com.telvinex.OSMPUtils;

import android.os.Parcel;

/**
 * A video format the native player asks about: codec string, size and frame rate (0 when
 * unknown).
 */
public final class VOVFormat {
    public final String codec;
    public final int width;
    public final int height;
    public final double frameRate;

    public VOVFormat(String codec, int width, int height, double frameRate) {
        this.codec = codec;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    /**
     * Reads codec, width, height and frame rate from the start of the parcel; null without one.
     */
    public static VOVFormat parse(Parcel parcel) {
        if (parcel == null) {
            return null;
        }
        // Rewinds to the start, which also moves the caller's parcel position. The fields must
        // have been written as string, int, int, double, for example "avc1", 1920, 1080, 30.0.
        parcel.setDataPosition(0);
        return new VOVFormat(parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readDouble());
    }
}

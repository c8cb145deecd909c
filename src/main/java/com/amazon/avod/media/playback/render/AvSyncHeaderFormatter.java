package com.amazon.avod.media.playback.render;

import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Formatter that provides the AudioTrack PTS reporting header
 */
public class AvSyncHeaderFormatter {
    public final ByteBuffer mAvSyncHeader;
    public final int mAvSyncHeaderSize;

    public final int mBuildVersion;


    /**
     * Creates a header formatter.
     *
     * @param buildVersion the Sdk of the system
     *
     */
    public AvSyncHeaderFormatter(final int buildVersion) {
        mBuildVersion = buildVersion;
        // For API 28 the kTunnelPtsHeaderSize has been increased to include a 4 byte offset
        if (mBuildVersion >= Build.VERSION_CODES.P) {
            // On P and later the header is five ints (20 bytes); before that it is four ints (16
            // bytes).
            mAvSyncHeaderSize = ( 5 * Integer.SIZE/Byte.SIZE);
        } else {
            mAvSyncHeaderSize = (4 * Integer.SIZE/Byte.SIZE);
        }
        // Allocate storage for the header
        mAvSyncHeader = ByteBuffer.allocate(mAvSyncHeaderSize);
    }

    /**
     * @return the avsync header size
     */
    public int getAvSyncHeaderSize() {
        return mAvSyncHeaderSize;
    }
}

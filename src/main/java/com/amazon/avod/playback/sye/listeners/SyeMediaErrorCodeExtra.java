/*
 * Gives three extra SYE media error codes; each reports its constant name as name and reportable
 * string, and its number is always 0.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.media.error.MediaErrorCode;

/**
 * Additional media error codes for SYE playback
 */
public enum SyeMediaErrorCodeExtra implements MediaErrorCode {
    UDP_BLOCKED,
    FALLBACK_MIDSTREAM,
    EXIT_MIDSTREAM;

    public final int mNumber;

    SyeMediaErrorCodeExtra() {
        mNumber = 0;
    }

    @Override
    public int getNumber() {
        return mNumber;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String toReportableString() {
        return name();
    }

}

package com.amazon.avod.media;

import com.google.common.base.Preconditions;

/** Contains the fourCC codes for different video streams. */
public enum VideoStreamType {

    /** H264 video stream, fourCC AVC1. */
    H264("AVC1"),

    /** H265 video stream, fourCC HEV1. */
    H265("HEV1"),

    /** Video stream with fourCC DVHE. */
    DVHE("DVHE"),

    /** Video codec AV01 (AV1). */
    AV01("AV01");

    /** Four character code (4CC) for the stream type. */
    public final String fourCC;

    /**
     * The length check runs during enum class initialisation, so a code that is not four
     * characters makes the whole enum unusable.
     */
    private VideoStreamType(final String fourCCArgument) {
        fourCC = fourCCArgument;
        Preconditions.checkArgument(fourCC.length() == 4, "fourCC must be 4 characters long");
    }
}

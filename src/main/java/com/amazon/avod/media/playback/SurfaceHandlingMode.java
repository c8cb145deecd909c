package com.amazon.avod.media.playback;

/**
 * Used to indicate whether or not the video presentation was created in response to an external initiated
 * surface event.
 */
public enum SurfaceHandlingMode {

    /**
     * No constant carries a value; callers tell them apart by identity alone.
     */
    CREATE,

    ATTACH,

    AUDIO_ONLY,

}

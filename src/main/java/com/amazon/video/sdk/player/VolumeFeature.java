package com.amazon.video.sdk.player;

import com.amazon.video.sdk.Feature;

/**
 * Reads and sets the volume of a {@link Player}.
 */
public interface VolumeFeature extends Feature {
    /**
     * @return the volume, from 0 to 1.
     */
    float getVolume();

    /**
     * @param volume the new volume; kept within 0 to 1.
     */
    void setVolume(float volume);
}

package com.amazon.avod.media.framework.volume;

/**
 * Told by {@link VolumeManager} when the device's stream volume changes.
 */
public interface VolumeChangeListener {
    /**
     * @param oldVolume the volume before the change
     * @param newVolume the volume after the change
     */
    void onVolumeChange(int oldVolume, int newVolume);
}

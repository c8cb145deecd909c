package com.amazon.avod.drm.event;

import com.amazon.avod.media.TimeSpan;

/**
 * Superclass for any events related to license acquisition.
 */
public abstract class BaseLicenseAcquisitionEvent {
    public final TimeSpan mTime;

    public BaseLicenseAcquisitionEvent() {
        // Set at construction, so it marks when the event was created, not when it is handled.
        mTime = TimeSpan.now();
    }
}

/*
 * Holds the notes string reported when licence acquisition starts, fixed at construction.
 */
package com.amazon.avod.drm.event;

public class LicenseAcquisitionStartEvent extends BaseLicenseAcquisitionEvent {
    public final String mNotes;

    public LicenseAcquisitionStartEvent(boolean moveToDecrypting, String notes) {
        this.mNotes = notes;
    }
}

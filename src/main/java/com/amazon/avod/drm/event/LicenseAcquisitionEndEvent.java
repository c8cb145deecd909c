package com.amazon.avod.drm.event;

/**
 * This event is broadcast when license acquisition is done.
 */
public class LicenseAcquisitionEndEvent extends BaseLicenseAcquisitionEvent {
    /*
     * Notes describing the license acquisition process.
     */
    public final String mNotes;

    /**
     * The timestamp comes from the superclass constructor, and the notes are stored as given.
     */
    public LicenseAcquisitionEndEvent(final String notes) {
        super();
        mNotes = notes;
    }
}

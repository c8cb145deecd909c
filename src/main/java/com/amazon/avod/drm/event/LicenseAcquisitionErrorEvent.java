package com.amazon.avod.drm.event;

import java.net.URL;

/**
 * This event is raised when there's a license acquisition issue.
 */
public class LicenseAcquisitionErrorEvent extends BaseLicenseAcquisitionEvent {
    public final String mErrorMessage;

    /*
     * Notes describing the process when the error was encountered (e.g. called from
     * getLicenseState(...)).
     */
    public final String mNotes;

    /*
     * The URL that was being accessed for licensing information when the error was encountered.
     */
    public final URL mUrl;

    /**
     * Arguments come in the order notes, message, URL, which differs from the field order. The
     * timestamp is set by the superclass.
     */
    public LicenseAcquisitionErrorEvent(final String notes,
            final String errorMessage,
            final URL url) {
        super();
        mErrorMessage = errorMessage;
        mNotes = notes;
        mUrl = url;
    }
}

package com.amazon.avod.drm.event;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

import java.net.URL;

/**
 * Objects implementing this interface will be used to report events and QOS data for the various steps
 * in the DRM License Acquisition process.
 */
public interface LicenseAcquisitionEventReporter {
    /**
     * To be called at the start of the license acquisition process.
     *
     * @param isRenewal Whether this is a renewal or first time acquisition (true for renewal)
     * @param notes String that might help in understanding the process better. For e.g. which class/method is calling this or any other domain-specific data.
     */
    void reportLicensingStart(boolean isRenewal, String notes);

    /**
     * To be called on successful completion of the license acquisition process.
     *
     * @param notes String that might help in understanding the process better. For e.g. which class/method is calling this or any other domain-specific data.
     */
    void reportLicensingSuccess(String notes);

    /**
     * To be called on failure during license acquisition.
     *
     * @param notes String that might help in understanding the process better. For e.g. which class/method is calling this or any other domain-specific data.
     * @param errorMessage The error message.
     */
    void reportLicensingError(String notes, String errorMessage);

    /**
     * To be called on failure during license acquisition.
     *
     * @param notes String that might help in understanding the process better. For e.g. which class/method is calling this or any other domain-specific data.
     * @param errorMessage The error message.
     * @param url The URL that is being accessed.
     */
    void reportLicensingError(String notes, String errorMessage, URL url);

    /**
     * To publish QOS2 metrics for the license acquisition.
     *
     * @param success Did the license acquisition succeed.
     * @param stats License acquisition statistics.
     * @param attempts Number of tries during the acquisition that was reported.
     * @param isRenewal If this a renewal of an expired license or first time license download.
     * @param notes String that might help in understanding the process better. For e.g. which class/method is calling this or any other domain-specific data.
     * @param errorMsg Error message (in case of failure).
     */
    void reportQOS2LicenseAcquisition(boolean success, DownloadStatistics stats, int attempts,
            boolean isRenewal, String notes, String errorMsg);
}

/*
 * Bundles the four reporters built for one session so callers can reach each through a public
 * final field. The constructor stores exactly what it is given and makes no null checks, so any
 * field may be null, and the factory passes a null playback reporter whenever the client is not a
 * playback session.
 */
package com.amazon.avod.qos.reporter;

public class CompositeSmoothStreamingEventReporter {
    @SuppressWarnings({"checkstyle:memberName"})
    public final PlaybackEventReporter mPlaybackEventReporter;
    
    @SuppressWarnings({"checkstyle:memberName"})
    public final ContentManagementEventReporter mContentEventReporter;
    
    @SuppressWarnings({"checkstyle:memberName"})
    public final LicenseAcquisitionEventReporter mLicensingEventReporter;
    
    @SuppressWarnings({"checkstyle:memberName"})
    public final SmoothStreamingReporter mSmoothStreamingReporter;
    
    /**
     * @param playbackReporter Can be null (NO_OP)
     */
    public CompositeSmoothStreamingEventReporter(
            final PlaybackEventReporter playbackReporter,
            final ContentManagementEventReporter contentReporter, 
            final LicenseAcquisitionEventReporter licensingEventReporter, 
            final SmoothStreamingReporter smoothStreamingReporter) {
        // Callers reading mPlaybackEventReporter must allow for null, since no default reporter is
        // put in its place.
        mPlaybackEventReporter = playbackReporter;
        mContentEventReporter = contentReporter;
        mLicensingEventReporter = licensingEventReporter;
        mSmoothStreamingReporter = smoothStreamingReporter;
    }
}

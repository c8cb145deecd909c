package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;

import java.util.Objects;

/**
 * Immutable object used to report playback performance.
 */
public class PlaybackPerformanceReport {

    /**
     * Describes severity of playback performance issues.
     */
    public static enum PlaybackPerformanceSeverity {

        /**
         * No performance problems.
         */
        NONE(
                // Description
                "No performance problems."),

        /**
         * Minor performance problems.
         */
        MINOR(
                // Description
                "Minor performance problems - few dropped frame or small intra-frame delays. " +
                        "These are usually not noticeable by the user."),

        /**
         * Major performance problems.
         */
        MAJOR(
                // Descrpition
                "Major performance problems - a number of dropped frames, intra-frame delays, " +
                        "minor audio distortions, clicks and possible audio and video synchronization issues. " +
                        "These are clearly noticeable by the user."),

        /**
         * Critical performance problems.
         */
        CRITICAL(
                // Descrpition
                "Critical performance problems - the content has constant dropped frames, " +
                        "large intra-frame delays, audio and video synchronization issues. " +
                        "The playback is not watchable.");

        /**
         * A fixed, human-readable text for each severity, set once by the enum constructor.
         */
        public final String mDescription;

        // Stops instantiation - we consider this as a closed enum
        private PlaybackPerformanceSeverity(String description) {
            // The description is never checked, so any string, including null, is stored
            // unchanged.
            mDescription = description;
        }
    }

    /**
     * Timestamp of this report.
     */
    public final TimeSpan mTimeStamp;

    /**
     * Severity of performance problems.
     */
    public final PlaybackPerformanceSeverity mSeverity;

    /**
     * Short reasons for performance degradation.
     */
    public final String mReason;

    /**
     * Detailed information about performance degradation.
     */
    public final String mDetails;

    /**
     * Creates immutable report from user-prepared information.
     */
    public PlaybackPerformanceReport(TimeSpan timeStamp, PlaybackPerformanceSeverity severity, String reason, String details) {

        // Only timeStamp and details are required and throw NullPointerException when null.
        // severity and reason are not checked and may be null.
        Objects.requireNonNull(timeStamp);
        Objects.requireNonNull(details);

        // All fields are final and assigned once here. The report is as immutable as the TimeSpan
        // passed in.
        mTimeStamp = timeStamp;
        mSeverity = severity;
        mReason = reason;
        mDetails = details;
    }
}

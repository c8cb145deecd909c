package com.amazon.avod.media.error;

/**
 * Error types specific to development.
 * 
 * Explicit ErrorCode numbering is <b><em>not</em></b> required.
 */
public enum StandardErrorCode implements MediaErrorCode {

    /**
     * Playback error that does not fit into any defined category.
     */
    @Deprecated
    UNKNOWN_ERROR(0x00),
    
    /**
     * Error initializing or processing the Ad pod.
     */
    AD_ERROR(0x00),
    
    /**
     * Error rendering the movie.
     */
    PLAYBACK_RENDERER_ERROR(0x00),

    /**
     * Given content identifier was determined to be unsuitable for playback, for example
     * because:
     * <ul>
     * <li> Unable to retrieve content metadata (server faults) </li>
     * <li> A seek was requested beyond the content's duration </li>
     * </ul>
     */
    CONTENT_ERROR(0x00),
    
    /**
     * An invalid sample was seen to proceed to render.
     */
    SAMPLE_ERROR(0x00),

    /**
     * Error processing the manifest received from the service.
     */
    MANIFEST_ERROR(0x00),

    /**
     * Native playback error.
     */
    NATIVE_PLAYBACK_ERROR(0x00),

    /**
     * Unknown error when downloading content.
     */
    DOWNLOAD_UNKNOWN_ERROR(0x00),

    /**
     * The data connection is unavailable for the requested service.
     */
    DATA_CONNECTION_UNAVAILABLE(0x00),

    /** 
     * Downloading the next manifest or chunk requires more free storage than is available.
     */
    INSUFFICIENT_DISK_SPACE(0x00),
    
    /**
     * User is not entitled to play back the requested content.
     */
    NOT_ENTITLED(0x00),
    
    /**
     * Android MediaPlayer reported an error.
     */
    ANDROID_MEDIAPLAYER_ERROR(0x00),
    
    /**
     * ImageVideoPlayer reported an error.
     */
    
    IMAGE_VIDEO_PLAYER_ERROR(0x00),
    
    /**
     * Network error indicating a network connectivity problem.
     */
    NETWORK_ERROR(0x00),
    
    /**
     * Cdn layer reported an error.
     */
    CDN_ERROR(0x00),
    
    /**
     * File IO error.
     */
    DISK_IO_ERROR(0x00),
    
    /**
     * The manifest reports that fragments overlap.
     */
    OVERLAPPING_FRAGMENT(0x00),

    /**
     * Playback is interrupted due to low memory.
     */
    LOW_MEMORY_ERROR(0x00),

    /**
     * Playback is constrained by error/s accessing memory.
     */
    MEMORY_ACCESS_ERROR(0x00),

    /**
     * IO error: disk full.
     */
    DISK_FULL(0x00),

    /**
     * IO error: file missing.
     */
    FILE_MISSING(0x00),
    
    /**
     * Failed to decrypt encrypted content.
     */
    DECRYPTION_FAILURE(0x00),
    
    /**
     * Missing encryption key when we try to decrypt.
     */
    DECRYPTION_FAILURE_MISSING_KEY(0x00),
    
    /**
     * Encryption key expired when we try to decrypt.
     */
    DECRYPTION_FAILURE_EXPIRED_KEY(0x00),
    
    /**
     * Removal of SD card on which the video is being rendered, or phone is being used as a MTP.
     */
    MEDIA_EJECTED(0x00),
    
    /**
     * Error from an old version of AndroidMediaPlayer which sometimes requires a full reboot to recover.
     */
    DEVICE_REBOOT_REQUIRED(0x00),

	/**
     * Indicating that streaming playback is restricted to buffered content only 
     * (eg. no network connectivity) but current video position is not within buffered range.
     */
    STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT(0x00),
    
    /**
     * Indicating that download playback is restricted to buffered content only 
     * (eg. no network connectivity) but current video position is not within buffered range.
     */
    DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT(0x00),
    
    /** Automated Evaluation Service - Canary tests failed. */
    AUTO_EVAL_CANARY_FAILURE(0x00),

    /** Automated Evaluation Service - Poor player performance. */
    AUTO_EVAL_POOR_PLAYER_PERFORMANCE(0x00),

    /** Prepare operation failed because caller does not hold lock. */
    PREPARE_FAILED_LOCK_NOT_HELD(0x00),

    /** Prepare operation failed due to full cache. */
    PREPARE_FAILED_CACHE_FULL(0x00),

    /**
     * A generic exception occurred within the media stack.
     */
    MEDIA_EXCEPTION(0x00);
    
    
    /**
     * Every constant here passes 0x00, as the class comment allows. getNumber() returns 0 for all
     * of them, so only name() tells them apart, including the deprecated UNKNOWN_ERROR.
     */
    public final int mNumber;

    /**
     * Only the number is kept, and it is always 0x00 here. Declaration order still fixes ordinal()
     * and values(): inserting or removing a constant shifts every constant after it.
     */
    private StandardErrorCode(final int number) {
        mNumber = number;
    }
    
    @Override
    public String getName() {
        // Returns the declared constant name. Renaming a constant changes what getName() and
        // toReportableString() both return.
        return name();
    }
    
    @Override
    public int getNumber() {
        // Always 0 for this enum, so callers that branch on the number alone cannot tell any of
        // these codes apart.
        return mNumber;
    }

    @Override
    public String toReportableString() {
        // Same text as getName(). Because every number is 0, this name is the only distinguishing
        // value that reaches a report.
        return name();
    }
}

/*
 * Kinds of content session, each naming a data partition and whether it counts as a download.
 */
package com.amazon.avod.content;

public enum ContentSessionType {
    STREAMING("streaming", false),
    STREAMING_CONTINUOUS("streaming", false),
    DOWNLOAD("downloading", true),
    LIVE_CACHE("global_video_cache", false),
    CONTENT_CACHE("global_video_cache", false),
    PROGRESSIVE_PLAYBACK("downloading", true);

    public final String mDataPartition;
    public final boolean mIsDownload;

    private ContentSessionType(final String partitionName, final boolean isDownload) {
        mDataPartition = partitionName;
        mIsDownload = isDownload;
    }

    /**
     * True only for STREAMING, STREAMING_CONTINUOUS and LIVE_CACHE. CONTENT_CACHE uses the same
     * partition as LIVE_CACHE but returns false.
     */
    public static boolean isStreamingSession(final ContentSessionType sessionType) {
        return sessionType == STREAMING
                || sessionType == STREAMING_CONTINUOUS
                || sessionType == LIVE_CACHE;
    }
}

package com.amazon.avod.qos.model;

import com.amazon.avod.media.playback.VideoSpecification;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * All things common to all QoS context objects related to a particular playback.
 */
public class QosClientContext {

    public final String mUserWatchSessionId;
    public final VideoSpecification mVideoSpec;
    public final boolean mIsTitleOwned;
    public final boolean mIsPlayback;

    public final Map<String, String> mSessionContext;

    /**
     * userWatchSessionId and sessionContext must be non-null. videoSpec is not checked, but
     * getUniqueVideoName needs it non-null.
     */
    public QosClientContext(final String userWatchSessionId,
                            final VideoSpecification videoSpec,
                            final boolean isTitleOwned,
                            final boolean isPlayback,
                            final Map<String, String> sessionContext) {
        this.mUserWatchSessionId = Objects.requireNonNull(userWatchSessionId);
        this.mVideoSpec = videoSpec;
        this.mIsTitleOwned = isTitleOwned;
        this.mIsPlayback = isPlayback;
        this.mSessionContext = Objects.requireNonNull(sessionContext);
    }

    public static QosClientContext forPlayback(final String userWatchSessionId,
                                               final VideoSpecification videoSpec,
                                               final Map<String, String> sessionContext) {
        // Any video that is not a trailer counts as owned, and forPlayback always marks the
        // context as playback.
        final boolean isTitleOwned = !videoSpec.isTrailer();
        return new QosClientContext(userWatchSessionId, videoSpec, isTitleOwned, true, sessionContext);
    }

    /**
     * Get a unique identifier for the video (the mTitleId and mMimeType are specific to the video being downloaded/streamed),
     * or null if the video is not identified by an ASIN.
     */
    public String getUniqueVideoName() {
        // Only specs with this MIME type carry a title ID used as a name, and every other type
        // yields null.
        if (!mVideoSpec.mMimeType.equals("video/aiv-asin")) {
            return null;
        }
        // Trailers get a "-T" suffix so they differ from the feature: title "ABC" becomes "ABC-T".
        // Locale.US keeps the output independent of the device locale.
        return String.format(Locale.US, "%s%s", mVideoSpec.mTitleId,
                mVideoSpec.isTrailer() ? "-T" : "");
    }
}

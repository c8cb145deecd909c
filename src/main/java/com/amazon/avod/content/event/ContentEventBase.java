package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Base for content events, holding the content, the session type and the time of the event.
 */
public abstract class ContentEventBase {
    private final PlayableContent mContent;
    private final ContentSessionType mSessionType;
    private final long mEpochTimeInNanos;

    /**
     * @param content - playable content
     * @param type - content session type.
     */
    public ContentEventBase(@Nonnull final PlayableContent content,
                            @Nonnull final ContentSessionType type) {
        // Content and type are stored without a null check; a null content makes getTitleId,
        // isTrailer and isStreaming throw.
        mContent = content;
        mSessionType = type;
        // Wall-clock time at construction, taken in milliseconds and scaled, so the last six
        // digits are always zero: 1,500 ms becomes 1,500,000,000 ns.
        mEpochTimeInNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    }

    /**
     * Returns the content for the event.
     */
    @Nonnull
    public PlayableContent getContent() {
        return mContent;
    }

    /**
     * The time of the event in nanoseconds.
     */
    public long getEpochTimeInNanos() {
        return mEpochTimeInNanos;
    }

    /**
     * Gets the session type.
     */
    @Nonnull
    public ContentSessionType getSessionType() {
        return mSessionType;
    }

    /**
     * Gets the title id for the title.
     */
    @Nonnull
    public String getTitleId() {
        return mContent.mTitleId;
    }

    /**
     * Returns true if this is a download session.
     */
    public boolean isDownload() {
        return mSessionType.mIsDownload;
    }

    /**
     * Returns if this is a streaming session.
     */
    public boolean isStreaming() {
        // A trailer counts as streaming whatever its session type.
        return isTrailer() || ContentSessionType.isStreamingSession(mSessionType);
    }

    /**
     * Returns if this is a trailer session.
     */
    public boolean isTrailer() {
        return mContent.mIsTrailer;
    }
}

package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.media.downloadservice.DownloadRequest;

import java.util.Collection;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Event posted when the eligibility of a fill request to use less preferred network connections
 * changes.
 */
public class ContentEventSecondaryDownloadEligibilityStateChanged extends ContentEventBase {
    /**
     * {@code true} if the associated fill request is now eligible to use less preferred network
     * connections.
     */
    public final boolean mIsEligible;

    /**
     * {@code true} if the transition to eligibility occurred due to a seek, and {@code false} if it
     * occurred due to a pause.
     */
    public final boolean mWasSeek;

    /**
     * {@code true} if this event is due to the last request cancellation for a title.
     */
    public final boolean mIsLastCancellation;

    /**
     * The requests that have been cancelled as part of this eligibility transition.
     */
    @Nonnull
    public final Collection<DownloadRequest> mCancelledRequests;

    /**
     * Constructor
     * @param isEligible - {@code true} if the associated fill request is now eligible to use less
     * preferred network connections
     * @param wasSeek - {@code true} if the transition to eligibility occurred due to a seek, and
     * {@code false} if it occurred due to a pause
     * @param isLastCancellation - {@code true} if this event is due to last request cancellation
     * @param cancelledRequests - the requests that have been cancelled as part of this eligibility
     * transition
     */
    public ContentEventSecondaryDownloadEligibilityStateChanged(
            final boolean isEligible,
            final boolean wasSeek,
            final boolean isLastCancellation,
            @Nonnull final Collection<DownloadRequest> cancelledRequests,
            @Nonnull final PlayableContent content,
            @Nonnull final ContentSessionType sessionType) {
        // Content and session type are checked inside the super call, so a null one throws before
        // the base constructor stores anything.
        super(checkNotNull(content, "content"), checkNotNull(sessionType, "sessionType"));
        mIsEligible = isEligible;
        mWasSeek = wasSeek;
        mIsLastCancellation = isLastCancellation;
        // A null collection throws here, after the flags are set but before the constructor
        // returns. The collection is kept by reference, so it reflects later changes made through
        // the caller's handle.
        checkNotNull(cancelledRequests, "cancelledRequests");
        mCancelledRequests = cancelledRequests;
    }
}

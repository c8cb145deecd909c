/*
 * Holds an unchangeable record of a switch from one content URL to another after a content
 * failure. It stores both URLs, the failure, the failover type and mode, an optional rule id and
 * the presentation time.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Event describing a switch from one content URL to another after a content failure.
 */
public class CdnSwitchedEvent {
    public final ContentUrl mOldContentUrl;
    public final ContentUrl mNewContentUrl;
    public final ContentException mFailureCause;
    public final FailoverType mFailoverType;
    public final FailoverMode mFailoverMode;
    /**
     * This is the only field that may be null, because the constructor does not check it.
     */
    public final String mFailoverRuleId;

    /**
     * Presentation time at which the switching occurred.
     */
    public final TimeSpan mEventTimeStamp;

    /**
     * The timestamp is the third argument, although it is declared after the other fields.
     */
    public CdnSwitchedEvent(final ContentUrl oldContentUrl,
                            final ContentUrl newContentUrl,
                            final TimeSpan eventTimeStamp,
                            final ContentException failureCause,
                            final FailoverType failoverType,
                            final FailoverMode failoverMode,
                            @Nullable final String failoverRuleId) {
        // Each checkNotNull throws NullPointerException with the given name as its message.
        mOldContentUrl = checkNotNull(oldContentUrl, "oldContentUrl");
        mNewContentUrl = checkNotNull(newContentUrl, "newContentUrl");
        // A null timestamp is reported as "presentationTime", not "eventTimeStamp".
        mEventTimeStamp = checkNotNull(eventTimeStamp, "presentationTime");
        mFailureCause = checkNotNull(failureCause, "failureCause");
        mFailoverType = checkNotNull(failoverType, "failoverType");
        mFailoverMode = checkNotNull(failoverMode, "failoverMode");
        mFailoverRuleId = failoverRuleId;
    }
}

/*
 * Immutable notification message that returns the type, presentation time and data given at
 * construction. The two strings are checked for null once, so the getters never return null.
 */
package com.amazon.avod.playback.sye;

import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage;

import javax.annotation.Nonnull;

/**
 * Sye notification message used by the QA Sye player trigger.
 */
public class QATriggerSyeNotificationMessage implements ISyeNotificationMessage {
    private final String mMessageType;
    /**
     * Stored as given, with no range check; only the two strings are validated.
     */
    private final long mPresentationTimeMicros;
    private final String mData;

    public QATriggerSyeNotificationMessage(@Nonnull final String messageType, final long presentationTimeMicros,
            @Nonnull final String data) {
        // A null type or data fails here with NullPointerException, which keeps the @Nonnull
        // getters true.
        mMessageType = Preconditions.checkNotNull(messageType, "messageType");
        mPresentationTimeMicros = presentationTimeMicros;
        mData = Preconditions.checkNotNull(data, "data");
    }

    @Nonnull
    @Override
    public String getMessageType() {
        return mMessageType;
    }

    @Override
    public long getPresentationTimeMicros() {
        return mPresentationTimeMicros;
    }

    @Nonnull
    @Override
    public String getData() {
        return mData;
    }
}

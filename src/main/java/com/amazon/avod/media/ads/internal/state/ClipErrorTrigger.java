/*
 * Carries a failing ad clip, its AdError and a message to ClipErrorState. Its type is
 * AD_CLIP_ERROR, which is the key the state machine matches transitions on.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Trigger that denotes an error with an ad clip and the current state should be complete.
 */
public class ClipErrorTrigger implements Trigger {
    public final AdManagerBasedAdClip mClip;
    public final AdError mError;
    public final String mMessage;

    /**
     * The clip and the message must be non-null, or Objects.requireNonNull throws a
     * NullPointerException. The error is stored without a check.
     */
    public ClipErrorTrigger(final AdManagerBasedAdClip clip, final AdError error,
            final String message) {
        mClip = Objects.requireNonNull(clip);
        mError = error;
        mMessage = Objects.requireNonNull(message);
    }

    @Override
    public Object getType() {
        return AdEnabledPlayerTriggerType.AD_CLIP_ERROR;
    }

    @Override
    public String toString() {
        // Builds an output like ClipErrorTrigger{error=..., clip=..., message=...}.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(ClipErrorTrigger.class.getSimpleName());
        helper.add("error", mError);
        helper.add("clip", mClip);
        helper.add("message", mMessage);
        return helper.toString();
    }
}

/*
 * Trigger that carries an ad clip into the state machine under the PREPARE_AD type, and prints as
 * the clip's presentation specification.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;

import java.util.Locale;

public class PrepareClipTrigger implements Trigger {

    public final AdManagerBasedAdClip mClip;

    public PrepareClipTrigger(final AdManagerBasedAdClip mClip) {
        this.mClip = mClip;
    }

    @Override
    public Object getType() {
        return AdEnabledPlayerTriggerType.PREPARE_AD;
    }

    @Override
    public String toString() {
        // Formatting dereferences the clip's presentation, so a null clip fails here rather than
        // at construction.
        return String.format(Locale.US, "PrepareClipTrigger:%s",
                mClip.mPresentation.getSpecification());
    }
}

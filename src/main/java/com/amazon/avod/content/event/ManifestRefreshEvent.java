/*
 * Content event bound through ContentEventBase to a playable content and a session type, adding
 * the time stamp carried with a manifest refresh.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

public class ManifestRefreshEvent extends ContentEventBase {

    public final TimeSpan mEventTimeStamp;

    public ManifestRefreshEvent(final PlayableContent playableContent,
                                final ContentSessionType contentSessionType,
                                final TimeSpan eventTimeStamp) {
        // Java requires the super call first, so the time stamp is checked only after the base is
        // built; a null stamp still throws NullPointerException and no instance is returned.
        super(playableContent, contentSessionType);
        Preconditions.checkNotNull(eventTimeStamp, "eventTimeStamp");
        mEventTimeStamp = eventTimeStamp;
    }
}

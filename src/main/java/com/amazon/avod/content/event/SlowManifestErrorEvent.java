/*
 * Retriable error event with no fields of its own. It requires non-null content, session type and
 * exception, and passes null to the base for URL, URI and headers.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.google.common.base.Preconditions;

/**
 * This event wraps the slow manifest failure condition.
 */
public class SlowManifestErrorEvent extends ContentEventErrorBase {

    public SlowManifestErrorEvent(final PlayableContent content,
            final ContentSessionType sessionType,
            final ContentException error) {

        // Checks go inside the super(...) arguments because super must run first, so a null
        // argument throws before the base is built.
        super(Preconditions.checkNotNull(content, "content"),
                Preconditions.checkNotNull(sessionType, "sessionType"),
                Preconditions.checkNotNull(error, "error"),
                null, null, null);
    }

    @Override
    public boolean isRetriable() {
        return true;
    }
}

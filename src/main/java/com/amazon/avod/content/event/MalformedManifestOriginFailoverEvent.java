/*
 * Carries a single ContentException as an immutable event; the constructor throws
 * NullPointerException with the message "error" when given null.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.google.common.base.Preconditions;

public class MalformedManifestOriginFailoverEvent {
    
    public final ContentException mContentException;
    
    public MalformedManifestOriginFailoverEvent(final ContentException contentException) {
        Preconditions.checkNotNull(contentException, "error");
        this.mContentException = contentException;
    }
}

/*
 * Event that pairs a title and session type with the DRM asset id acquired for them.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

public class ContentMetadataAcquiredEvent extends ContentEventBase {
    public final String mDrmAssetId;

    public ContentMetadataAcquiredEvent(@Nonnull final PlayableContent playbackContent,
                                        @Nonnull final ContentSessionType sessionType,
                                        @Nonnull final String drmAssetId) {
        super(playbackContent, sessionType);
        // A null asset id throws NullPointerException with the message "drmAssetId", while an
        // empty string is accepted. Content and type are not checked here.
        mDrmAssetId = checkNotNull(drmAssetId, "drmAssetId");
    }

}

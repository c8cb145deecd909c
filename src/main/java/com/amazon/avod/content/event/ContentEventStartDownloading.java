/*
 * Event telling listeners that a download is starting for a title and session type, along with the
 * total bytes it needs.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

public class ContentEventStartDownloading extends ContentEventBase{

    public final long mTotalNeededSizeInBytes;

    public ContentEventStartDownloading(@Nonnull final PlayableContent content,
                                        @Nonnull final ContentSessionType type,
                                        final long totalNeededSizeInBytes) {
        super(content, type);
        // The size is stored as given, so zero or negative values are accepted unchanged.
        mTotalNeededSizeInBytes = totalNeededSizeInBytes;
    }
}

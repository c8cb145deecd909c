/*
 * Packages the outcome of one successful network download as an event: the content and session
 * type go to the base event, and the event adds the URL that was fetched, the download statistics
 * and the content type of that URL. Construction throws a NullPointerException if the URL,
 * statistics or content type is null, so listeners can read those fields and getters without null
 * checks.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition.events;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentEventBase;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Event fired when a successful network download of new content has completed
 */
@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public class NewContentDownloadedEvent extends ContentEventBase {
    public final ContentUrl mContentUrl;
    public final DownloadStatistics mDownloadStatistics;
    @Nonnull
    public final ContentType mContentType;

    /**
     * @param content content that was downloaded
     * @param contentUrl url that was downloaded
     * @param contentType type of the given content URL
     */
    public NewContentDownloadedEvent(final PlayableContent content,
                                     final ContentSessionType sessionType,
                                     final ContentUrl contentUrl,
                                     final DownloadStatistics downloadStatistics,
                                     @Nonnull final ContentType contentType) {
        super(content, sessionType);
        // Objects.requireNonNull gives no message here, unlike the named Guava check on the
        // content type, so a failure on these two fields shows only a bare NullPointerException.
        this.mContentUrl = Objects.requireNonNull(contentUrl);
        this.mDownloadStatistics = Objects.requireNonNull(downloadStatistics);
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
    }

    /**
     * The getters return the same instances as the public fields, so reading either way sees the
     * same objects.
     */
    public ContentUrl getContentUrl() {
        return mContentUrl;
    }

    public DownloadStatistics getDownloadStatistics() {
        return mDownloadStatistics;
    }
}

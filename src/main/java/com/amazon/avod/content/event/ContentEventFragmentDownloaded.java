package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.playback.ContentType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 *  This event encapsulates the information about a downloaded fragment.
 */
public class ContentEventFragmentDownloaded extends ContentEventBase {
    /**
     * Fragment level details captured by the downloader.
     */
    @Nonnull
    public final FragmentInformationHolder mFragmentInformationHolder;

    /**
     * Download statistics for the fragment.
     */
    @Nonnull
    public final DownloadStatistics mDownloadStatistics;

    /**
     * Heuristics for the download, if any.
     */
    @Nullable
    public final Heuristics mHeuristics;

    /**
     * The value for the number of retries for the playback
     */
    public final int mNumberOfRetries;

    /**
     * Data about the stream
     */
    public final ContentType mContentType;

    /**
     * Whether rapid recap was requested.
     */
    public final boolean mIsRapidRecapRequested;

    /**
     * Constructor
     * @param content - Playable content
     * @param type - Content session type
     * @param fragmentInformationHolder - fragment details
     * @param downloadStatistics - Download statistics for the fragment.
     */
    public ContentEventFragmentDownloaded(@Nonnull final PlayableContent content,
                                          @Nonnull final ContentSessionType type,
                                          @Nonnull final FragmentInformationHolder fragmentInformationHolder,
                                          @Nonnull final DownloadStatistics downloadStatistics,
                                          @Nullable final Heuristics heuristics,
                                          final int numberOfRetries,
                                          @Nonnull final ContentType contentType,
                                          final boolean isRapidRecapRequested) {
        super(content, type);
        // Holder, statistics and content type are required and throw NullPointerException when
        // null; rapid recap is a plain flag.
        mFragmentInformationHolder = checkNotNull(fragmentInformationHolder, "fragmentInformationHolder");
        mDownloadStatistics = checkNotNull(downloadStatistics, "downloadStatistics");
        // Heuristics may be null; the retry count is stored without a range check.
        mHeuristics = heuristics;
        mNumberOfRetries = numberOfRetries;
        mContentType = checkNotNull(contentType, "contentType");
        mIsRapidRecapRequested = isRapidRecapRequested;
    }

    /**
     * Convenience method to obtain the download percentage for the fragment.
     */
    public int getDownloadPercentage() {
        // Percent complete after this chunk, from the zero-based chunk index: chunk 0 of 4 gives
        // 25, chunk 3 gives 100. Integer division truncates, so chunk 0 of 3 gives 33; a chunk
        // count of 0 throws ArithmeticException.
        return (mFragmentInformationHolder.getChunkIndex() + 1) * 100
                / mFragmentInformationHolder.getNumChunks();
    }


    /**
     * Convenience method to obtain the number of retries for the fragment
     */
    public int getNumberOfRetries() {
        // Same value as the public field.
        return mNumberOfRetries;
    }

    public FragmentInformationHolder getFragmentInformationHolder() {
        return mFragmentInformationHolder;
    }

    public DownloadStatistics getDownloadStatistics() {
        return mDownloadStatistics;
    }
}

package com.amazon.avod.userdownload.filter;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Represents a filter predicate that can be used to apply custom logic in PlaybackDownloadManager filter
 * functions.
 */
public abstract class PlaybackDownloadFilter implements Predicate<PlaybackDownload> {

    /**
     * Creates an empty filter predicate that doesn't filter any data.
     *
     * @return An empty filter that will always match all downloads.
     */
    public static PlaybackDownloadFilter acceptAll() {
        // Matches every download; the wrapped predicate ignores its input.
        return new DownloadPredicateWrapper(Predicates.alwaysTrue());
    }

    /**
     * Abstract method that must be overridden to apply the filter logic.
     *
     * @param download The {@link PlaybackDownload} to apply the filter to.
     * @return True if this filter matches the input download, false if not.
     */
    @Override
    public abstract boolean apply(PlaybackDownload download);

    /**
     * A generic {@link PlaybackDownload} filter that wraps any predicate implementation.
     */
    public static class DownloadPredicateWrapper extends PlaybackDownloadFilter {

        public final Predicate<PlaybackDownload> mPredicate;

        /**
         * The predicate is required up front so apply never has to deal with a null delegate.
         */
        public DownloadPredicateWrapper(@Nonnull final Predicate<PlaybackDownload> predicate) {
            this.mPredicate = checkNotNull(predicate, "predicate");
        }

        @Override
        public boolean apply(@Nonnull final PlaybackDownload download) {
            // A null download fails here, before the wrapped predicate sees it.
            checkNotNull(download, "download");

            return this.mPredicate.apply(download);
        }
    }

    /**
     * Filters the downloads to find the given {@link PlaybackDownload} based on full equals().
     */
    public static class DownloadFilter extends PlaybackDownloadFilter {

        public final PlaybackDownload mDownload;

        /**
         * The target must be non-null, so apply can compare without a null guard on either side.
         */
        public DownloadFilter(@Nonnull final PlaybackDownload download) {
            this.mDownload = checkNotNull(download, "download");
        }

        @Override
        public boolean apply(@Nonnull final PlaybackDownload download) {
            checkNotNull(download, "download");

            /*
             * Compare the full set of data.
             */
            return download.equals(this.mDownload);
        }
    }

    /**
     * Filters the downloads based on the state. Returns downloads that match any states
     * present in the set.
     */
    public static class StateBasedFilter extends PlaybackDownloadFilter {

        public final ImmutableSet<UserDownloadState> mStates;

        /**
         * An empty set is allowed and makes this filter match no download.
         */
        public StateBasedFilter(@Nonnull final ImmutableSet<UserDownloadState> states) {
            this.mStates = checkNotNull(states, "states");
        }

        @Override
        public boolean apply(@Nonnull final PlaybackDownload download) {
            checkNotNull(download, "download");

            // A download matches when its state is any member of the set.
            return this.mStates.contains(download.mState);
        }
    }

    /**
     * Filters the download by DRM Asset Id.
     */
    public static class DrmAssetIdFilter extends PlaybackDownloadFilter {

        public final String mDrmAssetId;

        public DrmAssetIdFilter(@Nonnull final String drmAssetId) {
            this.mDrmAssetId = checkNotNull(drmAssetId, "drmAssetId");
        }

        @Override
        public boolean apply(@Nonnull final PlaybackDownload download) {
            checkNotNull(download, "download");
            
            // A download with no DRM asset id gives null here, so it never matches, because the
            // stored id is non-null.
            return this.mDrmAssetId.equals(download.mDrmAssetId.orNull());
        }
    }

    /**
     * Filters the download based on the session context for it. It checks this is the same for 
     * requiring owner.
     */
    public static class SessionContextFilter extends PlaybackDownloadFilter {

        public final String mDownloadOwnerId;

        public SessionContextFilter(@Nonnull final String ownerId) {
            this.mDownloadOwnerId = checkNotNull(ownerId, "downloadOwnerId");
        }

        @Override
        public boolean apply(@Nonnull final PlaybackDownload download) {
            checkNotNull(download, "download");

            // The owner id is non-null, so a download whose session context is null never matches.
            return Objects.equal(this.mDownloadOwnerId, download.mSessionContext);
        }
    }
}

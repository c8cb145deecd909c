package com.amazon.avod.userdownload.filter;

import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.internal.DownloadSharing;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A filter to use to match {@link UserDownload}s on specific attributes
 */
public abstract class UserDownloadFilter implements Predicate<UserDownload> {

    /**
     * @return a filter that matches {@link com.amazon.avod.userdownload.UserDownload}s matched by all
     *      of the passed filters
     */
    public static UserDownloadFilter and(final UserDownloadFilter... filters) {
        // Predicates.and tests the filters in array order and stops at the first false. An empty
        // array gives a filter that matches every download.
        return new DownloadPredicateWrapper(Predicates.<UserDownload>and(Arrays.asList(filters)));
    }

    /**
     * DownloadSharing is read from Downloads.Holder.sInstance on every call, so that instance must
     * already be initialized.
     */
    public static UserDownloadFilter newAccessBasedFilter(final User user) {
        final DownloadSharing downloadSharing = Downloads.Holder.sInstance.mSharedComponents.mDownloadSharing;
        return new AccessBasedDownloadFilter(downloadSharing, user);
    }


    @Override
    public abstract boolean apply( @Nonnull final UserDownload download );

    /**
     * A {@link UserDownloadFilter} instance that matches a specific {@link UserDownload}.
     */
    public static class DownloadFilter extends UserDownloadFilter {
        public final UserDownload mDownload;

        public DownloadFilter(@Nonnull final UserDownload download) {
            checkNotNull(download, "download");
            mDownload = download;
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            checkNotNull(download, "download");
            // Matching relies on UserDownload.equals, so what counts as the same download is
            // decided there.
            return download.equals(mDownload);
        }
    }

    /**
     * A {@link UserDownloadFilter} that matched downloads with a filtered state.
     */
    public static class StateBasedFilter extends UserDownloadFilter {

        public final ImmutableSet<UserDownloadState> mStates;

        public StateBasedFilter(@Nonnull final ImmutableSet<UserDownloadState> states) {
            checkNotNull(states, "states");
            mStates = states;
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            checkNotNull(download, "download");
            // An empty state set matches no download.
            return mStates.contains(download.mState);
        }
    }

    /**
     * A {@link UserDownloadFilter} that matched downloads based on their drm asset id.
     */
    public static class DrmAssetIdFilter extends UserDownloadFilter {

        @Nonnull
        public final String mDrmAssetId;

        public DrmAssetIdFilter(@Nonnull String drmAssetId) {
            mDrmAssetId = checkNotNull( drmAssetId, "drmAssetId" );
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            checkNotNull(download, "download");
            // orNull turns an absent id into null, and equals on the non-null mDrmAssetId is false
            // for null, so downloads without a DRM asset id never match.
            return mDrmAssetId.equals(download.mDrmAssetId.orNull());
        }
    }

    /**
     * A {@link UserDownloadFilter} that matches only downloads created by the a given app package name.
     */
    public static class OwningAppFilter extends UserDownloadFilter {

        public final String mOwningApp;

        public OwningAppFilter(@Nonnull final String owningApp) {
            mOwningApp = checkNotNull(owningApp, "owningApp");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            checkNotNull(download, "download");
            // Objects.equal accepts a null package name on the download. Such downloads never
            // match, because mOwningApp is never null.
            return Objects.equal(mOwningApp, download.mOwningAppPackageName);
        }
    }

    /**
     * A {@link UserDownloadFilter} that matches only download who can be accessed and shared by the
     * given {@link User}.
     */
    public static class AccessBasedDownloadFilter extends UserDownloadFilter {

        public final DownloadSharing mDownloadSharing;
        public final User mUser;

        public AccessBasedDownloadFilter(
                @Nonnull final DownloadSharing downloadSharing,
                @Nonnull final User user) {
            mDownloadSharing = checkNotNull(downloadSharing, "downloadSharing");
            mUser = checkNotNull(user, "user");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            checkNotNull(download, "download");

            // Both conditions must hold. isSharingAllowed is only consulted once the download is
            // accessible.
            return mDownloadSharing.isDownloadAccessible(download)
                    && mDownloadSharing.isSharingAllowed(mUser, download);
        }
    }

    /**
     * Filter that wraps other Guava {@link Predicate} implementations.
     */
    public static class DownloadPredicateWrapper extends UserDownloadFilter {

        public final Predicate<UserDownload> mPredicate;

        public DownloadPredicateWrapper(@Nonnull final Predicate<UserDownload> predicate) {
            mPredicate = checkNotNull(predicate, "predicate");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            checkNotNull(download, "download");
            // A null download is rejected here, so the wrapped predicate never receives null.
            return mPredicate.apply(download);
        }
    }
}

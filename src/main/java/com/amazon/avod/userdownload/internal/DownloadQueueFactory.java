/*
 * Builds per-user views of the stored downloads as ordered queues. Each queue is bound to the
 * factory that created it and pairs a filter with an ordering. getQueueSnapshot reads every stored
 * download, keeps those the filter accepts for the user, and returns them sorted as an immutable
 * list. Stateless filters and comparators are shared statics, while the access filter is an inner
 * class so it can read the factory's identity and sharing dependencies.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.identity.User;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Ints;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Creates queues that filter and sort downloads in different ways.
 */
public class DownloadQueueFactory extends BaseDownloadQueueFactory {
    /**
     * The state sets are copied into immutable sets once, when the class loads.
     */
    public static final UserDownloadFilter DOWNLOAD_STATE_FILTER = new UserDownloadFilter.StateBasedFilter(
            ImmutableSet.copyOf(DOWNLOAD_STATES));
    public static final UserDownloadFilter DELETE_STATE_FILTER = new UserDownloadFilter.StateBasedFilter(
            ImmutableSet.copyOf(DELETE_STATES));
    /**
     * Keeps a download unless LicenseRepairPendingFilter accepts it.
     */
    public static final UserDownloadFilter LICENSE_FILTER =
            new UserDownloadFilter.DownloadPredicateWrapper(Predicates.not(new LicenseRepairPendingFilter()));

    public static final Ordering<UserDownload> QUEUE_POSITION_COMPARATOR = new QueuePositionComparator();
    public static final Ordering<UserDownload> IS_USER_REQUESTED_COMPARATOR = new IsUserRequestedComparator();

    public final UserDownloadPersistence mDownloadPersistence;
    public final DownloadSharing mDownloadSharing;
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

    /**
     * @param downloadPersistence A repository of {@link UserDownload} data, not null.
     */
    public DownloadQueueFactory(final UserDownloadPersistence downloadPersistence,
            final DownloadSharing downloadSharing, final MediaSystemSharedDependencies sharedDependencies) {
        // Each argument is checked before it is assigned; a null throws NullPointerException with
        // the parameter name as the message.
        Preconditions.checkNotNull(downloadPersistence, "downloadPersistence");
        mDownloadPersistence = downloadPersistence;
        Preconditions.checkNotNull(downloadSharing, "downloadSharing");
        mDownloadSharing = downloadSharing;
        Preconditions.checkNotNull(sharedDependencies, "mediaSystemSharedDependencies");
        mMediaSystemSharedDependencies = sharedDependencies;
    }

    public UserDownloadQueue createDownloadQueue() {
        // Each call returns a new queue. The queue holds only a reference to this factory and no
        // downloads of its own.
        return new ActiveDownloadQueue(this);
    }

    public UserDownloadQueue createDeletionQueue() {
        return new DeleteDownloadQueue(this);
    }

    /** Base class for download queues. */
    public abstract class UserDownloadQueue {
        /**
         * getQueueSnapshot calls both of these with the same user.
         */
        public abstract Ordering<UserDownload> getQueueComparator(User user);
        public abstract UserDownloadFilter getQueueFilter(User user);

        /**
         * With no user, the method returns an empty list without reading persistence.
         */
        public ImmutableList<UserDownload> getQueueSnapshot(final Optional<User> user) {
            ImmutableList<UserDownload> result;
            if (user.isPresent()) {
                final User userPassed = user.get();
                // Collections2.filter gives a live view, and sortedCopyOf then copies it, so the
                // snapshot does not change when persistence changes later.
                final Collection<UserDownload> filteredDownloads = Collections2.filter(
                        mDownloadPersistence.getAllDownloads(), this.getQueueFilter(userPassed));
                result = ImmutableList.sortedCopyOf(this.getQueueComparator(userPassed), filteredDownloads);
            } else {
                result = ImmutableList.of();
            }
            return result;
        }
    }

    public static class QueuePositionComparator extends Ordering<UserDownload> {
        @Override
        public int compare(@Nonnull final UserDownload left, @Nonnull final UserDownload right) {
            // Sorts ascending, so a download at position 2 comes before one at position 5.
            return Ints.compare(left.getQueuePosition(), right.getQueuePosition());
        }
    }

    /** Orders downloads not owned by the ReadyNow app ahead of those that are. */
    public static class IsUserRequestedComparator extends Ordering<UserDownload> {
        @Override
        public int compare(@Nonnull final UserDownload left, @Nonnull final UserDownload right) {
            // A download counts as app-owned only if its package name equals the fixed string; a
            // null package name never matches.
            final boolean leftIsReadyNow = Objects.equal(left.mOwningAppPackageName, "com.amazon.readynowcore");
            final boolean rightIsReadyNow = Objects.equal(right.mOwningAppPackageName, "com.amazon.readynowcore");
            // false sorts before true. Two downloads with the same flag tie, leaving the order to
            // later comparators.
            return Booleans.compare(leftIsReadyNow, rightIsReadyNow);
        }
    }

    /** Orders downloads owned by the given user first. */
    public static class OwningUserComparator extends Ordering<UserDownload> {
        public final User mUser;

        public OwningUserComparator(final User user) {
            // A null user is rejected when the comparator is built, not at the first comparison.
            Preconditions.checkNotNull(user, "user");
            mUser = user;
        }

        @Override
        public int compare(@Nonnull final UserDownload left, @Nonnull final UserDownload right) {
            final boolean ownedByLeft = Objects.equal(left.getUserId(), mUser.mAccountId);
            final boolean ownedByRight = Objects.equal(right.getUserId(), mUser.mAccountId);
            // The arguments are swapped so that true sorts first: if only left is owned,
            // compare(false, true) is negative and left comes first.
            return Booleans.compare(ownedByRight, ownedByLeft);
        }
    }

    public static class LicenseRepairPendingFilter extends UserDownloadFilter {
        @Override
        public boolean apply(@Nonnull final UserDownload input) {
            // A repair is pending when the download has no playable license and the refresh
            // prerequisite check returns null.
            return !UserDownloadLicenseHelper.hasPlayableLicense(input)
                    && UserDownloadLicenseHelper.checkRefreshLicensePrerequisites(input) == null;
        }
    }

    public class AccessibleToUserFilter extends UserDownloadFilter {
        public final User mAccessorUser;

        public AccessibleToUserFilter(@Nonnull final User accessorUser) {
            Preconditions.checkNotNull(accessorUser, "accessorUser");
            mAccessorUser = accessorUser;
        }

        @Override
        public boolean apply(@Nonnull final UserDownload input) {
            // All three checks must pass: the download's owner and the accessor must both be
            // registered, and sharing must allow the accessor this download. Because &&
            // short-circuits, the sharing check runs only once both users are found.
            return mMediaSystemSharedDependencies.getIdentityShim().getRegisteredUser(input.getUserId()).isPresent()
                    && mMediaSystemSharedDependencies.getIdentityShim().getRegisteredUser(mAccessorUser.mAccountId).isPresent()
                    && mDownloadSharing.isSharingAllowed(mAccessorUser, input);
        }
    }
}

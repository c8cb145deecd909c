package com.amazon.avod.userdownload.filter;

import com.amazon.avod.identity.User;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.filter.internal.NotInDeletionStatesDownloadsFilter;
import com.amazon.avod.userdownload.filter.internal.ReadyNowFilter;
import com.amazon.avod.userdownload.filter.internal.VisibleDownloadsFilter;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Produces filters that restrict Download visibility, access, and sharing.
 */
public class DownloadFilterFactory {

    /**
     * Holder idiom: the factory is built on the first read of sInstance, not when
     * DownloadFilterFactory itself is loaded. That read must come after Downloads.Holder.sInstance
     * is ready.
     */
    public static class SingletonHolder {
        public static DownloadFilterFactory sInstance = new DownloadFilterFactory();
    }

    public final VisibleDownloadsFilter mVisibleDownloadsFilter;
    public final AccessBasedFilterProvider mAccessBasedFilterProvider;

    /**
     * Provider of the access based filters used by {@link DownloadFilterFactory}.
     */
    public static class AccessBasedFilterProvider {}

    /**
     * Reads the ReadyNow facilitator from Downloads.Holder.sInstance, so that instance must be
     * initialized before this constructor runs, including through SingletonHolder.
     */
    public DownloadFilterFactory() {
        AccessBasedFilterProvider accessBasedFilterProvider = new AccessBasedFilterProvider();
        ReadyNowFacilitator readyNowFacilitator = Downloads.Holder.sInstance.mReadyNowFacilitator;
        VisibleDownloadsFilter visibleDownloads = new VisibleDownloadsFilter(readyNowFacilitator);
        ReadyNowFilter readyNowFilter = new ReadyNowFilter(readyNowFacilitator);
        NotInDeletionStatesDownloadsFilter notInDeletionStates = new NotInDeletionStatesDownloadsFilter();

        mVisibleDownloadsFilter = checkNotNull(visibleDownloads, "visibleDownloadsFilter");

        checkNotNull(readyNowFilter, "readyNowFilter");

        checkNotNull(notInDeletionStates, "notInDeletionStatesDownloadsFilter");

        mAccessBasedFilterProvider = checkNotNull(accessBasedFilterProvider, "accessBasedFilterProvider");
    }

    /**
     * @return a {@link UserDownloadFilter} that matches CustomerFacing UserDownload which are
     * accessible to the given {@link User}.
     */
    public UserDownloadFilter visibleDownloadsForUser(@Nonnull final User user) {
        checkNotNull(user, "user");
        // A download must pass both the user's access check and the visibility check. Guava's and
        // stops at the first filter that rejects, so visibility is only checked for accessible
        // downloads.
        return UserDownloadFilter.and(
                UserDownloadFilter.newAccessBasedFilter(user),
                mVisibleDownloadsFilter);
    }

    /*
     * @return A {@link UserDownloadFilter} that matches CustomerFacing UserDownload which are
     * accessible to the given {@link User}. If the given {@link Optional} instance is empty, the
     * returned filter will not match anything.
     */
    public UserDownloadFilter visibleDownloadsForUser(final Optional<User> userOptional) {
        // The Optional itself must not be null. An absent user gives a filter that rejects every
        // download rather than throwing.
        checkNotNull(userOptional, "userOptional");
        return userOptional.isPresent()
                ? visibleDownloadsForUser(userOptional.get())
                : new UserDownloadFilter.DownloadPredicateWrapper(Predicates.alwaysFalse());
    }
}

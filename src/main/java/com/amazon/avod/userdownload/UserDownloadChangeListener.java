/*
 * A listener declares the users and the filter that decide which downloads reach it. The four
 * callbacks then report one download's progress, state or availability, or a change in
 * availability for several downloads at once.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.identity.User;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

/**
 * Told about changes of the {@link UserDownload}s that its users may see and its filter lets through.
 */
public interface UserDownloadChangeListener {
    /**
     * @return the filter a download must pass to be delivered to this listener
     */
    Predicate<UserDownload> getFilterForCallback();

    /**
     * @return the users whose shared downloads this listener hears about
     */
    ImmutableSet<User> getListeningUsers();

    void onDownloadProgressChanged(UserDownload download);

    void onDownloadStateChanged(UserDownload download);

    void onDownloadAvailabilityChanged(UserDownload download);

    void onDownloadsAvailabilityChanged(ImmutableSet<UserDownload> downloads);
}

/*
 * Bundles the dependencies shared by the internal download components. The constructor stores the
 * four supplied collaborators after null checks. It then builds the license helper factory from
 * the queue config and event reporter of the shared components plus the ReadyNow facilitator.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.QueuedInSessionNotificationManager;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.google.common.base.Supplier;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Holds the shared components and dependencies of the internal download API components, including
 * the {@link UserDownloadLicenseHelper.Factory}.
 */
public class DownloadManagerFactory {

    public final DownloadSharedComponents mSharedComponents;
    public final RightsManager mRightsManager;
    public final ReadyNowFacilitator mReadyNowFacilitator;
    public final UserDownloadLicenseHelper.Factory mLicenseHelperFactory;
    /**
     * Kept as a Supplier; the manager itself is only retrieved through its get method, not by this
     * constructor.
     */
    public final Supplier<QueuedInSessionNotificationManager> mSessionNotificationManager;

    public DownloadManagerFactory(
            @Nonnull final DownloadSharedComponents sharedComponents,
            @Nonnull final RightsManager rightsManager,
            @Nonnull final ReadyNowFacilitator readyNowFacilitator,
            @Nonnull final Supplier<QueuedInSessionNotificationManager> sessionNotificationManager) {
        mSharedComponents = checkNotNull(sharedComponents, "sharedComponents");
        mRightsManager = checkNotNull(rightsManager, "rightsManager");
        mReadyNowFacilitator = checkNotNull(readyNowFacilitator, "readyNowFacilitator");
        mSessionNotificationManager = checkNotNull(sessionNotificationManager, "sessionNotificationManager");

        // Built last because it reads mSharedComponents and mReadyNowFacilitator, which must
        // already be assigned; a null sharedComponents stops at the check above before its fields
        // are read.
        mLicenseHelperFactory = new UserDownloadLicenseHelper.Factory(
                mSharedComponents.mQueueConfig,
                mSharedComponents.mEventReporter,
                mReadyNowFacilitator);
    }
}

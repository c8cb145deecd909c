package com.amazon.avod.userdownload.internal;

import android.content.Context;

import com.amazon.avod.userdownload.rights.RightsManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * This is mostly just a convenience holder class to make passing common instances around
 * the PlaybackDownload / MediaSystem packages easier.
 */
public class PlaybackDownloadsComponentFactory {
    public final PlaybackDownloadSharedComponents mSharedComponents;

    public final PlaybackDownloadLicenseHelper.Factory mLicenseHelperFactory;

    public final Supplier<? extends RightsManager> mRightsManager;

    public final Context mContext;

    public PlaybackDownloadsComponentFactory(
            final PlaybackDownloadSharedComponents sharedComponents,
            final Supplier<? extends RightsManager> noOpRightsManager,
            final Context context) {
        this.mSharedComponents = Preconditions.checkNotNull(
                sharedComponents, "sharedComponents");

        this.mRightsManager = Preconditions.checkNotNull(
                noOpRightsManager, "noOpRightsManager");

        // The license helper is built from the shared components' queue config and event reporter.
        this.mLicenseHelperFactory = new PlaybackDownloadLicenseHelper.Factory(
                Suppliers.ofInstance(this.mSharedComponents));

        this.mContext = Preconditions.checkNotNull(context, "context");
    }
}

/*
 * Holds the download subsystem's shared components and the user download manager, failing fast on
 * null inputs. Constructing it also forces the CharonSyncConfig singleton to be built, so that
 * config exists before any download sync work begins.
 */
package com.amazon.avod.userdownload.sync;

import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Used to delegate download sync logic to Charon.
 */
public class DownloadSyncManager {
    /**
     * Final and assigned once in the constructor, so it is never null on a built instance.
     */
    public final DownloadSharedComponents mSharedComponents;
    public final UserDownloadManager mUserDownloadManager;

    static {
        ImmutableList.of(
                SyncTrigger.GLOBAL_SYNC,
                SyncTrigger.DOWNLOADS_FORCE_SYNC,
                SyncTrigger.LANGUAGE_CHANGE);
    }

    /**
     * @param sharedComponents contains all initialized common download sub-system modules.
     */
    public DownloadSyncManager(@Nonnull final DownloadSharedComponents sharedComponents, @Nonnull final UserDownloadManager userDownloadManager) {
        new InitializationLatch(this);
        // Triggers initialization of the sync config now
        CharonSyncConfig syncConfig = CharonSyncConfig.SingletonHolder.sInstance;
        // checkNotNull throws NullPointerException with this message on null, so construction
        // stops before a field could be left null.
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "downloadManager");

            Preconditions.checkNotNull(mSharedComponents, "sharedComponents");
            Preconditions.checkNotNull(userDownloadManager, "downloadManager");
    }
}

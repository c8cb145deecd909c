/*
 * Holds what the file migration needs: the Android context, the shared download components and the
 * user, each checked non-null at construction under the task name "FileMigration". The database
 * helper supplier and the async task are mutable public fields that the constructor leaves null
 * for other code to set.
 */
package com.amazon.avod.userdownload.internal.migration;

import android.content.Context;

import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.google.common.base.Preconditions;

/**
 * Implementation of the file migration Task. See {@link BaseDownloadMigrationTask} for complete documentation.
 */
public class DownloadFileMigrationTask extends BaseDownloadMigrationTask {
    public final Context mContext;
    public final DownloadSharedComponents mSharedComponents;
    public final User mUser;
    public MigrationDBOpenHelperSupplier mPrivateDBOpenHelperSupplier;
    public DownloadFileMigrationAsyncTask mDownloadFileMigrationAsyncTask;

    public DownloadFileMigrationTask(final Context context,
                              final DownloadSharedComponents sharedComponents,
                              final User user) {
        super("FileMigration");
        mContext = Preconditions.checkNotNull(context, "context");
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        mUser = Preconditions.checkNotNull(user, "user");
    }
}

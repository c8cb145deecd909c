/*
 * Keeps one process-wide instance holding a set of download ids marked for cancellation and a list
 * of downloads queued in the session, with mUpdateLock guarding both. The nested holder class is
 * initialized, and the instance built, on the first getInstance call. The constructor reads the
 * shared media dependencies and download manager singletons and fails fast if either is null.
 * addCancel and getQueuedCount each run under mUpdateLock.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages Notifications related to download state.
 */
public class QueuedInSessionNotificationManager {

    /**
     * (Thread safe) singleton.
     */
    public static class SingletonHolder {
        public static final QueuedInSessionNotificationManager INSTANCE = new QueuedInSessionNotificationManager();
    }

    public static QueuedInSessionNotificationManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Ids of downloads to be canceled.
     */
    public final Set<String> mToBeCanceled;

    static {
        new DownloadQueueOrderComparator();
        ImmutableSet.of(UserDownloadState.PAUSED, UserDownloadState.WAITING);
        ImmutableSet.of(UserDownloadState.QUEUED, UserDownloadState.PAUSED, UserDownloadState.WAITING);
    }

    /**
     * Downloads queued in this session.
     */
    public final ArrayList<UserDownload> mQueuedInSession;
    /**
     * Guards the session state.
     */
    public final Object mUpdateLock = new Object();

    public QueuedInSessionNotificationManager() {
        final MediaSystemSharedDependencies msd = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        final UserDownloadManager downloadManager = Downloads.Holder.sInstance.mDownloadManager;
        new HashSet<>();
        mToBeCanceled = new HashSet<String>();
        mQueuedInSession = new ArrayList<UserDownload>();
        // A null dependency here throws during the holder's static initialization, so getInstance
        // fails with an initializer error and later calls fail too.
        Preconditions.checkNotNull(msd, "mediaSystemSharedDependencies");
        Preconditions.checkNotNull(downloadManager, "userDownloadManager");
    }

    /**
     * add a cancel id.
     */
    public void addCancel(final String key) {
        synchronized (mUpdateLock) {
            // The null check runs inside the lock and leaves the set unchanged. Adding an id
            // already present keeps a single entry because the collection is a set.
            if (key == null) {
                throw new NullPointerException();
            }
            mToBeCanceled.add(key);
        }
    }

    /**
     * The count of user downloads queued during this session, not counting one entry.
     */
    public int getQueuedCount() {
        synchronized (mUpdateLock) {
            // Worked example: three queued downloads give 2 and one gives 0. An empty list also
            // gives 0 instead of -1.
            return mQueuedInSession.size() > 0 ? mQueuedInSession.size() - 1 : 0;
        }
    }
}

/*
 * Routes download queries, pause/resume and DRM persistence reads and writes through a
 * DownloadManager delegate, gated by one of two initialization latches. Download and pause calls
 * use the general latch's checkInitialized, which does not wait, while the three DrmPersistence
 * methods block uninterruptibly on the media latch. A broadcast receiver reaches the shared
 * instance through Downloads.Holder and asks the delegate to refresh its current task once the
 * general latch reports initialized. Listener registration uses neither latch and adds straight to
 * the notifier's listener collection.
 */
package com.amazon.avod.userdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.DownloadManager;
import com.amazon.avod.userdownload.internal.DownloadManagerFactory;
import com.amazon.avod.userdownload.internal.UserDownloadNotifier;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Delegates download, pause/resume and DRM persistence calls to a {@link DownloadManager}
 * once the corresponding initialization latch allows it.
 */
public class UserDownloadManager implements DrmPersistence {
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Separate latch, named "UserDownloadManager:Media" and built with the Watchdog singleton,
     * which the DRM persistence methods wait on instead of the general latch.
     */
    public final InitializationLatch mInitializationLatchMedia = new InitializationLatch(
            String.format(Locale.US, "%s:%s", UserDownloadManager.class.getSimpleName(), "Media"),
            Watchdog.SingletonHolder.INSTANCE);

    public final UserDownloadEventReporter mUserDownloadEventReporter;
    public final UserDownloadNotifier mUserDownloadNotifier;
    public final Supplier<DownloadManagerFactory> mDownloadManagerFactory;

    /**
     * Not final and not set in the constructor, yet every delegating method below dereferences it
     * after its latch step, so it has to be assigned before callers get past a latch or they hit a
     * NullPointerException.
     */
    public DownloadManager mDelegate;

    public UserDownloadManager(@Nonnull final Supplier<DownloadManagerFactory> downloadManagerFactory,
                               @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
                               @Nonnull final UserDownloadNotifier userDownloadNotifier) {
        mDownloadManagerFactory = Preconditions.checkNotNull(downloadManagerFactory, "downloadManagerFactory");
        mUserDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mUserDownloadNotifier = Preconditions.checkNotNull(userDownloadNotifier, "userDownloadNotifier");
    }

    /** Registers a listener for download changes. */
    public void addDownloadChangeListener(@Nonnull final UserDownloadChangeListener listener) {
        Preconditions.checkNotNull(listener, "listener");

        // The trace is ended in the finally block so it is closed even when adding the listener
        // throws.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:addDownloadChangeListener",
                UserDownloadManager.class.getSimpleName());
        try {
            mUserDownloadNotifier.mListeners.add(listener);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /** Broadcast receiver that refreshes the current download task. */
    public static class DownloadRetryBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@Nonnull final Context context, @Nonnull final Intent intent) {
            // Ignores any intent whose action is not the refresh action.
            if (!"com.amazon.avod.ACTION_REFRESH_DOWNLOAD_TASK".equals(intent.getAction())) {
                return;
            }

            final UserDownloadManager userDownloadManager = Downloads.Holder.sInstance.mDownloadManager;
            // Drops the refresh quietly while the manager is not yet initialized, instead of
            // waiting or failing inside onReceive.
            if (!userDownloadManager.mInitializationLatch.isInitialized()) {
                return;
            }

            userDownloadManager.mInitializationLatch.checkInitialized();

            userDownloadManager.mDelegate.refreshCurrentTask();
        }
    }

    /**
     * Returns all DRM persistence records, waiting for media initialization first.
     */
    @Override
    @Nonnull
    public Set<DrmPersistenceInfo> getAllRecords() {
        // Blocks, ignoring interrupts, until the media latch is released, so a caller waits here
        // for as long as media initialization takes.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();

        return mDelegate.getAllRecords();
    }

    /**
     * Gets a {@link UserDownload} for the provided title ASIN, if available.
     */
    @Nonnull
    public Optional<UserDownload> getDownloadForAsin(@Nonnull final String titleAsin,
            @Nonnull final UserDownloadFilter filter) {
        // Unlike the DRM persistence methods, this checks the general latch without waiting on it.
        mInitializationLatch.checkInitialized();

        return mDelegate.getDownloadForAsin(titleAsin, filter);
    }

    /**
     * Gets the DRM license records stored for the provided id, waiting for media initialization first.
     */
    @Override
    @Nonnull
    public Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(@Nonnull final String titleAsin) {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();

        return mDelegate.getLicenseRecordsFromDrmPersistence(titleAsin);
    }

    @Nonnull
    public PauseToken pause(@Nonnull final PauseCause pauseCause) {
        // The returned token is what resume takes to undo this pause.
        mInitializationLatch.checkInitialized();

        return mDelegate.pause(pauseCause);
    }

    public void resume(@Nonnull final PauseToken pauseToken) {
        mInitializationLatch.checkInitialized();

        mDelegate.resume(pauseToken);
    }

    /**
     * Upsert a DRM record.
     */
    @Override
    public void upsertToDrmPersistence(@Nonnull final String titleAsin,
                                               @Nonnull final DrmRecord drmRecord) {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();

        mDelegate.upsertToDrmPersistence(titleAsin, drmRecord);
    }
}

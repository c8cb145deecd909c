package com.amazon.avod.userdownload.internal;

import com.amazon.avod.identity.User;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadChangeListener;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/*
 * Proxy implementation which forwards changes to all listeners of UserDownload records.
 */
public class UserDownloadNotifier extends SetListenerProxy<UserDownloadChangeListener> {
    /**
     * Private fields here are only these three; listener registration and the listener set come
     * from SetListenerProxy.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    public final ExecutorService mDownloadListenerExecutor;
    public final DownloadSharing mDownloadSharing;
    
    /*
     * Decides whether the listener should be told about the given download: it must be shared with one of the
     * listener's users, accessible (unless notifyNonStreamableDownloads is set) and pass the listener's filter.
     */
    private boolean shouldNotify(final UserDownloadChangeListener listener, final UserDownload userDownload, final boolean notifyNonStreamableDownloads) {
        //check if any of the listener's user has access to this download
        boolean isDownloadShared = false;
        // A listener with no listening users is never notified, because isDownloadShared stays
        // false.
        for (User user : listener.getListeningUsers()) {
            if (mDownloadSharing.isSharingAllowed(user, userDownload)) {
                isDownloadShared = true;
                break;
            }
        }

        // Ensure that content is accessible to the user before notifying them.
        boolean isDownloadAccessible = mDownloadSharing.isDownloadAccessible(userDownload);
        // Ensure that the filter specified at subscription time is cleared.
        boolean isFilterCleared = listener.getFilterForCallback().apply(userDownload);

        // All three checks run even when an earlier one fails, so the listener's filter is applied
        // to every download and the log always shows every flag.
        DLog.devf("DWNLD shouldNotifyCheck- isShared:%b isAccessible:%b shouldNotifyIfInaccessible:%b isFilterCleared:%b", isDownloadShared, isDownloadAccessible,
                notifyNonStreamableDownloads, isFilterCleared);

        // notifyNonStreamableDownloads lifts only the accessibility check; sharing and the
        // listener's filter still have to pass.
        return isDownloadShared && (notifyNonStreamableDownloads || isDownloadAccessible) && isFilterCleared;
    }
    
    public UserDownloadNotifier(final DownloadSharing downloadSharing) {
        // One fixed thread runs the notification tasks submitted here one at a time, in the order
        // they were queued.
        final ThreadPoolExecutor downloadListenerExecutor =
                ExecutorBuilder.newBuilderFor(UserDownloadNotifier.class)
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();
        this.mDownloadListenerExecutor = Preconditions.checkNotNull(downloadListenerExecutor, "downloadListenerExecutor");
        this.mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
    }
    
    /*
     * Ensure that {@link UserDownloadManager} is initialized prior to notifying.
     */
    public static class WaitOnInitialization implements Runnable {

        public final UserDownloadManager mUserDownloadManager;

        public WaitOnInitialization(final UserDownloadManager userDownloadManager) {
            this.mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        }

        @Override
        public void run() {
            // Blocks this thread until the manager is initialized, ignoring interrupts. Tasks
            // queued after it on the same single thread wait as well.
            this.mUserDownloadManager.mInitializationLatch.waitOnInitializationUninterruptibly();
        }
    }
    
    /*
     * Broadcasts the {@link UserDownload} onProgressChanged event for the given download to subscribed listeners.
     */
    public class NotifyProgressUpdate implements Runnable {

        public final UserDownload mDownload;

        public NotifyProgressUpdate(final UserDownload userDownload) {
            this.mDownload = userDownload;
        }

        @Override
        public void run() {
            for (final UserDownloadChangeListener downloadListener : UserDownloadNotifier.this.mListeners) {
                // Passing false means progress is reported only for downloads that are currently
                // accessible.
                if (shouldNotify(downloadListener, this.mDownload, false)) {
                    downloadListener.onDownloadProgressChanged(this.mDownload);
                }
            }
        }
    }
    
    /*
     * Broadcasts the {@link UserDownload} onStateChanged event for the given download to subscribed listeners.
     */
    public class NotifyStateUpdate implements Runnable {

        public final UserDownload mDownload;

        public NotifyStateUpdate(final UserDownload userDownload) {
            this.mDownload = userDownload;
        }

        @Override
        public void run() {
            for (final UserDownloadChangeListener downloadListener : UserDownloadNotifier.this.mListeners) {
                // Passing false means state changes are reported only for downloads that are
                // currently accessible.
                if (shouldNotify(downloadListener, this.mDownload, false)) {
                    downloadListener.onDownloadStateChanged(this.mDownload);
                }
            }
        }
    }
    
    /*
     * Broadcasts the {@link UserDownload} onDownloadsAvailabilityChanged event for the given downloads to subscribed listeners.
     * Use this method when content becomes available or unavailable on device.
     */
    public class NotifyDownloadAvailabilityChanged implements Runnable {

        public final ImmutableSet<UserDownload> mDownloads;

        public NotifyDownloadAvailabilityChanged(final ImmutableSet<UserDownload> userDownloads) {
            this.mDownloads = userDownloads;
        }

        @Override
        public void run() {
            for (final UserDownloadChangeListener downloadListener : UserDownloadNotifier.this.mListeners) {
                // The batch is built per listener, since each listener has its own users and
                // filter.
                final ImmutableSet.Builder<UserDownload> builder = ImmutableSet.builder();
                for (final UserDownload userDownload : this.mDownloads) {
                    // Notify anyway that content is expired/deleted and is unavailable
                    if (shouldNotify(downloadListener, userDownload, true)) {
                        // The per-download callback fires for each matching download before the
                        // batch callback below.
                        downloadListener.onDownloadAvailabilityChanged(userDownload);
                        builder.add(userDownload);
                    }
                }

                final ImmutableSet<UserDownload> filteredNotifiableDownloads = builder.build();
                // The batch callback is skipped when nothing matches, so listeners never receive
                // an empty set.
                if (!filteredNotifiableDownloads.isEmpty()) {
                    downloadListener.onDownloadsAvailabilityChanged(filteredNotifiableDownloads);
                }
            }
        }
    }
}

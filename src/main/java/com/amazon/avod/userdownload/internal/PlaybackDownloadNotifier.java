/*
 * Fans out download changes to the PlaybackDownloadChangeListeners held in the inherited
 * mListeners. Each of the three Runnable inner classes carries one download or a set and, when
 * run, calls one kind of callback on every listener. The availability task calls the per-download
 * callback for each element and then the set callback once, only when the set is non-empty. The
 * constructor builds a single-thread executor, so tasks submitted to it run one at a time in
 * submission order.
 */
package com.amazon.avod.userdownload.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.PlaybackDownloadChangeListener;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

/**
 * Encapsulates logic for notifying about changes in the {@link PlaybackDownload} domain
 * to interested {@link PlaybackDownloadChangeListener}s.
 */
public class PlaybackDownloadNotifier extends SetListenerProxy<PlaybackDownloadChangeListener> {
    public final ExecutorService mDownloadListenerExecutor;

    public PlaybackDownloadNotifier() {
        final ExecutorBuilder builder = ExecutorBuilder.newBuilderFor(PlaybackDownloadNotifier.class);
        // With one thread, callbacks from different tasks never overlap and keep their submission
        // order, but a slow listener delays every later notification.
        builder.withFixedThreadPoolSize(1);
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);

        final ThreadPoolExecutor downloadListenerExecutor = builder.build();
        new InitializationLatch(this);

        this.mDownloadListenerExecutor = checkNotNull(downloadListenerExecutor, "downloadListenerExecutor");
    }
    
    /**
     * Notifies listeners about change in data of a download object.
     */
    public class NotifyProgressUpdate implements Runnable {
        public final PlaybackDownload mDownload;
        
        public NotifyProgressUpdate(@Nonnull final PlaybackDownload download) {
            this.mDownload = download;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Listeners are called in turn; an exception thrown by one ends the loop, so the
            // listeners after it miss this update.
            for (final PlaybackDownloadChangeListener listener : mListeners) {
                listener.onDownloadProgressChanged(this.mDownload);
            }
        }
    }

    /**
     * Notifies listeners about change in state of a download object.
     */
    public class NotifyStateUpdate implements Runnable {
        public final PlaybackDownload mDownload;
        
        public NotifyStateUpdate(@Nonnull final PlaybackDownload download) {
            this.mDownload = download;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            for (final PlaybackDownloadChangeListener listener : mListeners) {
                listener.onDownloadStateChanged(this.mDownload);
            }
        }
    }

    /**
     * Notifies listeners about change in availability of downloads, one by one and then as a set.
     */
    public class NotifyDownloadAvailabilityChanged implements Runnable {
        public final ImmutableSet<PlaybackDownload>  mDownloads;
        
        public NotifyDownloadAvailabilityChanged(@Nonnull final ImmutableSet<PlaybackDownload> downloads) {
            this.mDownloads = downloads;
        }

       /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Each listener receives all its per-download callbacks and then its set callback
            // before the next listener is called.
            for (final PlaybackDownloadChangeListener listener : mListeners) {
                // Notify using set based notification
                final ImmutableSet.Builder<PlaybackDownload> results = ImmutableSet.builder();
                
                for (final PlaybackDownload download : this.mDownloads) {
                    listener.onDownloadAvailabilityChanged(download);

                    // The rebuilt set holds the same elements as mDownloads, in the same order.
                    results.add(download);
                }
                
                final ImmutableSet<PlaybackDownload> finaleResults = results.build();
                
                // For an empty set no callback is made at all, neither per download nor for the
                // set.
                if (!finaleResults.isEmpty()) {
                    listener.onDownloadsAvailabilityChanged(finaleResults);
                }
            }
        }
    }
}

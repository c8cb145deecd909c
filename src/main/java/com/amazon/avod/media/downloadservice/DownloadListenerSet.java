/*
 * Relays each download event to every listener held in the inherited mListeners collection, so one
 * DownloadListener slot can feed many listeners. Each of the four callbacks locks mListeners and
 * then calls the same method on each listener in iteration order, on the thread that raised the
 * event.
 */
package com.amazon.avod.media.downloadservice;

import com.amazon.avod.media.framework.event.EventListenerSet;

import javax.annotation.Nonnull;

public class DownloadListenerSet
        extends EventListenerSet<DownloadListener>
        implements DownloadListener {

    @Override
    public void onCancel(final DownloadRequest downloadRequest) {
        // The lock is held while listeners run, so a slow listener delays other threads that lock
        // mListeners, and an exception from one listener skips the rest.
        synchronized (this.mListeners) {
            for (final DownloadListener listener : mListeners) {
                listener.onCancel(downloadRequest);
            }
        }
    }

    @Override
    public void onDownloadProgress(
            @Nonnull final DownloadRequest downloadRequest,
            @Nonnull final DownloadStatistics downloadStatistics,
            final long responseLength) {
        synchronized (this.mListeners) {
            for (final DownloadListener listener : mListeners) {
                // The same request, statistics and length are passed unchanged to every listener.
                listener.onDownloadProgress(downloadRequest, downloadStatistics, responseLength);
            }
        }
    }

    @Override
    public void onFailure(
            final DownloadRequest downloadRequest,
            final Exception exception,
            final DownloadStatistics downloadStatistics) {
        synchronized (this.mListeners) {
            for (final DownloadListener listener : mListeners) {
                listener.onFailure(downloadRequest, exception, downloadStatistics);
            }
        }
    }

    @Override
    public void onSuccess(
            final DownloadRequest downloadRequest,
            final DownloadStatistics downloadStatistics) {
        synchronized (this.mListeners) {
            for (final DownloadListener listener : mListeners) {
                listener.onSuccess(downloadRequest, downloadStatistics);
            }
        }
    }
}

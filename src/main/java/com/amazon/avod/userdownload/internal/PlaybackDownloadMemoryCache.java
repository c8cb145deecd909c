/*
 * Keeps downloads in memory both as an immutable set for iteration and as a map from each download
 * to its stored instance for lookup. Every change rebuilds the set and then updates the map.
 * update finds the stored instance equal to the given download through the map, replaces it, and
 * refuses to add downloads that are not cached. addAndResolve first reruns update on each cached
 * entry and then appends the new download, while remove drops the entry equal to its argument.
 */
package com.amazon.avod.userdownload.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Responsible for fast access to Download metadata.
 */
public class PlaybackDownloadMemoryCache {
    /**
     * Looking up with an equal but distinct instance returns the stored object, which
     * updateInternal needs because it excludes the old entry by identity.
     */
    public final Map<PlaybackDownload, PlaybackDownload> mDownloadsLookupMemoryCache;
    public ImmutableSet<PlaybackDownload> mDownloadsMemoryCache;

    public PlaybackDownloadMemoryCache(@Nonnull final ImmutableSet<PlaybackDownload> downloads){
        mDownloadsLookupMemoryCache = new HashMap<>();
        mDownloadsMemoryCache = ImmutableSet.of();

        checkNotNull(downloads, "downloads");

        mDownloadsMemoryCache = downloads;
        for (PlaybackDownload download : downloads) {
            mDownloadsLookupMemoryCache.put(download, download);
        }
    }

    public void addAndResolve(final PlaybackDownload download) {
        // re-resolve every cached download before adding the new one
        for (PlaybackDownload d : this.mDownloadsMemoryCache) {
            // Each entry is updated with itself, so it finds its own map entry and the set is
            // rebuilt once per entry, moving that entry to the front.
            update(d);
        }

        final ImmutableSet.Builder<PlaybackDownload> dupOnlyResults = ImmutableSet.builder();
        dupOnlyResults.addAll(this.mDownloadsMemoryCache);
        // ImmutableSet.Builder ignores an element equal to one already added, so an equal download
        // already cached keeps its existing instance in the set.
        dupOnlyResults.add(download);
        this.mDownloadsMemoryCache = dupOnlyResults.build();

        this.mDownloadsLookupMemoryCache.put(download, download);
    }

    /**
     * Removes the download from the memory cache.
     * @param download the download to remove
     * @return always true
     */
    public boolean remove(final PlaybackDownload download)
    {
        // remove from the internal collections
        final ImmutableSet.Builder<PlaybackDownload> dupOnlyResults = ImmutableSet.builder();
        for (PlaybackDownload d : this.mDownloadsMemoryCache) {
            // Compared by equals, not identity, so an equal but distinct instance is removed too.
            if (Objects.equal(d, download)) {
                DLog.logf("DWNLD_SDK Removing %s from memory cache", download.toString());
            } else {
                dupOnlyResults.add(d);
            }
        }

        this.mDownloadsMemoryCache = dupOnlyResults.build();
        // Removing a download that is not cached changes nothing and still returns true.
        this.mDownloadsLookupMemoryCache.remove(download);

        return true;
    }

    public void update(@Nonnull final PlaybackDownload download)
    {
        // The map lookup uses equals and returns the stored instance, or absent when the download
        // is not cached.
        final Optional<PlaybackDownload> toReplace = Optional.fromNullable(this.mDownloadsLookupMemoryCache.get(download));
        updateInternal(download, toReplace);
    }



    public final void updateInternal(@Nonnull final PlaybackDownload download, final Optional<PlaybackDownload> toReplace)
    {
        // An unknown download is flagged through Preconditions2.checkStateWeakly; if that returns,
        // the early return below leaves the cache unchanged.
        Preconditions2.checkStateWeakly(toReplace.isPresent(), "DWNLD_SDK Update cannot add a new download: %s", download);

        if (!toReplace.isPresent()) {
            return;
        }

        final PlaybackDownload existingDownload = toReplace.get();

        final ImmutableSet.Builder<PlaybackDownload> finalResults = ImmutableSet.builder();
        // Added first, so the builder keeps this instance over any equal element met in the loop.
        finalResults.add(download);
        for (PlaybackDownload d : this.mDownloadsMemoryCache) {
            // Identity check skips exactly the stored instance found through the map.
            if (d != existingDownload) {
                finalResults.add(d);
            }
        }

        // Update the map for perf improvement next time.
        this.mDownloadsMemoryCache = finalResults.build();
        // HashMap keeps the existing equal key but replaces its value, so later lookups return
        // this new instance.
        this.mDownloadsLookupMemoryCache.put(download, download);
    }
}

package com.amazon.avod.media.framework.uriproxy;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

import javax.annotation.Nonnull;

/**
 * Abstraction of a local cache of the downloaded items.  This keeps track of the file size, allows
 * operation to trim the file list to conform to the desired size, ordering of the file download time
 * to facilitate performing a resilient trim.
 *
 */
public class UriCacheMap {

    /**
     * Guards mCacheMap and mTotalSizeInBytes. The map's insertion order is the eviction order,
     * oldest first.
     */
    public final Object mLock = new Object();
    public long mTotalSizeInBytes;
    public final LinkedHashMap<URI, Long> mCacheMap;

    public UriCacheMap() {
        mTotalSizeInBytes = 0;
        mCacheMap = new LinkedHashMap<URI, Long>();
    }

    public void add(@Nonnull final URI uri, final long fileSize) {
        Preconditions.checkNotNull(uri);
        synchronized (mLock) {
            mCacheMap.put(uri, fileSize);
            mTotalSizeInBytes += fileSize;
        }
    }

    public void clear() {
        synchronized (mLock) {
            mCacheMap.clear();
            mTotalSizeInBytes = 0;
        }
    }

    public boolean contains(final URI uri) {
        return mCacheMap.containsKey(uri);
    }

    /**
     * Trims the cache to just the items that are in the given list.
     *
     * @param listToKeep {@link List} of URIs to keep in the cache.
     */
    public void trimIfNotIn(@Nonnull final List<URI> listToKeep) {
        synchronized (mLock) {
            if (mCacheMap.size() > listToKeep.size()) {
                final Iterator<Entry<URI, Long>> iterator = mCacheMap.entrySet().iterator();
                while(iterator.hasNext()) {
                    final Entry<URI, Long> entry = iterator.next();
                    if (!listToKeep.contains(entry.getKey())) {
                        mTotalSizeInBytes -= entry.getValue();
                        iterator.remove();
                    }

                    // This stops once the sizes match, which assumes every listed URI is in the
                    // map. For example, with 5 entries and 3 URIs to keep, it stops after two
                    // removals.
                    if (mCacheMap.size() == listToKeep.size()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Trims the file cache until the cache size is below the given size.  If already below max size
     * then just returns the empty list.
     *
     * @param maxSizeInBytes {@link long} the maximum amount of cache size lenient.
     * @return the {@link List} of {@link URI} items that has been removed.
     */
    public List<URI> trimTo(final long maxSizeInBytes) {
        final List<URI> removedUrisToApply = new ArrayList<URI>();
        synchronized(mLock) {
            final Iterator<Entry<URI, Long>> iterator = mCacheMap.entrySet().iterator();
            // Removal runs from the oldest entry and stops as soon as the total is at or below the
            // limit. For example, sizes 40, 30, 50 (total 120) with a limit of 80: removing 40
            // leaves 80, and the loop stops.
            while (mTotalSizeInBytes > maxSizeInBytes && iterator.hasNext()) {
                final Entry<URI, Long> entry = iterator.next();
                mTotalSizeInBytes -= entry.getValue();
                removedUrisToApply.add(entry.getKey());
                iterator.remove();
            }
        }

        // The list is in removal order, oldest first, and is empty when already within the limit.
        return removedUrisToApply;
    }
}

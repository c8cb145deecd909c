/*
 * An ordered list of in-flight downloads, with lookup by fragment index and removal by request
 * handle. The backing ArrayList is public, so callers check its size and add entries to it
 * directly. Both lookups scan linearly, which suits the small, concurrency-limited number of
 * entries.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Deprecated
public class HeuristicsDownloadInfoList implements Iterable<HeuristicsDownloadInfo> {
    public final List<HeuristicsDownloadInfo> mHeuristicsDownloadInfoList;

    public HeuristicsDownloadInfoList() {
        mHeuristicsDownloadInfoList = new ArrayList<HeuristicsDownloadInfo>();
    }

    /**
     * Linear scan that reports whether any tracked download is for this fragment, letting submit
     * loops avoid starting it twice.
     */
    public boolean contains(final int fragmentIndex) {
        for (HeuristicsDownloadInfo entry : mHeuristicsDownloadInfoList) {
            if (entry.getFragmentIndex() == fragmentIndex) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<HeuristicsDownloadInfo> iterator() {
        return mHeuristicsDownloadInfoList.iterator();
    }

    /**
     * Removes only the first entry with a matching handle, through the iterator so the list stays
     * consistent. It returns null when no entry matches.
     */
    public HeuristicsDownloadInfo remove(final long downloadRequestHandle) {
        final Iterator<HeuristicsDownloadInfo> iterator = mHeuristicsDownloadInfoList.iterator();
        while (iterator.hasNext()) {
            final HeuristicsDownloadInfo downloadInfo = iterator.next();
            if (downloadInfo.mDownloadHandle == downloadRequestHandle) {
                iterator.remove();
                return downloadInfo;
            }
        }
        return null;
    }

}

package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy.CheckpointPolicy;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.RetentionPolicy;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of {@link StreamDownloaderState}
 */
public class StreamStateImpl implements StreamDownloaderState {

    /** Object used to monitor multi-thread control over the object values. */
    public final Object mMutex = new Object();

    /** Observers notified when the internal state changes. */
    public final Set<StreamStateObserver> mObservers = new HashSet<>();

    // Initialization fragments which have been downloaded from the remote location.
    public Set<SmoothStreamingURI> mInitFragments = new HashSet<SmoothStreamingURI>();

    // Policy for retaining downloaded fragments.
    public RetentionPolicy mCachePolicy;

    // The strategy used to checkpoint the state of the StreamState.
    public CheckpointPolicy mCheckpointPolicy;

    // contains info about the download request context
    public ContentSessionContext mContext;

    // Container object for downloaded data chunks.
    public CachedContentView mDownloadedChunks;

    /** Underlying file system for backing file caching. */
    public final SmoothStreamingContentStore mFragmentStore;

    /** State representing the uri which should be returned by getNextRequest, unless already downloaded. */
    public SmoothStreamingURI mRequestedUri;

    /**
     * Smooth Streaming Playback Configs
     */
    public final SmoothStreamingPlaybackConfig mConfig;

    /**
     * indicates if we should consume the exact requested audio fragment. If false we consume highest quality fragment
     * available.
     */
    public boolean mShouldConsumeExactAudioFragment;

    /**
     * The {@link StreamIndex} associated with this {@link StreamStateImpl}.
     */
    public StreamIndex mStreamIndex;

    /**
     * Allowed difference in nanoseconds between existing new URI duration and playhead position.
     */
    public final TimeSpan mPlayheadCorrectionThreshold;

    /**
     * Log Live window retention policy downloaded fragments if true else false
     */
    public final boolean mIsLiveRetentionPolicyDebugLogEnabled;

    /**
     * The first uri that exists for the most recent render.  This value is only valid if there's something in the cache
     * for this stream.  If no downloaded range can be found, this value becomes null.
     */
    public volatile SmoothStreamingURI mCachedEarliestExistingUri = null;

    /**
     * The last uri that exists for the most recent render.  This value is only valid if there's something in the cache
     * for this stream.  If no downloaded range can be found, this value becomes null.
     */
    public volatile SmoothStreamingURI mCachedLatestExistingUri = null;

    /**
     * If enabled then clean out of windows fragments during cleaning process using new logic in {@link #cleanOutOfWindowFragments()}.
     */
    public final boolean mUseOptimizedCleaningOutOfWindowFragments;

    /**
     * If enabled then clean out of windows fragments from getFragment() before loading the fragment in
     * {@link #cleanOutOfWindowFragments()}.
     */
    public final boolean mShouldCleanOutOfWindowFragmentsBeforeDownload;

    /**
     * Config values are read once here and later changes are not seen. mContext, mStreamIndex,
     * mDownloadedChunks, mCachePolicy and mCheckpointPolicy are not set by the constructor and
     * must be assigned before any other method is used.
     */
    public StreamStateImpl(final SmoothStreamingContentStore fragmentStore, 
                           final SmoothStreamingPlaybackConfig config) {
        mFragmentStore = Preconditions.checkNotNull(fragmentStore, "fragmentStore");
        mConfig = Preconditions.checkNotNull(config, "config");
        mPlayheadCorrectionThreshold = config.mPlayheadCorrectionThreshold.getValue();
        mIsLiveRetentionPolicyDebugLogEnabled = config.mIsLiveRetentionPolicyDebugLogEnabled.getValue().booleanValue();
        mUseOptimizedCleaningOutOfWindowFragments =
                config.mUseOptimizedCleaningOutOfWindowFragments.getValue().booleanValue();
        mShouldCleanOutOfWindowFragmentsBeforeDownload =
                config.mShouldCleanOutOfWindowFragmentsBeforeDownload.getValue().booleanValue();
    }

    /**
     * Clean out of window fragments from the downloaded fragment ranges i.e {@link CachedContentView}
     */
    public final void cleanOutOfWindowFragments() {

        if (mUseOptimizedCleaningOutOfWindowFragments) {
            if (mDownloadedChunks.isEmpty()) {
                return;
            }
            final int maxChunkIndex = mDownloadedChunks.getMax();
            final int minChunkIndex = mDownloadedChunks.getMin();

            if (mContext.mVideoSpec.isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                DLog.logf(
                        "StreamStateImpl %s: Clean out of window fragments, maxChunkIndex=%s, minChunkIndex=%s",
                        mStreamIndex.getType().name(), maxChunkIndex, minChunkIndex);
            }
            // Iterate over a copy because deleteFragmentByChunkIndex removes, shrinks and splits
            // entries of mDownloadedChunks.mRanges; walking the live list while it changes would
            // throw ConcurrentModificationException.
            final ArrayList<CachedContentView.EntryTuple> range = new ArrayList<>(mDownloadedChunks.mRanges);
            for (final CachedContentView.EntryTuple qualityChunkRange : range) {
                // Every index of every range is tested, so chunks the retention policy rejects are
                // removed even from the middle of a range.
                for (int chunkIndex = qualityChunkRange.getValue().lowerEndpoint();
                        chunkIndex <= qualityChunkRange.getValue().upperEndpoint(); 
                        chunkIndex++) {
                    final SmoothStreamingURI uri = createUriForChunk(chunkIndex);
                    if (!shouldDownloadUri(uri)) {
                        if (mContext.mVideoSpec.isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                            DLog.logf(
                                    "StreamStateImpl %s: Deleted Out of Window Downloaded Uri=%s",
                                    mStreamIndex.getType().name(), uri);
                        }
                        deleteFragmentByChunkIndex(chunkIndex, false);
                    }
                }
            }
       
        } else {
            // This path trims only from the two ends. Each walk stops at the first chunk the
            // retention policy keeps, so rejected chunks lying between kept chunks stay in the
            // view.
            if (!mDownloadedChunks.isEmpty()) {

                // Start from the minimum chunk index.
                final int maxChunkIndex = mDownloadedChunks.getMax();
                int chunkIndexToRemove = mDownloadedChunks.getMin();
                if (mContext.mVideoSpec.isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                    DLog.logf(
                            "StreamStateImpl %s: Start cleanup out of window fragments from minChunkIndex %s maxChunkIndex %s.",
                            mStreamIndex.getType().name(), chunkIndexToRemove, maxChunkIndex);
                }
                // Walk forwards, deleting out of window chunks.
                while (chunkIndexToRemove <= maxChunkIndex) {
                    final SmoothStreamingURI uri = createUriForChunk(chunkIndexToRemove);
                    if (!shouldDownloadUri(uri)) {
                        if (mContext.mVideoSpec.isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                            DLog.logf(
                                  "StreamStateImpl %s: Deleted out of Window Downloaded Uri=%s",
                                  mStreamIndex.getType().name(), uri);
                        }
                        // Post-increment deletes the current index and moves to the next one in
                        // one step.
                        deleteFragmentByChunkIndex(chunkIndexToRemove++, false);
                    } else {
                        // Walking forwards stops at the first chunk that is in window.
                        break;
                    }
                }
            }

           
            // Checked again because the forward walk may have deleted every chunk. The min and max
            // are read again so the backward walk only covers what is left.
            if (!mDownloadedChunks.isEmpty()) {

                // Start from the maximum chunk index.
                final int minChunkIndex = mDownloadedChunks.getMin();
                int chunkIndexToRemove = mDownloadedChunks.getMax();
                if (mContext.mVideoSpec.isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                    DLog.logf(
                            "StreamStateImpl %s: Clean out of window fragments from maxChunkIndex=%s, minChunkIndex=%s",
                            mStreamIndex.getType().name(), chunkIndexToRemove, minChunkIndex);
                }
                // Walk backwards, deleting out of window chunks.
                while (chunkIndexToRemove >= minChunkIndex) {
                    final SmoothStreamingURI uri = createUriForChunk(chunkIndexToRemove);
                    if (!shouldDownloadUri(uri)) {
                        if (mContext.mVideoSpec.isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                            DLog.logf(
                                    "StreamStateImpl %s: Deleted out of Window Downloaded Uri=%s",
                                    mStreamIndex.getType().name(), uri);
                        }
                        // Post-decrement deletes the current index and steps backwards in one
                        // step.
                        deleteFragmentByChunkIndex(chunkIndexToRemove--, false);
                    } else {
                        // Walking backwards stops at the first chunk that is in window.
                        break;
                    }
                }
            }
        }
    }

    public final SmoothStreamingURI createUriForChunk(final int chunkIndex) {
        return new SmoothStreamingURI(mStreamIndex, chunkIndex);
    }

    /**
     * The disk copy is deleted or released even when no range held the index. markAsErrored
     * selects deleteErroredFragment instead of releaseFragment.
     */
    public final void deleteFragmentByChunkIndex(final int chunkIndex, final boolean markAsErrored) {
        final SmoothStreamingURI uri = new SmoothStreamingURI(mStreamIndex, chunkIndex);

        // Remove from downloaded chunk range.
        final ListIterator<CachedContentView.EntryTuple> it = mDownloadedChunks.mRanges.listIterator();
        while (it.hasNext()) {
            final CachedContentView.EntryTuple chunkRange = it.next();
            if (chunkRange.getValue().contains(chunkIndex)) {
                final QualityLevel quality = chunkRange.getKey();
                // Both endpoints are boxed Integers, so equals is needed here. The comparisons
                // below unbox against the int chunkIndex and can use ==.
                if (chunkRange.getValue().lowerEndpoint().equals(chunkRange.getValue().upperEndpoint())) {
                    // This is a single-chunk range, just remove it.
                    it.remove();
                } else if (chunkRange.getValue().lowerEndpoint() == chunkIndex) {
                    // Range start index should be updated.
                    chunkRange.setValue(Range.closed(
                            chunkIndex + 1,
                            chunkRange.getValue().upperEndpoint()));
                } else if (chunkRange.getValue().upperEndpoint() == chunkIndex) {
                    // Range end index should be updated.
                    chunkRange.setValue(Range.closed(
                            chunkRange.getValue().lowerEndpoint(),
                            chunkIndex - 1));
                } else {
                    // Need to break up the range.
                    final int oldEndIndex = chunkRange.getValue().upperEndpoint();
                    chunkRange.setValue(Range.closed(
                            chunkRange.getValue().lowerEndpoint(),
                            chunkIndex - 1));
                    // ListIterator.add inserts right after the shrunk entry, so the two halves
                    // stay adjacent. For example, deleting 5 from [3..7] leaves [3..4] followed by
                    // [6..7].
                    it.add(new CachedContentView.EntryTuple(
                            quality,
                            Range.closed(
                                    chunkIndex + 1,
                                    oldEndIndex)));
                }
                // A chunk index is held by at most one range, so the search stops at the first
                // match.
                break;
            }
        }

        // Delete the chunk on disk.
        if (markAsErrored) {
            mFragmentStore.deleteErroredFragment(mContext, uri);
        } else {
            mFragmentStore.releaseFragment(mContext, uri);
        }
    }

    @Override
    public int getConsumptionHead() {
        return mContext.mState.getConsumptionHead(mStreamIndex.getIndex());
    }

    @Override
    public long getDurationAfterPositionInNanos(final long playPositionInNanoseconds) {
        SmoothStreamingURI firstUri;
        SmoothStreamingURI lastUri;
        // Both URIs are read under the mutex so they come from the same updatedUrisOnStateChanged
        // call.
        synchronized (mMutex) {
            firstUri = mCachedEarliestExistingUri;
            lastUri = mCachedLatestExistingUri;
        }

        if (firstUri == null || lastUri == null) {
            // With no range around the playhead there is no buffered duration.
            return 0;
        }
        long cacheEndPositionInNanos;
        long cacheStartPositionInNanos = 0;
        try {
            cacheStartPositionInNanos = firstUri.getPresentationTimeInNanos();
            cacheEndPositionInNanos = lastUri.getPresentationTimeInNanos() 
                    + lastUri.getDurationInNanos();
        } catch (final IndexOutOfBoundsException e) {
            DLog.warnf("Cannot find chunk as the manifest refreshed. "
                    + "firstUri: %s lastUri: %s ex:%s", 
                    firstUri, lastUri,
                    e.getLocalizedMessage());
            // With the end at 0, any positive play position fails the check below, so a stale
            // manifest yields 0.
            cacheEndPositionInNanos = 0;
        }

        //Position is within end of stream
        if (playPositionInNanoseconds > cacheEndPositionInNanos
        		|| (playPositionInNanoseconds + mPlayheadCorrectionThreshold.mTimeNanoSeconds)	//Position is within start of stream
        			< cacheStartPositionInNanos) {
            return 0;
        }

        // Here the position is at most the end, so the result is end minus position. The threshold
        // admits a position slightly before the cache start. For example, with start 10 s,
        // threshold 0.5 s and position 9.7 s, the check passes because 10.2 s is not below 10 s;
        // with end 14 s the result is 4.3 s.
        return Math.abs(playPositionInNanoseconds - cacheEndPositionInNanos);
    }

    @Override
    public SmoothStreamingURI getEarliestExistingUri() {
        // Volatile read without the mutex; the value may change right after it returns.
        return mCachedEarliestExistingUri;
    }

    @Override
    public FragmentStreamRequestResult getFragment(final SmoothStreamingURI uri) throws ContentException {
        final FragmentStreamRequestResult result;

        // Synchronized access in order to synchronize state access with state changes.
        synchronized (mMutex) {
            // The flag only moves the cleanup before or after the read. Cleaning first means a
            // chunk the retention policy rejects is deleted and then reported as absent.
            if (mShouldCleanOutOfWindowFragmentsBeforeDownload) {
                // Remove all fragments which are out of the window before reading.
                cleanOutOfWindowFragments();
            }

            // Update the requested chunk index if it's non-init.
            if (!uri.isInitFragment()) {
                mRequestedUri = uri;
            }

            // Read the chunk data from the fragment store, if it exists.
            if ((uri.isInitFragment() && mInitFragments.contains(uri))
                    || mDownloadedChunks.contains(uri.getChunkIndex())) {
                try {
                    result = loadFragment(uri);
                } catch (final ContentException e) {
                    // This exception can occur if there is an issue reading the file from disk; throw so the caller
                    // can attempt redownload or seekover depending on connectivity.
                    DLog.warnf("Couldn't read fragment %s from disk due to %s; "
                            + "throwing exception, callers should handle this "
                            + "exception and attempt redownload or seekover depending on connectivity", uri, e);
                    throw e;
                }
            } else {
                // null tells the caller the fragment is not in the cache.
                result = null;
            }

            if (!mShouldCleanOutOfWindowFragmentsBeforeDownload) {
                // After reading, remove all out-of-window chunks.
                cleanOutOfWindowFragments();
            }

            updatedUrisOnStateChanged();
        }
        // Observers are notified only after the mutex is released, since notifyObservers rejects
        // calls made while holding it. No notification is sent when loadFragment throws.
        notifyObservers(false);
        return result;
    }

    @Override
    public int getHighestObtainedQualityBitrate(final SmoothStreamingURI uri) {
        synchronized (mMutex) {
            if (mDownloadedChunks.contains(uri.getChunkIndex())) {
                try {
                    final SmoothStreamingURI bestUri = mFragmentStore.getBestQualityAvailable(mContext, uri);
                    return bestUri.mQuality.getBitrate();
                } catch (final ContentException e) {
                    DLog.warnf("Content store and memory streamstate out of sync for fragment %s: %s",
                            uri, e);
                }
            }
            // 1 is returned both when the chunk is not in the view and when the store lookup
            // fails.
            return 1;
        }
    }

    @Override
    public SmoothStreamingURI getLatestExistingUri() {
        return mCachedLatestExistingUri;
    }

    /**
     * mRequestedUri must already have been set by getFragment, onSeek or notifyLivePointUpdated,
     * because it is dereferenced unconditionally.
     */
    @Override
    public SmoothStreamingURI getNextRequest() {
        // Synchronized access in order to synchronize state access with state changes.
        synchronized (mMutex) {
            // If the requested URI hasn't been downloaded, always return it.
            if (!mDownloadedChunks.contains(mRequestedUri.getChunkIndex())) {
                return mRequestedUri;
            }

            // Otherwise, we should prefetch by retrieving the next URI after the most recent one.
            final SmoothStreamingURI mostRecentQualityUri = mCachedLatestExistingUri;
            // Prefetching continues from the end of the downloaded range around the playhead, not
            // from the requested URI.
            if (mostRecentQualityUri != null) {
                final SmoothStreamingURI requestedUri = mostRecentQualityUri.getNextURI();
                if (requestedUri != null && shouldDownloadUri(requestedUri)) {
                    return requestedUri;
                }
            }
            // null means there is nothing to fetch: no range around the playhead, no next URI, or
            // the retention policy would not keep it.
            return null;
        }
    }

    @Override
    public boolean isUriDownloaded(final SmoothStreamingURI uri) {
        synchronized (mMutex) {
            if (uri.isInitFragment()) {
                return mInitFragments.contains(uri);
            }
            return mDownloadedChunks.contains(uri.getChunkIndex());
        }
    }

    public final FragmentStreamRequestResult loadFragment(final SmoothStreamingURI uri) throws ContentException {

        // Called with mMutex held by getFragment. The view and the store can disagree; when the
        // store has nothing for the uri, this reports FILE_MISSING.
        if (mFragmentStore.isAnyFragmentAvailable(mContext, uri)) {

            // Always retrieve the fragment content for init uris.  For all others, return the
            // best quality data available for the given uri.  For audio this is configurable.
            final SmoothStreamingURI retrievalUri;
            if (!uri.isInitFragment()) {
                if (!uri.isAudio() || !mShouldConsumeExactAudioFragment) {
                    retrievalUri = mFragmentStore.getBestQualityAvailable(mContext, uri);
                } else {
                    // Exact audio consumption requires the uri to name a quality level.
                    Preconditions.checkNotNull(uri.mQuality, "quality level cannot be null for audio");
                    retrievalUri = uri;
                }
            } else {
                retrievalUri = uri;
            }
            final ByteBuffer fragmentData = mFragmentStore.loadFragment(mContext, retrievalUri);
            // The result keeps both the requested uri and the one actually read, which can differ
            // in quality level.
            return new FragmentStreamRequestResult(uri, retrievalUri, fragmentData);
        } else {
            throw new ContentException(ContentException.ContentError.FILE_MISSING,
                    String.format(Locale.US, "Content store and memory streamstate out of sync for fragment %s", uri),
                    null, null);
        }

    }

    @Override
    public void markAsErrored(final SmoothStreamingURI erroredUri) {
        // Synchronized access in order to synchronize state access with state changes.
        synchronized (mMutex) {
            // The init and media checks are independent, and both run for the same uri.
            if (erroredUri.isInitFragment()) {
                mInitFragments.remove(erroredUri);
                mFragmentStore.deleteErroredFragment(mContext, erroredUri);
            }

            if (mDownloadedChunks.contains(erroredUri.getChunkIndex())) {
                deleteFragmentByChunkIndex(erroredUri.getChunkIndex(), true);
                updatedUrisOnStateChanged();
            }
        }
        // Observers get a position change even when nothing was held for the uri.
        notifyObservers(true);
    }

    @Override
    public void notifyLivePointUpdated(final long playPositionInNanoseconds) {
    
        // Only LIVE_CACHE sessions may move the live point.
        Preconditions.checkState(mContext.mSessionType == ContentSessionType.LIVE_CACHE);
        
        //only update the play position for the audio stream.
        if(mStreamIndex.isAudio()) {
            // Only the audio stream writes the shared play position, so every stream of the
            // session follows the audio position.
            mContext.mState.mPlayPositionInNanoseconds = playPositionInNanoseconds;
        }
        
        SmoothStreamingURI uri = null;
        
        try {        
            // The index lookup runs outside the mutex. A position outside the manifest leaves the
            // state unchanged and sends no notification.
            uri = createUriForChunk(mStreamIndex.getChunkIndexFromNanos(playPositionInNanoseconds));
        } catch (final IndexOutOfBoundsException e) {
            DLog.warnf("StreamStateImpl %s: failed to create the fragment "
                    + "uri at live point %s ns, %s", 
                    this.mStreamIndex, playPositionInNanoseconds, e);
            return;
        }
        
        synchronized (mMutex) {   
            mRequestedUri = uri;
            
            //cleanup because this method updates the mRequestedUri
            cleanOutOfWindowFragments();
            
            updatedUrisOnStateChanged();
        }
        
        notifyObservers(false);

        // The consumption head moves only after observers are notified, and outside the mutex.
        mContext.mState.updateConsumptionHead(mStreamIndex.getIndex(), uri.getChunkIndex());
    }

    public final void notifyObservers(final boolean seeked) {
        // Callbacks must run outside mMutex. The observer set has its own lock, so registering and
        // notifying never take the state mutex.
        Preconditions.checkState(!Thread.holdsLock(mMutex), "Do not invoke "
                + "callbacks while under the mutex, as this will lead to deadlock!");

        synchronized (mObservers) {
            for (final StreamStateObserver observer : mObservers) {
                // seeked picks the callback: seeks, quality restrictions and errored fragments
                // report a position change, everything else a state change.
                if (seeked) {
                    observer.onStreamPositionChanged();
                } else {
                    observer.onStreamStateChanged();
                }
            }
        }
    }

    @Override
    public void onSeek(final long playPositionInNanoseconds) {

        synchronized (mMutex) {
           
            final SmoothStreamingURI uri = 
                    createUriForChunk(mStreamIndex.getChunkIndexFromNanos(playPositionInNanoseconds));

            mRequestedUri = uri;
            
            cleanOutOfWindowFragments();

            updatedUrisOnStateChanged();
        }
        notifyObservers(true);
    }

    @Override
    public void onSuccessfulDownload(final SmoothStreamingURI downloadedUri) {
        final int chunkIndex = downloadedUri.getChunkIndex();

        synchronized (mMutex) {
        	// Mark the chunk as received.
            if (downloadedUri.isInitFragment()) {
                mInitFragments.add(downloadedUri);
                // The full init set is checkpointed each time a new init fragment arrives.
                mCheckpointPolicy.checkpointInitFragments(mStreamIndex.getType(), mInitFragments);
            } else {
            	// A chunk already in the view is not added or checkpointed again, but observers
            	// are still notified.
            	if (!mDownloadedChunks.contains(chunkIndex)) {
            		if (shouldDownloadUri(downloadedUri)) {
            		    if (mContext.mVideoSpec.isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                            DLog.logf(
                                    "StreamStateImpl %s: successful downloaded fragment with index=%s",
                                    mStreamIndex.getType().name(),
                                    downloadedUri.getChunkIndex());
                        }
                        mDownloadedChunks.add(chunkIndex, downloadedUri.mQuality);
                        // The checkpoint is taken after the add so the saved state includes this
                        // chunk.
                        mCheckpointPolicy.checkpoint(mStreamIndex.getType(), mDownloadedChunks);
                        updatedUrisOnStateChanged();
                    } else {
                        // A chunk the retention policy already rejects is released at once instead
                        // of being recorded.
                        deleteFragmentByChunkIndex(downloadedUri.getChunkIndex(), false);
                    }
                }
            }
        }
        notifyObservers(false);
    }

    public void registerObserver(final StreamStateObserver observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    @Override
    public void releaseFragment(final FragmentStreamRequestResult result) {
        mFragmentStore.releaseBuffer(mContext.mSessionType, result.mByteBuffer);
    }

    @Override
    public void restrictToQuality(final QualityLevel quality, final long playPositionInNanoseconds) {
        Objects.requireNonNull(quality);
        Preconditions.checkArgument(playPositionInNanoseconds >= 0);

        // The index is computed before taking the mutex; only the view and store changes happen
        // under it.
        final int chunkIndex = mStreamIndex.getChunkIndexFromNanos(playPositionInNanoseconds);

        // Synchronized access in order to synchronize state access with state changes.
        synchronized (mMutex) {
            // Remove invalid chunks from the cache store.
            final List<CachedContentView.EntryTuple> chunksToInvalidate =
                    mDownloadedChunks.restrictToQuality(quality, chunkIndex);
            for (final CachedContentView.EntryTuple chunkRange : chunksToInvalidate) {
                final int endIndex = chunkRange.getValue().upperEndpoint();
                for (int i = chunkRange.getValue().lowerEndpoint(); i <= endIndex; i++) {
                    deleteFragmentByChunkIndex(i, false);
                }
            }

            updatedUrisOnStateChanged();
        }
        notifyObservers(true);
    }

    @Override
    public boolean shouldDownloadUri(final SmoothStreamingURI uri) {
        // Init fragments are wanted only until they are first downloaded. Media chunks defer to
        // the retention policy, so this same answer decides both whether to fetch a chunk and
        // whether cleanup keeps it.
        if (uri.isInitFragment()) {
            return !mInitFragments.contains(uri);
        }
        final ContentSessionContext context = mContext;
        final long playPositionInNanoseconds = context.mState.mPlayPositionInNanoseconds;
        return mCachePolicy.shouldRetain(uri, playPositionInNanoseconds, context);
    }


    public final void updatedUrisOnStateChanged() {
        // Callers must hold mMutex. The cached URIs written here are read by the getters without
        // the lock.
        Preconditions.checkState(Thread.holdsLock(mMutex), "Every call to this should already have the "
                + "mStateMutex lock.");

        final long playPositionInNanoseconds = mContext.mState.mPlayPositionInNanoseconds;
        Range<Integer> containingRangeAtPlayhead = null;

        try {    
            final int playheadChunkIndex =
                    mStreamIndex.getChunkIndexFromNanos(playPositionInNanoseconds);
    
            // If the playhead is within an already downloaded range, cache that range in the
            // containing range.
            containingRangeAtPlayhead = 
                    mDownloadedChunks.getContainingRangeIgnoringQuality(
                            playheadChunkIndex);
    
            // Otherwise, if there's a downloaded range right after the playhead, and the
            // time required to cross the boundary is within the configured threshold,
            // then use that range instead.
            if (containingRangeAtPlayhead == null) {
    
                final boolean isPlayheadInLastUri =
                        mStreamIndex.isLastPlayableChunk(playheadChunkIndex);
    
                // The last playable chunk has no successor to look ahead to.
                if (!isPlayheadInLastUri) {
                    final long nextChunkStart =
                            mStreamIndex.getChunkTimeInNanos(playheadChunkIndex + 1);
                    final long playheadCorrectionCandidateNanos =
                            Math.abs(playPositionInNanoseconds - nextChunkStart);
    
                    // For example, with a threshold of 100 ms, the next chunk at 20.000 s and the
                    // playhead at 19.950 s, the gap is 50 ms, so the range holding the next chunk
                    // is used.
                    if (playheadCorrectionCandidateNanos <= mPlayheadCorrectionThreshold.mTimeNanoSeconds) {
                        containingRangeAtPlayhead =
                                mDownloadedChunks.getContainingRangeIgnoringQuality(
                                        playheadChunkIndex + 1);
                    }
                }
            }
        } catch (final IndexOutOfBoundsException e) {
            // The playhead is outside the current stream index, e.g. after a manifest refresh.
        } catch (final IllegalArgumentException e) {
            DLog.errorf("Failed to update uris, exception: %s", e.getMessage());
        }

        // For live streams, when the playhead gives no range, including after an exception above,
        // the range holding the consumption head is tried.
        if (mContext.mVideoSpec.isLiveStream() && containingRangeAtPlayhead == null) {
            final int lastConsumedIndex = mContext.mState.getConsumptionHead(mStreamIndex.getIndex());

            containingRangeAtPlayhead =
                    mDownloadedChunks.getContainingRangeIgnoringQuality(lastConsumedIndex);
        }

        // If there's a containing range, populate the uris.
        if (containingRangeAtPlayhead != null) {
            mCachedEarliestExistingUri = createUriForChunk(containingRangeAtPlayhead.lowerEndpoint());
            mCachedLatestExistingUri = createUriForChunk(containingRangeAtPlayhead.upperEndpoint());
        } else {
            // Otherwise, clear the uris.
            if (DLog.isLoggable(DLog.LogLevel.DEBUG)) {
                DLog.debugf("Can't find a mQuality level exactly that contains the playhead (%dms)"
                        + " in this %s stream."
                        + " Often caused due to repeatedly "
                        + "alternating from different mQuality levels that are a few ms away from "
                        + "what the exoplayer is requesting, cleaning the cache and/or seeking back "
                        + "to earlier points in the stream.", TimeUnit.NANOSECONDS.toMillis(
                                playPositionInNanoseconds), mStreamIndex.getType());
                final StringBuilder builder = new StringBuilder();
                for (final CachedContentView.EntryTuple qualityRange : mDownloadedChunks.mRanges) {
                    builder.append(qualityRange.getValue()).append("  ");
                }
                DLog.debugf("Current Downloaded Chunk: %s", builder);
            }

            // With both cleared, getDurationAfterPositionInNanos returns 0 and getNextRequest
            // prefetches nothing.
            mCachedEarliestExistingUri = null;
            mCachedLatestExistingUri = null;
        }
    }

}

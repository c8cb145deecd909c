/*
 * Holds the mutable state of one cached video: its specification, its session context, how far it
 * has been cached, and bookkeeping such as priority, attempts, sources and download state. The
 * cached range runs from the specification's start time to mLastCachedTime. The constructor sets
 * that end equal to the start, setEndTime moves it, and getCacheState compares it with start plus
 * duration to report progress. Both the storage location and the session type follow from whether
 * the specification is a live stream.
 */
package com.amazon.avod.media.contentcache.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.userdownload.PVDownloadsPlayerShim;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WritableCacheRecord implements CacheRecord {
    public VideoSpecification mSpecification;
    public Map<String, String> mSessionContext;
    /**
     * Holds the highest time cached so far. It starts equal to the specification's start time, and
     * setEndTime only accepts times at or after that start, though the public field can also be
     * written directly.
     */
    public TimeSpan mLastCachedTime;
    public String mInitialSource;
    public String mLatestSource;
    /**
     * Collects every request source seen for this record; it starts empty.
     */
    public Set<String> mAllSources = new HashSet<>();
    public Date mDownloadTime;
    public Downloadable.DownloadableState mState;
    public int mPriority;
    public boolean mIsLicensable;
    public int mAttempts;
    public boolean mIsDeferrable;
    public String mOfflineKeyId;
    public AudioVideoUrls mAudioVideoUrls;
    public long mFilesizeKb;
    public String mCorrelationId;
    public PlaybackEnvelope mPlaybackEnvelope;
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

    public WritableCacheRecord(final VideoSpecification specification, final Map<String, String> sessionContext) {
        mSpecification = specification;
        mSessionContext = sessionContext;
        // Starting with the end equal to the start makes a new record report NOT_STARTED. It also
        // passes the precondition in setEndTime, because the two times are equal.
        setEndTime(specification.mStartTime);
    }

    @Override
    public boolean beginsAtTimestamp(final TimeSpan timeSpan) {
        // Compares total seconds rather than the TimeSpan objects, so two distinct instances with
        // the same value match.
        return mSpecification.mStartTime.getTotalSeconds() == timeSpan.getTotalSeconds();
    }

    @Override
    public VideoSpecification getSpecification() {
        return mSpecification;
    }

    @Override
    public File getStoragePath() {
        // Gives the layout global shared dir, then session type partition, then unique identifier.
        // Live and non-live records therefore sit under the partitions of their own session types.
        final StorageHelper storageHelper = PVDownloadsPlayerShim.Holder.sInstance.getStorageHelper();

        // Partition for this session type under the global shared directory
        final File sharedStorage = new File(storageHelper.getGlobalSharedDir(), getSessionType().mDataPartition);

        // One directory per video unique identifier
        return new File(sharedStorage, mSpecification.mUniqueIdentifier);
    }

    @Override
    public Map<String, String> getSessionContext() {
        return mSessionContext;
    }

    @Override
    public CacheRecord.RecordState getCacheState() {
        final TimeSpan videoStart = mSpecification.mStartTime;
        final TimeSpan videoEnd = TimeSpan.add(videoStart, mSpecification.mDuration);

        // A null end time is treated as nothing cached yet.
        final TimeSpan lastCachedTime = MoreObjects.firstNonNull(mLastCachedTime, videoStart);
        
        // For example, start 0s and duration 120s give an end of 120s. A cached end of 120s or
        // more is FULLY_CACHED, 60s is IN_PROGRESS, and 0s is NOT_STARTED.
        final boolean fullyCached = lastCachedTime.compareTo(videoEnd) >= 0; 
        if (fullyCached) {
            return RecordState.FULLY_CACHED;
        } else if (lastCachedTime.greaterThan(videoStart)) {
            return RecordState.IN_PROGRESS;
        } else {
            return RecordState.NOT_STARTED;
        }
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    public void setPriority(final int priority) {
        mPriority = priority;
    }

    @Override
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Override
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    /**
     * @return the downloadable state of this record
     */
    @Override
    public Downloadable.DownloadableState getDownloadableState() {
        return mState;
    }

    /**
     * @return whether this cache record is licensable
     */
    @Override
    public boolean isLicensable() {
        return mIsLicensable;
    }

    @Override
    public DrmScheme getDrmScheme() {
        // Always returns null here, so callers cannot take a DRM scheme from this record.
        return null;
    }

    @Override
    public RendererSchemeType getRendererSchemeType() {
        return null;
    }

    public void setEndTime(final TimeSpan time) {
        // Throws IllegalArgumentException when the time is before the start, so the cached range
        // never runs backwards; a time equal to the start is accepted.
        Preconditions.checkArgument(time.greaterThanEquals(mSpecification.mStartTime));
        mLastCachedTime = time;
    }

    public int getNumberOfAttempts() {
        return mAttempts;
    }

    public void setNumberOfAttempts(final int attempts) {
        mAttempts = attempts;
    }

    @Override
    public ContentSessionType getSessionType() {
        // Live streams use LIVE_CACHE and all others use CONTENT_CACHE. The same choice picks the
        // storage partition in getStoragePath.
        return mSpecification.isLiveStream() ? ContentSessionType.LIVE_CACHE : ContentSessionType.CONTENT_CACHE;
    }

    @Override
    public String getQosNote() {
        // Locale.US keeps the text the same on every device locale, and a null latest source
        // prints as null.
        return String.format(Locale.US, "Latest request source: %s", mLatestSource);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("titleId", mSpecification.mTitleId);
        toStringHelper.add("isTrailer", mSpecification.isTrailer());
        toStringHelper.add("initialSource", mInitialSource);
        toStringHelper.add("latestSource", mLatestSource);
        toStringHelper.add("startTime", mSpecification.mStartTime);
        toStringHelper.add("endTime", mLastCachedTime);
        toStringHelper.add("downloadtime", mDownloadTime != null ? dateFormat.format(mDownloadTime) : null);
        // Any state other than TOMBSTONED, null included, counts as current generation.
        toStringHelper.add("isCurrentGeneration", mState != Downloadable.DownloadableState.TOMBSTONED);
        toStringHelper.add("priority", mPriority);
        toStringHelper.add("isLicensable", mIsLicensable);
        toStringHelper.add("audioTrackIds", mSpecification.mAudioTrackIds);
        toStringHelper.add("allSources", mAllSources);
        toStringHelper.add("isDeferrable", mIsDeferrable);
        toStringHelper.add("offlineKeyId", mOfflineKeyId);
        toStringHelper.add("audioVideoUrls", mAudioVideoUrls);
        toStringHelper.add("filesizeKb", mFilesizeKb);
        toStringHelper.add("correlationId", mCorrelationId);
        return toStringHelper.toString();
    }

    @Override
    public PlaybackEnvelope getPlaybackEnvelope() {
        return mPlaybackEnvelope;
    }

    /**
     * Cached content is kept in the fragment store.
     */
    @Override
    public DownloadStoreType getDownloadStoreType() {
        return DownloadStoreType.FRAGMENTED;
    }

    /**
     * Cached content belongs to no user.
     */
    @Override
    public User getUser() {
        return null;
    }

    @Override
    public boolean isEquivalent(final Downloadable otherDownloadable) {
        // The class extends nothing and overrides no equals, so this is reference identity: only
        // the same object is equivalent.
        return equals(otherDownloadable);
    }
}

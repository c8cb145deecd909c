/*
 * Lets a manifest be swapped for a newer one while readers keep holding the same object. refresh
 * takes the write lock and can validate the new manifest. It then posts an event for the first new
 * video period id, and points mLatestManifest and each RefreshableStreamIndex at the new
 * manifest's streams. Most getters take the read lock and delegate to whichever manifest is
 * current, so a reader never sees a swap half done. Stream lookups instead scan
 * mRefreshableStreamIndices, whose wrapper objects stay the same across refreshes and so show
 * later updates. A few values are copied from the first manifest in the constructor, read without
 * locking, and never changed by refresh.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.QATriggerManifestSimulation;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Wraps a {@link Manifest} to allow it to be refreshed. Refreshed manifest
 * may be checked against the refresh rules in {@link RefreshableManifestValidator}.
 * Synchronization guarantees that threads always see consistent set of manifest properties.
 */
public class RefreshableManifest implements Manifest {

    /**
     * One wrapper per stream, in the original manifest's stream order; refresh matches them to the
     * new manifest's streams by position, so entry i must stay the wrapper for stream i.
     */
    public final List<RefreshableStreamIndex> mRefreshableStreamIndices;
    /**
     * Replaced only by refresh, under the write lock; every method that dereferences it holds the
     * read lock.
     */
    public Manifest mLatestManifest;

    // Cached entities
    public final int mNumStreams;
    public final boolean mIsHD;
    public final boolean mIsHdr;
    public final long mAvailabilityStartTimeMillis;
    public final TimeSpan mSuggestedFromMargin;
    public final TimeSpan mMinUpdatePeriod;

    /**
     * The write lock is taken only in refresh; the other locked methods take the read lock, so
     * readers proceed together while a refresh waits for them to finish.
     */
    public final ReadWriteLock mLock = new ReentrantReadWriteLock();
    
    public final ContentManagementEventBus mContentManagementEventBus;

    public final QATriggerManifestSimulation mQATriggerManifestSimulation;

    /**
     * Constructor of RefreshableManifest.
     * @param originalManifest         original manifest
     * @param refreshableStreamIndices refreshable stream indices matching original manifest
     *                                 streams
     * @param contentManagementEventBus contentManagementEventBus
     */
    public RefreshableManifest(final Manifest originalManifest,
                               final List<RefreshableStreamIndex> refreshableStreamIndices,
                               final ContentManagementEventBus contentManagementEventBus) {
        mRefreshableStreamIndices = Preconditions.checkNotNull(refreshableStreamIndices, "refreshableStreamIndices");
        mLatestManifest = Preconditions.checkNotNull(originalManifest, "originalManifest");

        // Taken once from the first manifest; refresh never updates them, so these cached getters
        // keep reporting the original manifest's values after later refreshes.
        mNumStreams = mLatestManifest.getNumStreams();
        mIsHD = mLatestManifest.isHD();
        mIsHdr = mLatestManifest.isHdr();
        mAvailabilityStartTimeMillis = mLatestManifest.getAvailabilityStartTimeMillis();
        mSuggestedFromMargin = mLatestManifest.getSuggestedFrontMargin();
        mMinUpdatePeriod = mLatestManifest.getMinimumUpdatePeriod();

        // The event bus is not null-checked here; a null bus fails only in the private trigger
        // helper, once a refresh finds video streams in both manifests.
        mContentManagementEventBus = contentManagementEventBus;

        mQATriggerManifestSimulation = QATriggerManifestSimulation.getInstance();
    }

    /*
     * Replaces the wrapped manifest with the given one and refreshes the stream indices.
     * Whichever of the two manifests is no longer used gets released.
     */
    public void refresh(final Manifest manifest, final RefreshableManifestValidator refreshValidator,
                        final boolean validateRefresh, final ContentUrl currentContentUrl)
            throws ContentException {
        // Checked before the write lock is taken, so a null argument throws without locking and
        // without releasing either manifest.
        Preconditions.checkNotNull(manifest, "manifest");
        Preconditions.checkNotNull(currentContentUrl, "currentContentUrl");

        // Taken outside the try; the finally block below is the only unlock, so every exit from
        // the try releases it exactly once.
        mLock.writeLock().lock();

        // We keep a reference to our current manifest so that we can
        // release it once the refresh operation is complete.
        final Manifest currentManifest = mLatestManifest;
        try {
            // Validation runs only with a validator, the caller's flag set, and a dynamic current
            // manifest. A ContentException from validate leaves mLatestManifest unchanged, so the
            // finally block releases the rejected new manifest.
            if (refreshValidator != null && validateRefresh && currentManifest.isDynamic()) {
                refreshValidator.validate(mLatestManifest, manifest, currentContentUrl);
            }
            // Must run before the assignment, because afterwards old and new would be the same
            // object.
            triggerNewVideoPeriodEventsBasedOnManifestRefresh(mLatestManifest, manifest, mContentManagementEventBus);

            mLatestManifest = manifest;
            // Stops at the shorter count: extra streams in the new manifest get no wrapper, and
            // surplus wrappers keep their previous index. Example: 3 wrappers and a new manifest
            // with 2 streams refresh only wrappers 0 and 1.
            for (int streamNum = 0; streamNum < mLatestManifest.getNumStreams() && streamNum < mRefreshableStreamIndices.size(); ++streamNum) {
                final StreamIndex newStreamIndex = mLatestManifest.getStreams().get(streamNum);
                mRefreshableStreamIndices.get(streamNum).refresh(newStreamIndex);
            }
        } finally {
            // Identity decides which manifest is released: after the assignment the old one goes,
            // otherwise the new one. If a stream index refresh throws after the assignment, the
            // old manifest is still released and the new one stays current.
            if (mLatestManifest != currentManifest) {
                // if we updated our manifest, we can release the old manifest.
                currentManifest.release();
            } else {
                // if we threw an exception, we should release the new manifest.
                manifest.release();
            }

            mLock.writeLock().unlock();
        }
    }

    /**
     * Posts at most one ManifestRefreshFoundNewPeriodEvent when the new video stream has a period
     * id the old one lacks. It returns without posting when the old manifest reports a zero handle
     * or either manifest has no video stream.
     */
    public static void triggerNewVideoPeriodEventsBasedOnManifestRefresh(
            final Manifest oldManifest,
            final Manifest newManifest,
            final ContentManagementEventBus contentManagementEventBus) {
        // nothing to compare without a manifest handle
        if (oldManifest.getManifestHandle() == 0) {
            return;
        }

        if (oldManifest.getVideoStream() == null || newManifest.getVideoStream() == null) {
            return;
        }

        final StreamIndex oldStreamIndex = oldManifest.getVideoStream();
        final StreamIndex newStreamIndex = newManifest.getVideoStream();
        triggerNewVideoPeriodEventsBasedOnManifestRefresh(contentManagementEventBus, oldStreamIndex, newStreamIndex);
    }

    /**
     * Throws NullPointerException or IllegalStateException if the bus or either index is null, or
     * if an index has a null or non-VIDEO type. Period ids are gathered through
     * RefreshableManifestValidator helpers into sorted sets.
     */
    private static void triggerNewVideoPeriodEventsBasedOnManifestRefresh(
            final ContentManagementEventBus contentManagementEventBus,
            final StreamIndex oldIndex,
            final StreamIndex newIndex) {
        Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        Preconditions.checkNotNull(oldIndex, "oldIndex");
        Preconditions.checkNotNull(newIndex, "newIndex");

        Preconditions.checkNotNull(oldIndex.getType(), "oldIndex.getType()");
        Preconditions.checkNotNull(newIndex.getType(), "newIndex.getType()");
        Preconditions.checkState(oldIndex.getType().equals(StreamType.VIDEO), "we only test on video indexes");
        Preconditions.checkState(newIndex.getType().equals(StreamType.VIDEO), "we only test on video indexes");

        // store period ids in sorted sets
        final TreeSet<String> sortedOldPeriods = new TreeSet<>(RefreshableManifestValidator.getPeriodIds(RefreshableManifestValidator.getPeriods(oldIndex)));
        final TreeSet<String> sortedNewPeriods = new TreeSet<>(RefreshableManifestValidator.getPeriodIds(RefreshableManifestValidator.getPeriods(newIndex)));

        // verify and trigger
        if (oldIndex.getType() != null && newIndex.getType() != null) {
            Preconditions.checkState(oldIndex.getType().equals(newIndex.getType()));
        }
        // Languages are compared only when both are non-null, so a language present on one side
        // only passes, while two different languages throw IllegalStateException.
        if (oldIndex.getLanguage() != null && newIndex.getLanguage() != null) {
            Preconditions.checkState(oldIndex.getLanguage().equals(newIndex.getLanguage()));
        }

        // A copy keeps sortedNewPeriods intact. Example: old ids {a, b} and new ids {b, c, d}
        // leave {c, d}, and only c, the smallest in String order, is posted; ids that disappeared
        // are ignored.
        final TreeSet<String> sortedNewPeriodsCopy = new TreeSet<>(sortedNewPeriods);
        sortedNewPeriodsCopy.removeAll(sortedOldPeriods);

        // sortedNewPeriodsCopy stores the periods that are new. Here we only
        // care about the first one, so that we avoid double trigger.
        if (!sortedNewPeriodsCopy.isEmpty()) {
            final String newPeriodId = sortedNewPeriodsCopy.first();
            contentManagementEventBus.postEvent(new ManifestRefreshFoundNewPeriodEvent(newPeriodId, newIndex.getType(), newIndex.getLanguage()));
        }
    }

    @Override
    public StreamIndex getAudioStream(final String audioFourCC, final String language) {
        readLock();
        try {
            Preconditions.checkNotNull(audioFourCC, "fourCC");

            int highIndex = -1;
            int lowIndex = -1;
            int minBitrate = Integer.MAX_VALUE;
            int maxBitrate = Integer.MIN_VALUE;
            // The loop runs to the cached stream count and considers AUDIO streams whose lowest
            // level's FourCC matches, ignoring case. If a language is given, it must also match,
            // ignoring case. lowIndex tracks the smallest lowest bitrate and highIndex the largest
            // highest bitrate; ties keep the earlier stream.
            for (int streamNum = 0; streamNum < getNumStreams(); ++streamNum) {
                final StreamIndex avodStreamIndex = mRefreshableStreamIndices.get(streamNum);

                if (avodStreamIndex.getType() == StreamType.AUDIO) {
                    // Element 0 is treated as the lowest bitrate and the last element as the
                    // highest, so the wrapped index must return levels sorted ascending.
                    final QualityLevel[] sortedQualityLevels = avodStreamIndex.getSortedQualityLevels(0);
                    if (audioFourCC.equalsIgnoreCase(sortedQualityLevels[0].getFourCC())) {
                        if (language == null || language.equalsIgnoreCase(avodStreamIndex.getLanguage())) {
                            // favor higher bitrate over lower bitrate.
                            final QualityLevel lowestBitrateQualityLevel = sortedQualityLevels[0];
                            final QualityLevel highestBitrateQualityLevel = sortedQualityLevels[sortedQualityLevels.length - 1];
                            if (lowestBitrateQualityLevel.getBitrate() < minBitrate) {
                                minBitrate = lowestBitrateQualityLevel.getBitrate();
                                lowIndex = streamNum;
                            }
                            if (highestBitrateQualityLevel.getBitrate() > maxBitrate) {
                                maxBitrate = highestBitrateQualityLevel.getBitrate();
                                highIndex = streamNum;
                            }
                        }
                    }
                }
            }

            // Example: stream 1 with levels 64k to 128k and stream 2 with 96k to 256k give
            // lowIndex 1 and highIndex 2; by default stream 2 is returned, with lower audio
            // bitrates configured stream 1.
            if (SmoothStreamingPlaybackConfig.INSTANCE.shouldSelectLowerAudioBitrates()) {
                highIndex = lowIndex;
            }

            // With no match for a given language, the method retries once with language null,
            // accepting any language with that FourCC. The nested call takes the read lock again,
            // which a ReentrantReadWriteLock allows the holding thread. With language null and no
            // match, the result is null.
            if (highIndex >= 0 || language == null) {
                return highIndex >= 0 ? mRefreshableStreamIndices.get(highIndex) : null;
            }

            return getAudioStream(audioFourCC, null);
        } finally {
            unlock();
        }
    }

    /**
     * Cached final fields need no lock to be read once construction finishes.
     */
    @Override
    public long getAvailabilityStartTimeMillis() {
        return mAvailabilityStartTimeMillis;
    }

    @Override
    public Set<String> getAvailableAudioLanguages(final String fourCC) {
        readLock();
        try {
            return mLatestManifest.getAvailableAudioLanguages(fourCC);
        } finally {
            unlock();
        }
    }

    @Override
    public Set<String> getAvailableAudioLanguagesAcrossAudioStreams() {
        readLock();
        try {
            return mLatestManifest.getAvailableAudioLanguagesAcrossAudioStreams();
        } finally {
            unlock();
        }
    }

    @Override
    public String getContentDescriptionTypeForCurrentPeriod(final int streamNum) {
        readLock();
        try {
            return mLatestManifest.getContentDescriptionTypeForCurrentPeriod(streamNum);
        } finally {
            unlock();
        }
    }

    @Override
    public String getContentIdForCurrentPeriod(final int streamNum) {
        readLock();
        try {
            return mLatestManifest.getContentIdForCurrentPeriod(streamNum);
        } finally {
            unlock();
        }
    }

    @Override
    public TimeSpan getDuration() {
        readLock();
        try {
            return mLatestManifest.getDuration();
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getHighestVideoQualityLevel() {
        readLock();
        try {
            return mLatestManifest.getHighestVideoQualityLevel();
        } finally {
            unlock();
        }
    }

    /**
     * Returns the first wrapper in list order whose current type is IMAGE, or null; being the
     * wrapper, it reflects later refreshes.
     */
    @Override
    public StreamIndex getImageStream() {
        readLock();
        try {
            for (final RefreshableStreamIndex streamIndex : mRefreshableStreamIndices) {
                if (streamIndex.getType() == StreamType.IMAGE) {
                    return streamIndex;
                }
            }

            return null;
        } finally {
            unlock();
        }
    }

    @Override
    public TimeSpan getManifestEndTime() {
        readLock();
        try {
            return mLatestManifest.getManifestEndTime();
        } finally {
            unlock();
        }
    }

    @Override
    public long getManifestHandle() {
        readLock();
        try {
            return mLatestManifest.getManifestHandle();
        } finally {
            unlock();
        }
    }

    @Override
    public TimeSpan getManifestStartTime() {
        readLock();
        try {
            return mLatestManifest.getManifestStartTime();
        } finally {
            unlock();
        }
    }

    @Override
    public TimeSpan getMinimumUpdatePeriod() {
        return mMinUpdatePeriod;
    }

    @Override
    public int getNumPeriods() {
        readLock();
        try {
            return mLatestManifest.getNumPeriods();
        } finally {
            unlock();
        }
    }

    @Override
    public int getNumStreams() {
        return mNumStreams;
    }

    @Override
    public List<Long> getPeriodDurationsInMs() {
        readLock();
        try {
            return mLatestManifest.getPeriodDurationsInMs();
        } finally {
            unlock();
        }
    }

    @Override
    public ProtectionHeader getProtectionHeader() {
        readLock();
        try {
            return mLatestManifest.getProtectionHeader();
        } finally {
            unlock();
        }
    }

    /**
     * Hands out the wrapper list itself through an unchecked cast; the read lock covers only
     * fetching the reference, not the caller's later use of the list.
     */
    @Override
    public List<StreamIndex> getStreams() {
        readLock();
        try {
            return (List<StreamIndex>) (Object) mRefreshableStreamIndices;
        } finally {
            unlock();
        }
    }

    @Override
    public StreamIndex getSubtitleStream() {
        readLock();
        try {
            for (final RefreshableStreamIndex streamIndex : mRefreshableStreamIndices) {
                if (streamIndex.getType() == StreamType.SUBTITLES) {
                    return streamIndex;
                }
            }

            return null;
        } finally {
            unlock();
        }
    }

    @Override
    public TimeSpan getSuggestedFrontMargin() {
        return mSuggestedFromMargin;
    }

    /**
     * Unlike getAudioStream, FourCC matching is exact via List.contains, streams with no quality
     * levels are skipped, and every match is returned in stream order. An empty result for a given
     * language falls back to all languages.
     */
    @Override
    public List<StreamIndex> getSupportedAudioStreams(final String language, final List<String> supportedCodecs) {
        readLock();
        try {
            Preconditions.checkNotNull(supportedCodecs, "supportedCodecs");

            final ImmutableList.Builder<StreamIndex> audioStreams = new ImmutableList.Builder<>();
            for (final StreamIndex avodStreamIndex : mRefreshableStreamIndices) {
                if (avodStreamIndex.getType() != StreamType.AUDIO) {
                    continue;
                }

                final QualityLevel[] sortedQualityLevels = avodStreamIndex.getSortedQualityLevels(0);
                if (sortedQualityLevels.length > 0 && supportedCodecs.contains(sortedQualityLevels[0].getFourCC())) {
                    if (language == null || language.equalsIgnoreCase(avodStreamIndex.getLanguage())) {
                        audioStreams.add(avodStreamIndex);
                    }
                }
            }

            final ImmutableList<StreamIndex> supportedStreams = audioStreams.build();

            if (supportedStreams.isEmpty() && language != null) {
                return getSupportedAudioStreams(null, supportedCodecs);
            }

            return supportedStreams;
        } finally {
            unlock();
        }
    }

    @Override
    public TimeSpan getTimeshiftBufferDuration() {
        readLock();
        try {
            return mLatestManifest.getTimeshiftBufferDuration();
        } finally {
            unlock();
        }
    }

    /**
     * Selects by isVideo rather than getType, returning the first match in list order or null.
     */
    @Override
    public StreamIndex getVideoStream() {
        readLock();
        try {
            for (final RefreshableStreamIndex streamIndex : mRefreshableStreamIndices) {
                if (streamIndex.isVideo()) {
                    return streamIndex;
                }
            }

            return null;
        } finally {
            unlock();
        }
    }

    @Override
    public boolean hasMultiPeriodSupport() {
        readLock();
        try {
            return mLatestManifest.hasMultiPeriodSupport();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean hasStitchedAds() {
        readLock();
        try {
            return mLatestManifest.hasStitchedAds();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isDynamic() {
        readLock();
        try {
            return mLatestManifest.isDynamic();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isEncrypted() {
        readLock();
        try {
            return mLatestManifest.isEncrypted();
        } finally {
            unlock();
        }

    }

    @Override
    public boolean isHD() {
        return mIsHD;
    }

    @Override
    public boolean isHdr() {
        return mIsHdr;
    }

    @Override
    public Boolean isPatternTemplateManifest() {
        readLock();
        try {
            return mLatestManifest.isPatternTemplateManifest();
        } finally {
            unlock();
        }
    }

    /**
     * Releases only the currently wrapped manifest, under the read lock; the stream wrappers are
     * not released by this method.
     */
    @Override
    public void release() {
        readLock();
        try {
            mLatestManifest.release();
        } finally {
            unlock();
        }
    }

    /**
     * Paired with unlock, which releases only the read lock. Calling refresh while holding it
     * blocks, because a ReentrantReadWriteLock read lock cannot be upgraded to the write lock.
     */
    public final void readLock() {
       mLock.readLock().lock();
    }

    public final void unlock() {
        mLock.readLock().unlock();
    }
}

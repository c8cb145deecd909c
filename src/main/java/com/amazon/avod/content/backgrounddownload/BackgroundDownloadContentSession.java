/*
 * Downloads one title into a writable content store for a download session, rather than feeding a
 * player. begin, under the start/stop lock, loads native libraries, builds a content URL selector,
 * opens the store and fetches the manifest. It then calls initializeModels to choose streams,
 * build the session context, download task and ready-to-watch tracker, and check disk space. After
 * that it starts the task and stores the protection header. end, under the same lock, stops the
 * task, closes the store and releases the manifest. Most query methods need begin to have built
 * the context or downloader first, and many playback-only calls throw
 * UnsupportedOperationException.
 */
package com.amazon.avod.content.backgrounddownload;

import android.os.StatFs;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.PlayerBindState;
import com.amazon.avod.content.SmoothStreamingContentSessionEventTranslator;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.event.ContentEventSessionEnding;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ContentMetadataAcquiredEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.StartAudioBitrateSelectionMode;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeaderWithValidation;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.ContentUrlSelectorFactory;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
import com.amazon.avod.content.urlvending.QoeConfig;
import com.amazon.avod.content.urlvending.QoeEvaluator;
import com.amazon.avod.content.urlvending.QoeEvaluatorFactory;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.PlaybackTimelineManager;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.pmet.ContentStoreType;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.throughput.BandwidthStats;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BackgroundDownloadContentSession implements ContentSession {
    public final PlaybackNativeLibrariesLoader mLibraryLoader;
    public final WriterScopedContentStore mScopedContentStore;
    public final ContentManagementEventBus mContentEventDispatcher;
    public final NetworkHistoryManager mNetworkHistoryManager;
    public final StreamSelector mStreamSelector;
    public final ManifestAcquirerInterface mManifestAcquirer;
    public final PsshFragmentAcquirer mPsshFragmentAcquirer;
    public final DownloadService mDownloadService;
    public final SmoothStreamingContentSessionEventTranslator mEventTranslator;
    public final ContentUrlSelectorFactory mContentUrlSelectorFactory;
    public final ContentUrlSwitchingPolicyFactory mContentUrlSwitchingPolicyFactory;
    public final LifecycleProfiler mLifecycleProfiler;
    public final MediaQualityConfig mMediaQualityConfig;
    @Nonnull
    public final PlaybackEventReporter mPlaybackEventReporter;
    public final ManifestCapturerInterface mManifestCapturer;
    /**
     * Guards begin and end so that starting and tearing down never interleave; the query methods
     * do not take this lock.
     */
    public final Object mStartStopMutex = new Object();
    public final int mAppUid;
    /**
     * Stays null until begin creates it, so getConsumptionId returns null before then.
     */
    public ContentUrlSelector mContentUrlSelector = null;
    public VideoSpecification mVideoSpecification;
    public PlayableContent mPlayableContent;
    public AudioVideoUrls mAudioVideoUrls;
    @Nonnull public StreamSelections mSelectedStreams;
    public ContentSessionContext mContext;
    @Nonnull public final SmoothStreamingPlaybackConfig mConfig;
    public final QualityLevelClamperFactory mClamperFactory;
    /**
     * Created by initializeModels and started by begin afterwards; the size and ready-to-watch
     * queries read it.
     */
    public DownloadTask mContentDownloader;
    public ReadyToWatch mReadyToWatch;
    public ManifestParser mManifestParser;
    public File mStoragePath;
    /**
     * Set only by end and never cleared, so once a session has ended, later begin calls return
     * without doing anything.
     */
    public boolean mIsCancelled = false;
    /**
     * Volatile so isActive can read it without taking mStartStopMutex.
     */
    public volatile boolean mIsActive = false;
    /**
     * Set in begin once native libraries load, before any step that can fail; end tears down only
     * when this is true.
     */
    private boolean mHasBegun = false;
    public Manifest mManifest;
    public DrmScheme mDrmScheme = null;
    /**
     * Created unstarted and handed to the session context in initializeModels.
     */
    public final Stopwatch mManifestAcquiryStopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);

    public final QoeEvaluator mQoeEvaluator;
    public PlaybackTimelineManager mPlaybackTimelineManager;

    public BackgroundDownloadContentSession(@Nonnull final NetworkHistoryManager networkHistoryManager,
                                            @Nonnull final ContentManagementEventBus contentEventDispatcher,
                                            @Nonnull final ManifestAcquirerInterface manifestAcquirer,
                                            @Nonnull final PsshFragmentAcquirer psshFragmentAcquirer,
                                            @Nonnull final StreamSelector streamSelector,
                                            @Nonnull final WriterScopedContentStore scopedContentStore,
                                            @Nonnull final QualityLevelClamperFactory clamperFactory,
                                            @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                                            @Nonnull final ContentUrlSelectorFactory contentUrlSelectorFactory,
                                            @Nonnull final ContentUrlSwitchingPolicyFactory contentUrlSwitchingPolicyFactory,
                                            @Nonnull final SmoothStreamingPlaybackConfig config,
                                            @Nonnull final LifecycleProfiler lifecycleProfiler,
                                            @Nonnull final DownloadService downloadService,
                                            @Nonnull final MediaQualityConfig mediaQualityConfig,
                                            @Nonnull final SmoothStreamingContentSessionEventTranslator smoothStreamingContentSessionEventTranslator,
                                            final int appUid,
                                            @Nonnull final PlaybackEventReporter playbackEventReporter,
                                            @Nonnull final ManifestCapturerInterface manifestCapturer) {
        mNetworkHistoryManager = Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");
        mContentEventDispatcher = Preconditions.checkNotNull(contentEventDispatcher, "eventBus");
        mManifestAcquirer = Preconditions.checkNotNull(manifestAcquirer, "manifestAcquirer");
        mPsshFragmentAcquirer = Preconditions.checkNotNull(psshFragmentAcquirer, "psshFragmentAcquirer");
        mStreamSelector = Preconditions.checkNotNull(streamSelector, "streamSelector");
        mScopedContentStore = Preconditions.checkNotNull(scopedContentStore, "contentStore");
        mClamperFactory = Preconditions.checkNotNull(clamperFactory, "clamperFactory");
        mLibraryLoader = Preconditions.checkNotNull(libraryLoader, "libraryLoader");
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mEventTranslator = Preconditions.checkNotNull(smoothStreamingContentSessionEventTranslator,
            "smoothStreamingContentSessionEventTranslator");
        mContentUrlSelectorFactory = Preconditions.checkNotNull(contentUrlSelectorFactory, "contentUrlSelectorFactory");
        mContentUrlSwitchingPolicyFactory = Preconditions.checkNotNull(contentUrlSwitchingPolicyFactory, "contentUrlSwitchingPolicyFactory");
        mConfig = Preconditions.checkNotNull(config, "config");
        mLifecycleProfiler = Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
        mAppUid = appUid;
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        // Each session gets its own QoE evaluator and timeline manager; the timeline manager is
        // only filled with period durations in initializeModels.
        mQoeEvaluator = QoeEvaluatorFactory.INSTANCE.newQoeEvaluator(QoeConfig.INSTANCE);
        mManifestCapturer = Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
        mPlaybackTimelineManager = new PlaybackTimelineManager();

    }

    @Override
    public void begin() throws MediaException {
        final ContentSessionType sessionType = ContentSessionType.DOWNLOAD;
        // A second begin while active, or any begin after end, returns quietly instead of
        // throwing.
        synchronized (mStartStopMutex) {
            if (mIsCancelled || mIsActive) {
                return;
            }
            // This failure is thrown before the try block, so no FatalContentEventError is posted,
            // while mHasBegun is already false.
            if (!mLibraryLoader.waitForInitialization()) {
                DLog.errorf("Failed to load the playback native libraries!");
                throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES, "Failed to load the playback native libraries!", null, null);
            }

            // Registers the translator so events reach the listener given through setListener; end
            // unregisters it.
            mEventTranslator.mEventBus.registerEventBusHandler(mEventTranslator);
            mHasBegun = true;

            try {
                // Make sure that we have everything we need to start.
                Preconditions.checkNotNull(mAudioVideoUrls, "must call initialize before calling begin");

                // Create the initial ContentUrlSelector
                mContentUrlSelector = mContentUrlSelectorFactory.newContentUrlSelector(mAudioVideoUrls, mContentEventDispatcher,
                    false, false, false, null);
                // The manifest switching policy covers the manifest fetch below; initializeModels
                // swaps in the fragment policy once the context exists.
                mContentUrlSelector.setContentUrlSwitchingPolicy(mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForManifest());

                DLog.logf("Starting Download ContentSession for %s using url %s, session type %s",
                    mVideoSpecification, mContentUrlSelector.getCurrentContentUrl(), sessionType);

                // mVideoSpecification and mStoragePath, like mAudioVideoUrls, must already be
                // assigned, as these steps read them directly.
                mPlayableContent = PlayableContent.newPlayableContent(mVideoSpecification);

                // Open the content store for writing and begin it for this content.
                mScopedContentStore.mIsWritable.set(true);
                // The store is marked writable before its delegate begins, and end clears the flag
                // before ending it, in the reverse order.
                mScopedContentStore.mDelegate.begin(mPlayableContent, sessionType, mContentEventDispatcher, mContext);

                // Get and parse the manifest
                mManifest = mManifestAcquirer.getManifestFromUrl(mContentUrlSelector, mAudioVideoUrls.mEncodeId, mStoragePath,
                    mPlayableContent, sessionType, false, mDrmScheme, mLifecycleProfiler, null, mVideoSpecification.mContentType);

                // Must run before start, because it creates mContentDownloader, and before
                // setProtectionHeader, because it creates mContext.
                initializeModels();

                // Reached only if the disk space check in initializeModels passed, so a DISK_FULL
                // failure never starts the download.
                mContentDownloader.start();

                // Runs after the download has started; a failure here still leaves mIsActive false
                // while the task is running, and end stops it.
                setProtectionHeader();

                // Set only after every step succeeds. If any step throws, the session stays
                // inactive, and end() still tears down what was begun.
                mIsActive = true;
            } catch (final ContentException cex) {
                // Post a fatal error to the bus, then rethrow so the caller of this method handles the error.
                mContentEventDispatcher.postEvent(new FatalContentEventError(mPlayableContent, sessionType, cex,
                    getConsumptionId(), sessionType));

                // Only ContentException gets the fatal event; a NullPointerException from the
                // precondition above propagates without one.
                throw cex;
            }
        }
    }

    @Override
    public void end(final boolean isErrorShutdown) {
        synchronized(mStartStopMutex) {
            final ContentSessionType sessionType = ContentSessionType.DOWNLOAD;
            // Posted on every call, including repeat calls and calls on a session that never
            // began, before the early return.
            mContentEventDispatcher.postEvent(new ContentEventSessionEnding(mPlayableContent, sessionType));

            if(mIsCancelled || !mHasBegun) {
                return;
            }

            // Marking cancelled first makes any later end or begin call return early.
            mIsCancelled = true;
            mIsActive = false;

            if (mContentDownloader != null) {
                mContentDownloader.stop();
            }

            mEventTranslator.mEventBus.unregisterEventBusHandler(mEventTranslator);

            // this could fail, so just keep going even if it does.
            try {
                if (mPlayableContent != null) {
                    // end what we started
                    final String encodeId = mAudioVideoUrls.mEncodeId;
                    mScopedContentStore.mIsWritable.set(false);
                    mScopedContentStore.mDelegate.end(sessionType, mPlayableContent, encodeId);
                }
            } catch (final ContentException ex) {
                // Only ContentException is swallowed, so teardown continues with the bus and
                // manifest cleanup below.
                DLog.errorf(ex.getMessage());
            }

            // The event bus is shut down after the store ends, so events posted while the store
            // closes can still be dispatched.
            mContentEventDispatcher.shutdown();
            mManifestAcquirer.shutdown();

            if (mManifest != null) {
                mManifest.release();
            }
            if (mManifestParser != null) {
                mManifestParser.reset();
            }
        }
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public void notifyPlayerBindStateChange(final PlayerBindState playerBindState) {

    }

    @Override
    public void setListener(final ContentSessionEventListener listener) {
        // The translator forwards bus events to this listener once begin has registered it.
        mEventTranslator.mListener = listener;
    }

    @Override
    public byte[] getAudioDefaultKeyId() {
        throw new UnsupportedOperationException();
    }

    @Nonnull
    @Override
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
        // Throws NullPointerException instead of returning null when the URLs were never assigned.
        Preconditions.checkNotNull(mAudioVideoUrls, "AudioVideoUrls is null inside ContentSession");
        return mAudioVideoUrls.mAudioTrackMetadataList;
    }

    @Nonnull @Override
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Override
    public String getAuditPingUrl(final String deviceDomainToOverride) {
        return null;
    }

    @Override
    public Set<String> getAvailableAudioLanguages() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getBitrateCapBps() {
        // Uses the streaming bitrate cap for the quality, maximum resolution and FourCC of the
        // selected video stream; initializeModels uses the download cap instead when picking the
        // level to fetch.
        Preconditions.checkState(mSelectedStreams != null && mContext != null, "Must call begin() before getBitrateCapBps()!");

        return mMediaQualityConfig.getVideoStreamingBitrateCap(
            mContext.mState.mMediaQuality,
            mContext.getMaxResolution(),
            mSelectedStreams.mVideoStream.getFourCC());
    }

    @Nullable
    @Override
    public String getConsumptionId() {
        final String consumptionId;

        if (mContentUrlSelector != null) {
            // The consumption id is the session id of whichever URL the selector currently points
            // at, so it can change if the selector switches URLs.
            consumptionId = mContentUrlSelector.getCurrentContentUrl().sessionId;
        } else {
            consumptionId = null;
        }
        return consumptionId;
    }

    @Override
    @Nullable
    public ContentUrlSelector getContentUrlSelector() {
        return mContentUrlSelector;
    }

    @Override
    public ContentSessionContext getContext() {
        Preconditions.checkState(mContext != null, "Must call begin() before getContext()!");
        return mContext;
    }

    @Override
    public String getCurrentAudioLanguage() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long positionNanos) {
        Preconditions.checkState(mContext != null, "Must call begin() before getDownloadedTimeAfterPositionInNanos()!");
        // Scales the title's duration by the fraction of bytes downloaded and subtracts the
        // position. For example, with a 100 s duration (1e11 ns), 300 of 600 MB downloaded and a
        // position of 2e10 ns, the result is 0.5 × 1e11 − 2e10 = 3e10 ns; it is negative once the
        // position passes the downloaded share.
        final long totalDuration = mContext.getDuration().mTimeNanoSeconds;
        final double totalBytes = mContentDownloader.getTotalSizeBytes();
        final double downloadedBytes = mContentDownloader.getDownloadedSizeBytes();
        // Double division does not throw on a zero total: 0/0 gives NaN, which the long cast turns
        // into 0, and a positive amount over 0 gives infinity, which it turns into Long.MAX_VALUE.
        final double downloadPercentage = downloadedBytes / totalBytes;
        return (long) (downloadPercentage * totalDuration - positionNanos);
    }

    @Override
    public String getEncodedEncryptionHeader() throws ContentException {
        Preconditions.checkState(mContext != null, "Must call begin() before getEncodedEncryptionHeader()!");
        ProtectionHeader protectionHeader = mContext.mState.getVideoProtectionHeader();
        // Stays null for unencrypted content, because setProtectionHeader returns before storing a
        // header.
        if (protectionHeader == null) {
            return null;
        }
        return protectionHeader.getBase64EncodedData();
    }

    /**
     * Get the event bus which will dispatch events for this content session.
     */
    @Override
    @Nonnull
    public ContentManagementEventBus getEventDispatcher() {
        return mContentEventDispatcher;
    }

    @Override
    public TimeSpan getLastAvailableTime() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ContentException getLastFatalError() {
        return null;
    }

    @Nullable
    @Override
    public ManifestCapturerInterface getManifestCapturer() {
        return mManifestCapturer;
    }

    @Nullable
    @Override
    public PlaybackTimelineManager getPlaybackTimelineManager() {
        return mPlaybackTimelineManager;
    }

    @Override
    @Nullable
    public PlaybackSessionProtocol getProtocol() {
        throw new UnsupportedOperationException();
    }

    @Nonnull
    @Override
    public List<QualityLevel> getQualityLevelsForGivenAudioStream(@Nonnull final String audioLanguage) {
        // Each supported audio stream for the language contributes its sorted quality levels for
        // codec private index 0; the result is an empty list when no stream matches.
        Preconditions.checkState(mManifest != null, "Must call begin() before getQualityLevelsForGivenAudioStream()!");

        final List<QualityLevel> audioLevelsList = new ArrayList<>();

        final List<StreamIndex> allAudioStreams = mStreamSelector.getSupportedAudioStreams(
            mManifest,
            AudioFormat.MAX,
            audioLanguage);

        for (final StreamIndex audioStream : allAudioStreams) {
            final int codecPrivateIndex = 0;
            final QualityLevel[] levels = audioStream.getSortedQualityLevels(codecPrivateIndex);
            audioLevelsList.addAll(Arrays.asList(levels));
        }
        return audioLevelsList;
    }

    @Override
    public ReadyToWatch getReadyToWatch() {
        return mReadyToWatch;
    }

    @Override
    public long getRemainingNeededSizeInBytes() {
        Preconditions.checkState(mContentDownloader != null, "Must call begin() before getRemainingNeededSizeInBytes()!");
        // Total minus downloaded bytes; 0 once everything is written, as in the disk check in
        // initializeModels.
        return mContentDownloader.getTotalSizeBytes() - mContentDownloader.getDownloadedSizeBytes();
    }

    @Override
    public QualityLevel getResolutionCap(final int initVideoResolution) {
        Preconditions.checkState(mSelectedStreams != null && mContext != null, "Must call begin() before getResolutionCap()!");

        final StreamIndex videoStream = mSelectedStreams.mVideoStream;
        // The lookup starts at the video stream's current consumption head in the session state.
        final int consumptionHead = mContext.mState.getConsumptionHead(videoStream.getIndex());
        // Negative inputs are treated as 0, so -1 asks for the lowest level at or above 0.
        final int clampedResolution = initVideoResolution < 0 ? 0 : initVideoResolution;
        return videoStream.getQualityLevelGreaterThanEqual(consumptionHead, clampedResolution);
    }

    @Override
    public long getTimeWindowEndMillis() throws ContentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getTimeWindowStartMillis() throws ContentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getTotalNeededSizeInBytes() {
        Preconditions.checkState(mContentDownloader != null, "Must call begin() before getTotalNeededSizeInBytes()!");
        return mContentDownloader.getTotalSizeBytes();
    }

    @Override
    public byte[] getVideoDefaultKeyId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEncryptedContent() {
        Preconditions.checkState(mContext != null, "Must call begin() before isEncryptedContent()!");
        // Reads the manifest held by the context, not mManifest, although both come from the same
        // begin.
        return mContext.mManifest.isEncrypted();
    }

    @Override
    public boolean isFullyDownloadedFromNanos(final long positionNanos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRestarting() {
        return false;
    }

    @Override
    public void refreshManifest() throws MediaException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPlaybackPerformanceReport(final PlaybackPerformanceReport playbackPerformanceReport) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPlaybackRestrictedToBufferedContent(final boolean restrict) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setVideoQualityOverride(QualityLevel qualityLevel) {
        throw new UnsupportedOperationException("setVideoQualityOverride");
    }

    @Override
    public boolean shouldSwitchAudioAdaptationSet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean verifyAudioCachedContent(long positionNanos) throws ContentException {
        throw new UnsupportedOperationException();
    }

    public final void initializeModels() throws ContentException {
        // Called by begin after the manifest is fetched; it reads mManifest, mContentUrlSelector
        // and mPlayableContent, so it must not run earlier.
        final MediaQuality targetMediaQuality = mVideoSpecification.mMediaQuality;
        mSelectedStreams = mStreamSelector.selectStreams(true, mManifest,
            ContentSessionType.DOWNLOAD, mVideoSpecification.mAudioFormat,
            mVideoSpecification.mAudioLanguage, mVideoSpecification.mAudioTrackIds,
            mVideoSpecification.mPreferredAudioTrackIds, mVideoSpecification.mPrimaryAudioTrackId,
            mNetworkHistoryManager, null, StartAudioBitrateSelectionMode.AUDIO_FORMAT_BASED, mStoragePath,
            mAudioVideoUrls.mEncodeId, mPlayableContent, targetMediaQuality);

        DLog.logf("Selected streams: %s", mSelectedStreams);

        final StreamIndex videoStream = mSelectedStreams.mVideoStream;
        final QualityLevelClamper clamper = mClamperFactory.newServerConfigurableQualityLevelClamper(mManifest);
        // The cast below assumes every level of the selected video stream is a VideoQualityLevel.
        final QualityLevel[] qualityLevels = videoStream.getSortedQualityLevels(0);
        final LinkedList<VideoResolution> uniqueResolutions = new LinkedList<>();

        // Collect the distinct resolutions of the valid quality levels, skipping consecutive duplicates
        for (final QualityLevel quality : qualityLevels) {
            VideoQualityLevel videoQuality = (VideoQualityLevel) quality;
            if (clamper.isValidQualityLevel(videoQuality)) {
                // Only neighbouring duplicates are dropped: valid levels of 1280x720, 1280x720 and
                // 1920x1080 yield two entries, while 720, 1080 then 720 again would yield three.
                if (uniqueResolutions.isEmpty()
                        || uniqueResolutions.getLast().getWidth() != videoQuality.getMaxWidth()
                        || uniqueResolutions.getLast().getHeight() != videoQuality.getMaxHeight()) {
                    uniqueResolutions.addLast(new VideoResolution(videoQuality.getMaxWidth(),
                            videoQuality.getMaxHeight(), -1.0));
                }
            }
        }

        final SmoothStreamingPlaybackConfig playbackConfig = mConfig;

        // The context gets the deduplicated resolutions, the fresh bandwidth stats for the app uid
        // and the clamper built above; later calls to getContext, getBitrateCapBps and similar
        // depend on it existing.
        mContext = ContentSessionContext.create(mPlayableContent, mVideoSpecification,
                ContentSessionType.DOWNLOAD, mManifest, mAudioVideoUrls, mSelectedStreams,
                uniqueResolutions.toArray(new VideoResolution[0]), playbackConfig
                , null, mManifestAcquiryStopwatch,
                LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE,
                mStoragePath, mNetworkHistoryManager, null,
                BandwidthStats.newInstance(mAppUid), mContentUrlSelector, mPlaybackEventReporter,
                mClamperFactory, clamper, PlayerBindState.UNATTACHED, mQoeEvaluator, ContentStoreType.FILESTORE);
        mPlaybackTimelineManager.init(mManifest.getPeriodDurationsInMs());
        // Fragment downloads from here on use the fragment switching policy instead of the
        // manifest one set in begin.
        mContentUrlSelector.setContentUrlSwitchingPolicy(mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForFragment());

        // Picks the video level nearest the download bitrate cap for the target quality, limited
        // to the context's maximum resolution.
        final VideoQualityLevel videoQualityLevel = videoStream.getClosestQualityLevelWithResolutionCap(0,
            mMediaQualityConfig.getVideoDownloadBitrateCap(targetMediaQuality, mContext.getMaxResolution(), videoStream.getFourCC()),
            mContext.getMaxResolution());

        // Each URI points at its stream's last chunk index; a stream with 300 chunks gives index
        // 299, and the audio entries below follow the same rule.
        final int chunkIndex = videoStream.getNumChunks() - 1;
        final ArrayList<SmoothStreamingURI> smoothStreamingURIArrayList = Lists.newArrayList(
            new SmoothStreamingURI(mSelectedStreams.mVideoStream, videoQualityLevel, chunkIndex, false));

        // One URI is added per selected audio stream and its chosen quality, after the single
        // video URI.
        for (AudioStreamAndQualityPair audioPair : mSelectedStreams.mAudioStreamAndQualityPairs) {
            final StreamIndex audioStreamIndex = audioPair.mStreamIndex;
            smoothStreamingURIArrayList.add(
                new SmoothStreamingURI(audioStreamIndex, audioPair.mAudioQualityLevel, audioStreamIndex.getNumChunks() - 1, false));
        }

        final SingleFileDownloadConfig downloadConfig = SingleFileDownloadConfig.SingletonHolder.INSTANCE;
        try {
            mContentDownloader = CompositeDownloader.newDownloadTask(smoothStreamingURIArrayList,
                    mDownloadService, mStoragePath,
                    mContentEventDispatcher, mContentUrlSelector, mPlayableContent,
                    downloadConfig, mScopedContentStore, mContext);
        } catch (final IOException ex) {
            // I/O failures while setting up the download task become a DISK_ERROR ContentException
            // carrying only the message.
            throw new ContentException(ContentException.ContentError.DISK_ERROR, ex.getMessage(), null, null);
        }

        // The ready-to-watch tracker watches the same task, using the title duration and the
        // configured delta percentage.
        mReadyToWatch = new SingleFileDownloaderReadyToWatch(mContentDownloader, mContext.getDuration(),
            mConfig.getSingleFileReadyToWatchDeltaPercentage());

        // Fail when the remaining download plus the reserved space does not fit into the available space
        String storagePathString = mStoragePath.getAbsolutePath();
        StatFs internalStorageStats = new StatFs(storagePathString);
        // Both factors are widened to long before multiplying, because 4096-byte blocks times
        // 1,000,000 available blocks is 4,096,000,000, which would overflow an int.
        final long availableBytes =
                ((long) internalStorageStats.getBlockSize() * (long) internalStorageStats.getAvailableBlocks());
        final long downloadedSizeBytes = mContentDownloader.getDownloadedSizeBytes();
        final long remainingBytesToDownload = mContentDownloader.getTotalSizeBytes() - downloadedSizeBytes;
        final long reservedSizeBytes = DataUnit.MEGABYTES.toBytes(downloadConfig.getReservedSizeMegaBytes());

        // A finished download (0 bytes remaining) skips the check. Otherwise the comparison uses
        // >=, so an exact fit still fails: with 2,000 MB remaining, 100 MB reserved and 2,100 MB
        // available, the sum 2,100 reaches the available space and DISK_FULL is thrown.
        if (remainingBytesToDownload > 0 && (remainingBytesToDownload + reservedSizeBytes >= availableBytes)) {

            throw new ContentException(ContentException.ContentError.DISK_FULL, null, null, null);
        }
    }

    /**
     * Needs mContext from initializeModels; begin calls it last, after the download has started.
     */
    public final void setProtectionHeader() throws ContentException {
        // Unencrypted manifests leave the state header unset and post no metadata event.
        if (!mManifest.isEncrypted()) {
            return;
        }

        ProtectionHeader protectionHeader = mManifest.getProtectionHeader();
        if (protectionHeader == null) {
            // When the manifest carries no header, it is read from a media fragment through the
            // current URL selector and context.
            protectionHeader = mPsshFragmentAcquirer.getProtectionHeaderFromFragment(-1,
                mContentUrlSelector, mContext, true, null);
        }

        // When the config flag is on, the raw header is wrapped in the validating form before it
        // is stored or posted.
        if (mConfig.mValidateProtectionHeaderBeforeUsing.getValue().booleanValue()) {
            protectionHeader = ProtectionHeaderWithValidation.fromRawProtectionHeader(protectionHeader);
        }

        try {
            // Stores the header only if the state has none yet; a parse failure surfaces as a
            // CDN_ERROR ContentException with the IOException as cause.
            mContext
                .mState
                .setProtectionHeaderIfUnset(protectionHeader, null);
        } catch (IOException e) {
            throw new ContentException(ContentException.ContentError.CDN_ERROR, "Error parsing the PSSH: ", e, null);
        }

        // The event carries the same base64 data that getEncodedEncryptionHeader later returns
        // from the state.
        mContentEventDispatcher.postEvent(new ContentMetadataAcquiredEvent(
            mContext.mContent,
            mContext.mSessionType,
            protectionHeader.getBase64EncodedData()));
    }
}

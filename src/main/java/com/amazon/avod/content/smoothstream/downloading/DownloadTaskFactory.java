/*
 * Builds one DownloadTaskAdapter per stream by creating that stream's state and size estimator,
 * attaching a caller-supplied downloader to them, and wrapping all three. The DASH path leaves
 * downloader setup to the downloader's own initialize method. The smooth-streaming path assembles
 * a bitrate selector with a fragment timeout selector chosen by session type, then writes it and
 * the other collaborators straight into the downloader's fields. The constructor builds the
 * stream-state and download-tracker factories from the shared dependencies and reads the
 * synchronization settings once.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.downloading.ConcurrentFragmentDownloaderDash;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.ContentViewPersistence;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.downloading.DownloadTask;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.BitrateSelectorFactory;
import com.amazon.avod.content.smoothstream.quality.ComponentizedStreamingBitrateSelector;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponentSet;
import com.amazon.avod.content.smoothstream.quality.StreamingState;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.quality.timeout.BufferAwareTimeoutSelector;
import com.amazon.avod.content.smoothstream.quality.timeout.FragmentTimeoutSelector;
import com.amazon.avod.content.smoothstream.quality.timeout.FragmentTimeoutSelectorFactory;
import com.amazon.avod.content.smoothstream.quality.timeout.RetryCountingFragmentTimeoutSelector;
import com.amazon.avod.content.smoothstream.quality.timeout.RetryQualityTrackingFragmentTimeoutSelector;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.ContentSizeEstimator;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateFactory;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateImpl;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.google.common.collect.Range;

import java.util.concurrent.ExecutorService;

/**
 * This is a utility class used to build an @{link DownloadTask}. This class is a composite object of the
 * concrete classes which are needed to make a download task functional.
 *
 */
public class DownloadTaskFactory {
    public final StreamStateFactory mStreamStateFactory;
    public final BitrateSelectorFactory mBitrateSelectorFactory;
    public final DownloadTrackerFactory mDownloadTrackerFactory;
    public final SmoothStreamingPlaybackConfig mConfig;
    public final boolean mIsBidirectionalAudioVideoSynchronizationEnabled;
    public final int mDashAudioVideoDownloadSynchronizationThresholdSeconds;
    public final ContentManagementEventBus mEventBus;

    public DownloadTaskFactory(final BitrateSelectorFactory bitrateSelectorFactory,
                               final DefaultQualityConfiguration qualityConfiguration,
                               final DownloadService downloadService,
                               final ExecutorService executorService,
                               final Mp4FragmentParser fragmentParser,
                               final SmoothStreamingContentStore contentStore,
                               final SmoothStreamingPlaybackConfig playbackConfig,
                               final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                               final SurgingResourcePool<GrowableBuffer> bufferPool,
                               final ContentSessionConfiguration sessionConfig,
                               final ContentManagementEventBus eventBus) {
        mStreamStateFactory = new StreamStateFactory(qualityConfiguration, executorService, contentStore,
                playbackConfig, sessionConfig, downloadService);
        mDownloadTrackerFactory = new DownloadTrackerFactory(downloadService, fragmentParser, playbackConfig,
                contentStore, bufferPool);
        mBitrateSelectorFactory = bitrateSelectorFactory;
        // Read once here, so later changes to the config value are not seen by this factory.
        mIsBidirectionalAudioVideoSynchronizationEnabled
                = playbackConfig.mIsBidirectionalAudioVideoSynchronizationEnabled.getValue().booleanValue();
        // Stored as total seconds of the configured threshold, captured once at construction.
        mDashAudioVideoDownloadSynchronizationThresholdSeconds =
                playbackConfig.mDashAudioVideoDownloadSynchronizationThreshold.getValue().getTotalSeconds();
        mConfig = playbackConfig;
        mEventBus = eventBus;
    }

    /** Make a new @{link DownloadTask} for downloading audio or video based on the given @{link StreamIndex} */
    public final DownloadTaskAdapter newDashStreamSpecificDownloadTask(
            final ContentSessionContext context,
            final StreamIndex stream,
            final DownloadEventsListener downloadEventsListener,
            final ConcurrentFragmentDownloader downloader,
            final Heuristics heuristics,
            final ContentViewPersistence contentContextPersistence) throws ContentException {

        // Registers the stream's handle with the heuristics under the stream index before the
        // downloader below is initialized with those same heuristics.
        heuristics.setStreamHandle(stream.getIndex(), stream.getStreamHandle());

        final StreamStateImpl streamState = mStreamStateFactory.newStreamState(context, stream, contentContextPersistence);
        // The estimator is built over the same state object the adapter and downloader receive, so
        // all three see one state. The downloader must be a ConcurrentFragmentDownloaderDash, or
        // the cast that follows throws ClassCastException.
        final ContentSizeEstimator sizeEstimator = mStreamStateFactory.newSizeEstimator(context, stream, streamState);

        ((ConcurrentFragmentDownloaderDash) downloader).initialize(
                context,
                stream,
                streamState,
                null,
                downloadEventsListener,
                heuristics);
        // The adapter's constructor registers its own observer on this same stream state.
        return new DownloadTaskAdapter(
                context,
                stream,
                sizeEstimator,
                streamState,
                downloader);
    }

    /** Make a new @{link DownloadTask} for downloading audio or video based on the given @{link StreamIndex} */
    public final DownloadTask newStreamSpecificDownloadTask(
            final ContentSessionContext context,
            final StreamIndex stream,
            final DownloadEventsListener downloadEventsListener,
            final ConcurrentFragmentDownloader downloader,
            final ContentViewPersistence contentContextPersistence) {
        // Unlike the DASH path, this path declares no ContentException; it throws only unchecked
        // exceptions from casts and the session-type switch.
        final StreamStateImpl streamState =
                mStreamStateFactory.newStreamState(context, stream, contentContextPersistence);
        final ContentSizeEstimator sizeEstimator = mStreamStateFactory.newSizeEstimator(context, stream, streamState);

        // Built with the global SmoothStreamingPlaybackConfig.INSTANCE rather than mConfig. Its
        // working fields are filled in under its mutex further down.
        final ComponentizedStreamingBitrateSelector bitrateSelector = new ComponentizedStreamingBitrateSelector(
                mBitrateSelectorFactory.mQualityConfig,
                mBitrateSelectorFactory.mHeuristicConfig,
                SmoothStreamingPlaybackConfig.INSTANCE);
        final StreamingBitrateSelectionComponentSet componentSet =
                mBitrateSelectorFactory.newComponentSet(context, stream, false);
        final FragmentTimeoutSelectorFactory timeoutSelectorFactory =
                mBitrateSelectorFactory.mFragmentTimeoutSelectorFactory;

        // Session types by ordinal: 0, 1 and 3 use the streaming timeout bounds, 2, 4 and 5 the fixed download timeout
        final FragmentTimeoutSelector timeoutSelector;
        // Any ordinal outside 0 to 5 throws IllegalArgumentException, so a new session type needs
        // its own case here.
        switch (context.mSessionType.ordinal()) {
            case 0:
            case 1:
            case 3: {
                // Minimum and maximum come from the streaming config in nanoseconds and form a
                // closed range, with both ends allowed.
                final long minTimeoutNanos =
                        timeoutSelectorFactory.mPlaybackConfig.mStreamingMinFragmentTimeout.getValue().mTimeNanoSeconds;
                final long maxTimeoutNanos =
                        timeoutSelectorFactory.mPlaybackConfig.mStreamingMaxFragmentTimeout.getValue().mTimeNanoSeconds;
                final BufferAwareTimeoutSelector bufferAwareSelector = new BufferAwareTimeoutSelector(
                        Range.closed(minTimeoutNanos, maxTimeoutNanos),
                        timeoutSelectorFactory.mPlaybackConfig.getStreamingTimeoutScalingFactor());
                // Video wraps the buffer-aware selector in a quality-tracking retry selector.
                // Audio wraps it in a retry-counting selector that takes its maximum number of
                // tries from config.
                timeoutSelector = stream.isVideo()
                        ? new RetryQualityTrackingFragmentTimeoutSelector(bufferAwareSelector)
                        : new RetryCountingFragmentTimeoutSelector(bufferAwareSelector,
                                timeoutSelectorFactory.mPlaybackConfig.getStreamingAudioMaxTriesBeforeRemovingTimeout());
                break;
            }
            case 2:
            case 4:
            case 5: {
                final long fixedTimeoutNanos =
                        timeoutSelectorFactory.mPlaybackConfig.mDownloadFixedFragmentTimeout.getValue().mTimeNanoSeconds;
                // Range.closed(t, t) contains only t, and with a scaling factor of 1.0 download
                // sessions get a single fixed timeout instead of a span between bounds.
                timeoutSelector = new BufferAwareTimeoutSelector(Range.closed(fixedTimeoutNanos, fixedTimeoutNanos), 1.0);
                break;
            }
            default:
                throw new IllegalArgumentException("Unrecognized SessionType!");
        }

        // All selector setup happens under its mutex, so no thread that uses the selector sees
        // half-set fields. The order matters: stream, component set and default quality must be
        // set before the state snapshot and selectQuality read them.
        synchronized (bitrateSelector.mMutex) {
            bitrateSelector.mStream = stream;
            bitrateSelector.mSelectionComponent = componentSet;
            bitrateSelector.mTimeoutSelector = timeoutSelector;
            bitrateSelector.mSelectedQualityLevel = bitrateSelector.mQualityDefaults.getDefaultQualityLevel(context, stream);
            bitrateSelector.mBufferedTimeInNanoseconds = 0L;
            bitrateSelector.mStreamState = StreamingState.STARTING;
            // Seeds the selection state with the stream, zero buffered time, the current average
            // bandwidth, STARTING and the default fragment type.
            bitrateSelector.mStreamingBitrateSelectionState.set(bitrateSelector.mStream, 0L,
                    bitrateSelector.mLastAverageBandwidthBitsPerSecond, null, -1, 0, StreamingState.STARTING,
                    FragmentType.DEFAULT);
            // The component set picks the starting quality, beginning from the default level
            // chosen above.
            bitrateSelector.mSelectedQualityLevel = bitrateSelector.mSelectionComponent.selectQuality(
                    bitrateSelector.mStreamingBitrateSelectionState, bitrateSelector.mSelectedQualityLevel);
            // Derived from the chosen bitrate: for example, a bitrate of 999,999 with a bandwidth
            // factor of 2 gives (999,999 + 1) / 2 = 500,000 bits per second.
            bitrateSelector.mLastAverageBandwidthBitsPerSecond =
                    (int) ((bitrateSelector.mSelectedQualityLevel.getBitrate() + 1) / bitrateSelector.mBandwidthFactor);
            // Seeking threshold is the config's required resume cache size for this session's
            // heuristics, in nanoseconds.
            bitrateSelector.mSeekingBufferTresholdInNanoseconds = bitrateSelector.mSmoothStreamingPlaybackConfig
                    .getRequiredCacheSizeForResume(context.mHeuristics).mTimeNanoSeconds;
        }

        // The downloader must be a SmoothStreamingConcurrentFragmentDownloader or this cast throws
        // ClassCastException.
        final SmoothStreamingConcurrentFragmentDownloader smoothStreamingDownloader =
                (SmoothStreamingConcurrentFragmentDownloader) downloader;
        smoothStreamingDownloader.mContext = context;
        smoothStreamingDownloader.mStreamIndex = stream;
        smoothStreamingDownloader.mStreamState = streamState;
        // The downloader observes the stream state alongside the adapter's observer, which is
        // added when the adapter is constructed below.
        streamState.registerObserver(smoothStreamingDownloader);
        smoothStreamingDownloader.mBitrateSelector = bitrateSelector;
        smoothStreamingDownloader.mEventsListener = downloadEventsListener;
        // The returned adapter shares streamState with both the downloader and the size estimator.
        return new DownloadTaskAdapter(
                context,
                stream,
                sizeEstimator,
                streamState,
                downloader);
    }
}

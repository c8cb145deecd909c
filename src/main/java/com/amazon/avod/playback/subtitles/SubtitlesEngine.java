package com.amazon.avod.playback.subtitles;

import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Class for subtitles downloading. It reads subtitle samples from the session protocol ahead of the playback position.
 * It also submits the subtitles data to the registered listeners through onRenderSubtitles when it is available.
 */
public class SubtitlesEngine {

    // Session protocol for start, stop stream and get sample
    public PlaybackSessionProtocol mSessionProtocol;
    // The holder for the subtitles sample
    public final SampleHolder mSampleHolder;
    // Used to store the sample when we need to drop them
    public final SampleHolder mDroppedSampleHolder;

    // The set of subtitlesListeners
    public final Set<SubtitlesListener> mSubtitlesListenerSet;

    // The video playback timeline for getting current time
    public VideoPlaybackTimeline mVideoPlaybackTimeline;

    public PlaybackEventTransport mPlaybackEventTransport;

    // The variables for Subtitle stream
    // subtitle stream selections
    public StreamSelections mStreams;
    /**
     * Held while iterating mSubtitlesListenerSet to notify listeners, since the HashSet has no
     * locking of its own.
     */
    public final Object mMutex = new Object();

    // Whether the submission of rendering subtitles to the listeners is completed.
    // It is cleared when a sample is submitted to the listeners.
    public volatile boolean mCallbackComplete;
    /**
     * When true, the next trySubmitSample restarts the subtitle stream instead of reading. It is
     * cleared by that restart or by startDownload.
     */
    public volatile boolean mShouldStartSubtitleStreamAfterFlushOrRestart;

    // How far ahead of the playback position subtitles are read (in nanoseconds).
    public long mSubtitleLeadTimeNanos;

    // The end timestamp of the last rendered subtitles sample (in nanoseconds).
    public volatile long mLastRenderedFragmentEndTimestampNanos;

    // The flag to indicate if the subtitle stream session is started
    public volatile boolean mIsRunning;

    /**
     * Time since the last read that was not WAITING_FOR_IO, or since the last restart.
     */
    public final Stopwatch mRestartStopWatch;
    /**
     * Number of consecutive WAITING_FOR_IO results since the last other result or restart.
     */
    public int mWaitIOCount;

    /**
     * Whether the subtitles engine has been initialized.
     */
    public volatile boolean mIsSubtitlesEngineInitialized = false;

    // The instance for data aggregation.
    public final SubtitlesAggregator mSubtitlesAggregator;

    /**
     * The callback starts as complete so the first sample is rendered. A last end time of -1 lets
     * the lead-time check pass on the first call for any non-negative position and lead time.
     */
    public SubtitlesEngine() {
        mSampleHolder = new SampleHolder();
        mDroppedSampleHolder = new SampleHolder();
        mSubtitlesListenerSet = new HashSet<>();

        mCallbackComplete = true;
        mShouldStartSubtitleStreamAfterFlushOrRestart = false;
        mIsRunning = false;
        mLastRenderedFragmentEndTimestampNanos = -1;
        // The stopwatch runs from construction, so the 2 second restart window may already have
        // passed at the first IO wait.
        mRestartStopWatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
        mWaitIOCount = 0;
        mSubtitlesAggregator = new SubtitlesAggregator();
    }

    /**
     * Get set of available subtitle languageCodes.
     *
     * @return Set of available subtitle language codes.
     */
    public Set<String> getAvailableSubtitleLanguageCodes() {
        // mStreams is dereferenced without its own check, so it must be set along with the session
        // protocol.
        Preconditions.checkState(mSessionProtocol != null, "cannot call getAvailableSubtitleLanguageCodes before initialization");

        final StreamIndex subtitleStream = mStreams.mSubtitleStream;
        final Set<String> languageCodes = new HashSet<>();
        // With no subtitle stream the result is empty; otherwise it holds exactly one code.
        if (subtitleStream != null) {
            languageCodes.add(subtitleStream.getLanguage());
        }
        return languageCodes;
    }

    /**
     * Return if the stream supports streaming subtitles.
     */
    public boolean isStreamingSubtitlesSupported() {
        Preconditions.checkState(mSessionProtocol != null, "cannot call isDashLiveSubtitlesSupported before initialization");
        try {
            return mSessionProtocol.isStreamingSubtitlesSupported();
        } catch (final IllegalStateException ex) {
            DLog.warnf("Returning false for streaming subtitles support as called after shutdown");
            return false;
        }
    }

    /**
     * Gets the next Subtitles buffer from the {@code mSessionProtocol} and writes the data into a supplied
     * {@code sampleHolder}. Will be used if a new buffer should be read from the {@code PlaybackSessionProtocol}.
     */
    public SampleReadResult readSampleToSampleHolder(final SampleHolder sampleHolder, final boolean renderBufferToListeners)
            throws MediaException {
        final SampleType sampleType = SampleType.SUBTITLE_SAMPLE;

        Preconditions.checkNotNull(sampleHolder, "sampleHolder");

        // Any result other than SAMPLE_READY is returned as is, without touching the end timestamp
        // or releasing a fragment.
        final SampleReadResult state = mSessionProtocol.getNextSample(sampleType, sampleHolder);
        if (state != SampleReadResult.SAMPLE_READY) {
            return state;
        }

        // Times are truncated to whole milliseconds before use. For example, a presentation time
        // of 1,234,567,890 ns and a duration of 2,000,999,999 ns give 1234 ms and an end of 1234 +
        // 2000 = 3234 ms.
        final long presentationTimeInMs = sampleHolder.mPresentationTime / NANOSECONDS_PER_MILLISECOND;
        final long endTimeStampMsAfterRendering = presentationTimeInMs + (sampleHolder.mDuration / NANOSECONDS_PER_MILLISECOND);
        // The end time is stored back in nanoseconds (3,234,000,000 in the example) and is updated
        // for dropped samples too, so the lead-time pacing advances even when nothing is rendered.
        mLastRenderedFragmentEndTimestampNanos = endTimeStampMsAfterRendering * NANOSECONDS_PER_MILLISECOND;

        if (renderBufferToListeners) {
            final StreamIndex subtitleStream = mStreams.mSubtitleStream;
            Preconditions.checkNotNull(subtitleStream, "must have a subtitle stream to render subtitles");

            // send the processed buffer to the registered listeners
            final ByteBuffer data = mSampleHolder.mData;
            final long avSyncOffsetInMs = TimeUnit.NANOSECONDS.toMillis(sampleHolder.mAvSyncOffsetInNanoseconds);

            final String subtitleStreamLanguageCode = subtitleStream.getLanguage();

            // This is cleared before the listeners are notified. Until it is set to true again,
            // trySubmitSample reads further samples into the dropped holder instead of rendering
            // them.
            mCallbackComplete = false;
            // Listeners run while mMutex is held, so a listener that blocks also blocks anyone
            // else waiting on the mutex.
            synchronized (mMutex) {
                for (final SubtitlesListener listener : mSubtitlesListenerSet) {
                    listener.onRenderSubtitles(data, presentationTimeInMs, endTimeStampMsAfterRendering, avSyncOffsetInMs, subtitleStreamLanguageCode);
                }
            }
        }

        //Check if the sampleholder is the last in the fragment
        if (sampleHolder.mIsLastinFragment) {
            // A fragment is released only once its last sample has been read.
            mSessionProtocol.releaseFragment(sampleType, sampleHolder);
        }

        //Release sampleholder from this subtitle buffer
        sampleHolder.mData = null;
        sampleHolder.mSize = 0;
        return state;
    }

    /**
     * Start the subtitle stream download
     */
    public void startDownload() {
        // A repeated call while running neither restarts the stream nor counts another start.
        if (mIsRunning) {
            return;
        }
        // The aggregator statistics are recorded before the state check below, so they are updated
        // even if that check throws.
        mSubtitlesAggregator.mStartTimeInNanos = mSubtitlesAggregator.mVideoPlaybackTimeline.getCurrentPlayTimeInNanos();
        mSubtitlesAggregator.mStartDownloadCount += 1L;

        Preconditions.checkState(mSessionProtocol != null, "cannot call startDownload before initialization");

        mSessionProtocol.startStream(StreamType.SUBTITLES, mVideoPlaybackTimeline.getCurrentPlayTimeInNanos());
        mIsRunning = true;
        // Any pending restart request is dropped because the stream was just started.
        mShouldStartSubtitleStreamAfterFlushOrRestart = false;
    }

    /**
     * Stop the subtitle stream download
     */
    public void stopDownload() {
        // A repeated call while stopped neither stops the stream nor counts another stop.
        if (!mIsRunning) {
            return;
        }
        mSubtitlesAggregator.mEndTimeInNanos = mSubtitlesAggregator.mVideoPlaybackTimeline.getCurrentPlayTimeInNanos();
        mSubtitlesAggregator.mStopDownloadCount += 1L;

        Preconditions.checkState(mSessionProtocol != null, "cannot call stopDownload before initialization");

        mSessionProtocol.stopStream(StreamType.SUBTITLES);
        mIsRunning = false;
    }

    /**
     * Try to submit the subtitle sample in the right time
     *
     * @throws MediaException
     */
    public void trySubmitSample(final long positionNanos) throws MediaException {
        // Nothing happens until the engine is initialized and the download has been started.
        if (!mIsSubtitlesEngineInitialized || !mIsRunning) {
            return;
        }

        Preconditions.checkState(mSessionProtocol != null, "cannot call trySubmitSample before initialization");

        // Restart the subtitle stream at the current playback position when requested after a flush or restart.
        if (mShouldStartSubtitleStreamAfterFlushOrRestart) {
            // The stream is started at the current play time of mVideoPlaybackTimeline rather than
            // at positionNanos.
            mSessionProtocol.startStream(StreamType.SUBTITLES, mVideoPlaybackTimeline.getCurrentPlayTimeInNanos());
            mShouldStartSubtitleStreamAfterFlushOrRestart = false;
            // This call only restarts the stream; reading resumes on the next call.
            return;
        }

        final long nowInNanoseconds = positionNanos;

        // Only read the next sample once the position is within the lead time of the last rendered sample's end.
        if (nowInNanoseconds < mLastRenderedFragmentEndTimestampNanos - mSubtitleLeadTimeNanos) {
            // For example, with a last end of 10 s and a lead time of 3 s, reading resumes once
            // the position reaches 7 s.
            return;
        }

        // Render the next sample if the previous submission completed, otherwise read it into the dropped sampleholder.
        if (mCallbackComplete) {
            final SampleReadResult result = readSampleToSampleHolder(mSampleHolder, true);
            // Any result other than WAITING_FOR_IO resets the wait count and the stopwatch, so
            // only an unbroken run of waits can trigger a restart.
            if (result != SampleReadResult.WAITING_FOR_IO) {
                mWaitIOCount = 0;
                mRestartStopWatch.reset();
                mRestartStopWatch.start();
            } else {
                mWaitIOCount++;
                // Restart the stream after repeated waits for IO without a successful read for over 2 seconds.
                if (mWaitIOCount >= 10 &&
                        mRestartStopWatch.elapsed(TimeUnit.MILLISECONDS) > 2000L) {
                    restartSubtitlesSessionStream();
                }
            }
        } else {
            // the previous submission is still pending, so this sample is dropped instead of rendered
            readSampleToSampleHolder(mDroppedSampleHolder, false);
            // Counts every sample read while a previous submission was still pending.
            mSubtitlesAggregator.mDroppedSubtitleSamplesCount += 1L;
        }

    }

    /**
     * Restarts at the current play time and resets the counters, so another restart needs 10 more
     * waits and over 2 seconds.
     */
    private void restartSubtitlesSessionStream() {
        Preconditions.checkState(mSessionProtocol != null, "cannot call restartSubtitlesSessionStream before initialization");

        mSessionProtocol.stopStream(StreamType.SUBTITLES);
        mSessionProtocol.startStream(StreamType.SUBTITLES, mVideoPlaybackTimeline.getCurrentPlayTimeInNanos());
        mWaitIOCount = 0;
        mRestartStopWatch.reset();
        mRestartStopWatch.start();
    }

    /**
     * Equals 1,000,000.
     */
    public static final long NANOSECONDS_PER_MILLISECOND = TimeUnit.MILLISECONDS.toNanos(1);

}

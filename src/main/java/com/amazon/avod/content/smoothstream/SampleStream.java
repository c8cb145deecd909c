/*
 * Hands out a stream's samples one at a time by pulling parsed fragments from a FragmentStream and
 * filling a SampleHolder with each sample's data, timing, codec data and encryption info.
 * readSampleToHolder holds mMutex and, when no fragment is held, calls advanceFragment. That
 * method takes the next finished fragment, requests the one after it, picks codec data and the
 * starting sample, and computes the fragment's timing against the previous fragment. An AV sync
 * offset kept in SampleStreamState is added to every sample time. seekToNanos and startAtNanos
 * leave a target time that the next advanceFragment uses to choose its first sample.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.exceptions.CorruptDataStreamException;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.urlvending.ClosePlayerEvent;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Reads the samples of a stream index fragment by fragment.
 */
public class SampleStream {

    /**
     * The data of the current sample.
     */
    public ByteBuffer mSampleBuffer;

    /**
     * A buffer containing the Initialization Vector for the last Sample.  This is kept here to avoid unnecessarily
     * allocating memory for each call to setSampleEncryptionInfo().
     */
    public final GrowableBuffer mIvBuffer;

    /**
     * Guards the mutable fields below. readSampleToHolder, seekToNanos, startAtNanos and stop take
     * this lock; advanceFragment and releaseCurrentFragment check that the caller already holds
     * it.
     */
    public final Object mMutex = new Object();

    /**
     * Built by the constructor and used only through this class. It supplies the downloaded
     * fragments and has its own mMutex, which advanceFragment takes while already holding this
     * class's mMutex.
     */
    public final FragmentStream mFragmentStream;
    public final ContentAccessor mContentAccessor;
    public final StreamIndex mStreamIndex;
    public final FragmentUtils mFragmentUtils;
    /**
     * Supplies codec data for each quality level or init fragment, checks each sample's bytes and
     * gives the SampleType placed on every holder.
     */
    public final CodecData mStreamCodecData;
    /**
     * Pool that a fragment's parsing buffers go back to when releaseCurrentFragment releases it.
     */
    public final SurgingResourcePool<DirectBuffer> mFragmentParsingBufferPool;
    /**
     * Holds mAvSyncOffsetInNanoseconds. That value is added to every decode and presentation time
     * and is changed by gap or overlap offsetting and by seeks on audio.
     */
    public final SampleStreamState mSampleStreamState;

    /**
     * The fragment currently being used.
     */
    public Fragment mFragment = null;

    /**
     * The URI for the Fragment that is currently being used
     */
    public SmoothStreamingURI mFragmentUri = null;

    /**
     * The CodecPrivateData for the samples being returned.
     */
    public SampleCodecData mCodecData = null;

    /**
     * Presentation time, in nanoseconds, of the current fragment
     */
    public long mFragmentPresentationTimeInNanoseconds;

    /**
     * Decode time, in nanoseconds, of the current sample.
     *
     * This gets updated *after* returning the current sample
     */
    public long mSampleDecodeTimeInNanoseconds;

    /**
     * Index of the sample being read from {@link #mFragment}
     *
     * This gets updated *after* returning the current sample
     */
    public int mSampleIndex;
    /**
     * The largest sample to allow, in bytes.
     */
    public final int mMaximumSampleSizeInBytes;

    /**
     * Receives the AV sync metrics that advanceFragment reports when it finds a fragment gap or
     * overlap.
     */
    public final PlaybackEventReporter mPlaybackEventReporter;

    /**
     * Carries the diagnostic events about gaps and overlaps between fragments.
     */
    public final ContentManagementEventBus mEventBus;

    /**
     * Whether to skip audio quality change updates
     */
    public final boolean mSkipAudioQualityChangeUpdates;

    /**
     * Whether to offset fragment gap / overlap in audio fragments
     */
    public final boolean mIsOffsetForFragmentGapOrOverlapEnabled;

    /**
     * Threshold above which a gap / overlap is offset (if enabled)
     */
    public final TimeSpan mFragmentGapOrOverlapThreshold;

    /**
     * Threshold to report gap or overlap
     */
    public final TimeSpan mFragmentGapOrOverlapReportingThreshold;

    /**
     * Whether to force snipping overlapped fragments to correct AV sync problems
     */
    public final boolean mForceSnipOverlappedFragments;

    /**
     * The presentation time, in nanoseconds, of the previous Fragment
     */
    public long mLastFragmentPresentationTimeInNanoseconds;

    /**
     * Duration (in nanoseconds) of the previous Fragment
     */
    public long mLastFragmentDurationInNanoseconds;

    /**
     * The next sample offset to be absorbed if available, -1 if none
     */
    public long mNextFragmentSampleOffsetInNanoseconds;

    /**
     * Used when the stream runs past the manifest, to turn the play position into a position
     * inside the media time window.
     */
    public final ContentSessionState mContentSessionState;

    /**
     * When set, each holder gets the fragment's absolute URL, which also appears in the
     * sample-too-large message. Otherwise that URL is null.
     */
    public final boolean mAddFragmentUrlToSampleHolder;

    /**
     * Turns on the composed presentation time for audio fragments on TNF content URLs in
     * advanceFragment.
     */
    public final boolean mIsAdAudioRoundingFixEnabled;

    /**
     * Reads the config flags once, creates its own FragmentStream, FragmentUtils and IV buffer,
     * and checks that each dependency is non-null. The -1 sentinels mark that no previous fragment
     * or pending seek target exists yet.
     */
    public SampleStream(final ContentSessionContext context,
                         final StreamIndex streamIndex,
                         final Mp4FragmentParser parser,
                         final ContentAccessor accessor,
                         final CodecData adapter,
                         final ContentManagementEventBus contentManagementEventBus,
                         final SurgingResourcePool<DirectBuffer> bufferPool,
                         final DrmScheme drmScheme,
                         final SampleStreamState sampleStreamState) {
        final FragmentStream fragmentStream = new FragmentStream(
                context, streamIndex, parser, accessor, contentManagementEventBus, bufferPool, drmScheme);
        final FragmentUtils fragmentUtils = new FragmentUtils();
        // Starts with 8 bytes (64 bits / 8). setSampleEncryptionInfo calls ensureCapacity before
        // each copy, so a longer IV still fits.
        final GrowableBuffer ivBuffer = new DoublingGrowableBuffer(Long.SIZE / Byte.SIZE);

        // Taken from the global playback config singleton, not from the session config like the
        // flags below.
        mMaximumSampleSizeInBytes = SmoothStreamingPlaybackConfig.INSTANCE.getMaximumSampleSizeInBytes();
        mPlaybackEventReporter = Preconditions.checkNotNull(context.mPlaybackEventReporter, "playbackEventReporter");
        mSkipAudioQualityChangeUpdates = context.mConfig.mSkipAudioQualityChangeUpdates.getValue();
        mIsOffsetForFragmentGapOrOverlapEnabled =
                context.mConfig.mIsOffsetForFragmentGapOrOverlapEnabled.getValue();
        mFragmentGapOrOverlapThreshold = Preconditions.checkNotNull(
                context.mConfig.mFragmentGapOrOverlapThresholdMillis.getValue(), "fragmentGapOrOverlapThreshold");
        mFragmentGapOrOverlapReportingThreshold = Preconditions.checkNotNull(
                context.mConfig.mFragmentGapOrOverlapReportingThresholdMillis.getValue(),
                "fragmentGapOrOverlapReportingThreshold");
        mIsAdAudioRoundingFixEnabled = context.mConfig.mIsAdAudioFragmentRoundingFixEnabled.getValue();
        mForceSnipOverlappedFragments = context.mConfig.mForceSnipOverlappedFragments.getValue();
        mAddFragmentUrlToSampleHolder = context.mConfig.mAddFragmentUrlToSampleHolder.getValue();
        mContentSessionState = Preconditions.checkNotNull(context.mState, "contentSessionState");

        // -1 means there is no previous fragment. This turns off gap detection and the composed
        // TNF audio time for the next fragment, and seekToNanos sets it again.
        mLastFragmentPresentationTimeInNanoseconds = -1;
        mLastFragmentDurationInNanoseconds = -1;

        // Stays at this sentinel until advanceFragment sets a real index.
        mSampleIndex = Integer.MIN_VALUE;
        mFragmentPresentationTimeInNanoseconds = 0;
        mSampleDecodeTimeInNanoseconds = 0L;
        // -1 means there is no pending target time, so advanceFragment starts the next fragment at
        // sample 0.
        mNextFragmentSampleOffsetInNanoseconds = -1;

        mFragmentStream = Preconditions.checkNotNull(fragmentStream, "fragmentStream");
        mContentAccessor = Preconditions.checkNotNull(accessor, "accessor");
        mStreamIndex = Preconditions.checkNotNull(streamIndex, "streamIndex");
        mFragmentUtils = Preconditions.checkNotNull(fragmentUtils, "fragmentUtils");
        mStreamCodecData = Preconditions.checkNotNull(adapter, "adapter");
        mIvBuffer = Preconditions.checkNotNull(ivBuffer, "ivBuffer");

        mFragmentParsingBufferPool = Preconditions.checkNotNull(bufferPool, "bufferPool");
        mSampleStreamState = Preconditions.checkNotNull(sampleStreamState, "sampleStreamState");
        mEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
    }

    /**
     * True only when sampleIndex is count − 1. For a fragment of 5 samples that is index 4, and
     * with 0 samples only −1 matches.
     */
    public static boolean isLastSampleInFragment(final int sampleIndex, final Fragment fragment) {
        return (sampleIndex == fragment.getSampleCount() - 1);
    }

    /**
     * The caller must hold mMutex and hold no fragment. It returns NO_MORE_DATA when the fragment
     * stream is exhausted and WAITING_FOR_IO while the next download is pending. It returns null
     * once a fragment, its start index and its times are set.
     */
    public final SampleReadResult advanceFragment() throws ContentException {
        Preconditions.checkState(Thread.holdsLock(mMutex));
        Preconditions.checkState(mFragment == null);
        if (!mFragmentStream.hasNext()) {
            return SampleReadResult.NO_MORE_DATA;
        }

        final FragmentStream.FragmentWrapper result;
        // The lock order is this class's mMutex first, then the fragment stream's mutex, as in
        // readSampleToHolder.
        synchronized (mFragmentStream.mMutex) {
            Preconditions.checkState(mFragmentStream.isRunning());
            Preconditions.checkState(mFragmentStream.hasNext());
            // Null while the pending download has not finished. This leads to WAITING_FOR_IO
            // below, after the next request and the live-end check have had their chance to run.
            result = mFragmentStream.readFutureIfDone();
            final boolean isLastPlayableChunk =
                    mFragmentStream.mStream.isLastPlayableChunk(mFragmentStream.mCurrentFragmentIndex);
            if (result != null) {
                final ContentSessionContext context = mFragmentStream.mContext;
                // The consumption head moves and the consumed event is posted only when a fragment
                // was really taken.
                context.mState.updateConsumptionHead(mFragmentStream.mStream.getIndex(), result.mUri.getChunkIndex());
                mFragmentStream.mEventBus.postEvent(
                        new ContentEventFragmentConsumed(context.mContent, context.mSessionType, result.mUri));
            }
            // Request the next fragment
            if (mFragmentStream.mCurrentFragmentFuture == null && !isLastPlayableChunk) {
                // Prefetches one fragment ahead: when the current index is 5, chunk 6 is
                // requested. Nothing is submitted while a future is outstanding or at the last
                // playable chunk.
                mFragmentStream.submitFuture(
                        new SmoothStreamingURI(mFragmentStream.mStream, mFragmentStream.mCurrentFragmentIndex + 1));
            }
            // A live stream whose manifest is no longer dynamic closes the player at its last playable chunk
            if (result == null && mFragmentStream.mContext.mVideoSpec.isLiveStream()) {
                final StreamIndex stream = mFragmentStream.mStream;
                final ContentSessionContext context = mFragmentStream.mContext;
                final long playPositionInNanoseconds = context.mState.mPlayPositionInNanoseconds;
                // The manifest may not know whether it is dynamic. A null here counts as unknown,
                // and the player is not closed.
                final Boolean isDynamic = context.mManifest.isDynamic();
                if (isDynamic != null && !isDynamic
                        && stream.isLastPlayableChunk(stream.getChunkIndexFromNanos(playPositionInNanoseconds))) {
                    DLog.logf("result = null and LastPlayableChunk : %d, chunkCount = %d. Posting close",
                            mFragmentStream.mCurrentFragmentIndex,
                            stream.getNumChunks());
                    mFragmentStream.mEventBus.postEvent(new ClosePlayerEvent());
                }
            }
        }
        // Returned after the lock is released, so the caller can retry later without holding the
        // fragment stream's mutex.
        if (result == null) {
            return SampleReadResult.WAITING_FOR_IO;
        }
        /*
         * If we have just advanced to a new fragment with a different CodecPrivateData, then
         * reinitialize the Decoder.
         */
        final SmoothStreamingURI uri = result.mUri;
        // The first fragment has no previous quality, so the check below always treats it as a
        // change.
        final QualityLevel previousQuality = (mFragmentUri != null) ? mFragmentUri.mQuality : null;
        final QualityLevel newQuality = uri.mQuality;
        // Check if quality level has changed.
        boolean isQualityLevelChanged = !(previousQuality != null && newQuality != null &&
                Objects.equal(previousQuality.getCodecData(), newQuality.getCodecData()) &&
                previousQuality.getBitrate() == newQuality.getBitrate() &&
                Objects.equal(previousQuality.getFourCC(), newQuality.getFourCC()) &&
                previousQuality.getNalUnitlengthField() == newQuality.getNalUnitlengthField() &&
                previousQuality.getTimeScale() == newQuality.getTimeScale());
        // When mSkipAudioQualityChangeUpdates is set, an audio change is ignored unless it is the
        // first fragment or an init fragment. Video changes always apply.
        isQualityLevelChanged = isQualityLevelChanged &&
                (previousQuality == null || uri.isInitFragment() || uri.isVideo() || !mSkipAudioQualityChangeUpdates);

        if (isQualityLevelChanged) {
            DLog.logf("Fragment quality level changed, isVideo: %b, isInit: %b, oldQuality: %s, newQuality: %s",
                    uri.isVideo(),
                    uri.isInitFragment(),
                    previousQuality,
                    newQuality);
            // Codec data comes from the quality level first, then from the init fragment. If both
            // fail, mCodecData keeps the previous fragment's value.
            final SampleCodecData codecData = mStreamCodecData.getSampleCodecData(newQuality);
            if (codecData != null) {
                mCodecData = codecData;
            } else if (result.mInitFragment != null){
                mCodecData = mStreamCodecData.getSampleCodecData(uri, result.mInitFragment);
            } else {
                DLog.warnf("Unable to determine CodecPrivateData for %s!", uri);
            }
        }
        mFragment = result.mFragment;
        mFragmentUri = uri;

        // A pending seek or start target picks the sample nearest that time. The target is then
        // cleared, so only the first fragment after a seek starts mid-fragment.
        if (mNextFragmentSampleOffsetInNanoseconds != -1) {
            mSampleIndex = mFragmentUtils.getSampleNear(mFragmentUri, mFragment, mNextFragmentSampleOffsetInNanoseconds);
            mNextFragmentSampleOffsetInNanoseconds = -1;
        } else {
            mSampleIndex = 0;
        }

        // For TNF audio, compose the fragment presentation time from the previous fragment's presentation time
        // and duration, unless this is the first fragment, the fragment's own presentation time is 0 or it is
        // beyond ten minutes.
        if (mIsAdAudioRoundingFixEnabled &&
                mFragmentUri.isAudio() &&
                mContentAccessor.getContentUrlSelector().getCurrentContentUrl().isTnf()) {
            // In the track's timescale units. It is converted to nanoseconds only for the
            // ten-minute check below.
            final long fragmentPresentationTimeInTimeScale = mFragment.getFragmentPresentationTime();
            final long timeScale = mFragmentUri.mQuality.getTimeScale();

            // Example: the previous fragment started at 20 s and lasted 2 s, so this fragment is
            // placed at 22 s whatever its own time says. This holds only when it is not the first
            // fragment, its own time is nonzero and it is at most 600 s.
            if (mLastFragmentPresentationTimeInNanoseconds != -1 &&
                    fragmentPresentationTimeInTimeScale != 0 &&
                    TimeSpan.nanosecondsFromTimeScale(fragmentPresentationTimeInTimeScale, timeScale) <= TimeUnit.SECONDS.toNanos(10*60)) {
                mFragmentPresentationTimeInNanoseconds = mLastFragmentPresentationTimeInNanoseconds +
                        mLastFragmentDurationInNanoseconds;
            } else {
                // The fallback uses the time carried by the fragment's URI.
                mFragmentPresentationTimeInNanoseconds = mFragmentUri.getPresentationTimeInNanos();
            }
        } else {
            mFragmentPresentationTimeInNanoseconds = mFragmentUri.getPresentationTimeInNanos();
        }

        // Detect gaps or overlaps between the previous fragment and this one
        if (mLastFragmentPresentationTimeInNanoseconds != -1) {
            // Decides which branch runs below: non-TNF URLs are only reported, TNF audio may be
            // offset.
            final boolean currentContentUrlSupportTnf =
                    mContentAccessor.getContentUrlSelector().getCurrentContentUrl().isTnf();
            final long presentationTimeOffsetInNanos;
            // Init fragments use an offset of 0. Other fragments look up their chunk's time offset
            // once and cache it on the URI for later passes.
            if (mFragmentUri.isInitFragment()) {
                presentationTimeOffsetInNanos = 0;
            } else {
                // The offset is cached within the smooth uri.
                if (!mFragmentUri.mIsPresentationTimeOffsetNanosCached) {
                    mFragmentUri.mIsPresentationTimeOffsetNanosCached = true;
                    mFragmentUri.mCachedPresentationTimeOffsetNanos =
                            mFragmentUri.mStream.getChunkTimeOffsetInNanos(mFragmentUri.getChunkIndex());
                }
                presentationTimeOffsetInNanos = mFragmentUri.mCachedPresentationTimeOffsetNanos;
            }
            final long fragmentEndPresentationInNanos =
                    mLastFragmentPresentationTimeInNanoseconds + mLastFragmentDurationInNanoseconds;
            // Positive means the previous fragment ends after this one starts, an overlap;
            // negative means a gap. Example: a previous fragment at 10 s lasting 2 s ends at 12 s,
            // and a current start of 11.9 s gives +100 ms.
            long gapOrOverlapInNanoSeconds = (fragmentEndPresentationInNanos - mFragmentPresentationTimeInNanoseconds);
            // Reporting only: for non-TNF URLs beyond the reporting threshold it logs a warning,
            // sends a metric and posts a diagnostic, and changes no timing.
            if (!currentContentUrlSupportTnf && Math.abs(gapOrOverlapInNanoSeconds) > mFragmentGapOrOverlapReportingThreshold.mTimeNanoSeconds) {
                final String absoluteFragmentUri = mFragmentUri.getAbsoluteUrl(getManifestUrl());
                final String message = String.format(Locale.US,
                        "Detected potential AV sync problem " +
                                "absoluteFragmentUrl: %s gapOrOverlapInMs: %s " +
                                "chunkIndex: %s fragmentPresentationTimeInMs: %s " +
                                "lastFragmentPresentationTimeInMs: %s lastFragmentDurationInMs: %s ",
                        absoluteFragmentUri,
                        TimeUnit.NANOSECONDS.toMillis(gapOrOverlapInNanoSeconds),
                        mFragmentUri.getChunkIndex(),
                        TimeUnit.NANOSECONDS.toMillis(mFragmentPresentationTimeInNanoseconds),
                        TimeUnit.NANOSECONDS.toMillis(mLastFragmentPresentationTimeInNanoseconds),
                        TimeUnit.NANOSECONDS.toMillis(mLastFragmentDurationInNanoseconds));
                DLog.warnf(message);
                mPlaybackEventReporter.reportMetric(QOSEventName.Information.toString(), "AvSyncProblemFragmentGapOrOverlap", null,
                        message, null);
                mEventBus.postEvent(
                        new AloysiusDiagnosticEvent("AvSyncProblemFragmentGapOrOverlap",
                                message,
                                AloysiusDiagnosticsState.Discrete));
            }

            // Offsetting applies only to TNF audio whose gap or overlap magnitude is above
            // mFragmentGapOrOverlapThreshold.
            if (mIsOffsetForFragmentGapOrOverlapEnabled &&  // If gap or overlap offsetting is enabled
                    currentContentUrlSupportTnf &&    // If current content url is TNF compliant
                    mFragmentUri.isAudio() &&   // If current uri is audio
                    Math.abs(gapOrOverlapInNanoSeconds) > mFragmentGapOrOverlapThreshold.mTimeNanoSeconds) {

                // Samples are dropped only for an overlap (a positive value) on AAC-L audio, and
                // only when the chunk has a positive time offset or snipping is forced. Gaps skip
                // this step and are absorbed in full into the sync offset.
                if ((presentationTimeOffsetInNanos > 0 || mForceSnipOverlappedFragments) &&
                        gapOrOverlapInNanoSeconds > 0 &&
                        mFragmentUri.mQuality.getFourCC().equalsIgnoreCase(AudioStreamType.AACL.fourCC)) {
                    // Skip to the sample near the point where the overlap ends
                    final long fragmentEndPresentationTimeInNanoseconds = fragmentEndPresentationInNanos;
                    // Sample index near the previous fragment's end
                    mSampleIndex = mFragmentUtils.getSampleNear(mFragmentUri, mFragment, fragmentEndPresentationTimeInNanoseconds);
                    // Adjust gapOrOverlapInNanoSeconds to avSyncOffset based on the new sample index
                    final long newPTSSinceBeginningOfFragment =
                            TimeSpan.nanosecondsFromTimeScale(mFragment.getPresentationTime(mSampleIndex),
                                    mFragmentUri.mQuality.getTimeScale());
                    final long newfragmentPresentationTimeInNanoseconds =
                            mFragmentPresentationTimeInNanoseconds + newPTSSinceBeginningOfFragment;
                    gapOrOverlapInNanoSeconds = (fragmentEndPresentationTimeInNanoseconds - newfragmentPresentationTimeInNanoseconds);
                }

                // The offset builds up across fragments and shifts the decode and presentation
                // time of every later sample. seekToNanos resets it to 0 for audio streams.
                mSampleStreamState.mAvSyncOffsetInNanoseconds += gapOrOverlapInNanoSeconds;

                // The count logged as skippedAudioSampleCount is the current start index.
                final String message = String.format(Locale.US,
                        "SampleStream handling gap or overlap in audio fragment: " +
                                "fragmentPresentationTimeInMs: %s fragmentPresentationTimeOffsetInMs: %s " +
                                "gapOrOverlapInMs: %s avSyncOffsetInMs: %s " +
                                "skippedAudioSampleCount: %s chunkIndex: %s",
                        TimeUnit.NANOSECONDS.toMillis(mFragmentPresentationTimeInNanoseconds),
                        TimeUnit.NANOSECONDS.toMillis(presentationTimeOffsetInNanos),
                        TimeUnit.NANOSECONDS.toMillis(gapOrOverlapInNanoSeconds),
                        TimeUnit.NANOSECONDS.toMillis(mSampleStreamState.mAvSyncOffsetInNanoseconds),
                        mSampleIndex,
                        mFragmentUri.getChunkIndex());
                DLog.warnf(message);
                mPlaybackEventReporter.reportMetric(QOSEventName.Information.toString(), "FragmentGapOrOverlap", null,
                        message, null);
                mEventBus.postEvent(
                        new AloysiusDiagnosticEvent("FragmentGapOrOverlap",
                                message,
                                AloysiusDiagnosticsState.Discrete));
            }
        }

        // Decode time of the first sample to be read
        long dts = 0;
        // Adds the durations of the samples before the start index in timescale units and converts
        // them once. With a start index of 0 the sum is 0.
        for (int i = 0; i < mSampleIndex; ++i) {
            dts += mFragment.getSampleDuration(i);
        }
        // Decode time of the first returned sample = fragment start + preceding durations + AV
        // sync offset. readSampleToHolder then adds each sample's duration.
        mSampleDecodeTimeInNanoseconds = mFragmentPresentationTimeInNanoseconds +
                TimeSpan.nanosecondsFromTimeScale(dts, mFragmentUri.mQuality.getTimeScale()) +
                mSampleStreamState.mAvSyncOffsetInNanoseconds;
        // Stored for the next fragment's gap check and TNF composition. It is the fragment start,
        // not the start of the first sample returned.
        mLastFragmentPresentationTimeInNanoseconds =  mFragmentPresentationTimeInNanoseconds;

        // Duration of the whole fragment
        Preconditions.checkNotNull(mFragment, "fragment");
        Preconditions.checkNotNull(mFragmentUri, "uri");
        // Adds up every sample, whatever the start index, so the next fragment's expected start is
        // this fragment's full end.
        long fragmentDuration = 0;
        for (int i = 0; i < mFragment.getSampleCount(); ++i) {
            fragmentDuration += mFragment.getSampleDuration(i);
        }
        mLastFragmentDurationInNanoseconds =
                TimeSpan.nanosecondsFromTimeScale(fragmentDuration, mFragmentUri.mQuality.getTimeScale());
        // Null tells readSampleToHolder that a fragment is ready to read.
        return null;
    }

    /**
     * Base URL of the current content URL. Fragment URIs are resolved against it to build absolute
     * URLs for logs, errors and holders.
     */
    public final String getManifestUrl() {
        return mContentAccessor.getContentUrlSelector().getCurrentContentUrl().url;
    }

    /**
     * Fills the holder with one sample and returns SAMPLE_READY, or passes on advanceFragment's
     * NO_MORE_DATA or WAITING_FOR_IO without touching the holder.
     */
    public SampleReadResult readSampleToHolder(final SampleHolder sampleHolder) throws ContentException {
        synchronized (mMutex) {
            Preconditions.checkNotNull(sampleHolder, "sampleHolder");
            if (mFragment == null) {
                try {
                    final SampleReadResult result = advanceFragment();
                    if (result != null) {
                        return result;
                    }
                } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                    DLog.warnf("SampleStream: falling of the  edge of manifest causing VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE."
                            + "Self correcting to nearest point within the latest manifest");
                    throw new StreamSeekOverException("Fell out of manifest's edge", ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE,
                            new ContentException(ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE, null, indexOutOfBoundsException, null),
                            mFragmentUri != null && mFragmentUri.isAudio() ? StreamType.AUDIO : StreamType.VIDEO, -1,
                            mContentSessionState.resolveToMediaTimeWindowBoundary(mContentSessionState.mPlayPositionInNanoseconds, false));
                }
            }

            // The size is checked against the limit before the sample data is fetched. Because
            // that limit is an int, the int cast below keeps the whole value.
            final long sampleSize = mFragment.getSampleSize(mSampleIndex);
            // A malformed absolute URL becomes null, the same as when the flag is off.
            final URL fragmentUrl = (mAddFragmentUrlToSampleHolder) ? URLUtils.nullWhenMalformed(mFragmentUri.getAbsoluteUrl(getManifestUrl())) : null;

            if (sampleSize > mMaximumSampleSizeInBytes) {
                throw new ContentException(ContentError.SAMPLE_TOO_LARGE,
                        String.format(Locale.US, "Sample %d from fragment %s is too large at %d bytes.",
                                mSampleIndex, fragmentUrl, sampleSize),
                        null, fragmentUrl);
            }

            // A validation failure is rethrown as corrupt data, together with the fragment URI and
            // manifest URL.
            try {
                mSampleBuffer = mFragment.getSampleData(mSampleIndex);
                mStreamCodecData.validateSample(mSampleBuffer, sampleSize, fragmentUrl);
            } catch (final ContentException e) {
                throw new CorruptDataStreamException(null, e, mFragmentUri, getManifestUrl());
            }

            // Reuses mIvBuffer for every sample, so the holder's IV points into a shared array
            // that the next encrypted sample overwrites.
            setSampleEncryptionInfo(mFragment, sampleHolder, mSampleIndex, sampleSize, mIvBuffer);

            final long timeScale = mFragmentUri.mQuality.getTimeScale();
            // Presentation time uses the fragment's own per-sample time. Decode time instead
            // builds up from durations, so the two can differ when samples are reordered.
            final long samplePresentationTimeInNanoseconds = mFragmentPresentationTimeInNanoseconds +
                    TimeSpan.nanosecondsFromTimeScale(mFragment.getPresentationTime(mSampleIndex), timeScale) +
                    mSampleStreamState.mAvSyncOffsetInNanoseconds;
            final long sampleDurationInNanoseconds =
                    TimeSpan.nanosecondsFromTimeScale(mFragment.getSampleDuration(mSampleIndex), timeScale);

            // Last in stream needs both the last sample of the fragment and a URI marked last in
            // stream.
            final boolean isLastInStream = isLastSampleInFragment(mSampleIndex, mFragment) && mFragmentUri.isLastInStream();
            final boolean isLastInFragment = isLastSampleInFragment(mSampleIndex, mFragment);
            final SampleCodecData codecData = mCodecData;
            final QualityLevel qualityLevel = mFragmentUri.mQuality;
            final int qualityBitrate = (qualityLevel != null) ? qualityLevel.getBitrate() : 0;
            final SampleType sampleType = mStreamCodecData.getSampleType();

            // Set whenever the fragment holds a DirectBuffer.
            final boolean needsBacking = (mFragment.getDirectBuffer() != null);

            // fill in the result
            sampleHolder.mData = mSampleBuffer;
            // mSampleBuffer and mIvBuffer are shared with the holder: the next read or release may
            // replace or reuse what the holder refers to.
            sampleHolder.mSize = (int) sampleSize;
            sampleHolder.mDecodeTime = mSampleDecodeTimeInNanoseconds;
            sampleHolder.mPresentationTime = samplePresentationTimeInNanoseconds;
            sampleHolder.mDuration = sampleDurationInNanoseconds;
            sampleHolder.mAvSyncOffsetInNanoseconds = mSampleStreamState.mAvSyncOffsetInNanoseconds;
            sampleHolder.mIsLastInStream = isLastInStream;
            sampleHolder.mIsLastinFragment = isLastInFragment;
            sampleHolder.mBitrate = qualityBitrate;
            sampleHolder.mType = sampleType;
            sampleHolder.mCodecData = codecData;
            sampleHolder.mNeedsBacking = needsBacking;
            sampleHolder.mFragmentUrl = fragmentUrl;

            // At the last sample, neither the index nor the decode time moves, and mFragment stays
            // set. Within this class, only seekToNanos and stop release the fragment so that a
            // later read advances.
            if (!isLastSampleInFragment(mSampleIndex, mFragment)) {
                mSampleDecodeTimeInNanoseconds += sampleDurationInNanoseconds;
                mSampleIndex++;
            }

            return SampleReadResult.SAMPLE_READY;
        }
    }

    /**
     * Sets the encryption info of the sample at sampleIndex on the holder, or null if the sample is
     * not encrypted.
     */
    public final void setSampleEncryptionInfo(final Fragment fragment,
                                         final SampleHolder sampleHolder,
                                         final int sampleIndex,
                                         final long sampleSize,
                                         final GrowableBuffer ivBuffer) throws ContentException {

        // A sample with no encryption info also clears any info left on the holder by an earlier
        // sample.
        final SampleEncryptionInfo fragmentEncryptionInfo = fragment.getEncryptionInfo(sampleIndex);
        if (fragmentEncryptionInfo == null) {
            sampleHolder.mEncryptionInfo = null;
            return;
        }

        // The holder's info object is reused across samples and created only the first time it is
        // needed.
        if (sampleHolder.mEncryptionInfo == null) {
            sampleHolder.mEncryptionInfo = new SampleEncryptionInfo();
        }
        final SampleEncryptionInfo sampleEncryptionInfo = sampleHolder.mEncryptionInfo;

        // Kept for the error message if reading the IV fails
        int ivLimit = -1;
        int ivRemaining = -1;

        /*
         * Copy the ByteBuffer to the GrowableBuffer, then pass the byte[] to the SampleEncryptionInfo to be used
         * for decrypting the current sample.
         */
        try {
            final ByteBuffer ivByteBuffer = fragmentEncryptionInfo.mInitializationVectorByteBuffer;
            // Grows the shared buffer to the IV's limit before copying. A buffer that is already
            // large enough is kept as is.
            ivBuffer.ensureCapacity(ivByteBuffer.limit());

            ivLimit = ivByteBuffer.limit();
            ivRemaining = ivByteBuffer.remaining();

            // Copies limit bytes starting at the source's current position. If remaining is less
            // than limit, this throws BufferUnderflowException, which becomes
            // CANNOT_GET_SAMPLE_ENCRYPTION_INFO below.
            ivByteBuffer.get(ivBuffer.mBuffer, 0, ivByteBuffer.limit());

            // Passes the shared array with a length of limit, since the array may be longer than
            // the IV.
            sampleEncryptionInfo.initialize(fragmentEncryptionInfo.mEncryptedRegions,
                                            ivBuffer.mBuffer,
                                            ivByteBuffer.limit());

            // An empty InitVec marks the sample as not encrypted.
            if (sampleEncryptionInfo.mInitializationVector == null ||
                sampleEncryptionInfo.mInitializationVector.length <= 0) {
                sampleHolder.mEncryptionInfo = null;
                return;
            }

            // Sometimes iv buffer length is non null, non zero but EncryptedRegions is null. We
            // set EncryptedRegions to the full sample size.
            final EncryptedBufferRegion[] encryptedRegions = sampleEncryptionInfo.mEncryptedRegions;
            // An IV with no encrypted regions gets one region covering the whole sample, from 0 to
            // sampleSize bytes.
            if (sampleEncryptionInfo.mInitializationVector != null &&
            		sampleEncryptionInfo.mInitializationVector.length > 0 &&
            		(encryptedRegions == null || encryptedRegions.length == 0)) {
            	sampleEncryptionInfo.mEncryptedRegions = new EncryptedBufferRegion[] { new EncryptedBufferRegion(
            			0, (int) sampleSize) };
            }
        } catch (BufferUnderflowException e ) {
            // The limit and remaining values are -1 when the exception comes before they were
            // read.
            final String message = String.format(Locale.US, "ivByteBuffer.limit: %s, ivByteBuffer.remaining: %s",
                                                 ivLimit, ivRemaining);
            throw new ContentException(ContentException.ContentError.CANNOT_GET_SAMPLE_ENCRYPTION_INFO, message, e, null);
        }
    }

    /**
     * Repositions the fragment stream and leaves the target time for the next advanceFragment.
     * Resetting the previous-fragment sentinels stops the next fragment from being checked for a
     * gap or overlap against data from before the seek.
     */
    public void seekToNanos(final long nanos) {
        synchronized (mMutex) {
            mFragmentStream.seekToNanos(nanos);
            mNextFragmentSampleOffsetInNanoseconds = nanos;
            mLastFragmentPresentationTimeInNanoseconds = -1;
            mLastFragmentDurationInNanoseconds =  -1;
            // Reset the audio AV sync offset
            if (mStreamIndex.isAudio()) {
                // Only audio resets its AV sync offset. A video stream keeps its offset across
                // seeks.
                mSampleStreamState.mAvSyncOffsetInNanoseconds = 0L;
            }

            // Dropping the held fragment makes the next readSampleToHolder call advanceFragment at
            // the new position.
            releaseCurrentFragment();
        }
    }

    /**
     * Unlike seekToNanos, it keeps the held fragment, the previous-fragment times and the AV sync
     * offset, and only sets the start target.
     */
    public void startAtNanos(final long nanos) {
        synchronized (mMutex) {
            mFragmentStream.startAtNanos(nanos);
            mNextFragmentSampleOffsetInNanoseconds = nanos;
        }
    }

    /**
     * Stops the fragment stream and then gives back the held fragment's buffers, both under
     * mMutex.
     */
    public void stop() {
        synchronized (mMutex) {
            mFragmentStream.stop();
            releaseCurrentFragment();
        }
    }

    /**
     * Returns the fragment's buffers to the parsing pool and clears mFragment. With no fragment
     * held, it only sets mFragment to null.
     */
    public final void releaseCurrentFragment() {
        Preconditions.checkState(Thread.holdsLock(mMutex));
        if (mFragment != null) {
            mFragment.release(mFragmentParsingBufferPool);
        }
        mFragment = null;
    }
}

package com.amazon.avod.media.playback.source;

import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdaptionStatus;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * An adapted Media source that delivers provided input samples as {@link SampleMetadata}.
 */
public class ByteBuffersMediaSourceAdapter implements MediaSource {
    /**
     * Guards the sample queue, the end-of-stream flag and the last submitted codec data; every
     * method that touches them takes this lock.
     */
    public final Object mMutex = new Object();
    
    public final TrackAdapter mTrackAdapter;
    public final boolean mSkipSendingAudioTrackHeaderAsStandaloneSample;
    public final MediaDefaultConfiguration mConfig;
    public final long mBufferedTimeThrottleMicros;
    
    /** Queue of metadata for samples waiting to be read; null once disposed. */
    public Queue<SampleMetadata> mSampleQueue = new ArrayDeque<>();
    
    /**
     * Last sample time that was submitted to this source.
     * It is read by other threads but only written by the thread that calls
     * the {@link #submitSample(SampleHolder)} method.
     * NOTE: We need to use locks or volatiles to protect it.
     */
    public volatile long mLastSubmittedTimeInNanoseconds = -1;
    
    /**
     * Compared against each new sample's codec data to decide whether it has changed. Null means
     * the next non-null codec data always counts as new.
     */
    public SampleCodecData mLastSubmittedCodecData = null;
    
    /**
     * Holds the last submitted sample's end-of-stream flag; each submit overwrites it, and flush()
     * resets it.
     */
    public boolean mHasReadEndOfStream = false;
    
    /** Tracks the status of track adaption. */
    public final TrackAdaptionStatus mTrackAdaptionStatus = new TrackAdaptionStatus();
    
    /**
     * @param skipSendingAudioTrackHeaderAsStandaloneSample True if the MediaSource should not enqueue any standalone sample containing
     *      only audio track header.
     * @param trackAdapter The track adapter instance to use.
     */
    public ByteBuffersMediaSourceAdapter(final boolean skipSendingAudioTrackHeaderAsStandaloneSample, final TrackAdapter trackAdapter) {
        // Uses the default singleton values from MediaDefaultConfiguration.
        mSkipSendingAudioTrackHeaderAsStandaloneSample = skipSendingAudioTrackHeaderAsStandaloneSample;
        mTrackAdapter = Preconditions.checkNotNull(trackAdapter, "trackAdapter");
        mConfig = Preconditions.checkNotNull(MediaDefaultConfiguration.INSTANCE, "config");
        // Read once here, so a later change to the configured throttle does not affect this
        // source.
        mBufferedTimeThrottleMicros = mConfig.mBufferedTimeThrottle.getValue().getTotalMicroseconds();
    }
    
    /**
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#advance()
     */
    @Override
    public void advance() {
        synchronized (mMutex) {
            // The queue must be non-empty and not disposed; ArrayDeque.remove() throws
            // NoSuchElementException when empty.
            mSampleQueue.remove();
        }
    }
    
    /**
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#dispose()
     */
    @Override
    public void dispose() {
        synchronized (mMutex) {
            // Null marks this source as disposed; hasNext() checks for it and reports no samples
            // from then on.
            mSampleQueue = null;
        }
    }
    
    /**
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#flush()
     */
    @Override
    public void flush() {
        synchronized (mMutex) {
            mSampleQueue.clear();
            mHasReadEndOfStream = false;
            /*
             * After flush, we won't have samples in this source queue.
             *  Reset these two member variables to indicate that this source has not submitted any sample yet.
             */
            mLastSubmittedTimeInNanoseconds = -1;
            // With this cleared, the next codec data counts as changed and is sent again after the
            // flush.
            mLastSubmittedCodecData = null;
        }
    }
    
    /** 
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#getBufferedTimeUs()
     */
    @Override
    public long getBufferedTimeUs() {
        synchronized (mMutex) {
            // Covers both a disposed and an empty queue, so peek() below always has a head sample.
            if (!hasNext()) {
                return 0L;
            }
            
            final SampleMetadata sample = mSampleQueue.peek();
            // Span from the head sample to the newest one. For example, last submitted
            // 5,000,000,000 ns (5,000,000 µs) with head at 3,000,000 µs gives 2,000,000 µs
            // buffered.
            final long bufferedTimeMicros = TimeUnit.NANOSECONDS.toMicros(mLastSubmittedTimeInNanoseconds) - sample.getPresentationTimeUs();
            return bufferedTimeMicros;
        }
    }
    
    /** 
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#getCapacityUs()
     */
    @Override
    public long getCapacityUs() {
        return mBufferedTimeThrottleMicros;
    }
    
    /** 
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#getLastSubmittedTimeInNanos()
     */
    @Override
    public long getLastSubmittedTimeInNanos() {
        return mLastSubmittedTimeInNanoseconds;
    }
    
    /** 
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#getSampleTimeUs()
     */
    @Override
    public long getSampleTimeUs() {
        synchronized (mMutex) {
            // Throws NoSuchElementException on an empty queue; check hasNext() first.
            return mSampleQueue.element().getPresentationTimeUs();
        }
    }
    
    @Override
    public long getCapacityBytes() {
        // TODO: Implement a prudent buffered size limit
        return 0L;
    }
    
    @Override
    public long getBufferedBytes() {
        // TODO: Implement a prudent buffered size limit
        return 0L;
    }
    
    /** 
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#hasCapacityForMoreSamples()
     */
    @Override
    public boolean hasCapacityForMoreSamples() {
        synchronized (mMutex) {
            final long bufferedTimeMicros = getBufferedTimeUs();
            // The lock is reentrant, so the nested lock in getBufferedTimeUs() is fine. Using <=
            // means a buffer exactly at the throttle still accepts more.
            return bufferedTimeMicros <= mBufferedTimeThrottleMicros;
        }
    }
    
    /** 
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#hasNext()
     */
    @Override
    public boolean hasNext() {
        synchronized (mMutex) {
            return mSampleQueue != null && !mSampleQueue.isEmpty();
        }
    }
    
    /** 
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#hasReadEndOfStream()
     */
    @Override
    public boolean hasReadEndOfStream() {
        synchronized (mMutex) {
            return mHasReadEndOfStream;
        }
    }
    
    /** 
     * {@inheritDoc}
     * @see com.amazon.avod.media.playback.source.MediaSource#readSampleData(java.nio.ByteBuffer)
     */
    @Override
    public SampleMetadata readSampleData(final ByteBuffer byteBuffer) throws PlaybackException {
        synchronized (mMutex) {
            final SampleMetadata sample = mSampleQueue.element();
            // Starts writing at position 0, so the final position equals the bytes written for
            // this sample.
            byteBuffer.clear();
            
            final byte[] codecData = sample.getCodecData();
            if (codecData != null) {
                // Codec data goes in front of the sample bytes, matching the size computed in
                // submitSample() as codecDataSize plus sample size.
                byteBuffer.put(codecData);
            }
            final long sampleTime = sample.getPresentationTimeUs();
            final ByteBuffer sampleData = sample.getSampleData();
            if (sampleData != null) {
                // Rewinds so the whole sample is adapted even if the buffer was read before.
                sampleData.rewind();
                // Write the adapted sample data into the output buffer.
                mTrackAdapter.writeAdaptedSample(sampleData, byteBuffer, sampleData.limit(), mTrackAdaptionStatus);
                // The adapter reports failure through the status object rather than throwing, so
                // it is checked here.
                if (mTrackAdaptionStatus.mPlaybackError != null) {
                    throw new PlaybackException(
                            mTrackAdaptionStatus.mPlaybackError, String.format(
                                    "Failed to adapt sample @ %d, Error: %d %d %d %d %d, FragmentUrl: %s",
                                    sampleTime,
                                    mTrackAdaptionStatus.mFragmentBufferSize,
                                    mTrackAdaptionStatus.mSrcBufferRemaining,
                                    mTrackAdaptionStatus.mDstBufferRemaining,
                                    mTrackAdaptionStatus.mBytesWritten,
                                    mTrackAdaptionStatus.mNALSampleSize,
                                    sample.getFragmentUrl()));
                }
            }
            // An audio codec-header sample has null sample data, so only its codec bytes count
            // toward this position.
            final int totalBytesWritten = byteBuffer.position();
            final int expectedBytesWritten = sample.getSize();
            // The bytes written must equal the size recorded at submit time. A partial write is an
            // error, not a short sample.
            if (totalBytesWritten != expectedBytesWritten) {
                throw new PlaybackException(
                        PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE, String.format(
                                "Failed to adapt sample completely, FragmentUrl: %s", sample.getFragmentUrl()));
            }
            
            /* Clear the data that is passed by sample upon use, to clearly track the side effects */
            sample.clearSampledata();
            // The sample stays at the head of the queue; advance() removes it.
            return sample;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void submitSample(final SampleHolder sampleAdapter) throws PlaybackException {
        synchronized (mMutex) {
            // TimeUnit conversion truncates. For example, 1,500 ns becomes 1 µs.
            final long sampleTimeInMicros = TimeUnit.NANOSECONDS.toMicros(sampleAdapter.mPresentationTime);
            
            int codecDataSize = 0;
            SampleMetadata codecSample = null;
            final SampleCodecData codecData = sampleAdapter.mCodecData;
            
            // Copy the sample data into a buffer of our own if the holder asks for backing.
            final ByteBuffer sampleBuffer;
            // With backing, the queued sample owns a copy, so the holder may reuse its buffer
            // afterwards. Without it, the queue shares the holder's buffer.
            if (sampleAdapter.mNeedsBacking) {
                final ByteBuffer sourceData = sampleAdapter.mData;
                sampleBuffer = ByteBuffer.allocate(sourceData.limit());
                // Rewinds so the copy starts at position 0. The copy is rewound afterwards so
                // readers start from its beginning.
                sourceData.rewind();
                sampleBuffer.put(sourceData);
                sampleBuffer.rewind();
            } else {
                sampleBuffer = sampleAdapter.mData;
            }
            
            // Only consider setting it as new codec data if it's not null and it differs from the last set.
            final boolean hasDifferentNonNullCodecData = codecData != null && !codecData.equals(mLastSubmittedCodecData);
            if (hasDifferentNonNullCodecData) {
                final byte[] codecDataBuffer = codecData.mData;
                
                switch (sampleAdapter.mType) {
                    case VIDEO_SAMPLE:
                        // Video codec data is prefixed to this sample, so its length is added to
                        // the sample size below.
                        codecDataSize = codecDataBuffer.length;
                        break;
                    case AUDIO_SAMPLE:
                        // Audio codec data is never prefixed to the sample; it may go out as its own sample.
                        if (mSkipSendingAudioTrackHeaderAsStandaloneSample) {
                            DLog.logf("skip sending standalone sample with audio track header");
                        } else {
                            codecSample = SampleMetadata.newSampleMetaData(
                                    codecDataBuffer.length, sampleTimeInMicros, 2, sampleAdapter.mType, sampleAdapter.getBitrate(),
                                    codecDataBuffer, null, sampleAdapter.mFragmentUrl);
                            
                            // Queued before the media sample, so the audio header is read first
                            // and carries the same timestamp.
                            mSampleQueue.add(codecSample);
                        }
                        break;
                    default:
                        break;
                }
            }
            
            final SampleMetadata sampleMetadata;
            final SampleEncryptionInfo encryptionInfo = sampleAdapter.mEncryptionInfo;
            // Encryption info with no encrypted regions takes the unencrypted path.
            if (encryptionInfo != null && encryptionInfo.mEncryptedRegions.length > 0) {
                final int keyFrameflag = 0;
                sampleMetadata =
                        SampleMetadata.newSampleMetaDataWithEncryptionInfo(
                                codecDataSize + sampleAdapter.getSize(), sampleTimeInMicros, keyFrameflag, sampleAdapter.mType, codecDataSize,
                                encryptionInfo,
                                sampleAdapter.getBitrate(),
                                codecDataSize == 0 ? null : codecData.mData,
                                sampleBuffer,
                                sampleAdapter.mFragmentUrl);
            } else {
                final int keyFrameflag = 0;
                sampleMetadata =
                        SampleMetadata.newSampleMetaData(
                                codecDataSize + sampleAdapter.getSize(), sampleTimeInMicros, keyFrameflag, sampleAdapter.mType,
                                sampleAdapter.getBitrate(),
                                codecDataSize == 0 ? null : codecData.mData,
                                sampleBuffer,
                                sampleAdapter.mFragmentUrl);
            }
            
            // Updated only after the sample is queued, so the last submitted time always refers to
            // a queued sample.
            mSampleQueue.add(sampleMetadata);
            mLastSubmittedTimeInNanoseconds = sampleAdapter.mPresentationTime;
            // Stores the holder's value even when it is null, so a sample without codec data makes
            // the next codec data count as new.
            mLastSubmittedCodecData = sampleAdapter.mCodecData;
            mHasReadEndOfStream = sampleAdapter.mIsLastInStream;
        }
    }
}

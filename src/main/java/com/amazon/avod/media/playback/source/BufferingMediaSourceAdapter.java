package com.amazon.avod.media.playback.source;

import android.media.MediaCodec;

import com.amazon.avod.media.playback.util.CircularByteBuffer;
import com.amazon.avod.media.playback.util.TrackAdapter;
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
 * {@link MediaSource} that keeps submitted samples, adapted by a {@link TrackAdapter}, in a
 * circular byte buffer.
 * <p>
 * Design Notes:
 * <p>
 * The capacity on the circular buffer must exactly match the capacity tracking the
 * {@link MediaSource} in regards to the question of whether there is space for
 * more samples. We accomplish that by having a fixed maximum number of bytes per sample capacity.
 * That is we will not request more samples if there does not exist remaining space = maximum
 * number of bytes per sample. If we are reporting there is remaining capacity, we must be able to
 * copy at least one sample.
 */
public class BufferingMediaSourceAdapter implements MediaSource {
    public final TrackAdapter mTrackAdapter;
    public final boolean mSkipSendingAudioTrackHeaderAsStandaloneSample;
    public final int mMaxSampleSizeBytes;
    /**
     * Guards the buffer, sample queue, codec data and end-of-stream flag; every method that
     * touches them locks it.
     */
    public final Object mMutex = new Object();

    public CircularByteBuffer mBuffer;
    /**
     * Entries are in the same order as their bytes in mBuffer, and each entry's size is the number
     * of bytes read for it.
     */
    public Queue<SampleMetadata> mSampleQueue = new ArrayDeque<>();
    /**
     * -1 means nothing has been submitted since creation or the last flush. It is volatile because
     * getLastSubmittedTimeInNanos reads it without the lock.
     */
    public volatile long mLastSubmittedTimeInNanoseconds = -1L;
    public SampleCodecData mLastSubmittedCodecData = null;
    public boolean mHasReadEndOfStream = false;


    /**
     * Creates a buffering media source adapter with an internal circular byte buffer initialized
     * to a given size.
     *
     * @param bufferCapacityBytes The preferred bytes capacity of the buffer.
     * @param maxSampleSizeBytes The maximum bytes capacity per sample.
     * @param skipSendHeaderAsStandaloneSample whether the audio track header is skipped instead of
     *                                         being sent as a standalone sample.
     * @param trackAdapter The adapter that writes sample data into the buffer.
     */
    public BufferingMediaSourceAdapter(final int bufferCapacityBytes, final int maxSampleSizeBytes,
                                       final boolean skipSendHeaderAsStandaloneSample,
                                       final TrackAdapter trackAdapter) {
        mBuffer = new CircularByteBuffer(bufferCapacityBytes);
        mMaxSampleSizeBytes = maxSampleSizeBytes;

        Preconditions.checkNotNull(trackAdapter, "trackAdapter");
        mTrackAdapter = trackAdapter;
        mSkipSendingAudioTrackHeaderAsStandaloneSample = skipSendHeaderAsStandaloneSample;
    }

    @Override
    public void advance() {
        synchronized (mMutex) {
            // Drops only the head metadata; its bytes were already consumed by readSampleData.
            // Throws NoSuchElementException when the queue is empty.
            mSampleQueue.remove();
        }
    }

    @Override
    public void dispose() {
        synchronized (mMutex) {
            // After dispose, any call that touches the buffer or queue throws
            // NullPointerException.
            mBuffer = null;
            mSampleQueue = null;
        }
    }

    @Override
    public void flush() {
        synchronized (mMutex) {
            mSampleQueue.clear();
            CircularByteBuffer buffer = mBuffer;
            // Resets positions in place, keeping the same backing array and capacity; the old
            // bytes become unreachable.
            buffer.mReadPosition = 0;
            buffer.mWritePosition = 0;
            buffer.mBytesInBuffer = 0;
            mHasReadEndOfStream = false;
            // Clearing the last codec data makes the next sample resend its codec header.
            mLastSubmittedTimeInNanoseconds = -1L;
            mLastSubmittedCodecData = null;
        }
    }

    @Override
    public long getBufferedBytes() {
        synchronized (mMutex) {
            return mBuffer.mBytesInBuffer;
        }
    }

    @Override
    public long getBufferedTimeUs() {
        synchronized (mMutex) {
            // hasNext re-enters mMutex, which Java monitors allow. An empty queue reports 0.
            if (!this.hasNext()) {
                return 0;
            }

            // Buffered time is the last submitted time minus the head sample time, in
            // microseconds. For example, a last time of 5,000,000,000 ns is 5,000,000 µs; with a
            // head at 3,000,000 µs this gives 2,000,000 µs.
            return TimeUnit.NANOSECONDS.toMicros(mLastSubmittedTimeInNanoseconds)
                    - mSampleQueue.peek().getPresentationTimeUs();
        }
    }

    @Override
    public long getCapacityBytes() {
        return mBuffer.mBuffer.length;
    }

    @Override
    public long getCapacityUs() {
        //Buffering media source does not have a capacity set in microseconds
        return 0;
    }

    @Override
    public long getSampleTimeUs() {
        synchronized (mMutex) {
            // Throws NoSuchElementException when no sample is queued.
            return mSampleQueue.element().getPresentationTimeUs();
        }
    }

    @Override
    public boolean hasCapacityForMoreSamples() {
        synchronized (mMutex) {
            // Capacity is reported only while a full maximum-size sample still fits, e.g. 150,000
            // bytes remaining with a 200,000-byte maximum gives false.
            return mBuffer.remaining() >= mMaxSampleSizeBytes;
        }
    }

    @Override
    public boolean hasNext() {
        synchronized (mMutex) {
            return !mSampleQueue.isEmpty();
        }
    }

    @Override
    public boolean hasReadEndOfStream() {
        synchronized (mMutex) {
            return mHasReadEndOfStream;
        }
    }

    @Override
    public SampleMetadata readSampleData(final ByteBuffer sampleData) {
        synchronized (mMutex) {
            SampleMetadata sample = mSampleQueue.element();

            // Clearing resets the destination's position and limit before exactly sample.getSize()
            // bytes are copied in.
            sampleData.clear();
            mBuffer.get(sampleData, sample.getSize());

            return sample;
        }
    }

    @Override
    public long getLastSubmittedTimeInNanos() {
        return mLastSubmittedTimeInNanoseconds;
    }

    @Override
    public void submitSample(final SampleHolder sampleHolder) throws PlaybackException {
        synchronized (mMutex) {
            long presentationTimeInMicro =
                    TimeUnit.NANOSECONDS.toMicros(sampleHolder.mPresentationTime);
            int trackHeaderLength = 0;
            final int writePositionBeforeSample = mBuffer.mWritePosition;
            final int bytesInBufferBeforeSample = mBuffer.mBytesInBuffer;

            // Check if we need to submit CSD
            if (sampleHolder.mCodecData != null && !sampleHolder.mCodecData
                    .equals(mLastSubmittedCodecData)) {
                byte[] csd = sampleHolder.mCodecData.mData;

                // Only AUDIO and VIDEO write a codec header; other sample types skip it.
                switch(sampleHolder.mType) {
                    case AUDIO_SAMPLE:
                        if (mSkipSendingAudioTrackHeaderAsStandaloneSample) {
                            // The audio track header is not written to the buffer at all
                            DLog.logf("skip sending standalone sample with audio track header");
                        } else {
                            // Submit the audio track header as a standalone sample in the circular
                            // buffer
                            SampleMetadata csdMetadata = SampleMetadata.newSampleMetaData(
                                    csd.length,
                                    presentationTimeInMicro,
                                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG,
                                    sampleHolder.mType,
                                    sampleHolder.getBitrate(),
                                    sampleHolder.mFragmentUrl);
                            // Add csd metadata as a sample into our sample queue and buffer
                            mSampleQueue.add(csdMetadata);
                            mBuffer.put(csd, 0, csd.length);
                        }
                        break;
                    case VIDEO_SAMPLE:
                        // The video track header is written ahead of the sample data and
                        // counted in the size of that sample
                        trackHeaderLength = csd.length;
                        // The video header precedes the sample bytes, so the queued size grows by
                        // its length, e.g. a 30-byte header and a 1,000-byte sample give a
                        // 1,030-byte entry.
                        mBuffer.put(csd, 0, csd.length);
                        break;
                }
            }

            final long samplesAdapted = mTrackAdapter.writeAdaptedSample(sampleHolder.mData, mBuffer,
                    sampleHolder.getSize());
            // A count of zero or less means adaptation failed. The throw comes before the
            // last-submitted fields are updated, so the next call resends the codec header.
            if (samplesAdapted <= 0) {
                if (trackHeaderLength > 0) {
                    // The video header has no queue entry of its own, so its bytes are dropped.
                    mBuffer.mWritePosition = writePositionBeforeSample;
                    mBuffer.mBytesInBuffer = bytesInBufferBeforeSample;
                }
                throw new PlaybackException(PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE,
                        String.format("Failed to adapt sample, bytes copied=%d, FragmentUrl: %s",
                                (int) samplesAdapted, sampleHolder.mFragmentUrl));
            }


            SampleEncryptionInfo sampleEncryptionInfo = sampleHolder.mEncryptionInfo;
            SampleMetadata sampleMetadata;
            // Encryption metadata is attached only when at least one encrypted region exists.
            if (sampleEncryptionInfo != null && sampleEncryptionInfo.mEncryptedRegions.length > 0) {
                sampleMetadata = SampleMetadata.newSampleMetaDataWithEncryptionInfo(
                        trackHeaderLength + sampleHolder.getSize(), presentationTimeInMicro,
                        0,
                        sampleHolder.mType, trackHeaderLength,
                        sampleEncryptionInfo, sampleHolder.getBitrate(),
                        sampleHolder.mFragmentUrl);
            } else {
                sampleMetadata = SampleMetadata.newSampleMetaData(
                        trackHeaderLength + sampleHolder.getSize(), presentationTimeInMicro,
                        0,
                        sampleHolder.mType, sampleHolder.getBitrate(),
                        sampleHolder.mFragmentUrl);

            }

            // Queued after any standalone audio header, matching the order its bytes were written
            // to the buffer.
            mSampleQueue.add(sampleMetadata);

            mLastSubmittedTimeInNanoseconds = sampleHolder.mPresentationTime;
            mLastSubmittedCodecData = sampleHolder.mCodecData;
            // End-of-stream follows the latest submitted sample and is overwritten on every
            // submit.
            mHasReadEndOfStream = sampleHolder.mIsLastInStream;
        }
    }

}

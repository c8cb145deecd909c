/*
 * Copies each sample of one elementary stream into a native cyclic transfer buffer and queues its
 * offset and sizes to the native renderer. initialize must run before any submit call, because
 * every submit uses the native wrapper and the buffer it allocates. Each submit asks the wrapper
 * for a writable region of the needed size and writes bytes at that offset. submitSample then
 * checks bounds and queues the offset, sizes, flags, microsecond timestamp and frame index.
 * mFrameIndex counts codec-data and sample submissions and restarts at zero on flush. An encrypted
 * sample's layout in its region is sample bytes, zero padding to a 4-byte boundary, then
 * encryption metadata.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.playback.util.CodecConfig;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdaptionStatus;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.BufferFlags;
import com.amazon.avod.playback.renderer.StreamHandlerBase;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A handler class for directing the content from a given elementary stream to the native renderer
 * through a cyclic transfer buffer.
 */
public class NativeStreamHandler extends StreamHandlerBase {

    /**
     * Cyclic buffer into which data is enqueued.
     */
    private ByteBuffer mTransferBuffer;

    /**
     * Current frame index.
     */
    private long mFrameIndex = 0;

    /**
     * DRM metadata
     */
    private final GrowableBuffer mEncryptionMetaData = new DoublingGrowableBuffer(1024);

    /**
     * Sample Adapter to ensure we output compatible samples
     */
    private TrackAdapter mTrackAdapter;
    /**
     * One status object is reused for every sample; submitSampleContent reads its mPlaybackError
     * after each writeAdaptedSample call to detect a failed adaptation.
     */
    private final TrackAdaptionStatus mTrackAdaptionStatus = new TrackAdaptionStatus();

    /**
     * Constructor
     *
     * @param playbackConfig Playback config
     */
    public NativeStreamHandler(final PlaybackConfig playbackConfig) {
        super(playbackConfig);
    }

    @Override
    public void initialize(final SampleType sampleType,
                           final TrackAdapter trackAdapter,
                           CodecConfig codecConfig,
                           NativeRendererJniBase nativeWrapper) throws PlaybackException {
        // A null adapter fails here, before any field or native buffer is touched.
        Preconditions.checkNotNull(trackAdapter, "trackAdapter");
        mTrackAdapter = trackAdapter;

        super.initialize(sampleType, codecConfig);
        // Must be assigned before the allocation below and before any getWritableRegion call.
        mNativeWrapper = nativeWrapper;

        int bufferRegionSize = getBufferSize();
        DLog.logf("Allocating %s-byte buffer for stream %s (fourCC %s)", bufferRegionSize, sampleType, codecConfig.mFourCC);

        //Allocate native buffer
        if (!isVideo()) {
            // getWritableRegion makes the same isVideo choice, so later region offsets index into
            // this buffer.
            mTransferBuffer = mNativeWrapper.allocateCyclicAudioBuffer(bufferRegionSize);
        } else {
            mTransferBuffer = mNativeWrapper.allocateCyclicVideoBuffer(bufferRegionSize);
        }

        // Starts every initialized stream with frame index 0.
        flush();
    }

    @Override
    public synchronized void flush() {
        super.flush();
        mFrameIndex = 0;
    }

    @Override
    public void submitEos(final long timeNs) throws PlaybackException {
        // The end-of-stream packet reserves 4 bytes but writes nothing into them, and mFrameIndex
        // is not advanced.
        int writeOffset = getWritableRegion(4);

        //Enqueue a dummy packet
        submitSample(isVideo(), writeOffset, 4, 4, BufferFlags.END_OF_STREAM,
                TimeUnit.NANOSECONDS.toMicros(timeNs), mFrameIndex, 0);

        //Signal end of stream
        mNativeWrapper.setEndOfStream();
    }

    @Override
    public void submitCodecData(final SampleCodecData sampleCodecData, final long timeNs) throws PlaybackException {
        int dataSize = sampleCodecData.mData.length;
        // The aligned size is what is reserved and queued as the total size, while dataSize stays
        // the real payload length.
        int alignedDataSize = alignToWidth(dataSize, 4);

        int writeOffset = getWritableRegion(alignedDataSize);

        //Enforce alignment
        if ((writeOffset % 4) != 0) {
            // Queued offsets must be multiples of 4; this throws before any byte is written or
            // queued.
            throw new IllegalStateException("Target offset not 4-byte-aligned");
        }

        mTransferBuffer.position(writeOffset);
        // Only dataSize bytes are written; any alignment bytes after them are left as they are.
        mTransferBuffer.put(sampleCodecData.mData, 0, dataSize);

        //Enqueue the sample
        submitSample(isVideo(), writeOffset, alignedDataSize, dataSize, BufferFlags.CODEC_CONFIG,
                TimeUnit.NANOSECONDS.toMicros(timeNs), mFrameIndex, 0);

        // Codec data consumes a frame index just as a media sample does.
        ++mFrameIndex;
    }

    @Override
    public void submitSampleContent(final SampleHolder sampleHolder) throws PlaybackException {
        final int buffSize = sampleHolder.getSize();
        int alignedSize = alignToWidth(buffSize, 4);

        //Account for metadata
        int metaDataSize = 0;

        ByteBuffer encryptionMetaData = null;
        if (null != sampleHolder.mEncryptionInfo) {
            final SampleEncryptionInfo sampleEncryptionInfo = sampleHolder.mEncryptionInfo;
            encryptionMetaData = getEncryptionMetadata(mEncryptionMetaData, sampleEncryptionInfo, 0);
            metaDataSize = getEncryptionMetadataLength(sampleEncryptionInfo);
            // The region is enlarged so the metadata fits after the sample and its padding.
            alignedSize += metaDataSize;
        }

        //Find the target offset
        int writeOffset = getWritableRegion(alignedSize);

        //Enforce alignment
        if ((writeOffset % 4) != 0) {
            throw new IllegalStateException("Target offset not 4-byte-aligned");
        }

        //Move to the target offset
        mTransferBuffer.position(writeOffset);

        final long pts = sampleHolder.mPresentationTime;
        //Copy the content to the target buffer
        mTrackAdapter.writeAdaptedSample(sampleHolder.mData, mTransferBuffer, buffSize, mTrackAdaptionStatus);
        // On a failed adaptation nothing is queued and mFrameIndex is unchanged; pts is used only
        // in this message.
        if (null != mTrackAdaptionStatus.mPlaybackError) {
            throw new PlaybackException(mTrackAdaptionStatus.mPlaybackError, String.format(Locale.US,
                    "Failed to adapt sample @ %d, Error: %d %d %d %d %d",
                    pts,
                    mTrackAdaptionStatus.mFragmentBufferSize,
                    mTrackAdaptionStatus.mSrcBufferRemaining,
                    mTrackAdaptionStatus.mDstBufferRemaining,
                    mTrackAdaptionStatus.mBytesWritten,
                    mTrackAdaptionStatus.mNALSampleSize));
        }

        //Append encrypted metadata, if any
        if (null != encryptionMetaData) {
            // pad with zeros to the aligned size before the meta data
            for (int i = buffSize; (i % 4) != 0; ++i) {
                // The loop counts from buffSize up to the next multiple of 4: for buffSize 10 it
                // runs for i = 10 and 11, writing two zero bytes.
                mTransferBuffer.put((byte) 0);
            }

            // put copies from the buffer's position up to this limit, so no more than metaDataSize
            // bytes are appended.
            encryptionMetaData.limit(metaDataSize);
            mTransferBuffer.put(encryptionMetaData);
        }

        //Enqueue the sample
        final int flags = BufferFlags.getFlags(null != encryptionMetaData);
        // The total size includes padding and metadata, while the data size is only the sample
        // length.
        submitSample(isVideo(), writeOffset, alignedSize, buffSize, flags, TimeUnit.NANOSECONDS.toMicros(sampleHolder.mPresentationTime),
                mFrameIndex, sampleHolder.getBitrate());

        ++mFrameIndex;
    }

    //Returns the writable buffer region
    private int getWritableRegion(final int numBytes) throws PlaybackException {
        // Video streams use the video region, all others the audio region.
        return isVideo() ? mNativeWrapper.getWritableVideoRegion(numBytes) : mNativeWrapper.getWritableAudioRegion(numBytes);
    }

    private void submitSample(final boolean isVideoSample, final int writeOffset, final int totalSize, final int dataSize, final int flags,
                              final long timeUs, final long frameIndex, final int bitRate) throws PlaybackException {
        // Rejects regions that run past the buffer end, e.g. offset 996 with total 8 in a
        // 1000-byte buffer gives 1004 and throws.
        if (writeOffset + totalSize > getBufferSize()) {
            throw new IllegalStateException("Target offset " + writeOffset + " + size " + totalSize + " > buffer size " + getBufferSize());
        }

        if (writeOffset < 0) {
            throw new IllegalStateException("Target offset < 0");
        }

        // The reserved region must cover at least the payload it carries.
        if (totalSize < dataSize) {
            throw new IllegalStateException("Buffer size " + totalSize + " < frame size " + dataSize);
        }

        //Enqueue the sample
        mNativeWrapper.queueSample(isVideoSample, writeOffset, totalSize, dataSize, flags, timeUs, frameIndex, bitRate);
    }
}

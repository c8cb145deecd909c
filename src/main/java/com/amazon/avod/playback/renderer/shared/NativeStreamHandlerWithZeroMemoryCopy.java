package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.playback.util.CodecConfig;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.BufferFlags;
import com.amazon.avod.playback.renderer.StreamHandlerBase;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * This class does the communication with C++ side for video rendering.
 */
public class NativeStreamHandlerWithZeroMemoryCopy extends StreamHandlerBase {
    /**
     * Constructor
     *
     * @param playbackConfig Playback config
     */
    public NativeStreamHandlerWithZeroMemoryCopy(final PlaybackConfig playbackConfig) {
        // Stream type and codec settings are not known until initialize.
        super(playbackConfig);
    }

    @Override
    public void initialize(final SampleType sampleType,
                           final TrackAdapter trackAdapter,
                           CodecConfig codecConfig,
                           NativeRendererJniBase nativeWrapper) throws PlaybackException {
        // The wrapper must be set before flush or any submit call, since every one of them queues
        // through it.
        Preconditions.checkNotNull(nativeWrapper, "nativeWrapper");
        mNativeWrapper = nativeWrapper;

        // Checked before base initialization so a missing codec config fails here with a named
        // message.
        Preconditions.checkNotNull(codecConfig, "codecConfig");
        super.initialize(sampleType, codecConfig);

        // Resets the frame index so the first queued sample is frame 0.
        flush();
    }

    @Override
    public synchronized void flush() {
        super.flush();
        // Frame indexes restart at 0 after every flush.
        mFrameIndex = 0;
    }

    /**
     * No transfer buffer exists, so end of stream queues null metadata. The 4/4 sizes match
     * NativeStreamHandler.
     */
    @Override
    public void submitEos(final long timeNs) throws PlaybackException {
        //Enqueue a dummy packet
        submitSampleMetaData(null, isVideo(), 4, 4, BufferFlags.END_OF_STREAM,
                TimeUnit.NANOSECONDS.toMicros(timeNs), mFrameIndex, 0);

        //Signal end of stream
        mNativeWrapper.setEndOfStream();
    }

    /*
     We submit the raw byte array that the player provides to us, without copying it to a new byte buffer.
     The native rendering engine reads it from the sample metadata.
     dataSize and alignedSize are calculated the same way as in NativeStreamHandler.
    */
    @Override
    public void submitCodecData(final SampleCodecData sampleCodecData, final long timeNs) throws PlaybackException {
        final int dataSize = sampleCodecData.mData.length;
        // Example: 13 bytes of codec data give 16.
        final int alignedSize = alignToWidth(dataSize, 4);

        //Enqueue the sample
        SampleMetadata sampleMetadata = SampleMetadata
                .newSampleMetaData(
                        0, //size
                        TimeUnit.NANOSECONDS.toMicros(timeNs), //presentationTimeUs,
                        BufferFlags.CODEC_CONFIG, //flags
                        isVideo() ? SampleType.VIDEO_SAMPLE : SampleType.AUDIO_SAMPLE, //sampleType
                        0, //bitrate
                        sampleCodecData.mData, //codecData
                        null, //sampleData
                        null);

        // The metadata records size 0 and carries the codec bytes by reference. The queue call
        // gets the real and aligned sizes.
        submitSampleMetaData(sampleMetadata, isVideo(), alignedSize, dataSize, BufferFlags.CODEC_CONFIG,
                TimeUnit.NANOSECONDS.toMicros(timeNs), mFrameIndex, 0);

        // Increments only after the sample is queued, so a failure leaves the index unchanged.
        ++mFrameIndex;
    }

    /*
    Similar to submitCodecData (above) we are here transferring the sample buffer that the player provides to us
    without copying it into a transfer buffer; the native rendering engine reads it from the sample metadata.
    For encrypted samples the encryption metadata length is added to the aligned size.
    */
    @Override
    public void submitSampleContent(final SampleHolder sampleHolder) throws PlaybackException {
        final int dataSize = sampleHolder.getSize();
        // When mNeedsBacking is false, this is the player's own buffer, and the native side reads
        // it without a copy.
        final ByteBuffer sampleData = getSampleByteBuffer(sampleHolder);
        int alignedSize = alignToWidth(dataSize, 4);
        SampleEncryptionInfo sampleEncryptionInfo = sampleHolder.mEncryptionInfo;
        //Enqueue the sample
        final SampleMetadata sampleMetadata;
        final int flags;

        if (null != sampleEncryptionInfo) {
            // The returned buffer is kept by the queued SampleMetadata, so it must stay valid
            // until the native side reads it.
            ByteBuffer encryptionMetaData = getEncryptionMetadata(null, sampleEncryptionInfo, 0);
            final int metaDataSize = getEncryptionMetadataLength(sampleEncryptionInfo);
            // Example: a 13-byte sample with 40 bytes of metadata gives 16 + 40 = 56.
            alignedSize += metaDataSize;

            sampleMetadata = SampleMetadata
                    .newSampleMetaDataWithRawEncryptionInfo
                            (dataSize, //size
                                    TimeUnit.NANOSECONDS.toMicros(sampleHolder.mPresentationTime), //presentationTimeUs,
                                    BufferFlags.getFlags(null != encryptionMetaData), //flags
                                    sampleHolder.mType, //sampleType
                                    0, //codecDataLength
                                    encryptionMetaData, //encryptionMetaData
                                    metaDataSize, //encryptionMetaDataLength
                                    sampleHolder.getBitrate(), //bitrate
                                    null, //codecData
                                    sampleData, //sampleData
                                    null);
            // Computed the same way as the flags stored in the metadata above, so both carry the
            // encrypted state.
            flags = BufferFlags.getFlags(null != encryptionMetaData);
        } else { // non encrypted media
            sampleMetadata = SampleMetadata
                    .newSampleMetaData(
                            dataSize, //size
                            TimeUnit.NANOSECONDS.toMicros(sampleHolder.mPresentationTime), //presentationTimeUs,
                            0, //flags
                            sampleHolder.mType, //sampleType
                            sampleHolder.getBitrate(), //bitrate
                            null, //codecData
                            sampleData, //sampleData
                            null);
            // Queued flags mark the sample as unencrypted, while the metadata object itself stores
            // flags 0.
            flags = BufferFlags.getFlags(false);
        }
        submitSampleMetaData(sampleMetadata, isVideo(), alignedSize, dataSize,
                flags, TimeUnit.NANOSECONDS.toMicros(sampleHolder.mPresentationTime),
                mFrameIndex, sampleHolder.getBitrate());

        ++mFrameIndex;
    }

    private void submitSampleMetaData(final SampleMetadata sampleMetadata,
                                      final boolean isVideoSample,
                                      final int totalSize,
                                      final int dataSize,
                                      final int flags,
                                      final long timeUs,
                                      final long frameIndex,
                                      final int bitRate) throws PlaybackException {
        // Unlike NativeStreamHandler, no offset or capacity check applies, since nothing is
        // reserved in a cyclic buffer.
        if (totalSize < dataSize) {
            throw new IllegalStateException("Buffer size " + totalSize + " < frame size " + dataSize);
        }
        mNativeWrapper.queueToSampleMetaDataList(
                sampleMetadata,
                isVideoSample,
                totalSize,
                dataSize,
                flags,
                timeUs,
                frameIndex,
                bitRate);
    }

    /**
     * Returns a heap copy when the holder needs backing, otherwise the holder's buffer itself.
     */
    private ByteBuffer getSampleByteBuffer(SampleHolder sampleHolder) {
        ByteBuffer srcBuffer = sampleHolder.mData;
        ByteBuffer dstBuffer = null;

        if (sampleHolder.mNeedsBacking) {
            // Sized to the source capacity. Bytes past the source limit remain zero.
            dstBuffer = ByteBuffer.allocate(srcBuffer.capacity());
            // Copies from offset 0 regardless of the current position. This leaves the source
            // position at its limit.
            srcBuffer.rewind();
            dstBuffer.put(srcBuffer);
            // The copy is rewound so its reader starts at offset 0.
            dstBuffer.rewind();
        } else {
            dstBuffer = srcBuffer;
        }

        return dstBuffer;
    }
}

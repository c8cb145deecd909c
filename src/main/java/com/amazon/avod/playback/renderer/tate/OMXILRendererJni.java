package com.amazon.avod.playback.renderer.tate;

import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdaptionStatus;
import com.amazon.avod.media.playback.util.VideoTrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.shared.NativeRendererJniBase;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.Nonnull;

/**
 * Java bindings to a native OMXIL video/audio surface rendering component.
 */
public class OMXILRendererJni extends NativeRendererJniBase {
    /**
     * The mutex and both queues are static, so every instance shares them. The queues are
     * thread-safe deques, so adds happen without the mutex, while draining and clearing hold it.
     */
    private static final Object mMutex = new Object();
    private static final LinkedBlockingDeque<SampleMetadata> mAudioSampleMetaDataQueue = new LinkedBlockingDeque<SampleMetadata>();
    private static final LinkedBlockingDeque<SampleMetadata> mVideoSampleMetaDataQueue = new LinkedBlockingDeque<SampleMetadata>();
    private static final int FLAGS_NONE = 0;
    /**
     * Bit value 1 in the flags passed to queueSample and queueToSampleMetaDataList; samples
     * carrying it are dropped there.
     */
    private static final int END_OF_STREAM_FLAG = 1;
    /**
     * Writes are padded to multiples of this many bytes so offsets inside the decoder buffer stay
     * aligned.
     */
    private static final int BUFFER_ALIGNMENT = 4;

    private int mAudioBufferRef;
    private int mVideoBufferRef;
    private int mStatisticsBufferRef;
    private int mNativeContext;
    private int mBehaviorFlags;

    private VideoTrackAdapter mVideoTrackAdapter;

    private AudioTrackAdapter mAudioTrackAdapater;

    private final TrackAdaptionStatus mTrackAdaptionStatus = new TrackAdaptionStatus();

    /**
     * This function is called when the native layer requests audio or video data the decoder is ready to consume
     */
    private int copyToDecoderBuffer(@Nonnull final ByteBuffer decoderBufferIn, final boolean isVideo) {
        // Fills the decoder buffer with codec data, padding, the adapted sample, padding and the
        // encryption metadata, in that order. Returns the number of bytes written, or 0 when
        // nothing was written.
        synchronized (mMutex) {

            SampleMetadata sampleMetadata;

            if (isVideo) {
                // poll does not block; an empty queue yields null.
                sampleMetadata = mVideoSampleMetaDataQueue.poll();
            } else {
                sampleMetadata = mAudioSampleMetaDataQueue.poll();
            }

            if (sampleMetadata == null) {
                DLog.logf("%s sampleMetadata queue is empty", isVideo?"video":"audio");
                return 0;
            }

            // Writing always starts at offset 0 of the decoder buffer.
            decoderBufferIn.clear();

            final byte[] codecData = sampleMetadata.getCodecData();

            if (codecData != null) {
                decoderBufferIn.put(codecData);
                // The decoder buffer ref index is typically tracked as integer offsets.
                // To keep track of the next valid offset we pad the buffer to make it align
                // to 4-byte boundary.
                padBufferForAlignment(decoderBufferIn, codecData.length, BUFFER_ALIGNMENT);
            }

            final TrackAdapter trackAdapater = (isVideo)?mVideoTrackAdapter:mAudioTrackAdapater;

            final ByteBuffer sampleBuffer = sampleMetadata.getSampleData();
            if (sampleBuffer != null) {
                sampleBuffer.rewind();

                trackAdapater.writeAdaptedSample(sampleBuffer, decoderBufferIn, sampleMetadata.getSize(), mTrackAdaptionStatus);

                // The already polled entry is not put back, so this sample is not delivered on a
                // later request.
                if (mTrackAdaptionStatus.mPlaybackError != null) {
                    // No need to continue handling if an error occurs.
                    return 0;
                }
            }

            final ByteBuffer rawEncryptionMetaData = sampleMetadata.getRawEncryptionMetaData();

            if (rawEncryptionMetaData != null) {
                // Padding is based on the sample size, for example 1001 bytes get 3 zero bytes
                // before the metadata.
                padBufferForAlignment(decoderBufferIn, sampleMetadata.getSize(), BUFFER_ALIGNMENT);
                // Uses the backing array, so the metadata buffer must be array-accessible or
                // ByteBuffer.array throws. Only the stated length is copied.
                decoderBufferIn.put(rawEncryptionMetaData.array(), 0, sampleMetadata.getRawEncryptionMetaDataLength());
            }
            sampleMetadata.clearSampledata();

            // The position equals the total bytes written. The clear below resets position and
            // limit but leaves the bytes in place.
            final int bufferPosition = decoderBufferIn.position();
            // Reset the buffer before handing back the written size
            decoderBufferIn.clear();

            return bufferPosition;
        }
    }

    /**
     * Appends zeros at the current position until lastWriteSize reaches a multiple of
     * alignmentSize. For example, 10 bytes with alignment 4 get 2 zeros, and 12 bytes get none.
     */
    private void padBufferForAlignment(@Nonnull final ByteBuffer buffer, final int lastWriteSize, final int alignmentSize) {
        int currentSize = lastWriteSize;

        // Pad with zeros until the written size is a multiple of the alignment size.
        while (currentSize % alignmentSize != 0) {
            buffer.put((byte) 0);
            currentSize++;
        }
    }

    /**
     * Creates an instance of the native codec.
     *
     * @param csd
     *            Codec specific data used on sample processing. In some cases, this is required to identify the stream.
     * @param csdLength
     *            Length of the codec specific data.
     */
    @Override
    public native int createRenderer(final long csd, final long csdLength, final int width, final int height, final boolean isEncrypted)
            throws OMXILPlaybackException;

    /**
     * Configures the native codec.
     *
     * @param isEncrypted
     *            Whether or not content is encrypted before being sent to native layer.
     */
    public native int configureRenderer(final int videoFourCC,
                                        final int audioFourCC,
                                        final int sampleRate,
                                        final int channels,
                                        final int bitRate,
                                        final boolean isEncrypted,
                                        final int behaviorFlags) throws OMXILPlaybackException;

    @Override
    public native String getNativeLibraryVersion();

    /**
     * Allocates a region of shared memory to hold audio samples.
     *
     * @return Memory buffer to hold audio samples.
     */
    @Override
    public native ByteBuffer allocateCyclicAudioBuffer(final int size);

    /**
     * Gets a reference of the audio buffer memory.
     *
     * @return Reference of the audio output buffer.
     */
    @Override
    public native int getWritableAudioRegion(final int sampleSize) throws OMXILPlaybackException;

    /**
     * Allocates a region of shared memory to hold video samples.
     *
     * @return Memory buffer to hold video samples.
     */
    @Override
    public native ByteBuffer allocateCyclicVideoBuffer(final int size);

    /**
     * Gets a reference of the video buffer memory.
     *
     * @return Reference of the video output buffer.
     */
    @Override
    public native int getWritableVideoRegion(final int sampleSize) throws OMXILPlaybackException;

    /**
     * Queue a region of the sample buffer for decoding.
     *
     * @param indexValue
     *          offset in buffer
     * @param offset
     *          The buffer location to start reading data.
     * @param size
     *          The size of the data to read.
     * @param flags
     *          Flags describing the data in the buffer.
     * @param presentationTimeUs
     *          presentation time of the frame
     * @param decodeTimeUs
     *          decoding time of the frame
     * @param receiptId
     *          receipt id to be used for identification of the frame
     */
    public native void submitSample(final boolean isVideoSample,
                                    final int indexValue,
                                    final int offset,
                                    final int size,
                                    final int flags,
                                    final long presentationTimeUs,
                                    final long decodeTimeUs,
                                    final int receiptId) throws OMXILPlaybackException;

    /**
     * Queue a region of the sample buffer for decoding.
     *
     * @param indexValue
     *          offset in buffer
     * @param offset
     *          The buffer location to start reading data.
     * @param flags
     *          Flags describing the data in the buffer.
     * @param presentationTimeUs
     *          presentation time of the frame
     * @param decodeTimeUs
     *          decoding time of the frame
     * @param receiptId
     *          receipt id to be used for identification of the frame
     */
    public native void submitToSampleMetaDataList(final boolean isVideoSample,
                                                  final int indexValue,
                                                  final int offset,
                                                  final int flags,
                                                  final long presentationTimeUs,
                                                  final long decodeTimeUs,
                                                  final int receiptId) throws OMXILPlaybackException;

    /**
     * return playback status from native renderer.
     */
    @Override
    public native ByteBuffer getStatisticsBuffer();

    /**
     * Signals the end of stream to the native renderer.
     */
    @Override
    public native void setEndOfStream();

    /**
     * Resumes the native renderer.
     */
    @Override
    public native void resumeRenderer() throws OMXILPlaybackException;

    /**
     * pause the renderer temp till resume is called
     */
    @Override
    public native void pauseRenderer() throws OMXILPlaybackException;

    /**
     * Sets the video region to render to.
     *
     * @param topLeftX      x
     * @param topLeftY      y
     * @param width         width
     * @param height        height
     */
    @Override
    public native void setVideoRegion(final int topLeftX,
                                      final int topLeftY,
                                      final int width,
                                      final int height) throws OMXILPlaybackException;

    /**
     * getNativeCodeCompileTime
     */
    @Override
    public native String getNativeCodeCompileTime();

    @Override
    public String getExpectedLibraryVersion() {
        // Returned to the base class as the expected native library version.
        return "20";
    }

    /**
     * @param drmHeader the drmHeader to set
     * @throws OMXILPlaybackException
     */
    @Override
    public native void setDrmHeader(final byte[] drmHeader) throws OMXILPlaybackException;

    /**
     * waitForSetDrmHeader
     */
    @Override
    public native void waitForSetDrmHeader() throws OMXILPlaybackException;

    @Override
    public void queueSample(final boolean isVideoSample,
             final int indexValue,
             final int offset,
             final int size,
             final int flags,
             final long presentationTimeUs,
             final long decodeTimeUs,
             final int receiptId) throws PlaybackException {
        // End-of-stream samples are never submitted here; setEndOfStream is the separate signal to
        // the native side.
        if ((flags & END_OF_STREAM_FLAG) == END_OF_STREAM_FLAG) {
            return;
        }
        submitSample(isVideoSample, indexValue, offset, size, flags, presentationTimeUs, decodeTimeUs, receiptId);
    }

    @Override
    public void queueToSampleMetaDataList(final SampleMetadata sampleMetadata,
            final boolean isVideoSample,
             final int indexValue,
             final int offset,
             final int flags,
             final long presentationTimeUs,
             final long decodeTimeUs,
             final int receiptId) throws PlaybackException {
        if ((flags & END_OF_STREAM_FLAG) == END_OF_STREAM_FLAG) {
            return;
        }

        // A null metadata means nothing is queued and nothing is submitted. The queue add comes
        // first so the entry exists when the native side asks for its data.
        if (sampleMetadata != null) {
            if (isVideoSample) {
                mVideoSampleMetaDataQueue.add(sampleMetadata);
            } else {
                mAudioSampleMetaDataQueue.add(sampleMetadata);
            }
            submitToSampleMetaDataList(isVideoSample, indexValue, offset, flags, presentationTimeUs, decodeTimeUs, receiptId);
        }
    }

    /**
     * Flush the native OMX Renderer.
     */
    public native void flushOMXRenderer() throws OMXILPlaybackException;

    /**
     * Terminate the native OMX Renderer.
     */
    public native void terminateOMXRenderer();

    private static native void initNativeLibrary();
    /**
     * Flush the native OMX Renderer.
     */
    @Override
    public void flushRenderer() throws OMXILPlaybackException {
          // The metadata queues are cleared before the native flush, and only in metadata list
          // mode (bit 4). Otherwise they are left untouched.
          if (isUseSampleMetadaListEnabled(mBehaviorFlags)) {
              flushSampleMetaDataQueue();
          }
          flushOMXRenderer();
    }

    /**
     * Terminate the native OMX Renderer.
     */
    @Override
    public void terminateRenderer() {
        if (isUseSampleMetadaListEnabled(mBehaviorFlags)) {
            flushSampleMetaDataQueue();
        }
        terminateOMXRenderer();
    }




    /**
     * Flush the sample metadata queue.
     */
    public void flushSampleMetaDataQueue() {
        // Clears both queues, which all instances share.
        synchronized (mMutex) {
            mVideoSampleMetaDataQueue.clear();
            mAudioSampleMetaDataQueue.clear();
        }
    }
    /**
     * Initialize the Native Library.
     */

    public void initialize(final int behaviorFlags,
            @Nonnull final VideoTrackAdapter videoTrackAdapter,
            @Nonnull final AudioTrackAdapter audioTrackAdapter) throws PlaybackException {
        try {
            // Flags are stored only if loading succeeds; a link failure becomes
            // RENDERER_INITIALIZE_FAILED.
            initNativeLibrary();
            mBehaviorFlags = behaviorFlags;
        } catch (final UnsatisfiedLinkError e) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                                        "The native playback library (libAIVSecureRenderer.so) is missing or out of date. "
                                                + "This is likely due to a build issue.", e);
        }
        // Adapters are stored only after the version check; a null adapter then fails with
        // NullPointerException.
        checkNativeLibraryVersion("AIVSecureRenderer");
        Preconditions.checkNotNull(videoTrackAdapter, "videoTrackAdapter");
        mVideoTrackAdapter = videoTrackAdapter;
        Preconditions.checkNotNull(audioTrackAdapter, "audioTrackAdapter");
        mAudioTrackAdapater = audioTrackAdapter;
    }

    /**
     * Checks whether the sample metadata list mode (flag 4) is set.
     *
     * @return true if the sample metadata list is in use.
     */
    private boolean isUseSampleMetadaListEnabled(final int behaviorFlags) {
        // Example: flags 5 give true, flags 3 give false.
        return (behaviorFlags & 4) == 4;
    }

    /**
     * Set the Native Behavior Flags.
     */
    public void setBehaviorFlags(final int behaviorFlags) {
        // Replaces the whole value instead of ORing, so the caller must pass every bit it wants
        // kept.
        mBehaviorFlags = behaviorFlags;
    }
}

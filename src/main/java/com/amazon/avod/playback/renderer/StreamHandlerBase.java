package com.amazon.avod.playback.renderer;

import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.playback.util.CodecConfig;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.shared.NativeCodecTypes;
import com.amazon.avod.playback.renderer.shared.NativeRendererJniBase;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.imdb.tv.mobile.app.R;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Handles submission of SampleHolder objects to a decoder.
 */
public abstract class StreamHandlerBase {
    /*
     * Buffers are aligned to the header size for constructing header.  Header info: decryptionId, initializationVector size,
     * decryptedSubSampleCount.
     */
    public static final int BUFFER_ALIGNMENT = 4;
    /**
     * Per-region block size: seven ints (28 bytes) plus the reserved long and int (12 bytes) leave
     * 8 bytes for the initialization vector, so 48 assumes an 8-byte IV.
     */
    public static final int DRMMETADATABLOCK_PER_ENCRYPTED_REGION_STRUCTURE_SIZE = 48;
    /**
     * Footer size: five 4-byte ints.
     */
    public static final int DRMMETADATABLOCK_FOOTER_SIZE = 20;
    public static final int INITIAL_ENCRYPTION_METADATA_SIZE = 1024;

    public static final int MINIMUM_FRAME_SIZE = 4;

    private SampleCodecData mLastCodecData;
    public NativeRendererJniBase mNativeWrapper;
    public long mFrameIndex = 0L;

    /**
     * Flag whether we are done decoding this stream or not.
     */
    public boolean mIsDone = false;

    private SampleType mType;
    private int mCodecType;

    private final int mAudioBufferSizeBytes;
    private final int mAvcVideoBufferSizeBytes;
    private final int mHevcVideoBufferSizeBytes;

    private volatile long mLastSubmittedDecodeTimeInNanoseconds = 0;

    public StreamHandlerBase(final PlaybackConfig playbackConfig) {
        Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        // Config sizes are in megabytes and are converted to bytes and narrowed to int once, here.
        mAudioBufferSizeBytes = (int) DataUnit.MEGABYTES.toBytes(playbackConfig.getNativeAudioBufferSizeMb());
        mAvcVideoBufferSizeBytes = (int) DataUnit.MEGABYTES.toBytes(playbackConfig.getNativeAvcVideoBufferSizeMb());
        mHevcVideoBufferSizeBytes = (int) DataUnit.MEGABYTES.toBytes(playbackConfig.getNativeHevcVideoBufferSizeMb());
    }

    /**
     * Rounds bufferSize up to the next multiple of width. For example, (10 + 3) / 4 * 4 = 12, and
     * 12 stays 12. Zero stays zero.
     */
    public static int alignToWidth(final int bufferSize, final int width) {
        Preconditions.checkArgument(bufferSize >= 0);
        Preconditions.checkArgument(width > 0);
        return (bufferSize + width - 1) / width * width;
    }

    /**
     * Flush the decoder
     */
    public synchronized void flush() {
        // Dropping the last codec data forces the next submitSample to resend codec data to the
        // decoder after a flush.
        mLastCodecData = null;
        mIsDone = false;
        // Zero is reported as the last submitted decode time until a sample arrives after the
        // flush.
        mLastSubmittedDecodeTimeInNanoseconds = 0;
    }

    public int getBufferSize() {
        // Before initialize sets mType, this falls through to the audio size.
        if (isVideo()) {
            return mCodecType == NativeCodecTypes.VIDEO_STREAM_HEVC ? mHevcVideoBufferSizeBytes : mAvcVideoBufferSizeBytes;
        } else {
            return mAudioBufferSizeBytes;
        }
    }

    /**
     * Returns a ByteBuffer containing the encryption metadata for the current sample.
     */
    public ByteBuffer getEncryptionMetadata(GrowableBuffer growableEncryptionMetadataBufferHolder,
                                            SampleEncryptionInfo encInfo,
                                            final int decryptedSubSampleCount) {
        // Null means no metadata. This matches getEncryptionMetadataLength returning 0 for the
        // same inputs.
        if (null == encInfo) {
            return null;
        }

        EncryptedBufferRegion[] encryptedRegions = encInfo.mEncryptedRegions;
        if (null == encryptedRegions || 0 == encryptedRegions.length) {
            return null;
        }

        byte[] initializationVector = encInfo.mInitializationVector;

        // The size depends only on the region count. For example, two regions give 20 + 2 * 48 =
        // 116 bytes.
        final int metadataSize = getEncryptionMetadataLength(encInfo);
        if (growableEncryptionMetadataBufferHolder  != null) {
            // Capacity must be ensured before the buffer is read from the holder, because growing
            // may replace it.
            growableEncryptionMetadataBufferHolder.ensureCapacity(metadataSize);
        }
        final ByteBuffer metadataBuffer;
        if (growableEncryptionMetadataBufferHolder == null) {
            // With no holder, a fresh buffer of exactly metadataSize is allocated for each call.
            metadataBuffer = ByteBuffer.allocate(metadataSize);
        } else {
            ((Buffer) growableEncryptionMetadataBufferHolder.mByteBuffer).clear();
            // A reused buffer is cleared first so writing starts at position 0 and not after the
            // previous sample's metadata.
            metadataBuffer = growableEncryptionMetadataBufferHolder.mByteBuffer;
        }

        // Every int and long in the layout is written little-endian.
        metadataBuffer.order(ByteOrder.LITTLE_ENDIAN);

        for (EncryptedBufferRegion encryptedRegion : encryptedRegions) {
            // write metadata for each subsample
            // WRITE ID: 45 (4 bytes)
            metadataBuffer.putInt(45);
            // WRITE COUNT: 1 (4 bytes)
            metadataBuffer.putInt(1);
            // WRITER ID: DecryptionId (4 bytes)
            metadataBuffer.putInt(decryptedSubSampleCount);
            // DRM WRITER ID: DRM METADATA WRITER (4 bytes)
            metadataBuffer.putInt(R.raw.node_modules_csstree_data_patch);
            // PAYLOAD MODE: DATA_INLINE (4 bytes)
            metadataBuffer.putInt(25);
            // SUBSAMPLE OFFSET (4 bytes)
            metadataBuffer.putInt(encryptedRegion.getOffset());
            // SUBSAMPLE SIZE (4 bytes)
            metadataBuffer.putInt(encryptedRegion.getLength());
            // INITIALIZATION VECTOR
            metadataBuffer.put(initializationVector);
            // RESERVED: (8 bytes)
            metadataBuffer.putLong(0L);
            // RESERVED: (4 bytes)
            metadataBuffer.putInt(0);
        }

        // write metadata count footer
        // WRITE ID SENTINEL: 0 (4 bytes)
        metadataBuffer.putInt(0);
        // WRITE COUNT: 1 (4 bytes)
        metadataBuffer.putInt(1);
        // WRITER ID: DecryptionId (4 bytes)
        metadataBuffer.putInt(decryptedSubSampleCount);
        // Reserved (4 bytes)
        metadataBuffer.putInt(0);
        // Reserved (4 bytes)
        metadataBuffer.putInt(0);

        // Rewinds the position to 0 so the consumer reads from the start. The limit becomes
        // capacity, which for a reused holder buffer can exceed metadataSize.
        metadataBuffer.clear();

        return metadataBuffer;
    }

    public int getEncryptionMetadataLength(final SampleEncryptionInfo encryptionInfo) {
        if (null == encryptionInfo) {
            return 0;
        } else {
            final EncryptedBufferRegion[] encryptedRegions = encryptionInfo.mEncryptedRegions;
            // The footer is only counted when at least one region exists. Otherwise the length is
            // 0 and no metadata is built.
            return null == encryptedRegions || 0 == encryptedRegions.length ? 0 : DRMMETADATABLOCK_FOOTER_SIZE + (encryptedRegions.length * DRMMETADATABLOCK_PER_ENCRYPTED_REGION_STRUCTURE_SIZE);
        }
    }

    public long getLastSubmittedDecodeTimeInNanos() {
        return mLastSubmittedDecodeTimeInNanoseconds;
    }


    /**
     * Initialize the decoder
     */
    public abstract void initialize(final SampleType type, final TrackAdapter track,
                            final CodecConfig trackInfo, final NativeRendererJniBase nativeWrapper)
            throws PlaybackException;


    /**
     * Check to see if this handler is done decoding.
     */
    public boolean isDone() {
        return mIsDone;
    }

    /**
     * Is this a Video handler.
     */
    public boolean isVideo() {
        return mType == SampleType.VIDEO_SAMPLE;
    }

    /**
     * Submit a single SampleHolder to the decoder.
     */
    public synchronized void submitSample(final SampleHolder sampleHolder) throws PlaybackException {
        // The sample's codec data is required on every sample, even when it is unchanged, because
        // it is compared against the last one sent.
        final SampleCodecData codecData = sampleHolder.mCodecData;
        if (codecData == null || codecData.mData == null) {
            DLog.errorf("Missing codecData");
            throw new IllegalArgumentException("Missing codecData");
        }

        // submit codecData if this is new codecData. If we don't have the object, we're obviously not going to have the bits either.
        if (null == mLastCodecData || !mLastCodecData.equals(codecData)) {

            // Codec data goes to the decoder before the sample content. mLastCodecData is updated
            // only after this succeeds, so a throw causes a resend on the next sample.
            submitCodecData(sampleHolder.mCodecData, sampleHolder.mPresentationTime);
            mLastCodecData = sampleHolder.mCodecData;
        }

        // Recorded before the content is submitted, so it is updated even if submitSampleContent
        // throws. The field is volatile so readers need not take the lock.
        mLastSubmittedDecodeTimeInNanoseconds = sampleHolder.mDecodeTime;

        submitSampleContent(sampleHolder);

        /* Check to see if this is the last buffer in the stream and response accordingly. */
        if (sampleHolder.mIsLastInStream) {
            // EOS follows the final sample's content. mIsDone is set only if submitEos does not
            // throw.
            submitEos(sampleHolder.mPresentationTime);
            mIsDone = true;
        }
    }

    public void initialize(final SampleType type, final CodecConfig trackInfo) throws PlaybackException {
        Preconditions.checkNotNull(type, "type");
        mType = type;
        // The native codec type drives getBufferSize's choice between HEVC and AVC sizes.
        mCodecType = NativeCodecTypes.valueOf(trackInfo.mFourCC);
    }

    public abstract void submitCodecData(final SampleCodecData codecData, final long presentationTime) throws PlaybackException;
    public abstract void submitEos(final long presentationTime)  throws PlaybackException;
    public abstract void submitSampleContent(final SampleHolder sampleHolder) throws PlaybackException;
}

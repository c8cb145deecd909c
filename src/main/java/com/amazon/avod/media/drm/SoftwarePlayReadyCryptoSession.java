/*
 * Decrypts audio and video samples in place through the software PlayReady framework. Under a
 * mutex, decryptSample uses getEncryptionMetaData to serialize the sample's encrypted regions into
 * a reused little-endian buffer. It copies the sample, zero-padded to 4 bytes and followed by that
 * metadata, into a native buffer from the framework, then calls decrypt. The first sampleSize
 * bytes are copied back into the caller's buffer. Samples without encryption info or regions are
 * left unchanged, and no MediaCrypto is involved.
 */
package com.amazon.avod.media.drm;

import android.media.MediaCodec;
import android.media.MediaCrypto;

import com.amazon.avod.drm.SoftwarePlayReadyDrmFramework;
import com.amazon.avod.drm.playready.PlayReadyException;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.amazon.imdb.tv.mobile.app.R;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Crypto session for sample-by-sample decryption with Software PlayReady.
 */
public class SoftwarePlayReadyCryptoSession implements DrmCryptoSession {
    /**
     * Serializes decryptSample calls, which all share the single metadata buffer below.
     */
    public final Object mMutex = new Object();
    /**
     * Reused for every sample: it starts at 1024 bytes and ensureCapacity grows it on demand, so
     * its backing array can be longer than the current sample's metadata.
     */
    public final GrowableBuffer mEncryptionMetadata = new DoublingGrowableBuffer(1024);
    public final SoftwarePlayReadyDrmFramework mSoftwarePlayReadyDrmFramework;

    public SoftwarePlayReadyCryptoSession(final SoftwarePlayReadyDrmFramework softwarePlayReadyDrmFramework) {
        Preconditions.checkNotNull(softwarePlayReadyDrmFramework, "softwarePlayReadyDrmFramework");
        mSoftwarePlayReadyDrmFramework = softwarePlayReadyDrmFramework;
    }

    /**
     * Returns null on every path that does not throw; clear bytes are written back into buffer
     * itself. buffer must arrive with its position at the end of the sample data, because it is
     * flipped before copying.
     */
    @Override
    public MediaCodec.CryptoInfo decryptSample(final ByteBuffer buffer, final SampleMetadata sampleMetadata) throws DrmLicensingException {
        synchronized (mMutex) {
            Preconditions.checkNotNull(buffer, "buffer");
            Preconditions.checkNotNull(sampleMetadata, "sampleMetadata");

            final SampleType sampleType = sampleMetadata.getSampleType();
            final int sampleSize = sampleMetadata.getSize();
            Preconditions.checkNotNull(sampleType, "sampleType");
            // Any other sample type throws IllegalArgumentException.
            Preconditions.checkArgument((sampleType == SampleType.AUDIO_SAMPLE
                    || sampleType == SampleType.VIDEO_SAMPLE), "sample type should be audio or video");

            Preconditions.checkArgument(sampleSize > 0, "size without extra data should be greater than 0");

            final int alignByteSize = 4;
            final SampleEncryptionInfo sampleEncryptionInfo = sampleMetadata.getSampleEncryptionInfo();
            // A sample without encryption info is treated as clear and returned untouched.
            if (sampleEncryptionInfo == null) {
                return null;
            }

            final EncryptedBufferRegion[] encryptedRegions = sampleEncryptionInfo.mEncryptedRegions;
            if (encryptedRegions.length <= 0) {
                DLog.warnf("Encrypted region length should be greater than 0, length = %s", encryptedRegions.length);
                return null;
            } else {
                // 40 bytes plus the IV length per region, plus a 20-byte trailer. For example, 2
                // regions with an 8-byte IV give 2*48 + 20 = 116 bytes.
                int encryptionMetadataLength = (encryptedRegions.length * (4 + 4 + 4 + 4 + 4 + 4 + 4
                        + sampleEncryptionInfo.mInitializationVector.length + 8 + 4)) + (4 + 4 + 4 + 4 + 4);
                // Holds only when the IV length is a multiple of 4. One region with a 16-byte IV
                // gives 56 + 20 = 76, while a 6-byte IV gives 66 and throws IllegalStateException.
                Preconditions.checkState(encryptionMetadataLength % 4 == 0, "Encryption region length not %d-byte-aligned", 4);
                // Region index 0 goes into every entry and the trailer. The returned array may be
                // longer than the length, so only its first encryptionMetadataLength bytes are
                // copied below.
                final byte[] encryptionMetadata = getEncryptionMetaData(sampleMetadata, 0, encryptionMetadataLength);
                Preconditions.checkNotNull(encryptionMetadata, "EncryptionMetadata cannot be null");

                Preconditions.checkArgument(sampleSize >= 0);
                Preconditions.checkArgument(alignByteSize > 0);

                // Sample size rounded up to the alignment, followed by the encryption metadata
                int totalNativeBufferSize = encryptionMetadataLength
                        + ((sampleSize + alignByteSize - 1) / alignByteSize) * alignByteSize;

                if (encryptionMetadataLength <= 0) {
                    DLog.warnf("Received a request to decrypt content with encryption metadata of length %s. Returning without performing decryption",
                            encryptionMetadataLength);
                    return null;
                }

                try {
                    // The size is the padded sample plus the metadata: sampleSize 10 with 76
                    // metadata bytes gives 12 + 76 = 88.
                    final ByteBuffer nativeBuffer = mSoftwarePlayReadyDrmFramework.getSampleBuffer(sampleType, totalNativeBufferSize);
                    // A null buffer from the framework becomes a licensing error rather than a
                    // NullPointerException later.
                    if (nativeBuffer == null) {
                        String message = String.format("Unable to allocate native buffer of size %s, sampleType %s", totalNativeBufferSize,
                                sampleType);
                        throw new DrmLicensingException(LicenseError.SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE, message);
                    }
                    ((Buffer) buffer).flip();
                    ((Buffer) nativeBuffer).clear();
                    ((Buffer) nativeBuffer).position(0);
                    // After the flip this copies every byte from 0 up to buffer's old position.
                    nativeBuffer.put(buffer);

                    // The padding count comes from sampleSize: for 10, i = 10 and 11 write two
                    // zeros, ending at position 12. The layout matches totalNativeBufferSize only
                    // if buffer held exactly sampleSize bytes.
                    for (int i = sampleSize; i % 4 != 0; i++) {
                        nativeBuffer.put((byte) 0);
                    }

                    int remainingBuffer = nativeBuffer.remaining();

                    // The metadata must fit in the space left after the padded sample.
                    if (remainingBuffer < encryptionMetadataLength) {
                        String message = String.format("Error EncryptionMetadataLength = %s, BufferLimit() = %s, FourByteAlignedLength() = %s "
                                        + "RemainingBuffer = %s", encryptionMetadataLength, buffer.limit(), totalNativeBufferSize, remainingBuffer);
                        throw new DrmLicensingException(LicenseError.SOFTWARE_PLAYREADY_NATIVE_BUFFER_OVERFLOW, message);
                    }

                    // Copies only this sample's part of the shared array. The position is then
                    // reset so the framework reads the buffer from the start.
                    nativeBuffer.put(encryptionMetadata, 0, encryptionMetadataLength);
                    ((Buffer) nativeBuffer).position(0);

                    // Attempt to decrypt the data
                    mSoftwarePlayReadyDrmFramework.decrypt(sampleType, nativeBuffer, totalNativeBufferSize, sampleSize);

                    ((Buffer) buffer).clear();
                    ((Buffer) nativeBuffer).flip();
                    ((Buffer) nativeBuffer).limit(sampleSize);
                    // flip resets the position to 0 and the explicit limit bounds the copy to
                    // sampleSize bytes, dropping padding and metadata. Because buffer was cleared,
                    // the copy lands at 0 and leaves buffer's position at sampleSize.
                    buffer.put(nativeBuffer);

                    return null;
                } catch (PlayReadyException e) {
                    // Wraps a PlayReadyException from either getSampleBuffer or decrypt, keeping
                    // it as the cause.
                    throw new DrmLicensingException(LicenseError.SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE, "Failed to allocate native buffer", e);
                }
            }
        }
    }

    /**
     * Always null: decryption here goes through the software framework, not a MediaCrypto.
     */
    @Override
    public MediaCrypto getMediaCrypto() {
        return null;
    }

    /**
     * Frees nothing; the metadata buffer stays allocated with this object.
     */
    @Override
    public void release() {
    }

    /**
     * Serializes the encryption regions of the sample into a little-endian binary structure
     * that is handed to the Software PlayReady framework for decryption.
     *
     * @param sampleMetadata the sample metadata
     * @param currentEncryptedBufferRegionIndex value written into each region entry
     * @param encryptionMetadataLength the length of the metadata in bytes
     * @return the backing array of the metadata buffer, or null if the length is 0
     */
    public final byte[] getEncryptionMetaData(final SampleMetadata sampleMetadata,
                                                final int currentEncryptedBufferRegionIndex,
                                                final int encryptionMetadataLength) {

        // sampleMetadata must carry encryption info, which decryptSample checks before calling.
        final SampleEncryptionInfo sampleEncryptionInfo = sampleMetadata.getSampleEncryptionInfo();
        final EncryptedBufferRegion[] encryptedRegions = sampleEncryptionInfo.mEncryptedRegions;

        // Nothing to serialize when no metadata length is requested
        if (encryptionMetadataLength == 0) {
            // decryptSample treats a null result as an error through checkNotNull.
            return null;
        }

        final byte[] initializationVector = sampleEncryptionInfo.mInitializationVector;
        // clear resets the position, so each call writes from index 0 over the previous sample's
        // bytes.
        mEncryptionMetadata.ensureCapacity(encryptionMetadataLength);
        ((Buffer) mEncryptionMetadata.mByteBuffer).clear();

        final ByteBuffer encryptionMetadataBuffer = mEncryptionMetadata.mByteBuffer;
        // Set on every call, so all ints and the long below are little-endian.
        encryptionMetadataBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Write out the chunk information
        for (final EncryptedBufferRegion encryptedRegion : encryptedRegions) {
            // Each entry holds five fixed ints, the third being the index argument, then the
            // shifted offset, the region length, the IV and 12 zero bytes: 40 plus the IV length.
            encryptionMetadataBuffer.putInt(45);
            encryptionMetadataBuffer.putInt(1);
            encryptionMetadataBuffer.putInt(currentEncryptedBufferRegionIndex);
            encryptionMetadataBuffer.putInt(R.raw.node_modules_csstree_data_patch);
            encryptionMetadataBuffer.putInt(25);

            // Region offset shifted past the codec data at the start of the sample
            final int clearDataPositionLik = encryptedRegion.getOffset() + sampleMetadata.getSampleCodecDataLength();
            // For example, region offset 100 with 8 bytes of codec data writes 108.
            encryptionMetadataBuffer.putInt(clearDataPositionLik);

            encryptionMetadataBuffer.putInt(encryptedRegion.getLength());
            encryptionMetadataBuffer.put(initializationVector);
            encryptionMetadataBuffer.putLong(0);
            encryptionMetadataBuffer.putInt(0);
        }

        // A 20-byte trailer of five ints follows all region entries.
        encryptionMetadataBuffer.putInt(0);
        encryptionMetadataBuffer.putInt(1);
        encryptionMetadataBuffer.putInt(currentEncryptedBufferRegionIndex);
        encryptionMetadataBuffer.putInt(0);
        encryptionMetadataBuffer.putInt(0);

        // The shared backing array is overwritten by the next call, so its content is valid only
        // until then; the mutex in decryptSample orders those calls.
        return encryptionMetadataBuffer.array();
    }
}

/*
 * Builds the MediaCodec.CryptoInfo that tells a decoder how a sample splits into clear and
 * encrypted bytes. It uses key ids captured at construction and exposes and releases a
 * MediaCrypto. decryptSample turns the sample's encrypted regions into per-subsample byte counts,
 * picks the audio or video key by sample type, and reverses the initialization vector. For clear
 * samples it returns either null or, when configured, a CryptoInfo in unencrypted mode.
 */
package com.amazon.avod.media.drm;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCrypto;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * Decryption context backed by a {@link MediaCrypto}
 */
@TargetApi(value = 18)
public class MediaCryptoSession implements DrmCryptoSession {
    public final byte[] mVideoKeyId;
    public final byte[] mAudioKeyId;
    public final MediaCrypto mMediaCrypto;
    public final boolean mGenerateCryptoInfoForClearSamples;

    public MediaCryptoSession(final byte[] videoKeyId, final byte[] audioKeyId,
                              final MediaCrypto mediaCrypto, final boolean generateCryptoInfoForClearSamples) {
        // Key ids are cloned so later changes to the caller's arrays don't reach this session. The
        // audio key may be null, in which case audio samples get a null key id.
        mVideoKeyId = Preconditions.checkNotNull(videoKeyId, "videoKeyId").clone();
        mAudioKeyId = audioKeyId != null ? audioKeyId.clone() : null;
        mMediaCrypto = Preconditions.checkNotNull(mediaCrypto, "mediaCrypto");
        mGenerateCryptoInfoForClearSamples = generateCryptoInfoForClearSamples;
    }

    @Override
    public MediaCodec.CryptoInfo decryptSample(final ByteBuffer sample, final SampleMetadata sampleMetadata)
            throws DrmLicensingException {
        Preconditions.checkNotNull(sample, "sample");
        Preconditions.checkNotNull(sampleMetadata, "sampleMetadata");

        SampleEncryptionInfo encryptionInfo = sampleMetadata.getSampleEncryptionInfo();
        final boolean sampleNotEncrypted;

        if (encryptionInfo == null) {
            if(mGenerateCryptoInfoForClearSamples){
                //  Describe the clear sample with a generated clear-text encryption info
                encryptionInfo = SampleEncryptionInfo.generateClearTextEncryptionInfo(sampleMetadata.getSize());
                sampleNotEncrypted = true;
            }else{
                //  No crypto info is provided for clear samples
                return null;
            }
        } else {
            sampleNotEncrypted = false;
        }

        final EncryptedBufferRegion[] encryptedRegions = encryptionInfo.mEncryptedRegions;

        // A sample with no encrypted regions gets null rather than a CryptoInfo.
        if(encryptedRegions == null || encryptedRegions.length <= 0){
            DLog.warnf("EncryptedRegion[] was null or empty!");
            return null;
        }

        final int numSubSamples = encryptedRegions.length;
        final int[] numBytesOfClearData = new int[numSubSamples];
        final int[] numBytesOfEncryptedData = new int[numSubSamples];
        int totalSize = 0;
        final android.media.MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();

        // Example: regions at offset 10 length 100 and offset 150 length 50, with 4 codec bytes.
        // Pass one gives clear 10+4=14 and encrypted 100, and totalSize becomes 110. Pass two
        // gives clear 150-110=40 and encrypted 50.
        for (int i = 0; i < numSubSamples; i++) {
            // Clear bytes lie between the end of the previous encrypted region and the start of this one
            numBytesOfClearData[i] = encryptedRegions[i].getOffset() - totalSize;
            if (i == 0) {
                // The first subsample also covers the sample's codec data
                numBytesOfClearData[i] += sampleMetadata.getSampleCodecDataLength();
            }

            numBytesOfEncryptedData[i] = encryptedRegions[i].getLength();
            totalSize = encryptedRegions[i].getOffset() + encryptedRegions[i].getLength();
        }

        // Any sample type other than AUDIO_SAMPLE uses the video key.
        final byte[] keyId = sampleMetadata.getSampleType().equals(SampleType.AUDIO_SAMPLE) ? mAudioKeyId : mVideoKeyId;

        // The initialization vector is passed in reversed byte order
        final byte[] initializationVector = new byte[16];
        // A vector shorter than 16 bytes fills only the leading positions in reversed order and
        // leaves the rest zero.
        final byte[] originalBytes = encryptionInfo.mInitializationVector;

        for (int i = 0; i < originalBytes.length; i++) {
            initializationVector[i] = originalBytes[originalBytes.length - i - 1];
        }

        // The mode is AES-CTR for every sample that arrived with its own encryption info.
        cryptoInfo.set(numSubSamples, numBytesOfClearData, numBytesOfEncryptedData, keyId, initializationVector, sampleNotEncrypted ? MediaCodec.CRYPTO_MODE_UNENCRYPTED : MediaCodec.CRYPTO_MODE_AES_CTR);

        return cryptoInfo;
    }

    @Override
    public MediaCrypto getMediaCrypto() {
        return mMediaCrypto;
    }

    @Override
    public void release() {
        if (mMediaCrypto != null) {
            mMediaCrypto.release();
        }
    }
}

package com.amazon.avod.media.drm;

import android.media.MediaCodec;
import android.media.MediaCrypto;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;

import java.nio.ByteBuffer;

/**
 * Encompasses a group of commands used for managing a crypto session.
 */
public interface DrmCryptoSession {
    /**
     * Releases all resources allocated to this crypto session.
     */
    void release();

    /**
     * Decrypts the provided bytes.
     *
     * @param sampleToDecrypt ByteBuffer of encrypted content to decrypt.
     * @param sampleMetaData metadata used to help decrypt the sample, such as initialization vector.
     * @return structure containing needed data and information to decrypt the provided content.
     * @throws DrmLicensingException if the decryption fails for any reason.
     */
    MediaCodec.CryptoInfo decryptSample(final ByteBuffer sampleToDecrypt, final SampleMetadata sampleMetaData) throws DrmLicensingException;

    /**
     * @return crypto instance used to decrypt content for {@link android.media.MediaCodec} instances.
     */
    MediaCrypto getMediaCrypto();
}

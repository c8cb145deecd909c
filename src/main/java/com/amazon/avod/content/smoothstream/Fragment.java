package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Samples are addressed by index from 0 to getSampleCount() - 1.
 */
public interface Fragment {
    /**
     * Get a direct-buffer version of this Fragment.
     */
    @Nonnull
    DirectBuffer getDirectBuffer();

    /**
     * Returns the sample encryption information for the given sample.
     */
    SampleEncryptionInfo getEncryptionInfo(int sampleIndex);

    /**
     * Returns null when this fragment holds no matching protection header.
     */
    @Nullable
    ProtectionHeader getPssh(boolean getCommon);

    long getFragmentPresentationTime();

    long getPresentationTime(int sampleNumber);

    int getSampleCount();

    @Nonnull
    ByteBuffer getSampleData(int sampleNumber);

    long getSampleDuration(final int sampleIndex);

    long getSampleSize(final int sampleNumber);

    /**
     * Return the codec private data of this Fragment.
     */
    @Nullable
    String getCodecPrivateData();

    /**
     * The pool passed here must be the one the fragment's buffer belongs to.
     */
    void release(@Nullable SurgingResourcePool<DirectBuffer> surgingDirectBufferPool);
}

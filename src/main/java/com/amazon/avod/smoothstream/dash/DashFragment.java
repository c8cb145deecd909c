/*
 * Wraps one MP4 fragment held in a ByteBuffer and answers player queries about it by handing each
 * query to the native fragment parser, along with the same buffer and behavior flags every time.
 * Fragment-wide values such as codec private data, sample count, fragment presentation time, event
 * messages and the protection header are fetched on first request and cached in nullable fields.
 * Per-sample values are fetched again on every call. Callers are expected to call initialize after
 * construction so that video presentation times can be rebased when signed composition offsets are
 * enabled. release hands the backing direct buffer back to a resource pool.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.Fragment;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Objects;

/**
 * An implementation of the {@link Fragment} interface which supports Dash.
 */
public class DashFragment implements Fragment {

    /**
     * Native parser that every query goes through; the constructor rejects null, so it is always
     * set.
     */
    public final Mp4FragmentJni mFragmentJni;

    /**
     * Passed unchanged to every native call.
     */
    public final int mBehaviorFlags;

    /**
     * Fragment bytes passed to every native call; the constructor rejects null.
     */
    public final ByteBuffer mFragmentBuffer;

    /**
     * This field and the four nullable cache fields below it use null to mean the value has not
     * been fetched yet, so a null result from the parser is requested again on the next call.
     */
    public String mCodecPrivateData;

    public Integer mSampleCount;

    public Long mFragmentPresentationTime;

    public Collection<EventMessage> mEventMessages;

    public final boolean mIsAudio;

    public ProtectionHeader mProtectionHeader;

    public final DirectBuffer mDirectBuffer;

    public final boolean mShouldSupportSignedCompositionTimeOffset;

    /**
     * The presentation time of the first video sample when signed composition time offsets
     * are supported, otherwise 0. It is subtracted from later presentation times that are at
     * or above it.
     */
    public long mIDRCompositionTimeOffset;

    /**
     * Only the parser and the buffer are null-checked. directBuffer may be null, in which case
     * release returns nothing to the pool. The offset starts at 0, which turns off rebasing until
     * initialize sets it.
     */
    public DashFragment(final Mp4FragmentJni fragmentJni, final ByteBuffer fragmentBuffer,
                        final boolean isAudio, final int behaviorFlags,
                        final DirectBuffer directBuffer,
                        boolean shouldSupportSignedCompositionTimeOffset) {
        this.mFragmentJni = Preconditions.checkNotNull(fragmentJni,"fragmentJni");
        this.mFragmentBuffer = Preconditions.checkNotNull(fragmentBuffer,
                "fragmentBuffer");
        this.mIsAudio = isAudio;
        this.mBehaviorFlags = behaviorFlags;
        this.mDirectBuffer = directBuffer;
        this.mShouldSupportSignedCompositionTimeOffset = shouldSupportSignedCompositionTimeOffset;
        this.mIDRCompositionTimeOffset = 0;
    }

    @Override
    public String getCodecPrivateData() {
        if (mCodecPrivateData == null) {
            mCodecPrivateData = mFragmentJni.getCodecPrivateData(mFragmentBuffer, mIsAudio, mBehaviorFlags);
        }

        return mCodecPrivateData;
    }

    @Override
    public DirectBuffer getDirectBuffer() {
        return mDirectBuffer;
    }

    @Override
    public SampleEncryptionInfo getEncryptionInfo(final int index) {
        return mFragmentJni.getEncryptionInfo(mFragmentBuffer, index, mBehaviorFlags);
    }

    public Collection<EventMessage> getEventMessages() {
        if (mEventMessages == null) {
            mEventMessages = mFragmentJni.getEventMessages(mFragmentBuffer, mBehaviorFlags);
        }

        return mEventMessages;
    }

    @Override
    public long getFragmentPresentationTime() {
        if (mFragmentPresentationTime == null) {
            mFragmentPresentationTime = mFragmentJni.getFragmentPresentationTime(mFragmentBuffer, mBehaviorFlags);
        }

        return mFragmentPresentationTime;
    }

    @Override
    public long getPresentationTime(final int sampleNumber) {
        final long presentationTime = mFragmentJni.getPresentationTime(mFragmentBuffer, sampleNumber, mBehaviorFlags);
        // Rebasing applies only when the offset is positive and the time is not below it. With an
        // offset of 2000, a time of 3000 becomes 1000, while a time of 1500 is returned unchanged.
        if (mShouldSupportSignedCompositionTimeOffset
                && mIDRCompositionTimeOffset > 0
                && presentationTime >= mIDRCompositionTimeOffset) {
            return presentationTime - mIDRCompositionTimeOffset;
        }
        return presentationTime;
    }

    @Override
    public ProtectionHeader getPssh(final boolean playReady) {
        // The first non-null result is cached whichever scheme was asked for, so a later call with
        // the other flag returns the earlier header. A null result is not cached and is requested
        // again next time.
        if (mProtectionHeader == null) {
            final ByteBuffer directProtectionHeader = mFragmentJni.getPssh(mFragmentBuffer, playReady, mBehaviorFlags);
            if (directProtectionHeader == null) {
                mProtectionHeader = null;
            } else {
                // copy the protection header bytes out of the byte buffer
                final byte[] protectionHeader = new byte[directProtectionHeader.limit()];
                directProtectionHeader.get(protectionHeader, 0, protectionHeader.length);

                // the protection header needs to be base64 encoded
                mProtectionHeader = new DashProtectionHeader(
                        Base64.encodeBytes(protectionHeader),
                        playReady ? DrmScheme.PLAYREADY : DrmScheme.WIDEVINE);
            }
        }

        return mProtectionHeader;
    }

    @Override
    public int getSampleCount() {
        if (mSampleCount == null) {
            mSampleCount = mFragmentJni.getSampleCount(mFragmentBuffer, mBehaviorFlags);
        }

        return mSampleCount;
    }

    @Override
    public ByteBuffer getSampleData(final int sampleIndex) {
        return mFragmentJni.getSampleData(mFragmentBuffer, sampleIndex, mBehaviorFlags);
    }

    @Override
    public long getSampleDuration(final int sampleNumber) {
        return mFragmentJni.getSampleDuration(mFragmentBuffer, sampleNumber, mBehaviorFlags);
    }

    @Override
    public long getSampleSize(final int index) {
        return mFragmentJni.getSampleSize(mFragmentBuffer, index, mBehaviorFlags);
    }

    /**
     * Returns this so it can be chained onto the constructor. For audio, or when signed offsets
     * are off, the offset stays at 0 and presentation times pass through unchanged.
     */
    public DashFragment initialize() {
        // For video with signed composition time offsets, remember the presentation time of the
        // first sample so it can be subtracted from later presentation times.
        if (mShouldSupportSignedCompositionTimeOffset && !mIsAudio) {
            try {
                mIDRCompositionTimeOffset = mFragmentJni.getPresentationTime(mFragmentBuffer, 0, mBehaviorFlags);
            } catch (Exception ex) {
                DLog.warnf("Unable to getPresentationTime for %s : %s", mFragmentJni, ex.getMessage());
            }
        }
        return this;
    }

    @Override
    public void release(final SurgingResourcePool<DirectBuffer> pool) {
        Objects.requireNonNull(mFragmentJni);
        // Without a pool or a direct buffer, nothing is released.
        if (pool != null && mDirectBuffer != null) {
            pool.releaseResource(mDirectBuffer);
        }
    }
}

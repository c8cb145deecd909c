/*
 * Wraps a native parsed-manifest handle as a Manifest. The constructor copies the version,
 * duration and time scale out of the native metadata array. Stream indices and the protection
 * header are fetched from native code on first request and then cached. The native handle is
 * released only when the garbage collector finalizes this object.
 */
package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.Manifest;
import com.amazon.avod.playback.smoothstream.StreamIndex;

/**
 * Concrete implementation for {@link Manifest}.
 */
public class RubyManifest implements Manifest {

    public final long mManifestHandle;

    public final RubyManifestParserJni mJni;

    public final int mMajorVersion;

    public final int mMinorVersion;

    public final long mDuration;

    public final long mTimeScale;

    public StreamIndex[] mStreamIndices = null;

    public RubyProtectionHeader mProtectionHeader = null;

    public RubyManifest(final long manifestHandle, final RubyManifestParserJni jni) {
        mManifestHandle = manifestHandle;
        mJni = jni;
        // Array order is major version, minor version, duration, time scale; the two versions are
        // narrowed to int.
        long[] metaData = mJni.getManifestMetaData(mManifestHandle);
        mMajorVersion = (int)metaData[0];
        mMinorVersion = (int)metaData[1];
        mDuration = metaData[2];
        mTimeScale = metaData[3];
    }

    @Override
    public void finalize() throws Throwable{
        super.finalize();
        mJni.release(mManifestHandle);
    }

    @Override
    public StreamIndex[] getAvailableStreams() {
        // The first call builds one RubyStreamIndex per native stream, each given this manifest's
        // time scale. Later calls return that same array, so changes a caller makes to it are seen
        // by every later caller.
        if (mStreamIndices == null) {
            int numStreamIndices = mJni.getNumAvailableStreams(mManifestHandle);
            mStreamIndices = new StreamIndex[numStreamIndices];
            for (int i=0; i<numStreamIndices; i++) {
                final long streamIndexHandle = mJni.getStreamIndexHandleAtIndex(mManifestHandle, i);
                mStreamIndices[i] = new RubyStreamIndex(streamIndexHandle, mJni, mTimeScale);
            }
        }
        return mStreamIndices;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public int getMajorVersion() {
        return mMajorVersion;
    }

    @Override
    public int getMinorVersion() {
        return mMinorVersion;
    }

    @Override
    public RubyProtectionHeader getProtectionHeader() {
        // Native element 0 is the system id and element 1 the encoded data. Both reach the
        // constructor, but the header keeps only the encoded data.
        if (mProtectionHeader == null) {
            final long protectionHeaderHandle = mJni.getProtectionHeaderHandle(mManifestHandle);
            final String[] protectionData = mJni.getProtectionHeaderMetaData(protectionHeaderHandle);
            mProtectionHeader = new RubyProtectionHeader(protectionData[0], protectionData[1]);
        }
        return mProtectionHeader;
    }

    @Override
    public long getTimeScale() {
        return mTimeScale;
    }

}

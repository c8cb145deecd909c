/*
 * Wraps a static native MP4 fragment parser. parse hands a buffer to native code and wraps it in a
 * DashFragment; the per-sample and per-track getters later query a buffer, always passing
 * buffer.limit() as the byte count. Every public instance method except initialize runs under
 * mSyncObject, so native calls made through one instance never overlap. The first parse triggers
 * initialize, which waits for the native libraries and checks the library version string before
 * any parsing. createSampleEncryptionInfo turns the raw per-sample encryption bytes returned by
 * native code into a SampleEncryptionInfo of IV and encrypted regions.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.Fragment;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

// JNI layer for MP4 fragment parsing.
public class Mp4FragmentJni {
    /**
     * Read and set under mSyncObject by the parse methods. It stays false if initialize throws, so
     * the next parse tries again.
     */
    public boolean mInitialized = false;
    /**
     * Lock taken by each parse and getter, so lazy initialization and native calls through this
     * instance run one at a time.
     */
    public final Object mSyncObject = new Object();
    public final PlaybackNativeLibrariesLoader mLibraryLoader;

    public Mp4FragmentJni(PlaybackNativeLibrariesLoader libraryLoader) {
        mLibraryLoader = Objects.requireNonNull(libraryLoader);
    }

    public Fragment parse(final ByteBuffer buffer, boolean isVideo, int trackId, boolean cloneBuffer) throws ContentException {
        Preconditions.checkNotNull(buffer, "ByteBuffer can not be null");
        synchronized (mSyncObject) {
            if (!mInitialized) {
                // Runs inside the lock, so when several threads make their first call at once,
                // only the first one initializes.
                initialize();
            }

            // Native parsing runs before any fragment exists, so a ContentException here leaves
            // nothing to clean up.
            parse(buffer, buffer.limit(), isVideo, trackId);

            // The fragment receives this parser. The null fills the DirectBuffer slot, which only
            // the other overload supplies.
            final DashFragment fragment = new DashFragment(this, buffer, isVideo, trackId, null, cloneBuffer);
            fragment.initialize();
            return fragment;
        }
    }

    public Fragment parse(final DirectBuffer buffer, boolean isVideo, int trackId, boolean cloneBuffer) throws ContentException {
        Preconditions.checkNotNull(buffer, "DirectBuffer can not be null");
        synchronized (mSyncObject) {
            if (!mInitialized) {
                initialize();
            }

            // Flip the written buffer so that it is read from position 0 up to the number of bytes written.
            ((Buffer) buffer.mByteBuffer).flip();

            // After the flip, limit() is the written byte count: 4096 bytes written into an
            // 8192-byte buffer are parsed with limit 4096. The DirectBuffer itself is also handed
            // to the fragment.
            final ByteBuffer readOnlyBuffer = buffer.mByteBuffer;
            parse(readOnlyBuffer, readOnlyBuffer.limit(), isVideo, trackId);

            final DashFragment fragment = new DashFragment(this, readOnlyBuffer, isVideo, trackId, buffer, cloneBuffer);
            fragment.initialize();
            return fragment;
        }
    }

    public ByteBuffer getSampleData(final ByteBuffer buffer, int trackId, int sampleNumber) {
        synchronized (mSyncObject) {
            // Only null is rejected here; callers are expected to pass the buffer already given to
            // parse. Each getter below repeats this pattern.
            Preconditions.checkNotNull(buffer, "Need to call parse function first.");
            return getSampleData(buffer, buffer.limit(), trackId, sampleNumber);
        }
    }

    public int getSampleSize(final ByteBuffer buffer, int trackId, int sampleNumber) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(buffer, "Need to call parse function first.");
            return getSampleSize(buffer, buffer.limit(), trackId, sampleNumber);
        }
    }

    public long getSampleDuration(final ByteBuffer buffer, int trackId, int sampleNumber) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(buffer, "Need to call parse function first.");
            return getSampleDuration(buffer, buffer.limit(), trackId, sampleNumber);
        }
    }

    public long getPresentationTime(final ByteBuffer buffer, int trackId, int sampleNumber) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(buffer, "Need to call parse function first.");
            return getPresentationTime(buffer, buffer.limit(), trackId, sampleNumber);
        }
    }

    public long getFragmentPresentationTime(final ByteBuffer buffer, int trackId) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(buffer, "Need to call parse function first.");
            return getFragmentPresentationTime(buffer, buffer.limit(), trackId);
        }
    }

    public int getSampleCount(final ByteBuffer buffer, int trackId) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(buffer, "Need to call parse function first.");
            return getSampleCount(buffer, buffer.limit(), trackId);
        }
    }

    public String getCodecPrivateData(final ByteBuffer buffer, boolean isVideo, int streamIndex) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(buffer, "Need to call parse function first.");
            return getCodecPrivateData(buffer, buffer.limit(), isVideo, streamIndex);
        }
    }

    public SampleEncryptionInfo getEncryptionInfo(final ByteBuffer buffer, int trackId, int streamIndex) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(buffer, "Need to call parse function first.");
            final ByteBuffer encryptionInfo = getSampleEncryptionInfo(buffer, buffer.limit(), trackId, streamIndex);
            // A null from native code is passed through as null rather than as an empty
            // SampleEncryptionInfo.
            return encryptionInfo == null ? null : createSampleEncryptionInfo(encryptionInfo);
        }
    }

    public ByteBuffer getPssh(final ByteBuffer buffer, boolean isVideo, int streamIndex) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(buffer, "Need to call parse function first.");
            return getPssh(buffer, buffer.limit(), isVideo, streamIndex);
        }
    }
    public Collection<EventMessage> getEventMessages(final ByteBuffer buffer, int streamIndex) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(buffer, "Need to call parse function first.");
            EventMessage[] eventMessages = getEventMessages(buffer, buffer.limit(), streamIndex);
            // A null array becomes an empty list; otherwise the result is a fixed-size list backed
            // by the returned array.
            return eventMessages == null ? Collections.<EventMessage>emptyList() : Arrays.asList(eventMessages);
        }
    }

    /**
     * Waits for the native library loader, then requires the library's reported version to equal
     * compatibleVersion exactly. mInitialized is set only after both checks pass.
     */
    public final void initialize() throws ContentException {
        if (!mLibraryLoader.waitForInitialization()) {
            // Thrown when waitForInitialization returns false.
            throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                    "Failed to load the playback native libraries!", null, null);
        }

        String compatibleVersion = "1.8";
        int compatibleVersionCompare = 0;
        String smoothstreamLibVersion = getNativeLibraryVersion();

        DLog.logf("%s library: version %s, compile time %s", "AIVDash",
                smoothstreamLibVersion, getNativeCodeCompileTime());
        if (smoothstreamLibVersion.equals(compatibleVersion)) {
            compatibleVersionCompare = 1;
        }
        // A mismatch throws IllegalStateException naming both the expected and the found version.
        Preconditions.checkState(compatibleVersionCompare != 0,
                "FATAL DEPLOYMENT ERROR: This AIV app is built to run with version %s of "
                        + "the lib%s.so library, but version %s was found on this device",
                compatibleVersion, "AIVDash", smoothstreamLibVersion);
        mInitialized = true;
    }

    /**
     * Returns null and direct buffers unchanged. A heap buffer is copied from its position to its
     * limit into a new direct buffer of the same capacity. The copy's position ends after the
     * copied bytes and the source's position ends at its limit, so the copy must be flipped or
     * rewound before it is read.
     */
    public static ByteBuffer getDirectByteBuffer(final ByteBuffer buffer) {
        if (buffer == null || buffer.isDirect()) {
            return buffer;
        }

        final ByteBuffer directBuffer = ByteBuffer.allocateDirect(buffer.capacity());
        directBuffer.put(buffer);
        return directBuffer;
    }

    /**
     * Decodes 8 IV bytes and then, when capacity exceeds 8, an unsigned 16-bit region count
     * followed by 6 bytes per region: an unsigned 16-bit clear size and a 32-bit encrypted size.
     * Capacity, not limit, decides whether the region table is read.
     */
    public static SampleEncryptionInfo createSampleEncryptionInfo(final ByteBuffer buffer) {
        ((Buffer) buffer).rewind();
        final int limit = buffer.capacity();
        final byte[] initializationVector = new byte[8];

        EncryptedBufferRegion[] regions = {};
        buffer.get(initializationVector);
        int unencryptedBytesToSkip = 0;

        // Reverse the byte order of the IV.
        for (int lowerIndex = 0; lowerIndex < initializationVector.length / 2; lowerIndex++) {
            // Swaps index i with 7 - i for i from 0 to 3, so bytes b0 to b7 end up as b7 to b0.
            final byte lowerByte = initializationVector[lowerIndex];
            final int higherIndex = initializationVector.length - lowerIndex - 1;
            initializationVector[lowerIndex] = initializationVector[higherIndex];
            initializationVector[higherIndex] = lowerByte;
        }

        // A buffer of exactly 8 bytes yields an empty region array.
        if (limit > 8) {
            final int numRegions = buffer.getShort() & 0xFFFF;
            // Each region takes 6 bytes, so 20 remaining bytes allow at most 3 regions. A larger
            // count is rejected before the array is allocated.
            Preconditions.checkArgument(buffer.remaining() / 6 >= numRegions,
                    "Sample encryption info declares %s regions but only %s bytes remain", numRegions, buffer.remaining());
            regions = new EncryptedBufferRegion[numRegions];

            for (int regionIndex = 0; regionIndex < numRegions; regionIndex++) {
                final int regionUnencryptedSize = buffer.getShort() & 0xFFFF;
                final int regionEncryptedSize = buffer.getInt();
                Preconditions.checkArgument(regionEncryptedSize >= 0,
                        "Invalid encrypted region size: %s", regionEncryptedSize);

                // Sum up the unencrypted byte size to the current position within in the buffer in order to
                // establish where the current encrypted region begins.
                final int encryptedRegionOffset = unencryptedBytesToSkip + regionUnencryptedSize;
                // Example: regions of (5 clear, 100 encrypted) then (3 clear, 50 encrypted) give
                // offsets 5 and 108, because the running end after the first region is 105.
                regions[regionIndex] = new EncryptedBufferRegion(encryptedRegionOffset, regionEncryptedSize);
                int regionTotalSize = encryptedRegionOffset + regionEncryptedSize;
                unencryptedBytesToSkip = regionTotalSize;
            }
        }

        // The 8 matches the length of the IV read above.
        return new SampleEncryptionInfo(regions, initializationVector, 8);
    }

    /**
     * Every native method is static and private. The instance wrappers above add the locking and
     * pass buffer.limit() as the limit argument, and initialize uses the version and compile-time
     * natives.
     */
    private static native void parse(ByteBuffer buffer, int limit, boolean isVideo, int streamIndex) throws ContentException;

    private static native ByteBuffer getSampleData(ByteBuffer buffer, int limit, int trackId, int sampleNumber);

    private static native int getSampleSize(ByteBuffer buffer, int limit, int trackId, int sampleNumber);

    private static native long getSampleDuration(ByteBuffer buffer, int limit, int trackId, int sampleNumber);

    private static native long getPresentationTime(ByteBuffer buffer, int limit, int trackId, int sampleNumber);

    private static native long getFragmentPresentationTime(ByteBuffer buffer, int limit, int trackId);

    private static native int getSampleCount(ByteBuffer buffer, int limit, int trackId);

    private static native String getCodecPrivateData(ByteBuffer buffer, int limit, boolean isVideo, int streamIndex);

    private static native ByteBuffer getSampleEncryptionInfo(ByteBuffer buffer, int limit, int trackId, int sampleNumber);

    private static native ByteBuffer getPssh(ByteBuffer buffer, int limit, boolean isVideo, int streamIndex);

    private static native EventMessage[] getEventMessages(ByteBuffer buffer, int limit, int streamIndex);

    private static native String getNativeLibraryVersion();

    private static native String getNativeCodeCompileTime();

    @SuppressWarnings("unused")
    private static native boolean isSampleRandomAccessPoint(ByteBuffer buffer, int limit, int trackId, int sampleNumber);
}

package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * A MemoryAllocator whose heap lives in native code. No native method works before begin has
 * initialized the heap.
 */
public class NativeMemoryAllocatorJni implements MemoryAllocator {
    private static String EXPECTED_LIBRARY_VERSION = "2.5";

    private final AtomicInteger mHeapVersion;

    /** Pointer to the native context, managed by native code. */
    private long mNativeContext;

    private final PlaybackNativeLibrariesLoader mLibraryLoader;

    /** Creates the allocator backed by the playback native libraries. */
    public NativeMemoryAllocatorJni(@Nonnull final PlaybackNativeLibrariesLoader libraryLoader) {
        mHeapVersion = new AtomicInteger(0);
        mLibraryLoader = Objects.requireNonNull(libraryLoader);
    }

    @Override
    public void begin(final int heapSize, final float growthFactor, final int minBlockSize,
                      final int maxBlockSize, final boolean autoCompact) throws MediaException {
        // every heap change bumps the heap version
        mHeapVersion.incrementAndGet();

        // The native methods below need the libraries loaded, so this wait must come first.
        if (!mLibraryLoader.waitForInitialization()) {
            throw new ContentException(
                ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                "Failed to load the playback native libraries!", null, null);
        }

        try {
            initNativeLibrary();
        } catch (final MediaException e) {
            // An initialization failure is only logged. The version check below still runs and is
            // what stops a mismatched library.
            DLog.errorf("Native library initialization failed with: %s", e);
        }

        final String actualLibraryVersion = getNativeLibraryVersion();
        final String libraryName = "AIVMemoryAllocator"; // missing 'lib' prefix and '.so' postfix
        DLog.logf(
                "%s library: version %s, compile time %s",
                libraryName, actualLibraryVersion, getNativeCodeCompileTime());

        // A version mismatch throws IllegalStateException before initialize is called, so no heap
        // is created.
        Preconditions.checkState(
            actualLibraryVersion.equals(EXPECTED_LIBRARY_VERSION),
            "FATAL DEPLOYMENT ERROR: This AIV app is built to run with version %s of the lib%s.so library, "
                + "but version %s was found on this device", EXPECTED_LIBRARY_VERSION, libraryName, actualLibraryVersion);

        initialize(heapSize, growthFactor, minBlockSize, maxBlockSize, autoCompact);
    }

    private native void initialize(final int heapSize, final float growthFactor, final int minBlockSize,
                                 final int maxBlockSize, final boolean autoCompact) throws MediaException;

    private static native String getNativeCodeCompileTime();

    private static native String getNativeLibraryVersion();

    private static native void initNativeLibrary() throws MediaException;

    @Override
    public void end() throws MediaException {
        // every heap change bumps the heap version
        mHeapVersion.incrementAndGet();

        // The check runs while the heap still exists; its result is not used.
        debugCheckAllocator(true);
        release();
    }

    private native void release() throws MediaException;

    @Override
    public native long allocate(final int size) throws MediaException;

    /**
     * Runs the native allocator's consistency check; called before the heap is released.
     */
    public native int debugCheckAllocator(final boolean verbose);

    /**
     * Frees any memory allocated at address <code>address</code>. May generate an
     * error or no error, have no effect, or cause corruption to memory or the app.
     */
    @Override
    public native void free(final long address) throws MediaException;

    @Override
    public native int getAvailableSizeInBytes() throws MediaException;

    @Override
    public native int getHeapAllocatedSizeInBytes() throws MediaException;

    @Override
    public native int getHeapUsedSizeInBytes() throws MediaException;

    @SuppressWarnings("EmptyMethod")
    @Override
    public native ByteBuffer map(final long address) throws MediaException;

    /**
     * Releases the specified mapped buffer.
     * May generate an error or no error, have no effect, or cause corruption to
     * memory or the app.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    public native void unmap(final ByteBuffer buf) throws MediaException;

    @Override
    public int getHeapVersion() {
        return mHeapVersion.get();
    }

}

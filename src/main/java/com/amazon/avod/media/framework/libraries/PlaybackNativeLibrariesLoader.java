package com.amazon.avod.media.framework.libraries;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Loads a list of native libraries on a separate thread.
 */
public class PlaybackNativeLibrariesLoader {
    /**
     * A listener is notified when a requested native library has been loaded.
     */
    public interface LibraryLoadedListener {
        /**
         * The native library was loaded.
         * @param libraryPath - The system specific file path of the library that was loaded.
         */
        void onLibraryLoaded(String libraryPath);
    }

    /**
     * With a count of 1, a single countDown releases every waiter.
     */
    public final CountDownLatch mLatch;
    public final ExecutorService mExecutor;
    public final PlaybackNativeLibrariesCopier mPlaybackNativeLibrariesCopier;
    public final Object mMapSyncObject;
    public final Map<Type, LibraryListenerEntry> mListenerMap;

    public PlaybackNativeLibrariesLoader(final MediaSystemSharedContext sharedContext) {
        mLatch = new CountDownLatch(1);
        mMapSyncObject = new Object();
        mListenerMap = new HashMap<>();
        mExecutor = sharedContext.getExecutorService();
        mPlaybackNativeLibrariesCopier = new PlaybackNativeLibrariesCopier(sharedContext.getAppContext());
    }

    /**
     * Wait for the initialization of the native libraries to complete.
     *
     * @return Whether or not the initialization finished successfully.
     */
    public boolean waitForInitialization() {
        try {
            // Waits at most 20 seconds. Both a timeout and an interrupt are logged and reported as
            // false.
            if (!mLatch.await(20, TimeUnit.SECONDS)) {
                DLog.errorf("PlaybackNativeLibrariesLoader: Loading native libraries has timed " +
                        "out. Potential dead-lock in one of the libraries that's being loaded in a static function.");
                return false;
            }
        } catch (final InterruptedException ex) {
            DLog.errorf("PlaybackNativeLibrariesLoader: Loading native libraries was interrupted");
            return false;
        }

        return true;
    }

    /**
     * Initializes the libraries, readies the copied library directories when asked to, then loads
     * every library; runs on the caller's thread.
     *
     * @param libraries the libraries to load
     * @param deviceIdentity the device, which decides whether libraries are copied out of the APK
     * @param useLibraryCopier whether to load the libraries directly from copied directories
     */
    public void loadNativeLibraries(final Set<LoadableNativeLibrary> libraries, final DeviceIdentity deviceIdentity,
            final boolean useLibraryCopier) {
        new _$$Lambda$PlaybackNativeLibrariesLoader$db1QySQNFP_OSkgOCXXe0ad_KP4(this, libraries, deviceIdentity,
                useLibraryCopier).run();
    }

    /**
     * An entry into the listener map.
     */
    public static class LibraryListenerEntry {
        public boolean mIsLoaded;
        public String mLibraryPath;
        public List<LibraryLoadedListener> mListeners;

        /**
         * Leaves the path and listener list null.
         */
        public LibraryListenerEntry(final boolean isLoaded) {
            mIsLoaded = isLoaded;
        }

        /**
         * Creates an entry and adds a listener to the entry listeners.
         */
        public LibraryListenerEntry(boolean isLoaded, String libraryPath, LibraryLoadedListener listener) {
            mIsLoaded = isLoaded;
            mLibraryPath = null;

            // A null listener leaves mListeners null, which notifyListeners treats as having no
            // listeners.
            if (listener == null) { return; }

            if (mListeners == null) {
                mListeners = new ArrayList<>();
            }

            mListeners.add(listener);
        }

        /* Notifies listeners for the entry. */
        public void notifyListeners() {
            if (mListeners == null) { return; }

            for (final LibraryLoadedListener listener : mListeners) {
                // Null entries in the list are skipped rather than failing the loop.
                if (listener == null) {
                    continue;
                }

                listener.onLibraryLoaded(mLibraryPath);
            }
        }
    }
}

/*
 * Loads a set of native libraries and tells listeners when each one has loaded.
 * loadNativeLibraries runs LoadLibrariesTask on the calling thread. The task first initializes
 * every library, then may ready copied library directories: it reuses one whose libInit.so
 * sentinel starts with the packaged release_number text, or else wipes a candidate and extracts
 * the primary ABI's files from the APK into it. It then loads each library name by full path from
 * a ready directory or through System.loadLibrary. Each fully loaded library gets a
 * MarkLibraryLoadedTask on the shared executor, which records it in the listener map. The latch
 * released at the end lets waitForInitialization block for up to 20 seconds.
 */
package com.amazon.avod.media.framework.libraries;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
     * One-count latch, released when LoadLibrariesTask reaches the end of its pass over the
     * libraries.
     */
    public final CountDownLatch mLatch;
    /**
     * Runs the MarkLibraryLoadedTask jobs, so listeners are notified from tasks on this executor
     * rather than inside the loading loop.
     */
    public final ExecutorService mExecutor;
    public final PlaybackNativeLibrariesCopier mPlaybackNativeLibrariesCopier;
    /**
     * Guards every read and write of mListenerMap.
     */
    public final Object mMapSyncObject;
    /**
     * Keyed by the library object's runtime class. An entry with no listeners can exist just to
     * record that the library has already loaded.
     */
    public final Map<Type, LibraryListenerEntry> mListenerMap;

    public PlaybackNativeLibrariesLoader(final MediaSystemSharedContext sharedContext) {
        mLatch = new CountDownLatch(1);
        mMapSyncObject = new Object();
        mListenerMap = new HashMap<>();
        mExecutor = sharedContext.getExecutorService();
        // Library paths are resolved here, at construction, by the copier's constructor.
        mPlaybackNativeLibrariesCopier = new PlaybackNativeLibrariesCopier(sharedContext.getAppContext());
    }

    /**
     * Wait for the initialization of the native libraries to complete.
     *
     * @return Whether or not the initialization finished successfully.
     */
    public boolean waitForInitialization() {
        try {
            // Example: if the loading pass has not reached its end within 20 seconds, this logs
            // and returns false while loading may still be going on.
            if (!mLatch.await(20, TimeUnit.SECONDS)) {
                DLog.errorf("PlaybackNativeLibrariesLoader: Loading native libraries has timed " +
                        "out. Potential dead-lock in one of the libraries that's being loaded in a static function.");
                return false;
            }
        } catch (final InterruptedException ex) {
            DLog.errorf("PlaybackNativeLibrariesLoader: Loading native libraries was interrupted");
            // An interrupt during the wait also counts as failure.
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
        // The task's run() is called directly rather than submitted, so this blocks until all
        // initialization, extraction and loading are done.
        new LoadLibrariesTask(this, libraries, deviceIdentity,
                useLibraryCopier).run();
    }

    /**
     * An entry into the listener map.
     */
    public static class LibraryListenerEntry {
        /**
         * Set to true when MarkLibraryLoadedTask marks the library as loaded.
         */
        public boolean mIsLoaded;
        /**
         * Root directory the library was loaded from, as MarkLibraryLoadedTask passes it in; it is
         * null until then.
         */
        public String mLibraryPath;
        /**
         * Created lazily, so null means no listener was ever added.
         */
        public List<LibraryLoadedListener> mListeners;

        public LibraryListenerEntry(final boolean isLoaded) {
            mIsLoaded = isLoaded;
        }

        /**
         * Creates an entry and adds a listener to the entry listeners.
         */
        public LibraryListenerEntry(boolean isLoaded, String libraryPath, LibraryLoadedListener listener) {
            mIsLoaded = isLoaded;
            mLibraryPath = null;

            // A null listener leaves mListeners null, so the entry notifies no one.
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
                // Null listeners in the list are skipped. Each remaining listener gets the same
                // path, which is null if the entry was never marked.
                if (listener == null) {
                    continue;
                }

                listener.onLibraryLoaded(mLibraryPath);
            }
        }
    }

    /**
     * Performs one full loading pass; every step runs inside run(), on whichever thread calls it.
     */
    public static final class LoadLibrariesTask implements Runnable {
        public final PlaybackNativeLibrariesLoader mPlaybackNativeLibrariesLoader;
        /**
         * A raw Set; run() treats every element as a LoadableNativeLibrary, so an element of
         * another type fails there with ClassCastException.
         */
        public final Set mLibraries;
        public final DeviceIdentity mDeviceIdentity;
        public final boolean mUseLibraryCopier;

        public LoadLibrariesTask(PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader, Set libraries, DeviceIdentity deviceIdentity, boolean useLibraryCopier) {
            this.mPlaybackNativeLibrariesLoader = playbackNativeLibrariesLoader;
            this.mLibraries = libraries;
            this.mDeviceIdentity = deviceIdentity;
            this.mUseLibraryCopier = useLibraryCopier;
        }

        public final void run() {
            PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader = this.mPlaybackNativeLibrariesLoader;
            Set<LoadableNativeLibrary> libraries = this.mLibraries;
            DeviceIdentity deviceIdentity = this.mDeviceIdentity;
            boolean useLibraryCopier = this.mUseLibraryCopier;
            for (LoadableNativeLibrary library : libraries) {
                // Every library is initialized before any directory work or loading begins.
                library.initialize();
            }
            // Without the copier no directory is prepared, and all loading below goes through
            // System.loadLibrary.
            if (useLibraryCopier) {
                PlaybackNativeLibrariesCopier playbackNativeLibrariesCopier = playbackNativeLibrariesLoader.mPlaybackNativeLibrariesCopier;
                // A null device identity throws NullPointerException, but only when the copier is
                // used.
                Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
                List<String> orderedLibraryPaths = playbackNativeLibrariesCopier.mLibraryPathResolver.mOrderedLibraryPaths;
                // When this device check is true, every ordered path is taken as initialized
                // without reading or writing any file.
                if (deviceIdentity.isAmazonDevice()) {
                    playbackNativeLibrariesCopier.mInitializedLibraryPaths.addAll(orderedLibraryPaths);
                    playbackNativeLibrariesCopier.mIsInitialized = true;
                } else {
                    AssetManager assets = playbackNativeLibrariesCopier.mContext.getAssets();
                    String readSpecialAssetFile;
                    InputStreamReader reader = null;
                    try {
                        // The release_number asset holds the text that a ready directory's
                        // sentinel must start with.
                        reader = new InputStreamReader(assets.open("release_number"), PlaybackNativeLibrariesCopier.UTF_8_CHARSET);
                        readSpecialAssetFile = CharStreams.toString(reader);
                    } catch (IOException e) {
                        DLog.errorf("PlaybackNativeLibrariesCopier: Failed to read the version id from assets: %s", e);
                        // If the release text cannot be read, this fixed value is used instead,
                        // and it is also what gets written into any new sentinel.
                        readSpecialAssetFile = "unknown";
                    } finally {
                        Closeables.closeQuietly(reader);
                    }

                    // A path whose sentinel file starts with the current release number is already initialized
                    boolean alreadyInitialized = false;
                    // Only the first path with a matching sentinel is used; no later path is
                    // checked once one matches.
                    for (String path : orderedLibraryPaths) {
                        if (path == null) {
                            continue;
                        }
                        boolean needsInitialization;
                        try {
                            File sentinelFile = new File(path, "libInit.so");
                            if (sentinelFile.exists()) {
                                String sentinelVersion = Files.toString(sentinelFile, PlaybackNativeLibrariesCopier.UTF_8_CHARSET);
                                Locale locale = Locale.US;
                                // A case-insensitive prefix match under Locale.US. For example, a
                                // sentinel reading "AbC-7\n" matches release text "abc-7", so
                                // trailing newlines or extra text do not force a new extraction.
                                needsInitialization = !sentinelVersion.toLowerCase(locale).startsWith(readSpecialAssetFile.toLowerCase(locale));
                                if (needsInitialization) {
                                    DLog.warnf("PlaybackNativeLibrariesCopier: Found sentinel file: %s which contains version %s that's different from the expected version %s",
                                            sentinelFile.getAbsoluteFile(), sentinelVersion, readSpecialAssetFile);
                                }
                            } else {
                                needsInitialization = true;
                            }
                        } catch (IOException e) {
                            DLog.errorf("PlaybackNativeLibrariesCopier: Failed to read the sentinel file: %s", e);
                            // A sentinel that exists but cannot be read is handled like a missing
                            // one.
                            needsInitialization = true;
                        }
                        if (!needsInitialization) {
                            DLog.logf("PlaybackNativeLibrariesCopier: No initialization needed for path %s", path);
                            playbackNativeLibrariesCopier.mInitializedLibraryPaths.add(path);
                            playbackNativeLibrariesCopier.mIsInitialized = true;
                            alreadyInitialized = true;
                            break;
                        }
                    }

                    // Reached when no path has a current sentinel. Candidates are then tried in
                    // order until one is emptied, filled and marked.
                    if (!alreadyInitialized) {
                        boolean initialized = false;
                        String libraryRootPath = null;
                        for (String candidatePath : orderedLibraryPaths) {
                            Context context = playbackNativeLibrariesCopier.mContext;
                            if (candidatePath == null) {
                                continue;
                            }
                            File libraryDirectory = new File(candidatePath);
                            // Empties the candidate but keeps the directory itself; a failure is
                            // only logged, and extraction still goes ahead.
                            if (!playbackNativeLibrariesCopier.removeFile(libraryDirectory, false)) {
                                DLog.warnf("PlaybackNativeLibrariesCopier: Failed to remove the directory %s", candidatePath);
                            }
                            // A directory that cannot be created sends the loop on to the next
                            // candidate.
                            if (!libraryDirectory.exists() && !libraryDirectory.mkdirs()) {
                                DLog.warnf("PlaybackNativeLibrariesCopier: Failed to create a directory path %s", candidatePath);
                                continue;
                            }

                            // Extract the native libraries of the primary ABI from the APK
                            String[] supportedAbis = Build.SUPPORTED_ABIS;
                            // Example: when SUPPORTED_ABIS starts with "arm64-v8a", the prefix is
                            // "lib/arm64-v8a"; an empty ABI array falls back to "armeabi-v7a".
                            String abiLibraryPrefix = "lib" + File.separator + (supportedAbis.length > 0 ? supportedAbis[0] : "armeabi-v7a");
                            String sourceDir = context.getApplicationInfo().sourceDir;
                            boolean extracted = true;
                            ZipInputStream zipInputStream = null;
                            try {
                                // Reads the installed APK itself, found through sourceDir, as a
                                // zip archive.
                                zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceDir)));
                                ZipEntry nextEntry;
                                while ((nextEntry = zipInputStream.getNextEntry()) != null) {
                                    String entryName = nextEntry.getName();
                                    // Directory entries and entries outside the prefix are
                                    // skipped.
                                    if (entryName.startsWith(abiLibraryPrefix) && !nextEntry.isDirectory()) {
                                        // Flattens the entry to its file name, so
                                        // "lib/arm64-v8a/libfoo.so" becomes
                                        // candidatePath/libfoo.so.
                                        File libraryFile = new File(candidatePath + File.separator + new File(entryName).getName());
                                        File parentFile = libraryFile.getParentFile();
                                        // Throwing here abandons the whole archive for this
                                        // candidate through the outer catch.
                                        if (!parentFile.exists() && !parentFile.mkdirs()) {
                                            throw new IOException(String.format(Locale.US,
                                                    "PlaybackNativeLibrariesCopier: Failed creating directory at %s",
                                                    parentFile.getAbsolutePath()));
                                        }
                                        DLog.logf("PlaybackNativeLibrariesCopier: Updating file %s", entryName);
                                        BufferedOutputStream outputStream = null;
                                        try {
                                            outputStream = new BufferedOutputStream(new FileOutputStream(libraryFile));
                                            // Copies only the current entry's bytes, because
                                            // ZipInputStream stops each read at the entry
                                            // boundary.
                                            ByteStreams.copy(zipInputStream, outputStream);
                                        } catch (IOException e) {
                                            DLog.warnf("PlaybackNativeLibrariesCopier: Failed copying library %s with %s", libraryFile, e);
                                            // A failed copy marks the candidate as not extracted,
                                            // but the loop goes on copying the remaining entries.
                                            extracted = false;
                                        } finally {
                                            // Passing true swallows an IOException from close, so
                                            // a failed close does not stop extraction.
                                            Closeables.close(outputStream, true);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                DLog.errorf("PlaybackNativeLibrariesCopier: Failed extracting libraries with %s", e);
                                extracted = false;
                            } finally {
                                Closeables.closeQuietly(zipInputStream);
                            }

                            // The sentinel is written only after a complete extraction, so a
                            // partly filled directory is never marked current.
                            if (extracted) {
                                // Mark the path as initialized for this release
                                File sentinelFile = new File(candidatePath, "libInit.so");
                                try {
                                    // Writes the release text that the check loop above compares
                                    // against on the next run.
                                    Files.write(readSpecialAssetFile.getBytes(PlaybackNativeLibrariesCopier.UTF_8_CHARSET), sentinelFile);
                                    libraryRootPath = candidatePath;
                                    initialized = true;
                                    // The first candidate that is both extracted and marked ends
                                    // the search; an IOException while writing the sentinel moves
                                    // on to the next candidate.
                                    break;
                                } catch (IOException e) {
                                    DLog.errorf("PlaybackNativeLibrariesCopier: Failed to create the sentinel file with: %s", e);
                                }
                            }
                        }
                        // Only the one ready path is recorded on this route, unlike the device
                        // branch, which records every ordered path.
                        if (initialized) {
                            DLog.logf("PlaybackNativeLibrariesCopier: Successfully initialized path %s", libraryRootPath);
                            playbackNativeLibrariesCopier.mInitializedLibraryPaths.add(libraryRootPath);
                            playbackNativeLibrariesCopier.mIsInitialized = true;
                        } else {
                            DLog.warnf("PlaybackNativeLibrariesCopier: No path could be initialized.");
                            // The flag is set even when every candidate failed. No path is added,
                            // so loading below falls back to the system path unless earlier paths
                            // were recorded.
                            playbackNativeLibrariesCopier.mIsInitialized = true;
                        }
                    }
                }
            }
            for (LoadableNativeLibrary loadableNativeLibrary : libraries) {
                List<String> libraryNames = loadableNativeLibrary.getLibraryNames();
                // A library with no names is only logged and gets no MarkLibraryLoadedTask, so its
                // listeners are never told.
                if (libraryNames == null || libraryNames.size() == 0) {
                    DLog.errorf("PlaybackNativeLibrariesLoader: Native library list is null or empty");
                } else {
                    String loadedRootPath = null;
                    for (String libraryName : libraryNames) {
                        DLog.logf("PlaybackNativeLibrariesLoader: Loading library %s", libraryName);
                        String libraryRootPath = null;
                        if (useLibraryCopier) {
                            PlaybackNativeLibrariesCopier playbackNativeLibrariesCopier = playbackNativeLibrariesLoader.mPlaybackNativeLibrariesCopier;
                            // Throws IllegalStateException if the copier is not initialized; the
                            // step above sets the flag on every route that completes normally.
                            Preconditions.checkState(playbackNativeLibrariesCopier.mIsInitialized,
                                    "PlaybackNativeLibrariesCopier.getInitializedLibraryPath() called before initialization!");
                            for (String initializedPath : playbackNativeLibrariesCopier.mInitializedLibraryPaths) {
                                if (initializedPath == null) {
                                    continue;
                                }
                                // Example: initializedPath "/data/data/p/lib" and name "foo" give
                                // "/data/data/p/lib/libfoo.so".
                                String libraryFilePath = initializedPath + "/lib" + libraryName + ".so";
                                boolean loaded;
                                try {
                                    // System.load takes an absolute file path. A missing or
                                    // unloadable file throws UnsatisfiedLinkError, and the next
                                    // initialized path is tried.
                                    System.load(libraryFilePath);
                                    DLog.logf("PlaybackNativeLibrariesLoader: Success! Directly loaded native library %s", libraryFilePath);
                                    loaded = true;
                                } catch (UnsatisfiedLinkError e) {
                                    DLog.warnf("PlaybackNativeLibrariesLoader: Unsatisfied link error. Directly loading native library %s.", libraryFilePath);
                                    loaded = false;
                                } catch (SecurityException e) {
                                    DLog.warnf("PlaybackNativeLibrariesLoader: Security exception. Directly loading native library %s.", libraryFilePath);
                                    loaded = false;
                                }
                                if (loaded) {
                                    libraryRootPath = initializedPath;
                                    break;
                                }
                            }
                        }
                        // Fall back to the system library path
                        if (libraryRootPath == null) {
                            try {
                                // Looks the library up by name in the app's standard native
                                // library search path.
                                System.loadLibrary(libraryName);
                                DLog.logf("PlaybackNativeLibrariesLoader: Success! Indirectly loaded native library %s", libraryName);
                                // A non-null marker for a load from the system path, which has no
                                // directory to report.
                                libraryRootPath = "";
                            } catch (UnsatisfiedLinkError e) {
                                DLog.exceptionf(e, "PlaybackNativeLibrariesLoader: Unsatisfied link error. Loading native library %s failed with %s",
                                        libraryName, e.toString());
                            } catch (SecurityException e) {
                                DLog.exceptionf(e, "PlaybackNativeLibrariesLoader: Security exception. Loading native library %s failed with %s",
                                        libraryName, e.toString());
                            }
                        }
                        // When a library has several names, only the last name's root directory
                        // reaches the listeners.
                        if (libraryRootPath != null) {
                            // A single runnable is submitted for the library once all of its names
                            // have been loaded.
                            loadedRootPath = libraryRootPath;
                        } else {
                            DLog.warnf("PlaybackNativeLibrariesLoader: Failed to load Library: %s", libraryName);
                            return;
                        }
                    }
                    // Listener bookkeeping runs on the executor, so it may finish after this pass
                    // returns and after the latch is released.
                    playbackNativeLibrariesLoader.mExecutor.submit(new MarkLibraryLoadedTask(playbackNativeLibrariesLoader, loadableNativeLibrary, loadedRootPath));
                }
            }
            // waitForInitialization() returns true once this countdown runs.
            playbackNativeLibrariesLoader.mLatch.countDown();
        }
    }

    /**
     * Records on the executor that one library has loaded, and informs any listeners already
     * attached to its entry.
     */
    public static final class MarkLibraryLoadedTask implements Runnable {
        public final PlaybackNativeLibrariesLoader mPlaybackNativeLibrariesLoader;
        public final LoadableNativeLibrary mLoadableNativeLibrary;
        public final String mLibraryPath;

        public MarkLibraryLoadedTask(PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader, LoadableNativeLibrary loadableNativeLibrary, String libraryPath) {
            this.mPlaybackNativeLibrariesLoader = playbackNativeLibrariesLoader;
            this.mLoadableNativeLibrary = loadableNativeLibrary;
            this.mLibraryPath = libraryPath;
        }

        public final void run() {
            PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader = this.mPlaybackNativeLibrariesLoader;
            LoadableNativeLibrary loadableNativeLibrary = this.mLoadableNativeLibrary;
            String libraryPath = this.mLibraryPath;
            // The runtime class is the map key, so two library objects of the same class share one
            // entry.
            Class libraryClass = loadableNativeLibrary.getClass();
            PlaybackNativeLibrariesLoader.LibraryListenerEntry libraryListenerEntry;
            synchronized (playbackNativeLibrariesLoader.mMapSyncObject) {
                // An existing entry is updated in place, and its listeners are notified while the
                // lock is held.
                if (playbackNativeLibrariesLoader.mListenerMap.containsKey(libraryClass)) {
                    libraryListenerEntry = playbackNativeLibrariesLoader.mListenerMap.get(libraryClass);
                    libraryListenerEntry.mIsLoaded = true;
                    libraryListenerEntry.mLibraryPath = libraryPath;
                    libraryListenerEntry.notifyListeners();
                } else {
                    // With no entry yet, a loaded entry with no listeners and a null path is
                    // stored, so a later lookup sees the library as already loaded.
                    libraryListenerEntry = new PlaybackNativeLibrariesLoader.LibraryListenerEntry(true);
                    playbackNativeLibrariesLoader.mListenerMap.put(libraryClass, libraryListenerEntry);
                }
            }
        }
    }
}

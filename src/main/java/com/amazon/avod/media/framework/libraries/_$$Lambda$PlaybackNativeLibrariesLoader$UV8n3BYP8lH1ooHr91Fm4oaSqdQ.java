package com.amazon.avod.media.framework.libraries;

public final class _$$Lambda$PlaybackNativeLibrariesLoader$UV8n3BYP8lH1ooHr91Fm4oaSqdQ implements Runnable {
    public final PlaybackNativeLibrariesLoader f$0;
    public final LoadableNativeLibrary f$1;
    public final String f$2;

    public _$$Lambda$PlaybackNativeLibrariesLoader$UV8n3BYP8lH1ooHr91Fm4oaSqdQ(PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader, LoadableNativeLibrary loadableNativeLibrary, String libraryPath) {
        this.f$0 = playbackNativeLibrariesLoader;
        this.f$1 = loadableNativeLibrary;
        this.f$2 = libraryPath;
    }

    /**
     * Records the library as loaded from libraryPath. The map lookup and the entry update share
     * mMapSyncObject, so they are atomic against other holders of that lock.
     */
    public final void run() {
        PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader = this.f$0;
        LoadableNativeLibrary loadableNativeLibrary = this.f$1;
        String libraryPath = this.f$2;
        Class libraryClass = loadableNativeLibrary.getClass();
        PlaybackNativeLibrariesLoader.LibraryListenerEntry libraryListenerEntry;
        synchronized (playbackNativeLibrariesLoader.mMapSyncObject) {
            // An existing entry gets its loaded flag and path set and then notifies its listeners.
            // Otherwise a new entry built with true is stored and nobody is notified.
            if (playbackNativeLibrariesLoader.mListenerMap.containsKey(libraryClass)) {
                libraryListenerEntry = playbackNativeLibrariesLoader.mListenerMap.get(libraryClass);
                libraryListenerEntry.mIsLoaded = true;
                libraryListenerEntry.mLibraryPath = libraryPath;
                libraryListenerEntry.notifyListeners();
            } else {
                libraryListenerEntry = new PlaybackNativeLibrariesLoader.LibraryListenerEntry(true);
                playbackNativeLibrariesLoader.mListenerMap.put(libraryClass, libraryListenerEntry);
            }
        }
    }
}

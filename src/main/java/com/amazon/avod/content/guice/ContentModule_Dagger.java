/*
 * Plain factory methods that build the content stores, the native memory allocator and its native
 * library, and map concrete classes onto the interfaces other code asks for. The
 * FileBackedContentStore is the base: it is passed into the memory-backed store, the single-file
 * store and the media component binding. One CompositeSmoothStreamingContentStore argument serves
 * both the ContentStore and the SmoothStreamingContentStore bindings. The class holds no fields,
 * so any caching or sharing of instances is up to the caller that invokes these methods and
 * supplies their arguments.
 */
package com.amazon.avod.content.guice;

import android.content.Context;

import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.smoothstream.storage.AllocatorNativeLibrary;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.DynamicManifestContentStore;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;
import com.amazon.avod.content.smoothstream.storage.MemoryBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.NativeMemoryAllocatorJni;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;

import java.util.concurrent.ExecutorService;

public class ContentModule_Dagger {
    /**
     * Builds a new store on every call, so if the memory-backed, single-file and media component
     * providers are to share one file-backed store, the caller must pass them the same instance.
     */
    public FileBackedContentStore provideFileBackedComponentContentStore(
            final Context applicationContext,
            final FileSystem fileSystem,
            final ExecutorService mediaThread) {
        return new FileBackedContentStore(applicationContext, fileSystem, mediaThread);
    }

    public DynamicManifestContentStore provideManifestComponentContentStore() {
        return new DynamicManifestContentStore();
    }

    /**
     * The allocator is always the JNI-backed implementation, built from the playback native
     * libraries loader it is given.
     */
    public MemoryAllocator provideMemoryAllocator(
            final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        return new NativeMemoryAllocatorJni(playbackNativeLibrariesLoader);
    }

    /**
     * The memory-backed store is built on top of the file-backed store passed in, together with
     * the allocator.
     */
    public MemoryBackedContentStore provideMemoryBackedComponentContentStore(
            final MemoryAllocator memoryAllocator,
            final FileBackedContentStore fileBackedContentStore) {
        return new MemoryBackedContentStore(memoryAllocator, fileBackedContentStore);
    }

    public SingleFileContentStore provideSingleFileComponentContentStore(
            final FileBackedContentStore fileBackedContentStore) {
        return new SingleFileContentStore(fileBackedContentStore);
    }

    /**
     * Returns a new AllocatorNativeLibrary on each call, exposed only as a LoadableNativeLibrary.
     */
    public LoadableNativeLibrary providesMemoryAllocatorNativeLibrary() {
        return new AllocatorNativeLibrary();
    }

    /**
     * No new object is made: the composite store passed in is returned as a ContentStore, as it
     * also is by provideSmoothStreamingContentStore.
     */
    public ContentStore provideContentStore(
            final CompositeSmoothStreamingContentStore compositeSmoothStreamingContentStore) {
        return compositeSmoothStreamingContentStore;
    }


    /**
     * Returns the multi-network manager it is given, unchanged, under the NetworkHistoryManager
     * type.
     */
    public NetworkHistoryManager provideNetworkHistoryManager(
      final MultiNetworkHistoryManager multiNetworkHistoryManager) {
        return multiNetworkHistoryManager;
    }

    public SmoothStreamingContentStore provideSmoothStreamingContentStore(
            final CompositeSmoothStreamingContentStore compositeSmoothStreamingContentStore) {
        return compositeSmoothStreamingContentStore;
    }

    /**
     * The file-backed store passed in is returned as the MediaComponent, so it is the same object
     * used by the other stores built on it.
     */
    public MediaComponent providesMediaComponent(final FileBackedContentStore fileBackedContentStore) {
        return fileBackedContentStore;
    }
}

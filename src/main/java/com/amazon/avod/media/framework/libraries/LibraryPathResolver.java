package com.amazon.avod.media.framework.libraries;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Used by PlaybackNativeLibrariesCopier and exposes information about the paths where the native libraries exist.
 */
public final class LibraryPathResolver {
    public final List<String> mOrderedLibraryPaths;

    /**
     * Creates a new native libraries sources and destinations helper.
     */
    public LibraryPathResolver(final String packageInternalPackagePath,
        final String packageInternalLibrariesPath, final String packageCanonicalLibrariesPath,
        final String packagePrivateLibrariesPath, final List<String> orderedLibraryPaths) {
        // Only the ordered list is kept; the other path arguments are accepted but not stored. A
        // null list throws NullPointerException.
        mOrderedLibraryPaths = Preconditions.checkNotNull(orderedLibraryPaths, "orderedLibraryPaths");
    }
}

package com.amazon.avod.media.framework.libraries;

import android.content.Context;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Used by PlaybackNativeLibrariesCopier and exposes information about the paths where the native libraries exist.
 */
public final class LibraryPathResolver {
    public final List<String> mOrderedLibraryPaths;
    public final String mNativeLibPath;
    public final String mDataLibPath;
    public final String mCanonicalLibPath;
    public final String mPrivLibPath;

    /**
     * Resolves the paths of the given context's package, as {@link PlaybackNativeLibrariesCopier} does.
     */
    public static LibraryPathResolver createResolver(final Context context) {
        return new PlaybackNativeLibrariesCopier(context).mLibraryPathResolver;
    }

    /**
     * Creates a new native libraries sources and destinations helper.
     */
    public LibraryPathResolver(final String packageInternalPackagePath,
        final String packageInternalLibrariesPath, final String packageCanonicalLibrariesPath,
        final String packagePrivateLibrariesPath, final List<String> orderedLibraryPaths) {
        // A null list throws NullPointerException.
        mNativeLibPath = packageInternalPackagePath;
        mDataLibPath = packageInternalLibrariesPath;
        mCanonicalLibPath = packageCanonicalLibrariesPath;
        mPrivLibPath = packagePrivateLibrariesPath;
        mOrderedLibraryPaths = Preconditions.checkNotNull(orderedLibraryPaths, "orderedLibraryPaths");
    }
}

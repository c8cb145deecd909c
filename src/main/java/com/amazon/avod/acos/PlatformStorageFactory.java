package com.amazon.avod.acos;

import android.content.Context;

import com.amazon.avod.acos.internal.GenericPlatformStorage;
import com.amazon.avod.acos.internal.PlatformStorage;
import com.google.common.base.Preconditions;

/**
 * Static factory for instantiating {@link PlatformStorage} implementations.
 */
public class PlatformStorageFactory {

    /**
     * Create a {@link PlatformStorage} for the Application and ensure its general, global and
     * internal download folders exist.
     *
     * @param context the Context of the Application
     * @return A new {@link PlatformStorage} instance.
     *
     */
    public static PlatformStorage createNonSharedStorage(final Context context) {
        // Fails fast with a NullPointerException naming "context" before any storage object is
        // built.
        Preconditions.checkNotNull(context, "context");

        final PlatformStorage platformStorage = new GenericPlatformStorage(context);

        // The general, global and internal download folders are each prepared before the storage
        // is returned, so callers get storage whose folders have already been handled.
        GenericPlatformStorage.ensureFolderState(platformStorage.getGeneralFileDir());
        GenericPlatformStorage.ensureFolderState(platformStorage.getGlobalFileDir());
        GenericPlatformStorage.ensureFolderState(platformStorage.getInternalDownloadDir());

        return platformStorage;
    }
}

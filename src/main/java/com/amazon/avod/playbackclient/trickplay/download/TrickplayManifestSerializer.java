package com.amazon.avod.playbackclient.trickplay.download;

import com.amazon.avod.acos.StorageHelper;
import com.google.common.base.Preconditions;

public final class TrickplayManifestSerializer {

    /**
     * Requires the shared storage helper instance to be available.
     */
    public TrickplayManifestSerializer() {
        // Construction fails at once with NullPointerException if the shared storage helper
        // instance is not set.
        StorageHelper fileSharer = StorageHelper.Holder.sInstance;
        Preconditions.checkNotNull(fileSharer, "fileSharer");
    }

}

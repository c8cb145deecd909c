/*
 * Builds the manifest uploader by reading the shared ManifestCapturerConfig flags and wrapping one
 * uploader per enabled destination in a CompositeManifestUploader. When external-storage writing
 * is off, the same call may also delete the configured download directory by launching an rm -rf
 * on it.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.BetaConfigProvider;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.NoOpBetaConfig;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Factory class, used to create a ManifestUploader
 */
public class ManifestUploaderFactory {
    /**
     * Flags are read on every createManifestUploader call, so later calls see flag changes.
     */
    public final ManifestCapturerConfig mConfig;

    /**
     * Create factory using the default configuration
     */
    public ManifestUploaderFactory() {
        final ManifestCapturerConfig config = ManifestCapturerConfig.INSTANCE;
        Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
        final NoOpBetaConfig betaConfig = NoOpBetaConfig.SingletonHolder.INSTANCE;
        mConfig = Preconditions.checkNotNull(config, "manifestCapturerConfig");
        Preconditions.checkNotNull(betaConfig, "betaConfig");
    }

    /**
     * Creates a ManifestUploader based on the {@link ManifestCapturerConfig}
     */
    public ManifestUploader createManifestUploader() {
        // Uploaders are added in the order crashboard, PostManifest, external storage; the list
        // stays empty when all three flags are off.
        final List<ManifestUploader> uploaders = new ArrayList<ManifestUploader>();
        if(mConfig.mIsCrashboardsUploadEnabled.getValue()) {
            uploaders.add(new CrashboardManifestUploader());
        }
        if(mConfig.mIsKinesisUploadEnabled.getValue()) {
            uploaders.add(new PostManifestUploader());
        }
        if(mConfig.mIsExternalStorageDownloadEnabled.getValue()) {
            uploaders.add(new ExternalStorageManifestWriter());
        } else {
            // Clean up previously written manifests on external storage, at most once per process
            if (ManifestCapturerConfig.INSTANCE.mShouldCleanupExternalStorageDownloadPath.getValue()
                    && !ExternalStorageManifestWriter.hasClearedData.getAndSet(true)) {
                // A failed main-thread check is handed to Throwables2.propagateIfWeakMode instead
                // of being thrown directly, so whether cleanup goes on from the main thread
                // depends on that call.
                try {
                    Preconditions2.checkNotMainThread();
                } catch (RuntimeException e) {
                    Throwables2.propagateIfWeakMode(e);
                }
                final File directory = new File(ManifestCapturerConfig.INSTANCE.mExternalStorageDownloadPath.getValue());
                // A path that is missing, is not a directory or cannot be written is skipped
                // silently.
                if (directory.exists() && directory.isDirectory() && directory.canWrite()) {
                    DLog.warnf("Deleting PostManifest files at %s", directory.getAbsolutePath());
                    try {
                        // rm -rf removes the directory itself as well as its contents; the child
                        // process is started but not waited on, and its exit status is never read.
                        Runtime.getRuntime().exec(new String[] {"rm", "-rf", directory.getAbsolutePath()});
                    } catch (IOException | SecurityException e) {
                        // Launch failures are only logged, so the composite is still returned.
                        DLog.exceptionf(e, "IOException attempting to flush ExternalStorageManifestWriter");
                    }
                }
            }
        }

        return new CompositeManifestUploader(uploaders);
    }
}

/*
 * Renderer scheme for the TelviNex renderer. initialize stores the shared context, file system and
 * libraries loader, and builds the capability detector and the software PlayReady DRM framework
 * from them. createRenderer, getNativeLibraries and the detector and DRM getters then hand these
 * objects out, so initialize has to run before them. isAvailable records an availability status
 * that getAvailabilityStatus later returns, so isAvailable must also run first.
 */
package com.amazon.avod.playback.renderer.telvinex;

import android.content.Context;

import com.amazon.avod.drm.SoftwarePlayReadyDrmFramework;
import com.amazon.avod.drm.SoftwarePlayReadyNativeLibrary;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This scheme is usable only when the TelviNex license asset is bundled at the asset root.
 */
public class TelviNexRendererScheme implements RendererScheme {
    /**
     * Matched by exact, case-sensitive name. A copy placed in an asset subfolder is not found,
     * because isAvailable lists only the root.
     */
    public static final String LICENSE_ASSET_FILENAME = "voVidDec.dat";
    private static final RendererSchemeType mRendererSchemeType = RendererSchemeType.VISUAL_ON;
    /**
     * Null until isAvailable runs; each later call replaces it.
     */
    private AvailabilityStatus mAvailabilityStatus;
    private TelviNexDeviceCapabilityDetector mCapabilityDetector;
    private MediaSystemSharedContext mContext;
    private SoftwarePlayReadyDrmFramework mDrmFramework;
    private FileSystem mFileSystem;
    private PlaybackNativeLibrariesLoader mLibrariesLoader;
    /**
     * Fixed at construction; every renderer from createRenderer uses this type.
     */
    private final TelviNexRendererType mRendererType;

    @Override // com.amazon.avod.media.playback.support.RendererScheme
    public void notifyReset() {
    }

    /**
     * The no-argument scheme uses the SOFTWARE renderer type.
     */
    public TelviNexRendererScheme() {
        this(TelviNexRendererType.SOFTWARE);
    }

    @VisibleForTesting
    public TelviNexRendererScheme(TelviNexRendererType telviNexRendererType) {
        Preconditions.checkNotNull(telviNexRendererType, "rendererType");
        this.mRendererType = telviNexRendererType;
    }

    @Override // com.amazon.avod.media.playback.support.RendererScheme
    public RendererSchemeType getSchemeType() {
        return mRendererSchemeType;
    }

    /**
     * Each argument is null-checked just before it is stored, so a failure part-way through leaves
     * the earlier fields set. The DRM framework is created and initialized here rather than when
     * first requested.
     */
    @Override // com.amazon.avod.media.playback.support.RendererScheme
    public void initialize(@Nonnull MediaSystemSharedContext mediaSystemSharedContext, @Nonnull MediaProfiler mediaProfiler, @Nonnull FileSystem fileSystem, @Nonnull PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader, @Nonnull RendererSchemeOverrides rendererSchemeOverrides) {
        Preconditions.checkNotNull(mediaSystemSharedContext, "context");
        this.mContext = mediaSystemSharedContext;
        Preconditions.checkNotNull(fileSystem, "fileSystem");
        this.mFileSystem = fileSystem;
        Preconditions.checkNotNull(playbackNativeLibrariesLoader, "librariesLoader");
        this.mLibrariesLoader = playbackNativeLibrariesLoader;
        this.mCapabilityDetector = new TelviNexDeviceCapabilityDetector(this.mContext, this.mLibrariesLoader);
        this.mDrmFramework = new SoftwarePlayReadyDrmFramework(this.mContext.getAppContext(), this.mFileSystem, this.mLibrariesLoader);
        this.mDrmFramework.initialize();
    }

    @Override // com.amazon.avod.media.playback.support.RendererScheme
    public AvailabilityStatus getAvailabilityStatus() {
        // Throws IllegalStateException until isAvailable has stored a status.
        Preconditions.checkState(this.mAvailabilityStatus != null, "Must call isAvailable() before calling getAvailabilityStatus()");
        return this.mAvailabilityStatus;
    }

    @Override // com.amazon.avod.media.playback.support.RendererScheme
    public AvailabilityStatus isAvailable(Context context) {
        try {
            // Only the asset root is listed, and any IOException is reported the same way as a
            // missing asset. When the asset is found, the scheme is available at the SD profile
            // with a third argument of false.
            if (ImmutableSet.copyOf(context.getAssets().list("")).contains(LICENSE_ASSET_FILENAME)) {
                this.mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AVAILABLE, ThirdPartyProfileName.SD, false);
            } else {
                this.mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.VISUAL_ON_LICENSE_ASSET_MISSING);
            }
        } catch (IOException e) {
            this.mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.VISUAL_ON_LICENSE_ASSET_MISSING);
        }
        return this.mAvailabilityStatus;
    }

    @Override // com.amazon.avod.media.playback.support.RendererScheme
    public DeviceCapabilityDetector getCapabilityDetector() {
        return this.mCapabilityDetector;
    }

    @Override // com.amazon.avod.media.playback.support.RendererScheme
    public DrmFramework getDrmFramework() {
        return this.mDrmFramework;
    }

    @Override // com.amazon.avod.media.playback.support.RendererScheme
    public Set<LoadableNativeLibrary> getNativeLibraries() {
        // Builds a new set with fresh library objects on every call; mContext is still null if
        // initialize has not run.
        return ImmutableSet.of(new TelviNexNativeLibrary(this.mContext), new SoftwarePlayReadyNativeLibrary());
    }

    @Override // com.amazon.avod.media.playback.support.RendererScheme
    public VideoRenderer createRenderer() {
        // Each call creates a separate renderer that shares the scheme's context, file system and
        // loader. Before initialize, these fields are still null.
        return new TelviNexRenderer(this.mContext, this.mRendererType, this.mFileSystem, this.mLibrariesLoader);
    }
}

package com.amazon.avod.media.playback.support;

import android.content.Context;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.util.Set;

/**
 * The encapsulation of the player features to be used. This object is passed in to the MediaEngine to describe the specific 
 * characteristics requested of the current playback scenario. It provides the MediaEngine with the first step of establishing
 * the DRM factory, which works in tandem with the encrypted stream excerpt to kick off the DRM integration with the player.
 *
 */
public interface RendererScheme extends ResetObserver {
    /**
     * Determine if this rendering scheme is available to use.
     *
     * @param context {@link Context} to access the availability data
     * @return {@link AvailabilityStatus} object is returned with the details of availability
     *  of this rendering scheme.
     */
    AvailabilityStatus isAvailable(final Context context);

    /**
     * A new renderer is needed by the playback process.
     */
    VideoRenderer createRenderer();

    /**
     * @return {@link DrmFramework} object through which DRM information
     *  is passed to the renderer if it is supported by the specific renderer/OS.
     *  Null otherwise by default.
     */
    DrmFramework getDrmFramework();

    /**
     * @return The {@link RendererSchemeType} descriptor which uniquely identifies this
     *  RendererScheme within a device.
     */
    RendererSchemeType getSchemeType();

    /**
     * @return A {@link Set} of the native libraries needed/used by this particular RendererScheme.
     */
    Set<LoadableNativeLibrary> getNativeLibraries();

    /**
     * Perform any initialization needed for the renderer scheme.
     */
    void initialize(final MediaSystemSharedContext mediaContext, final MediaProfiler profiler,
            final FileSystem fileSystem, final PlaybackNativeLibrariesLoader librariesLoader,
            final RendererSchemeOverrides rendererSchemeOverrides);
    
    /**
     * Gives callers the detector that reports what the device supports for this scheme. Interface
     * methods are implicitly public, so the modifier here and below changes nothing.
     */
    public DeviceCapabilityDetector getCapabilityDetector();

    /**
     * The counterpart to isAvailable(Context) that takes no Context. Because RendererScheme
     * extends ResetObserver, every implementation must also provide notifyReset for cleanup
     * between playback sessions.
     */
    public AvailabilityStatus getAvailabilityStatus();
}

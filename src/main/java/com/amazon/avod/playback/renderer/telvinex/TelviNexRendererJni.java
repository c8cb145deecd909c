/*
 * Java side of the native TelviNex renderer: most methods are native calls, and the Java code
 * prepares the inputs they need. The constructor registers a listener with the shared libraries
 * loader so that the loaded library's path lands in mLibraryPath. initialize then waits for the
 * loader, starts the native library and checks its version. configureRenderer combines the device
 * configuration, the renderer config and that path into one native configure call, followed by the
 * analytics filter. Samples pass through queueSample to submitSample, and DRM is set up from the
 * paths produced by the software PlayReady initialization.
 */
package com.amazon.avod.playback.renderer.telvinex;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceView;

import com.amazon.avod.drm.playready.PlayReadyException;
import com.amazon.avod.drm.playready.SoftwarePlayReadyInitialization;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.support.MutableRendererPerformanceData;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.renderer.shared.NativeRendererJniBase;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nonnull;

public class TelviNexRendererJni extends NativeRendererJniBase {
    /**
     * Public parameter key for setParam. The two private keys below are the ones sent by the
     * surface notify methods.
     */
    public static final String VOLUME_PARAM = "VOOSMP_PID_AUDIO_VOLUME";
    private static final String SURFACE_RECREATED_PARAM = "VOOSMP_PID_APPLICATION_RESUME";
    private static final String SURFACE_DESTROYED_PARAM = "VOOSMP_PID_APPLICATION_SUSPEND";
    /**
     * Value returned by getExpectedLibraryVersion for the library version check that initialize
     * runs.
     */
    private static final String VISUAL_ON_EXPECTED_LIBRARY_VERSION = "13";
    private long mAudioBufferRef;
    private long mVideoBufferRef;
    private long mNativeContext;
    private long mStatisticsBufferRef;
    private final Context mContext;
    private final DeviceConfiguration mDeviceConfiguration;
    private final FileSystem mFileSystem;
    private final TelviNexRendererConfig mRendererConfiguration;
    /**
     * Written only by the listener registered in the constructor, and null until that listener
     * fires. configureRenderer turns a null value into an empty path.
     */
    private String mLibraryPath;
    private final PlaybackNativeLibrariesLoader mNativeLibrariesLoader;

    /**
     * Integer rendering modes passed to the native configureRenderer. The YUV mode is 2 and the
     * ARM64 Android L mode is 1, so the values do not follow declaration order. The private
     * constructor prevents instances.
     */
    public static class RendererMode {
        private static final int RENDERING_MODE_DEFAULT = 0;
        private static final int RENDERING_MODE_YUV = 2;
        private static final int RENDERING_MODE_YUV_AMR64_ANDROID_L = 1;

        private RendererMode() {
        }
    }

    public TelviNexRendererJni(@Nonnull Context context, @Nonnull DeviceConfiguration deviceConfiguration,
            @Nonnull FileSystem fileSystem, @Nonnull PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        this(context, deviceConfiguration, fileSystem, TelviNexRendererConfig.INSTANCE, nativeLibrariesLoader);
    }

    /**
     * Takes an explicit renderer config; the public constructor passes the shared
     * TelviNexRendererConfig.INSTANCE instead.
     */
    @VisibleForTesting
    public TelviNexRendererJni(@Nonnull Context context, @Nonnull DeviceConfiguration deviceConfiguration,
            @Nonnull FileSystem fileSystem, @Nonnull TelviNexRendererConfig rendererConfiguration,
            @Nonnull PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        // Records the path reported when the TelviNex library loads. mLibraryPath stays null until
        // this fires.
        PlaybackNativeLibrariesLoader.LibraryLoadedListener libraryLoadedListener =
                new PlaybackNativeLibrariesLoader.LibraryLoadedListener() {
                    public void onLibraryLoaded(String libraryPath) {
                        TelviNexRendererJni.this.mLibraryPath = libraryPath;
                    }
                };
        // Register the listener for the TelviNex library, notifying it at once if the library is already loaded
        synchronized (nativeLibrariesLoader.mMapSyncObject) {
            // The listener map is keyed by library class. The first registration for
            // TelviNexNativeLibrary creates a new entry from false, null and this listener. Later
            // registrations append to the entry that already exists.
            if (!nativeLibrariesLoader.mListenerMap.containsKey(TelviNexNativeLibrary.class)) {
                nativeLibrariesLoader.mListenerMap.put(TelviNexNativeLibrary.class,
                        new PlaybackNativeLibrariesLoader.LibraryListenerEntry(false, null, libraryLoadedListener));
            } else {
                PlaybackNativeLibrariesLoader.LibraryListenerEntry entry =
                        nativeLibrariesLoader.mListenerMap.get(TelviNexNativeLibrary.class);
                Objects.requireNonNull(entry);
                // An existing entry may hold a null listener list, so a list is created before
                // this listener is added.
                if (entry.mListeners == null) {
                    entry.mListeners = new ArrayList<>();
                }
                entry.mListeners.add(libraryLoadedListener);
                // If the entry is already marked loaded, notifyListeners is called on the entry
                // while the lock is still held. This lets the path be recorded before the
                // constructor returns.
                if (entry.mIsLoaded) {
                    entry.notifyListeners();
                }
            }
        }
        // Fields are assigned only after registration. This is harmless because the listener
        // writes only mLibraryPath, so an early notification does not touch these fields.
        this.mContext = context;
        this.mDeviceConfiguration = deviceConfiguration;
        this.mFileSystem = fileSystem;
        this.mRendererConfiguration = rendererConfiguration;
        this.mNativeLibrariesLoader = nativeLibrariesLoader;
    }

    public void initialize() throws PlaybackException {
        // On a false result no native call is made, and initialize fails with
        // RENDERER_INITIALIZE_FAILED.
        if (this.mNativeLibrariesLoader.waitForInitialization()) {
            // The native library is initialized before checkNativeLibraryVersion runs on it.
            initNativeLibrary();
            checkNativeLibraryVersion("AIVTelviNexRenderer");
            return;
        }
        throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                "Failed to load the playback native libraries!");
    }

    @Override
    public String getExpectedLibraryVersion() {
        return VISUAL_ON_EXPECTED_LIBRARY_VERSION;
    }

    /**
     * The rendering mode is chosen here. A blacklisted device model always gets the default.
     * Otherwise YUV takes precedence over YUV ARM64 Android L, and the default is the fallback.
     */
    public void configureRenderer(int left, int top, int width, int height, int extraParam, @Nonnull SurfaceView surfaceView, @Nonnull TelviNexRendererType telviNexRendererType) throws PlaybackException {
        int renderingMode;
        String deviceModel = Build.MODEL;
        if (!this.mRendererConfiguration.isDeviceOnYuvRenderingBlacklist(deviceModel)) {
            if (this.mRendererConfiguration.getRenderingModeYuv()) {
                renderingMode = RendererMode.RENDERING_MODE_YUV;
            } else if (this.mRendererConfiguration.getRenderingModeYuvArm64AndroidL()) {
                renderingMode = RendererMode.RENDERING_MODE_YUV_AMR64_ANDROID_L;
            } else {
                renderingMode = RendererMode.RENDERING_MODE_DEFAULT;
            }
        } else {
            renderingMode = RendererMode.RENDERING_MODE_DEFAULT;
        }
        // isLibraryPathEmpty is true only for an exact empty string, so a null path is sent as an
        // empty string with the flag false. A non-empty path gains a trailing separator when it
        // lacks one; for example, with a slash separator, a/lib becomes a/lib/, while a/lib/ is
        // left unchanged.
        boolean isLibraryPathEmpty = "".equals(this.mLibraryPath);
        String libraryPath = this.mLibraryPath;
        if (libraryPath == null) {
            libraryPath = "";
        } else if (!libraryPath.equals("") && !libraryPath.endsWith(File.separator)) {
            libraryPath = libraryPath + File.separator;
        }
        // Screen size comes from the device configuration and the renderer type is sent in its int
        // form. If this native call throws, the analytics filter below is never set.
        configureRenderer(left, top, width, height, extraParam, this.mDeviceConfiguration.getScreenWidth(), this.mDeviceConfiguration.getScreenHeight(), this.mContext, surfaceView, telviNexRendererType.getTypeAsInt(), this.mRendererConfiguration.getDecodedSampleBufferSize(), this.mRendererConfiguration.getEnableRunningAtHigherPriority(), renderingMode, libraryPath, isLibraryPathEmpty);
        // All six analytics thresholds and the CPU load flag are read from the same renderer
        // config on every configure.
        setAnalyticsFilter(this.mRendererConfiguration.getReportTime(), this.mRendererConfiguration.getSourceTimeThreshold(), this.mRendererConfiguration.getDecodeTimeThreshold(), this.mRendererConfiguration.getRenderTimeThreshold(), this.mRendererConfiguration.getJitterTimeThreshold(), this.mRendererConfiguration.getEnableCpuLoad());
    }

    /**
     * Sends the suspend parameter with a null value, then marks the surface destroyed natively.
     * notifySurfaceRecreated reverses both steps and passes the new view as the parameter value.
     */
    public void notifySurfaceDestroyed() {
        setParam(SURFACE_DESTROYED_PARAM, null);
        setIsSurfaceDestroyed(true);
    }

    public void notifySurfaceRecreated(@Nonnull SurfaceView surfaceView) {
        // Checked first, so a null view throws before any native state changes.
        Preconditions.checkNotNull(surfaceView, "surfaceView");
        setParam(SURFACE_RECREATED_PARAM, surfaceView);
        setIsSurfaceDestroyed(false);
    }

    private static native void initNativeLibrary();

    /**
     * Static, so device capability can be queried without constructing an instance.
     */
    public static native DeviceCapability getDeviceCapability();

    private native void setIsSurfaceDestroyed(boolean isSurfaceDestroyed);

    public native void setSoftkeyVisibilityChanged(int i);

    private native void configureRenderer(int left, int top, int width, int height, int extraParam, int screenWidth, int screenHeight, Context context, SurfaceView surfaceView, int rendererType, int decodedSampleBufferSize, boolean enableRunningAtHigherPriority, int renderingMode, String libraryPath, boolean isLibraryPathEmpty) throws PlaybackException;

    public native void getPerformanceData(@Nonnull MutableRendererPerformanceData mutableRendererPerformanceData, boolean enableMetricsLogging) throws TelviNexRendererException;

    public native void setAnalyticsFilter(int reportTime, int sourceTimeThreshold, int decodeTimeThreshold, int renderTimeThreshold, int jitterTimeThreshold, boolean enableCpuLoad) throws PlaybackException;

    /**
     * Used with the parameter keys declared above; the value may be null, as with the suspend
     * notification, or a SurfaceView.
     */
    public native void setParam(@Nonnull String param, Object value);

    public native void setView(@Nonnull SurfaceView surfaceView);

    @Override
    public native ByteBuffer allocateCyclicAudioBuffer(int audioBufferCapacity);

    @Override
    public native ByteBuffer allocateCyclicVideoBuffer(int videoBufferCapacity);

    @Override
    public native void flushRenderer() throws PlaybackException;

    @Override
    public native String getNativeCodeCompileTime();

    @Override
    public native String getNativeLibraryVersion();

    @Override
    public native ByteBuffer getStatisticsBuffer();

    @Override
    public native int getWritableAudioRegion(int bytesRequested) throws PlaybackException;

    @Override
    public native int getWritableVideoRegion(int bytesRequested) throws PlaybackException;

    @Override
    public native void pauseRenderer() throws PlaybackException;

    @Override
    public native void resumeRenderer() throws PlaybackException;

    @Override
    public native void setDrmHeader(@Nonnull byte[] bArr) throws PlaybackException;

    @Override
    public native void setVideoRegion(int fromLeft, int fromTop, int width, int height) throws PlaybackException;

    public native void setPlaybackSpeed(float playbackSpeed);

    @Override
    public native void terminateRenderer();

    @Override
    public native void waitForSetDrmHeader() throws PlaybackException;

    /**
     * Private three-argument native form called by the public five-argument createRenderer.
     */
    private native void createRenderer(long durationInNanos, long bufferDurationNanos, int videoCodecType);

    private native void initializeDrm(@Nonnull String str, @Nonnull String str2);

    /**
     * Public native submission; queueSample forwards to it with the same arguments in the same
     * order, and any PlaybackException propagates unchanged.
     */
    public native void submitSample(boolean flipIndex, int writtenIndex, int writtenSize, int writtenOffset, int writtenFlags, long writtenStreamStart, long writtenStreamEnd, int sampleType) throws PlaybackException;

    @Override
    public void queueSample(boolean flipIndex, int writtenIndex, int writtenSize, int writtenOffset, int writtenFlags, long writtenStreamStart, long writtenStreamEnd, int sampleType) throws PlaybackException {
        submitSample(flipIndex, writtenIndex, writtenSize, writtenOffset, writtenFlags, writtenStreamStart, writtenStreamEnd, sampleType);
    }

    @Override
    public void setEndOfStream() {
    }

    @Override
    public void queueToSampleMetaDataList(@Nonnull SampleMetadata sampleMetadata, boolean flipIndex, int writtenIndex, int writtenSize, int writtenOffset, long writtenStreamStart, long writtenStreamEnd, int sampleType) throws PlaybackException {
    }

    /**
     * Initializes software PlayReady with the app context and file system, then passes the
     * resulting system directory path and license store path to native DRM setup. A
     * PlayReadyException is rethrown wrapped in a PlaybackException, in which case initializeDrm
     * is not reached.
     */
    public void configureDrm() throws PlaybackException {
        SoftwarePlayReadyInitialization initialize;
        try {
            initialize = SoftwarePlayReadyInitialization.initialize(this.mContext, this.mFileSystem);
        } catch (PlayReadyException e) {
            throw new PlaybackException(e);
        }
        initializeDrm(initialize.mSystemDirectoryPath, initialize.mLicenseStorePath);
    }

    /**
     * Only the two durations and the video codec type reach native code; audioCodecType and
     * isSecure are not passed on. The return value is always 1.
     */
    @Override
    public int createRenderer(long durationInNanos, long bufferDurationNanos, int audioCodecType, int videoCodecType, boolean isSecure) {
        createRenderer(durationInNanos, bufferDurationNanos, videoCodecType);
        return 1;
    }

    /**
     * Takes the metrics logging flag from the renderer config. It logs a warning instead of
     * propagating a TelviNexRendererException, so callers of this overload see no checked
     * exception.
     */
    public void getPerformanceData(@Nonnull MutableRendererPerformanceData mutableRendererPerformanceData) {
        try {
            getPerformanceData(mutableRendererPerformanceData, this.mRendererConfiguration.getEnableMetricsLogging());
        } catch (TelviNexRendererException e) {
            DLog.warnf("Native exception %s is thrown. Ignoring it in the context of getPerformanceData call", e);
        }
    }
}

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
    public static final String VOLUME_PARAM = "VOOSMP_PID_AUDIO_VOLUME";
    private static final String SURFACE_RECREATED_PARAM = "VOOSMP_PID_APPLICATION_RESUME";
    private static final String SURFACE_DESTROYED_PARAM = "VOOSMP_PID_APPLICATION_SUSPEND";
    private static final String VISUAL_ON_EXPECTED_LIBRARY_VERSION = "13";
    private long mAudioBufferRef;
    private long mVideoBufferRef;
    private long mNativeContext;
    private long mStatisticsBufferRef;
    private final Context mContext;
    private final DeviceConfiguration mDeviceConfiguration;
    private final FileSystem mFileSystem;
    private final TelviNexRendererConfig mRendererConfiguration;
    private String mLibraryPath;
    private final PlaybackNativeLibrariesLoader mNativeLibrariesLoader;

    /**
     * These values mirror the literals chosen in configureRenderer: 0 default, 1 YUV on ARM64
     * Android L, 2 YUV.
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

    @VisibleForTesting
    public TelviNexRendererJni(@Nonnull Context context, @Nonnull DeviceConfiguration deviceConfiguration,
            @Nonnull FileSystem fileSystem, @Nonnull TelviNexRendererConfig rendererConfiguration,
            @Nonnull PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        // Records the path reported when the TelviNex library loads. mLibraryPath stays null until
        // this fires.
        PlaybackNativeLibrariesLoader.LibraryLoadedListener libraryLoadedListener =
                new PlaybackNativeLibrariesLoader.LibraryLoadedListener() {
                    public void onLibraryLoaded(String str) {
                        TelviNexRendererJni.this.mLibraryPath = str;
                    }
                };
        // Register the listener for the TelviNex library, notifying it at once if the library is already loaded
        synchronized (nativeLibrariesLoader.mMapSyncObject) {
            // A new entry starts as not loaded, so this listener fires only once the loader later
            // marks the library loaded.
            if (!nativeLibrariesLoader.mListenerMap.containsKey(TelviNexNativeLibrary.class)) {
                nativeLibrariesLoader.mListenerMap.put(TelviNexNativeLibrary.class,
                        new PlaybackNativeLibrariesLoader.LibraryListenerEntry(false, null, libraryLoadedListener));
            } else {
                PlaybackNativeLibrariesLoader.LibraryListenerEntry entry =
                        nativeLibrariesLoader.mListenerMap.get(TelviNexNativeLibrary.class);
                Objects.requireNonNull(entry);
                // An existing entry may carry no listener list, so one is created before adding to
                // it.
                if (entry.mListeners == null) {
                    entry.mListeners = new ArrayList<>();
                }
                entry.mListeners.add(libraryLoadedListener);
                if (entry.mIsLoaded) {
                    // This is reached while mMapSyncObject is held, so an already-loaded library
                    // sets mLibraryPath before the constructor returns.
                    entry.notifyListeners();
                }
            }
        }
        // The listener writes only mLibraryPath, so an immediate notification above does not
        // depend on these fields.
        this.mContext = context;
        this.mDeviceConfiguration = deviceConfiguration;
        this.mFileSystem = fileSystem;
        this.mRendererConfiguration = rendererConfiguration;
        this.mNativeLibrariesLoader = nativeLibrariesLoader;
    }

    /**
     * Native calls are made only after the loader reports success. Otherwise this fails with
     * RENDERER_INITIALIZE_FAILED.
     */
    public void initialize() throws PlaybackException {
        if (this.mNativeLibrariesLoader.waitForInitialization()) {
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
     * The rendering mode is chosen here. A blacklisted device model always gets 0. Otherwise YUV
     * (2) takes precedence over YUV ARM64 Android L (1), and 0 is the fallback.
     */
    public void configureRenderer(int left, int top, int width, int height, int extraParam, @Nonnull SurfaceView surfaceView, @Nonnull TelviNexRendererType telviNexRendererType) throws PlaybackException {
        int i;
        String str = Build.MODEL;
        if (!this.mRendererConfiguration.isDeviceOnYuvRenderingBlacklist(str)) {
            if (this.mRendererConfiguration.getRenderingModeYuv()) {
                i = 2;
            } else if (this.mRendererConfiguration.getRenderingModeYuvArm64AndroidL()) {
                i = 1;
            } else {
                i = 0;
            }
        } else {
            i = 0;
        }
        // The flag is true only for an empty path, not for a null one. A null path is still passed
        // as "" but with the flag false.
        boolean equals = "".equals(this.mLibraryPath);
        String str2 = this.mLibraryPath;
        if (str2 == null) {
            str2 = "";
        } else if (!str2.equals("") && !str2.endsWith(File.separator)) {
            str2 = str2 + File.separator;
        }
        configureRenderer(left, top, width, height, extraParam, this.mDeviceConfiguration.getScreenWidth(), this.mDeviceConfiguration.getScreenHeight(), this.mContext, surfaceView, telviNexRendererType.getTypeAsInt(), this.mRendererConfiguration.getDecodedSampleBufferSize(), this.mRendererConfiguration.getEnableRunningAtHigherPriority(), i, str2, equals);
        // The analytics filter is set only after the renderer has been configured.
        setAnalyticsFilter(this.mRendererConfiguration.getReportTime(), this.mRendererConfiguration.getSourceTimeThreshold(), this.mRendererConfiguration.getDecodeTimeThreshold(), this.mRendererConfiguration.getRenderTimeThreshold(), this.mRendererConfiguration.getJitterTimeThreshold(), this.mRendererConfiguration.getEnableCpuLoad());
    }

    /**
     * The suspend parameter is sent before the destroyed flag is raised.
     */
    public void notifySurfaceDestroyed() {
        setParam(SURFACE_DESTROYED_PARAM, null);
        setIsSurfaceDestroyed(true);
    }

    /**
     * The new surface is handed to native code before the destroyed flag is cleared.
     */
    public void notifySurfaceRecreated(@Nonnull SurfaceView surfaceView) {
        Preconditions.checkNotNull(surfaceView, "surfaceView");
        setParam(SURFACE_RECREATED_PARAM, surfaceView);
        setIsSurfaceDestroyed(false);
    }

    private static native void initNativeLibrary();

    public static native DeviceCapability getDeviceCapability();

    private native void setIsSurfaceDestroyed(boolean z);

    public native void setSoftkeyVisibilityChanged(int i);

    private native void configureRenderer(int i, int i2, int i3, int i4, int i5, int i6, int i7, Context context, SurfaceView surfaceView, int i8, int i9, boolean z, int i10, String str, boolean z2) throws PlaybackException;

    public native void getPerformanceData(@Nonnull MutableRendererPerformanceData mutableRendererPerformanceData, boolean z) throws TelviNexRendererException;

    public native void setAnalyticsFilter(int i, int i2, int i3, int i4, int i5, boolean z) throws PlaybackException;

    public native void setParam(@Nonnull String str, Object obj);

    public native void setView(@Nonnull SurfaceView surfaceView);

    @Override
    public native ByteBuffer allocateCyclicAudioBuffer(int i);

    @Override
    public native ByteBuffer allocateCyclicVideoBuffer(int i);

    @Override
    public native void flushRenderer() throws PlaybackException;

    @Override
    public native String getNativeCodeCompileTime();

    @Override
    public native String getNativeLibraryVersion();

    @Override
    public native ByteBuffer getStatisticsBuffer();

    @Override
    public native int getWritableAudioRegion(int i) throws PlaybackException;

    @Override
    public native int getWritableVideoRegion(int i) throws PlaybackException;

    @Override
    public native void pauseRenderer() throws PlaybackException;

    @Override
    public native void resumeRenderer() throws PlaybackException;

    @Override
    public native void setDrmHeader(@Nonnull byte[] bArr) throws PlaybackException;

    @Override
    public native void setVideoRegion(int i, int i2, int i3, int i4) throws PlaybackException;

    public native void setPlaybackSpeed(float f);

    @Override
    public native void terminateRenderer();

    @Override
    public native void waitForSetDrmHeader() throws PlaybackException;

    private native void createRenderer(long j, long j2, int i);

    private native void initializeDrm(@Nonnull String str, @Nonnull String str2);

    public native void submitSample(boolean z, int i, int i2, int i3, int i4, long j, long j2, int i5) throws PlaybackException;

    @Override
    public void queueSample(boolean z, int i, int i2, int i3, int i4, long j, long j2, int i5) throws PlaybackException {
        submitSample(z, i, i2, i3, i4, j, j2, i5);
    }

    @Override
    public void setEndOfStream() {
    }

    @Override
    public void queueToSampleMetaDataList(@Nonnull SampleMetadata sampleMetadata, boolean z, int i, int i2, int i3, long j, long j2, int i4) throws PlaybackException {
    }

    /**
     * A PlayReadyException is rethrown wrapped in a PlaybackException. Native DRM receives the
     * system directory and the license store path.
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

    @Override
    public int createRenderer(long j, long j2, int i, int i2, boolean z) {
        createRenderer(j, j2, i2);
        return 1;
    }

    /**
     * The metrics logging flag comes from the configuration. Native exceptions are logged and
     * swallowed, so callers never see them.
     */
    public void getPerformanceData(@Nonnull MutableRendererPerformanceData mutableRendererPerformanceData) {
        try {
            getPerformanceData(mutableRendererPerformanceData, this.mRendererConfiguration.getEnableMetricsLogging());
        } catch (TelviNexRendererException e) {
            DLog.warnf("Native exception %s is thrown. Ignoring it in the context of getPerformanceData call", e);
        }
    }
}

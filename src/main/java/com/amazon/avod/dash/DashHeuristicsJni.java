package com.amazon.avod.dash;

import android.net.TrafficStats;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.smoothstream.dash.Mp4FragmentJni;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * DashHeuristicsJni is made up of Java native method wrappers to interact with
 * Amazon-Heuristics lib (libAIVHeuristics.so).
 */
public class DashHeuristicsJni implements Heuristics {
    
    /**
     * The deployed native library must report exactly this string; the check is plain string
     * equality, so "1.10.0" or "1.1" fail just as "2.0" would.
     */
    private static String EXPECTED_LIBRARY_VERSION = "1.10";

    /**
     * An invalid quality index.
     */
    private static int INVALID_QUALITY_INDEX = -1;

    /**
     * An invalid consumption head value.
     */
    private static int INVALID_CONSUMPTION_HEAD = -1;

    /**
     * An instance of Heuristics Callbacks
     */
    private HeuristicsCallbacks mCallbacks;

    /**
     * Track the native Heuristic pointer to interface with the Heuristics.
     */
    private long mHeuristicsHandle = 0;

    /**
     * Stays null until the first initialize, so getAlgorithm returns null before then.
     */
    private HeuristicAlgorithm mHeuristicAlgorithm;

    /**
     * Number of stream in the manifest
     */
    private int mNumStreams;

    /**
     * Native library is initialized or not
     */
    private boolean mLibraryInitialized = false;

    /**
     * Engine is initialized or not
     */
    private boolean mEngineInitialized = false;

    /**
     * Holds info about stream prioritization for the heuristics.
     */
    private StreamBehavior mVideoStreamBehavior = StreamBehavior.DEFAULT;

    /**
     * Synchronization object used for guarding all access to the field that maintains the state of engine (handle and initialized flag).
     */
    private final Object mSyncObject = new Object();

    /**
     * This is used to provide synchronization to the calls
     * related to the HeuristicsCallback registered by the heuristics.
     */
    private final Object mCallbackSyncObject = new Object();

    /** Loads native libraries used for playback. */
    private final PlaybackNativeLibrariesLoader mLibraryLoader;

    /** Heuristics configuration data from Miyagi. */
    private final HeuristicsConfig mConfig;

    /** Gives access to dynamic information about the device's streaming capabilities. */
    private final DeviceResources mDeviceResources;

    /** Webblab to be used to check if the HeuristicsCallbackChange Treatment is in use
     * The Callback will only be updated if this Feature Flag is enabled and the Treatment
     * is T1 */
    private final MobileWeblab mHeuristicCallbackChangeWeblab;

    /**
     * Only consulted for live content, and only when algorithm selection lands on MAGNITUDE; it
     * then switches the video stream behavior to DUAL_REQUEST.
     */
    private final boolean mEnableDualRequest;

    /**
     * This flag alone is not enough: the manifest handle is withheld only when this is true, the
     * weblab is non-null and its current treatment is T1.
     */
    private final boolean mIsHeuristicsCallbackChangeWebLabEnabled;

    /**
     * Reads process-wide singletons and a weblab looked up by name; the lookup may yield null,
     * which createHeuristicsEngine accepts.
     */
    public DashHeuristicsJni(
            final PlaybackNativeLibrariesLoader nativeLibrariesLoader,
            final HeuristicsConfig config) {
        this(nativeLibrariesLoader, config, DeviceResources.Holder.INSTANCE,
                PlaybackWeblabs.PLAYBACK_WEBLABS_MAP
                        .get("AIVPLAYERS_HEURISTICS_CALLBACKS_CHANGE_255240"),
                LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE.mEnableDualRequest.getValue(),
                LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE.mIsHeuristicsCallbackChangeWebLabEnabled.getValue());
    }

    public DashHeuristicsJni(
            final PlaybackNativeLibrariesLoader nativeLibrariesLoader,
            final HeuristicsConfig config,
            final DeviceResources deviceResources,
            final MobileWeblab heuristicCallbackChangeWeblab,
            final boolean enableDualRequest,
            final boolean isHeuristicsCallbackChangeWebLabEnabled) {
        // Loader, config and device resources are required and fail fast with
        // NullPointerException; the weblab is allowed to be null.
        mLibraryLoader = Preconditions.checkNotNull(nativeLibrariesLoader, "nativeLibrariesLoader");
        mConfig = Preconditions.checkNotNull(config, "config");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
        mHeuristicCallbackChangeWeblab = heuristicCallbackChangeWeblab;
        mEnableDualRequest = enableDualRequest;
        mIsHeuristicsCallbackChangeWebLabEnabled = isHeuristicsCallbackChangeWebLabEnabled;
    }

    /**
     * Returns 0 both before initialization and when the native call fails, so 0 does not tell
     * those cases apart.
     */
    @Override
    public float getVersionInfo() {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                try {
                    return getVersionInfo(mHeuristicsHandle);
                } catch (ContentException e) {
                    DLog.warnf("getVersionInfo threw ContentException, returning 0");
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * The three config getters read straight from the injected config and work whether or not the
     * engine has been initialized.
     */
    @Override
    public DownloadConfig getDownloadConfig() {
        return mConfig.getDownloadConfig();
    }

    @Override
    public HeuristicsPlaybackConfig getHeuristicsPlaybackConfig() {
        return mConfig.getHeuristicsPlaybackConfig();
    }

    @Override
    public QoeConfigInterface getQoeConfig() {
        return mConfig.getQoeConfig();
    }

    @Override
    public void initialize(final HeuristicsCallbacks callbacks, final ContentSessionContext cntSessionCtx) throws ContentException {
        synchronized (mSyncObject) {
            // Engine instances cannot be reused, they must be released and recreated:
            Preconditions.checkState(!mEngineInitialized, "The engine instance has been already initialized. Need to release the previous instance.");

            // Need to load up the native library before we can do anything:
            if (!mLibraryInitialized) {
                // Runs at most once per instance unless setLibraryInitialized clears the flag;
                // release does not clear it, so a re-initialize skips loading and the version
                // check.
                initializeLibrary();
            }

            final Manifest manifest = cntSessionCtx.mManifest;
            // Must be set before createHeuristicsEngine, which reads this field instead of taking
            // the count as a parameter.
            mNumStreams = manifest.getNumStreams();
            final ByteBuffer heuristicsState = cntSessionCtx.mHeuristicsState;
            // Uses capacity, not remaining bytes, so a 4096-byte buffer reports 4096 whatever its
            // position; a missing state buffer reports 0.
            final int heuristicsStateLenBytes = (heuristicsState != null) ? heuristicsState.capacity() : 0;

            // Assigned before the engine is created so callbacks arriving during or after creation
            // find them; if creation throws, they stay assigned while the engine is still marked
            // uninitialized.
            mCallbacks = callbacks;

            // Convert the state buffer before it gets passed to native code:
            final ByteBuffer convertedHeuristicsState = Mp4FragmentJni.getDirectByteBuffer(heuristicsState);

            // Must run first: updateHeuristicInfo and the native create call both read
            // mHeuristicAlgorithm.
            selectHeuristicAlgorithm(cntSessionCtx);

            updateHeuristicInfo(cntSessionCtx);

            // The enum ordinal is what crosses to native code, so reordering HeuristicAlgorithm
            // constants changes which algorithm the engine builds.
            mHeuristicsHandle = createHeuristicsEngine(
                    mHeuristicAlgorithm.ordinal(),
                    mConfig,
                    manifest.getManifestHandle(),
                    convertedHeuristicsState,
                    heuristicsStateLenBytes);

            // Set only after a handle exists, so every guarded native call sees a live handle; if
            // creation throws, the flag stays false and initialize may be retried.
            mEngineInitialized = true;
        }
    }

    @Override
    public HeuristicAlgorithm getAlgorithm() {
        return mHeuristicAlgorithm;
    }

    /**
     * Takes the engine lock, so it sees a value consistent with initialize and release.
     */
    public boolean isInitialized() {
        synchronized (mSyncObject) {
            return mEngineInitialized;
        }
    }

    @Override
    public void pause(final int streamIndex) throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                pauseDashHeuristics(mHeuristicsHandle, streamIndex);
            }
        }
    }

    @Override
    public void resume(final int streamIndex) throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                resumeDashHeuristics(mHeuristicsHandle, streamIndex);
            }
        }
    }

    @Override
    public void pause() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                // Iterates the stream count from the last initialize; calling pause(i) re-enters
                // the monitor already held, which Java allows.
                for (int i = 0; i < mNumStreams; i++ ) {
                    pause(i);
                }
            }
        }
    }

    @Override
    public void resume() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                // Same as pause(): one native resume per stream index from 0 to mNumStreams - 1.
                for (int i = 0; i < mNumStreams; i++ ) {
                    resume(i);
                }
            }
        }
    }

    @Override
    public void reportDownloadProgress(final int streamIndex, final int quality, final long fragmentIdx,
                final long bytesDownloaded, final long msElapsed, final DownloadStatus downloadStatus, final long reportProgressDelayMs)
                throws ContentException {
        // Download reports made while the engine is uninitialized are dropped without error.
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                reportDownloadProgress(mHeuristicsHandle, streamIndex, fragmentIdx, bytesDownloaded,
                        msElapsed, downloadStatus.getStatusCode(), reportProgressDelayMs);
            }
        }
    }

    @Override
    public void setStreamHandle(final int streamIndex, final long streamHandle) throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                setDashStreamHandle(mHeuristicsHandle, streamIndex, streamHandle);
            }
        }
    }

    @Override
    public void setStreamIndex(final int streamNumber, final int streamIndex) throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                setDashStreamIndex(mHeuristicsHandle, streamNumber, streamIndex);
            }
        }
    }

    @Override
    public void release() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                // The flag is cleared only after the native release returns; if it throws, the
                // instance stays marked initialized and a later release uses the same handle
                // again. A second release after success is a no-op.
                release(mHeuristicsHandle);
                mEngineInitialized = false;
            }
        }
    }

    /**
     * Get the Heuristic state for book-keeping and update the heuristic info
     * account properly.
     */
    @Override
    public ByteBuffer getState() throws ContentException {
        synchronized (mSyncObject) {
            // Returns null rather than throwing when there is no engine, so callers must handle a
            // missing state.
            return (!mEngineInitialized) ? null : getHeuristicsState(mHeuristicsHandle);
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the available buffer size.
     */
    private long availableBufferSizeCallback(final int streamIndex) {
        // Callbacks that can supply a harmless default (0, false, -1) log and return it when no
        // callbacks are registered; the others throw IllegalStateException through checkState
        // instead.
        if (mCallbacks == null) {
            DLog.errorf("Available buffer size callback is invoked before initialization");
            return 0;
        } else {
            // Access to callbacks is guarded by the sync object lock:
            synchronized (mCallbackSyncObject) {
                // Callbacks take only mCallbackSyncObject, never mSyncObject, so a callback does
                // not wait for a thread that holds the engine lock.
                return mCallbacks.availableBufferSize(streamIndex);
            }
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the average bandwidth in Bytes/Sec.
     */
    private int averageBandwidthBpsCallback() {
        // Throws IllegalStateException back into the native caller if no callbacks are registered.
        Preconditions.checkState(mCallbacks != null, "averageBandwidthBpsCallback is invoked before initialization!");
        // Access to callbacks is guarded by the sync object lock:
        synchronized (mCallbackSyncObject) {
            return mCallbacks.averageBandwidthBps();
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the duration in milliseconds of content in the buffer for a particular stream index.
     */
    private long bufferedDurationCallback(final int streamIndex) {
        if (mCallbacks == null) {
            DLog.errorf("Buffered duration callback is invoked before initialization");
            return 0;
        } else {
            // Access to callbacks is guarded by the sync object lock:
            synchronized (mCallbackSyncObject) {
                return mCallbacks.bufferedDuration(streamIndex);
            }
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to cancel ongoing fragment download.
     */
    private boolean cancelDownloadCallback(final int streamIndex, final int quality, final long fragmentIndex) {
        if (mCallbacks == null) {
            DLog.errorf("Cancel download callback is invoked before initialization");
            return false;
        } else {
            // Access to callbacks is guarded by the sync object lock:
            synchronized (mCallbackSyncObject) {
                return mCallbacks.cancelDownload(streamIndex, quality, fragmentIndex);
            }
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the consumption head for a stream.
     */
    private int consumptionHeadCallBack(final int streamIndex) {
        if (mCallbacks == null) {
            DLog.errorf("consumptionHeadCallBack is invoked before initialization");
            // -1 signals "no consumption head" to the native caller.
            return INVALID_CONSUMPTION_HEAD;
        } else {
            // Access to callbacks is guarded by the sync object lock:
            synchronized (mCallbackSyncObject) {
                return mCallbacks.consumptionHead(streamIndex);
            }
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the bitrate of a fragment given a stream and fragment quality.
     */
    private int fragmentBitrateCallback(final int streamNumber, final int fragmentIndex, final int quality) {
        Preconditions.checkState(mCallbacks != null, "fragmentBitrateCallback is invoked before initialization!");
        // Access to callbacks is guarded by the sync object lock:
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentBitrate(streamNumber, fragmentIndex, quality);
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the total number of fragment copies for the stream.
     */
    private int fragmentCountCallback(final int streamNumber) {
        Preconditions.checkState(mCallbacks != null, "fragmentCountCallback is invoked before initialization!");
        // Access to callbacks is guarded by the sync object lock:
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentCount(streamNumber);
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the duration in milli-seconds for a given stream, group and
     * fragment copy index.
     */
    private long fragmentDurationTimeCallback(final int streamNumber, final int fragmentIndex) {
        Preconditions.checkState(mCallbacks != null, "fragmentDurationTimeCallback is invoked before initialization!");
        // Access to callbacks is guarded by the sync object lock:
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentDurationTime(streamNumber, fragmentIndex);
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the total number of qualities for a particular fragment.
     */
    private int fragmentQualityCountCallback(final int streamIndex) {
        Preconditions.checkState(mCallbacks != null, "fragmentQualityCountCallback is invoked before initialization!");
        // For Amazon Video the number of qualities will always be the same
        // regardless of fragment index.
        final int fragmentIndex = 0;
        // Access to callbacks is guarded by the sync object lock:
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentQualityCount(streamIndex, fragmentIndex);
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the size of a fragment given a group, fragment index and fragment quality.
     */
    private long fragmentSizeCallback(final int streamIndex, final int fragmentIndex, final int quality) {
        Preconditions.checkState(mCallbacks != null, "fragmentSizeCallback is invoked before initialization!");
        // Access to callbacks is guarded by the sync object lock:
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentSize(streamIndex, fragmentIndex, quality);
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the start time for a fragment given a stream and fragment index.
     */
    private long fragmentStartTimeCallback(final int streamNumber, final int fragmentIndex) {
        Preconditions.checkState(mCallbacks != null, "fragmentStartTimeCallback is invoked before initialization!");
        // Access to callbacks is guarded by the sync object lock:
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentStartTime(streamNumber, fragmentIndex);
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the highest quality, that has a download process started,
     * for the specified stream and fragment index.
     */
    private int highestQualityObtainedCallback(final int streamIndex, final int fragmentIndex) {
        // Guard for null pointer
        if (mCallbacks == null) {
            DLog.errorf("highestQualityObtainedCallback is invoked before initialization");
            // -1 signals "no quality index" to the native caller.
            return INVALID_QUALITY_INDEX;
        } else {
            // Access to callbacks is guarded by the sync object lock:
            synchronized (mCallbackSyncObject) {
                return mCallbacks.highestQualityObtained(streamIndex, fragmentIndex);
            }
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get missing fragment index.
     */
    private int missingFragmentCallback(final int streamIndex, final int lastFragmentIndex) {
        if (mCallbacks == null) {
            DLog.errorf("Missing fragment callback is invoked before initialization");
            return 0;
        } else {
            // Access to callbacks is guarded by the sync object lock:
            synchronized (mCallbackSyncObject) {
                return mCallbacks.missingFragment(streamIndex, lastFragmentIndex);
            }
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to Override the ManifestPlaybackConfigs.
     */
    private void overridePlaybackConfigsCallback(
            final String[] overrideKeys,
            final String[] overrideValues) {
        // All four checks run before the lock is taken; mismatched lengths raise
        // IllegalStateException rather than dropping extra entries.
        Preconditions.checkState(mCallbacks != null, "overrideBufferLengthForPlaybackStartCallback is invoked before initialization!");
        Preconditions.checkNotNull(overrideKeys, "overrideKeys cannot be null!");
        Preconditions.checkNotNull(overrideValues, "overrideValues cannot be null!");
        Preconditions.checkState(overrideKeys.length == overrideValues.length, "overrideKeys and overrideValues length much match!!");
        // Access to callbacks is guarded by the sync object lock:
        synchronized (mCallbackSyncObject) {
            // A duplicate key keeps the value from its last position; empty arrays produce an
            // empty map that is still passed on.
            final HashMap<String,String> overrideMap = new HashMap<>();

            for (int i = 0; i < overrideKeys.length; i++) {
                overrideMap.put(overrideKeys[i], overrideValues[i]);
            }

            mCallbacks.overridePlaybackConfigsCallback(overrideMap);
        }
    }

    /**
     * Callback to JNI to start a non-blocking download of fragment data for the given stream start index for
     * a specific fragment.
     *
     * @param streamNumber   Which stream to obtain the data from.
     * @param fragmentIndex  The index of the fragment that will correspond to the start of the data.
     * @param quality        The index into the quality levels that describes the desired quality of the data.
     * @param startIndex     Start index of the data.
     * @param timeoutMs      Time until the download is no longer valid, after which another download/attempt
     *                       for the same fragment might be started.
     * @param fragmentType   See {@link FragmentType}
     * @return               An identifier for this download that will be used to give further
     *                       updates on the progress of the download.
     */
    private long startDownloadCallback(final int streamNumber,
                                       final int fragmentIndex,
                                       final int quality,
                                       final long startIndex,
                                       final long timeoutMs,
                                       final int fragmentType) {
        // Guard for null pointer
        if (mCallbacks == null) {
            DLog.errorf("Start download callback is invoked before initialization");
            // Sentinel returned to native code when no callbacks are registered.
            return -5;
        }
        synchronized (mCallbackSyncObject) {
            // Map the native fragment type value onto its FragmentType
            for (final FragmentType type : FragmentType.values()) {
                if (type.mValue == fragmentType) {
                    return mCallbacks.startDownload(streamNumber, fragmentIndex, quality, startIndex, timeoutMs, type);
                }
            }
            // A native value matching no FragmentType constant is rejected here instead of being
            // passed on.
            throw new IllegalArgumentException(String.format(Locale.US, "There is no fragment type with value %s",
                    fragmentType));
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get stream behavior.
     */
    private int streamBehaviorCallBack(final int streamIndex) {
        Preconditions.checkState(mCallbacks != null, "streamBehaviorCallBack is invoked before initialization!");
        // Access to callbacks is guarded by the sync object lock:
        synchronized (mCallbackSyncObject) {
            return mCallbacks.streamBehavior(streamIndex);
        }
    }

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the stream type (A/V/SUB).
     */
    private int streamTypeCallback(final int streamIndex) {
        Preconditions.checkState(mCallbacks != null, "averageBandwidthBpsCallback is invoked before initialization!");
        // Access to callbacks is guarded by the sync object lock:
        synchronized (mCallbackSyncObject) {
            return mCallbacks.streamType(streamIndex);
        }
    }

    /**
     * Loads native libraries used for playback.
     * 
     * @throws ContentException if the native library could not be loaded.
     */
    private void initializeLibrary() throws ContentException {
        // A false result means the shared playback libraries failed to load, reported as a
        // ContentException with ERROR_LOADING_NATIVE_LIBRARIES.
        final boolean librariesLoaded = mLibraryLoader.waitForInitialization();
        if (!librariesLoaded) {
            throw new ContentException(
                ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES, "Failed to load the playback native libraries!",
                null, null);
        }
        final String deployedLibVersion = getNativeLibraryVersion();
        DLog.logf("%s library: version %s, compile time %s",
            "AIVHeuristics",
            deployedLibVersion,
            getNativeCodeCompileTime());
        // A mismatch raises IllegalStateException, not ContentException, and leaves
        // mLibraryInitialized false, so the next initialize repeats loading and the check.
        Preconditions.checkState(deployedLibVersion.equals(EXPECTED_LIBRARY_VERSION),
            "FATAL DEPLOYMENT ERROR: This AIV app is built to run with version %s of the lib%s.so"
            + " library, but version %s was found on this device",
            EXPECTED_LIBRARY_VERSION,
            "AIVHeuristics",
            deployedLibVersion);

        // Set only after both the load and the version check succeed.
        mLibraryInitialized = true;
    }


    /**
     * Calls into the native code so it can choose and instantiate the appropriate implementation of Heuristics.
     *
     * @return The DashHeuristics pointer cast to longs
     */
    native private long createHeuristics(int heuristicAlgorithm,
                                         HeuristicsConfig aivhFrameworkInterface,
                                         long manifestObject,
                                         int numStreams,
                                         ByteBuffer heuristicsStateBuffer,
                                         int heuristicsStateSize) throws ContentException;

    /**
     * The registered Callbacks for the heuristic library will call into this
     * method to get the maximum available buffer duration.
     */
    private long maxAvailableBufferDurationCallback(final int streamIndex) {
        if (mCallbacks == null) {
            DLog.errorf("max Downloadable Fragment Duration callback is invoked before initialization");
            return 0;
        } else {
            // Access to callbacks is guarded by the sync object lock:
            synchronized (mCallbackSyncObject) {
                return mCallbacks.maxAvailableBufferDuration(streamIndex);
            }
        }
    }

    private native long getBandwidthAverage(long nativeClassInstance) throws ContentException;

    private native long getBandwidthStandardDeviation(long nativeClassInstance) throws ContentException;

    private native ByteBuffer getHeuristicsState(long nativeClassInstance) throws ContentException;

    private native long getLatencyAverage(long nativeClassInstance) throws ContentException;

    private native long getLatencyStandardDeviation(long nativeClassInstance) throws ContentException;

    private native float getVersionInfo(long nativeClassInstance) throws ContentException;

    private native void reportDownloadProgress(long nativeClassInstance, 
                                               int streamIndex,
            long fragmentIndex,
            long bytesTransferred,
            long msElapsed,
            int downloadingStatus,
            long reportProgressDelayMs) throws ContentException;

    private native void setDashStreamHandle(long nativeClassInstance, int streamHandle, long manifestStreamHandle) throws ContentException;

    private native void setDashStreamIndex(long nativeClassInstance, int streamHandle, int streamIndex) throws ContentException;

    private native void release(long nativeClassInstance) throws ContentException;

    private native void pauseDashHeuristics(long nativeClassInstance, int streamIndex) throws ContentException;

    private native void resumeDashHeuristics(long nativeClassInstance, int streamIndex) throws ContentException;

    private native String getNativeCodeCompileTime();

    private native String getNativeLibraryVersion();

    private native void onPlaybackStateChange(long nativeClassInstance, int newState) throws ContentException;

    private native void bufferStateChanged(long nativeClassInstance) throws ContentException;

    private native void downloadPaused(long nativeClassInstance) throws ContentException;

    private native void downloadResumed(long nativeClassInstance) throws ContentException;

    public boolean isEngineInitialized() {
        return mEngineInitialized;
    }

    /**
     * Setting true makes initialize skip loading and the version check; setting false forces both
     * on the next initialize.
     */
    public void setLibraryInitialized(boolean libraryInitialized) {
        mLibraryInitialized = libraryInitialized;
    }

    /**
     * All four metric getters return 0 before initialization and on native failure, and never
     * throw.
     */
    @Override
    public long getBandwidthAverageBytesPerSecond() {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                try {
                    return getBandwidthAverage(mHeuristicsHandle);
                } catch (ContentException e) {
                    DLog.warnf("getBandwidthAverage threw ContentException, returning 0");
                    return 0;
                }
            }
            return 0;
        }
    }

    @Override
    public long getBandwidthStandardDeviationBytesPerSecond() {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                try {
                    return getBandwidthStandardDeviation(mHeuristicsHandle);
                } catch (ContentException e) {
                    DLog.warnf("getBandwidthStandardDeviation threw ContentException, returning 0");
                    return 0;
                }
            }
            return 0;
        }
    }

    @Override
    public long getLatencyAverageMillis() {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                try {
                    return getLatencyAverage(mHeuristicsHandle);
                } catch (ContentException e) {
                    DLog.warnf("getLatencyAverage threw ContentException, returning 0");
                    return 0;
                }
            }
            return 0;
        }
    }

    @Override
    public long getLatencyStandardDeviationMillis() {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                try {
                    return getLatencyStandardDeviation(mHeuristicsHandle);
                } catch (ContentException e) {
                    DLog.warnf("getLatencyStandardDeviation threw ContentException, returning 0");
                    return 0;
                }
            }
            return 0;
        }
    }

    @Override
    public long getBandwidthPredictionErrorAvgBytesPerSecond()
    {
        return 0;   // AIVHeuristics doesn't support this metric.
    }

    /**
     * Re-evaluated on every initialize, and the stream behavior is reset to DEFAULT first, so a
     * previous session's DUAL_REQUEST does not carry over.
     */
    private void selectHeuristicAlgorithm(final ContentSessionContext cntSessionCtx) {
        StreamBehavior selectedBehavior = StreamBehavior.DEFAULT;

        final VideoSpecification videoSpec = cntSessionCtx.mVideoSpec;
        final boolean isLiveContent = videoSpec.isLiveStream();
        final HeuristicsPlaybackConfig heuristicsPlaybackConfig = mConfig.getHeuristicsPlaybackConfig();
        // With no playback config a null name is looked up, and the lookup decides the result.
        final String heuristicAlgorithmFromConfig = (heuristicsPlaybackConfig != null) ? heuristicsPlaybackConfig.getHeuristicAlgorithm(isLiveContent) : null;
        final HeuristicAlgorithm heuristicAlgorithmFromConfigEnumType = HeuristicAlgorithm.Companion.lookupHeuristicAlgorithm(heuristicAlgorithmFromConfig, isLiveContent);

        // Branches on ordinal position, so these case numbers must track the declaration order of
        // HeuristicAlgorithm.
        switch (heuristicAlgorithmFromConfigEnumType.ordinal()) {
            case 1:
                // Short buffer is only suitable where TrafficStats are supported on the device,
                // otherwise fall back to MAGNITUDE.
                Objects.requireNonNull(cntSessionCtx.mBandwidthStats);
                if (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED) {
                    mHeuristicAlgorithm = heuristicAlgorithmFromConfigEnumType;
                } else {
                    mHeuristicAlgorithm = HeuristicAlgorithm.MAGNITUDE;

                    if (isLiveContent && mEnableDualRequest) {
                        selectedBehavior = StreamBehavior.DUAL_REQUEST;
                    }
                }
                break;
            // Kept as configured with DEFAULT behavior; this branch never selects DUAL_REQUEST.
            case 3:
                mHeuristicAlgorithm = heuristicAlgorithmFromConfigEnumType;
                break;
            default:
                // Every other configured algorithm is replaced by MAGNITUDE.
                mHeuristicAlgorithm = HeuristicAlgorithm.MAGNITUDE;

                // DUAL_REQUEST is only chosen together with a MAGNITUDE fallback, for live content
                // with dual request enabled.
                if (isLiveContent && mEnableDualRequest) {
                    selectedBehavior = StreamBehavior.DUAL_REQUEST;
                }
                break;

        }

        mVideoStreamBehavior = selectedBehavior;

        DLog.logf("HeuristicAlgorithm - selecting %s for %s/%s", mHeuristicAlgorithm, videoSpec.mContentType, cntSessionCtx.mSessionType);
    }

    private void updateHeuristicInfo(final ContentSessionContext cntSessionCtx) {
        // Non-streaming sessions leave the shared device resources untouched.
        if (ContentSessionType.isStreamingSession(cntSessionCtx.mSessionType)) {
            if (cntSessionCtx.mVideoSpec.isLiveStream()) {
                // The content type is only ever set to live here; a later non-live session does
                // not reset it.
                mDeviceResources.mContentType = ContentType.LiveStreaming;
            }

            // DeviceResources is shared, by default the process-wide instance, so this write is
            // visible beyond this engine.
            mDeviceResources.mHeuristicAlgorithm = mHeuristicAlgorithm;

            // update current device resources with heuristic-related configs
            switch (mHeuristicAlgorithm.ordinal()) {
                // Ordinal 3 takes its strategies from the Bola config, 1 and 2 from the
                // short-buffer config, and everything else from the download config.
                case 3:
                    mDeviceResources.setTimeoutStrategy(mConfig.getBolaConfig().getTimeoutCalculationStrategy());
                    mDeviceResources.setReviewProgressStrategy(mConfig.getBolaConfig().getReviewDownloadProgressStrategy());
                    break;
                case 1:
                case 2:
                    mDeviceResources.setTimeoutStrategy(mConfig.getShortBufferHeuristicsConfig().getTimeoutCalculationStrategy());
                    mDeviceResources.setReviewProgressStrategy(mConfig.getShortBufferHeuristicsConfig().getReviewDownloadProgressStrategy());
                    break;
                default:
                    mDeviceResources.setTimeoutStrategy(mConfig.getDownloadConfig().getTimeoutCalculationStrategy());
                    mDeviceResources.setReviewProgressStrategy(mConfig.getDownloadConfig().getReviewDownloadProgressStrategy());
                    break;
            }
        }
    }

    @Override
    public StreamBehavior getStreamBehavior() {
        // Guarded by the engine lock because initialize rewrites the value.
        synchronized (mSyncObject) {
            return mVideoStreamBehavior;
        }
    }

    @Override
    public void onPlaybackStateChange(final HeuristicsPlaybackState newState) {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                try {
                    // A native failure here is logged and swallowed, unlike bufferStateChanged,
                    // which propagates it.
                    onPlaybackStateChange(mHeuristicsHandle, newState.getValue());
                } catch (ContentException e) {
                    DLog.warnf("getBandwidthStandardDeviation threw ContentException, returning 0");
                }
            }
        }
    }

    @Override
    public void bufferStateChanged() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                bufferStateChanged(mHeuristicsHandle);
            }
        }
    }

    /**
     * Not part of the Heuristics interface; a no-op while uninitialized.
     */
    public void downloadPaused() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                downloadPaused(mHeuristicsHandle);
            }
        }
    }

    /**
     * Not part of the Heuristics interface; a no-op while uninitialized.
     */
    public void downloadResumed() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                downloadResumed(mHeuristicsHandle);
            }
        }
    }

    @Override
    public String getSettingsId() {
        return mConfig.getHeuristicsSettingsId();
    }

    /**
     * The wrapper method for createHeuristics. A null manifestHandle is passed when the
     * heuristics callback change weblab is enabled and its treatment is T1.
     */
    public long createHeuristicsEngine(
            final int algorithm,
            final HeuristicsConfig config,
            final long manifestHandle,
            final ByteBuffer convertedHeuristicsState,
            final int heuristicsStateRemaining)
        throws ContentException {
        // The treatment is checked on every call, so a change in treatment between sessions
        // changes which handle is sent.
        if (mIsHeuristicsCallbackChangeWebLabEnabled &&
                mHeuristicCallbackChangeWeblab != null &&
                mHeuristicCallbackChangeWeblab.getCurrentTreatment() == WeblabTreatment.T1) {
            DLog.logf("DashHeuristicsJni: Sending Null manifestHandle - WeblabTreatment %s",
                    mHeuristicCallbackChangeWeblab.getCurrentTreatment());
            // Sends 0 in place of the manifest handle; the manifestHandle argument is ignored on
            // this path.
            return createHeuristics(algorithm, config, 0, mNumStreams, convertedHeuristicsState, heuristicsStateRemaining);
        } else {
            DLog.logf("DashHeuristicsJni: Sending valid manifestHandle");
            // Passes the manifest handle as given, with the stream count stored by initialize.
            return createHeuristics(algorithm, config, manifestHandle, mNumStreams, convertedHeuristicsState, heuristicsStateRemaining);
        }
    }
}

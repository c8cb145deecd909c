/*
 * Software DRM framework that accepts only the PLAYREADY scheme and forwards the real work to
 * native JNI methods. The four licensing calls (challenge, rights lookup, response processing,
 * rights removal) follow the same path: reject other schemes, lazily start one native session
 * through sessionStart, then wrap any PlayReadyException in a DrmLicensingException. Starting a
 * session waits for the native libraries, initializes the licensing library and opens the session
 * on the system and license-store paths; finalize stops it only if that completed. Decryption and
 * buffer allocation are synchronized and pass audio as ordinal 0 and video as ordinal 1.
 */
package com.amazon.avod.drm;

import android.content.ContentValues;
import android.content.Context;

import com.amazon.avod.drm.playready.PlayReadyException;
import com.amazon.avod.drm.playready.SoftwarePlayReadyInitialization;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SoftwarePlayReadyDrmFramework implements DrmFramework {
    /**
     * Written and read only while holding the instance lock.
     */
    private boolean mDrmCallsDisabled;
    private final FileSystem mFileSystem;
    private final Context mContext;
    private long mNativeDrmSession;
    private final PlaybackNativeLibrariesLoader mNativeLibrariesLoader;
    private final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    /**
     * Seeded in the constructor and recomputed by initialize(), which also takes the SDK-player
     * check into account.
     */
    private boolean mIsChallengeReplaySupported;
    private final LicensingConfig mLicensingConfig;
    /**
     * Becomes true only after sessionStart finishes every native step. It prevents repeated setup
     * and tells finalize whether a session needs stopping.
     */
    private boolean mInitialized;

    /**
     * sampleTypeOrdinal is 0 for audio and 1 for video, as chosen by decrypt.
     */
    private native void decryptJni(int sampleTypeOrdinal, ByteBuffer buffer, int pattern, int start);

    private native byte[] generateLicenseChallengeJni(String str) throws PlayReadyException;

    private native ContentValues getRightsJni(String str) throws PlayReadyException;

    /**
     * Same ordinal mapping as decryptJni, chosen by the public getSampleBuffer overload.
     */
    private native ByteBuffer getSampleBuffer(int size, int sampleTypeOrdinal) throws PlayReadyException;

    private static native void initPlayReadyLicensingLibraryJni() throws PlayReadyException;

    private native void initializeDrm(String str, String str2) throws PlayReadyException;

    private native void processLicenseResponseJni(String str) throws PlayReadyException;

    private native void removeRightsJni(String str) throws PlayReadyException;

    public native void setPlayReadyHeader(byte[] bArr) throws PlayReadyException;

    private native void sessionStartJni(String str, String str2) throws PlayReadyException;

    private native void sessionStopJni() throws PlayReadyException;

    public native void waitForSetPlayReadyHeader() throws PlayReadyException;

    /**
     * Takes the licensing config and shared dependencies from their process-wide singletons.
     */
    public SoftwarePlayReadyDrmFramework(Context context, FileSystem fileSystem, PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        this(context, fileSystem, nativeLibrariesLoader, LicensingConfig.getInstance(), MediaSystemSharedDependencies.SingletonHolder.sInstance);
    }

    public SoftwarePlayReadyDrmFramework(Context context, FileSystem fileSystem, PlaybackNativeLibrariesLoader nativeLibrariesLoader, LicensingConfig licensingConfig, MediaSystemSharedDependencies mediaSystemSharedDependencies) {
        this.mInitialized = false;
        this.mDrmCallsDisabled = false;
        Preconditions.checkNotNull(fileSystem, "fileSystem");
        this.mFileSystem = fileSystem;
        Preconditions.checkNotNull(context, "context");
        this.mContext = context;
        Preconditions.checkNotNull(nativeLibrariesLoader, "nativeLibrariesLoader");
        this.mNativeLibrariesLoader = nativeLibrariesLoader;
        this.mIsChallengeReplaySupported = LicensingConfig.getInstance().isSoftwarePlayReadyChallengeReplaySupported();
        Preconditions.checkNotNull(licensingConfig, "licensingConfig");
        this.mLicensingConfig = licensingConfig;
        Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        this.mMediaSystemSharedDependencies = mediaSystemSharedDependencies;
    }

    /**
     * Any scheme other than PLAYREADY fails with AIV_DRM_SCHEME_NOT_SUPPORTED before any native
     * call is made.
     */
    private void ensureDrmSchemeSupported(DrmScheme drmScheme) throws DrmLicensingException {
        if (drmScheme != DrmScheme.PLAYREADY) {
            throw new DrmLicensingException(LicenseError.AIV_DRM_SCHEME_NOT_SUPPORTED, String.format(Locale.US, "%s scheme not supported by SoftwarePlayReadyDrmFramework!", new Object[]{drmScheme}));
        }
    }

    /**
     * Returns at once after the first success. The native libraries must finish loading before the
     * first JNI call, so a false result from waitForInitialization becomes
     * SOFTWARE_PLAYREADY_NATIVE_LIB_LOAD_TIMEOUT. If any step throws, mInitialized stays false and
     * the next licensing call retries the whole sequence.
     */
    private void sessionStart() throws PlayReadyException {
        if (!this.mInitialized) {
            if (this.mNativeLibrariesLoader.waitForInitialization()) {
                initPlayReadyLicensingLibraryJni();
                SoftwarePlayReadyInitialization initialization = SoftwarePlayReadyInitialization.initialize(this.mContext, this.mFileSystem);
                sessionStartJni(initialization.mSystemDirectoryPath, initialization.mLicenseStorePath);
                // Set last, so a failure in any earlier step leaves the session unmarked and
                // finalize will not try to stop it.
                this.mInitialized = true;
                return;
            }
            throw new PlayReadyException("Loading the playback native libraries timed out or was interrupted", LicenseError.SOFTWARE_PLAYREADY_NATIVE_LIB_LOAD_TIMEOUT);
        }
    }

    public boolean areDrmClientCallsEnabled() {
        boolean z;
        synchronized (this) {
            z = !this.mDrmCallsDisabled;
        }
        return z;
    }

    /**
     * Runs native DRM initialization on the same system and license-store paths as sessionStart.
     * It loads no licensing library, starts no session and leaves mInitialized unchanged.
     */
    public void configureDrm() throws PlayReadyException {
        SoftwarePlayReadyInitialization initialization = SoftwarePlayReadyInitialization.initialize(this.mContext, this.mFileSystem);
        initializeDrm(initialization.mSystemDirectoryPath, initialization.mLicenseStorePath);
    }

    /**
     * Synchronized so native decryption calls on one instance never overlap. A sample type other
     * than audio or video is logged, and the method returns without touching the buffer.
     */
    public synchronized void decrypt(SampleType sampleType, ByteBuffer buffer, int pattern, int start) {
        int sampleTypeOrdinal;
        if (sampleType == SampleType.AUDIO_SAMPLE) {
            sampleTypeOrdinal = 0;
        } else if (sampleType == SampleType.VIDEO_SAMPLE) {
            sampleTypeOrdinal = 1;
        } else {
            DLog.errorf("unexpected sample type, SampleType %s", sampleType);
            return;
        }
        decryptJni(sampleTypeOrdinal, buffer, pattern, start);
    }

    public void disableDrmClientCalls() {
        synchronized (this) {
            this.mDrmCallsDisabled = true;
        }
    }

    public void enableDrmClientCalls() {
        synchronized (this) {
            this.mDrmCallsDisabled = false;
        }
    }

    @Override
    public void finalize() throws Throwable {
        if (this.mInitialized) {
            sessionStopJni();
        }
    }

    /**
     * Starts the session if needed and asks native code for a license request built from the
     * header. A null native result is logged with a null length and replaced by an empty array, so
     * callers never receive null.
     */
    public byte[] generateLicenseChallenge(String header, DrmScheme drmScheme, boolean isEmbeddedLicenseRequired) throws DrmLicensingException {
        Preconditions.checkNotNull(header, "header");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        ensureDrmSchemeSupported(drmScheme);
        byte[] challenge;
        try {
            sessionStart();
            challenge = generateLicenseChallengeJni(header);
            DLog.logf("SoftwarePlayreadyDrmFramework generated license challenge with length: %s", challenge == null ? null : Integer.valueOf(challenge.length));
            return challenge == null ? new byte[0] : challenge;
        } catch (PlayReadyException e) {
            // Native failures surface as DrmLicensingException; getRights, processLicenseResponse
            // and removeRights wrap them the same way.
            throw new DrmLicensingException(e);
        }
    }

    public DrmScheme getCurrentDrmScheme() {
        return DrmScheme.PLAYREADY;
    }

    public DrmSecurityLevel getDrmSecurityLevel() {
        // A fixed level; the native layer is not queried.
        return DrmSecurityLevel.SL_150;
    }

    /**
     * Native rights are copied key by key into a new HashMap; for example, native values under two
     * keys give a two-entry map. A null from native code is returned as null, not as an empty map.
     */
    public Map<String, Object> getRights(String playReadyHeader, String downloadId, DrmScheme drmScheme, boolean forcePersist) throws DrmLicensingException {
        Preconditions.checkNotNull(playReadyHeader, "playReadyHeader");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        ensureDrmSchemeSupported(drmScheme);
        try {
            sessionStart();
            ContentValues rights = getRightsJni(playReadyHeader);
            if (rights == null) {
                return null;
            }
            Map<String, Object> map = new HashMap<>();
            for (String next : rights.keySet()) {
                map.put(next, rights.get(next));
            }
            return map;
        } catch (PlayReadyException e) {
            throw new DrmLicensingException(e);
        }
    }

    /**
     * Allocates a native-backed buffer of the given size for audio or video. Unlike decrypt, any
     * other sample type throws SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE instead of
     * logging and returning.
     */
    public synchronized ByteBuffer getSampleBuffer(SampleType sampleType, int size) throws PlayReadyException {
        if (sampleType == SampleType.AUDIO_SAMPLE) {
            return getSampleBuffer(size, 0);
        }
        if (sampleType == SampleType.VIDEO_SAMPLE) {
            return getSampleBuffer(size, 1);
        }
        String str = "Unable to allocate native buffer because of unexpected sample type, sampleType %s";
        Object[] objArr = new Object[1];
        objArr[0] = sampleType;
        throw new PlayReadyException(String.format(Locale.US, str, objArr), LicenseError.SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE);
    }

    @Override
    public void removeAllRights(Set<String> keyIds) throws DrmLicensingException {
    }

    public List<DrmScheme> getSupportedDrmSchemes() {
        return ImmutableList.of(DrmScheme.PLAYREADY);
    }

    /**
     * Replay is on only when the config allows it and the host is not the SDK player. For example,
     * an allowing config inside the SDK player gives false. The result replaces the constructor's
     * value.
     */
    public void initialize() {
        boolean challengeReplaySupported;
        if (this.mLicensingConfig.isSoftwarePlayReadyChallengeReplaySupported()
                && !this.mMediaSystemSharedDependencies.isSDKPlayer()) {
            challengeReplaySupported = true;
        } else {
            challengeReplaySupported = false;
        }
        this.mIsChallengeReplaySupported = challengeReplaySupported;
        DLog.logf("SoftwarePlayReadyDrmFramework: Challenge replay support=%s", Boolean.valueOf(challengeReplaySupported));
    }

    public boolean shutdownSession() {
        // Always reports false; in this class the native session is stopped only from finalize.
        return false;
    }

    /**
     * Starts the session if needed and passes the response body to native code. It returns null on
     * success because no string comes back from the native call.
     */
    public String processLicenseResponse(String responseBody, DrmScheme drmScheme, boolean forcePersist) throws DrmLicensingException {
        Preconditions.checkNotNull(responseBody, "response");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        ensureDrmSchemeSupported(drmScheme);
        try {
            sessionStart();
            processLicenseResponseJni(responseBody);
            return null;
        } catch (PlayReadyException e) {
            throw new DrmLicensingException(e);
        }
    }

    /**
     * Starts the session if needed, then removes the native rights for one key ID URI.
     */
    public void removeRights(String keyIdUri, String downloadId, DrmScheme drmScheme) throws DrmLicensingException {
        Preconditions.checkNotNull(keyIdUri, "keyIdUri");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        ensureDrmSchemeSupported(drmScheme);
        try {
            sessionStart();
            removeRightsJni(keyIdUri);
        } catch (PlayReadyException e) {
            throw new DrmLicensingException(e);
        }
    }

    /**
     * Returns the value last set by the constructor or initialize(); nothing is queried at call
     * time.
     */
    public boolean supportsChallengeReplay() {
        return this.mIsChallengeReplaySupported;
    }
}

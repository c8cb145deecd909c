/*
 * Adapts the Android DrmManagerClient to the player's DrmFramework interface for the PlayReady
 * scheme: it generates license challenges, installs license responses, and queries and removes
 * rights. The licensing operations run inside callHoldingDrmLock or runHoldingDrmLock. These
 * serialize access on mDrmLock, refuse work while playback has disabled calls, and create the
 * client lazily. Creating the client also preloads the engine and may capture a session id, which
 * is then wrapped around later headers, responses and URIs. processLicenseResponse marks the state
 * as waiting and blocks on mProcessDrmInfoSyncObject until onEvent or onError records the outcome
 * or a configured timeout passes.
 */
package com.amazon.avod.drm;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.os.SystemClock;

import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * DrmFramework implementation that wraps the Android DRM framework.
 */
public class AndroidDrmFramework implements DrmFramework, DrmManagerClient.OnEventListener,
        DrmManagerClient.OnInfoListener, DrmManagerClient.OnErrorListener {
    public final Context mContext;
    public final DrmManagerClientFactory mDrmManagerClientFactory;
    public final DrmInfoRequestFactory mDrmInfoRequestFactory;
    public final DrmInfoFactory mDrmInfoFactory;
    public final ExecutorService mExecutorService;
    public final MediaProfiler mMediaProfiler;
    public final LicensingConfig mLicensingConfig;
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    /**
     * Shared between the thread in processLicenseResponse and the client's listener callbacks; the
     * waiting, result and callback transitions all happen under mProcessDrmInfoSyncObject.
     */
    public LicenseAcquisitionState mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
    /**
     * Holds the error decoded from a TYPE_PROCESS_DRM_INFO_FAILED callback; it is cleared before
     * each processDrmInfo so an earlier failure is not reported for the current response.
     */
    public LicenseError mMostRecentLicenseError = null;

    /**
     * Assigned only by ensureDrmClientAvailable; the flag below, not a null check, guards
     * creation, and neither value is reset anywhere in this class.
     */
    public DrmManagerClient mDrmClient = null;
    public boolean mIsDrmManagerClientCreated = false;
    /**
     * Null when the preload returned no session id; when set, headers, responses and URIs sent to
     * the client are wrapped with it in one shared template.
     */
    public String mPlayReadySessionId;
    /**
     * Computed in initialize and false until initialize runs.
     */
    public boolean mIsChallengeReplaySupported;

    /**
     * Serializes all client use and the enable/disable flag; the executor task in initialize also
     * takes it, so background client creation cannot overlap playback.
     */
    public final Object mDrmLock = new Object();
    /**
     * Volatile so areDrmClientCallsEnabled can read it without taking mDrmLock; every write
     * happens under the lock.
     */
    public volatile boolean mDrmCallsDisabled = false;

    /**
     * Monitor used only for the wait/notify handshake between processLicenseResponse and
     * onEvent/onError; keeping it apart from mDrmLock means the listener callbacks, which take
     * only this monitor, are not held up by mDrmLock.
     */
    public final Object mProcessDrmInfoSyncObject = new Object();

    /**
     * Convenience constructor that takes the licensing config and shared dependencies from their
     * singletons and builds fresh factories.
     */
    public AndroidDrmFramework(final Context context, final MediaProfiler mediaProfiler, final ExecutorService executorService) {
        this(
                context, 
                mediaProfiler, 
                executorService, 
                LicensingConfig.getInstance(), 
                new DrmManagerClientFactory(), 
                new DrmInfoRequestFactory(), 
                new DrmInfoFactory(), 
                MediaSystemSharedDependencies.SingletonHolder.sInstance);
    }

    /**
     * Fails fast with NullPointerException naming the missing argument; nothing touches the DRM
     * framework here, because the client is created later.
     */
    private AndroidDrmFramework(final Context context, final MediaProfiler mediaProfiler, final ExecutorService executorService,
            final LicensingConfig licensingConfig, final DrmManagerClientFactory drmManagerClientFactory, 
            final DrmInfoRequestFactory drmInfoRequestFactory,
            final DrmInfoFactory drmInfoFactory, final MediaSystemSharedDependencies mediaSystemSharedDependencies) {
        mDrmManagerClientFactory = Preconditions.checkNotNull(drmManagerClientFactory, "drmManagerClientFactory");
        mDrmInfoRequestFactory = Preconditions.checkNotNull(drmInfoRequestFactory, "drmInfoRequestFactory");
        mDrmInfoFactory = Preconditions.checkNotNull(drmInfoFactory, "drmInfoFactory");
        mContext = Preconditions.checkNotNull(context, "context");
        mLicensingConfig = Preconditions.checkNotNull(licensingConfig, "licensingConfig");
        mMediaProfiler = Preconditions.checkNotNull(mediaProfiler, "mediaProfiler");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
    }

    public static class DrmInfoFactory {
    }

    public static class DrmInfoRequestFactory {
    }

    public static class DrmManagerClientFactory {
    }
    
    /**
     * IDLE outside license processing and WAITING_FOR_RESPONSE while processLicenseResponse
     * blocks; the other two values are set only by onEvent or onError and read back by the waiting
     * thread.
     */
    public enum LicenseAcquisitionState {
        IDLE,
        WAITING_FOR_RESPONSE,
        PROCESSED_RESPONSE,
        FAILED_TO_PROCESS_RESPONSE;
    }

    /**
     * Body run by callHoldingDrmLock; a DrmLicensingException it throws propagates out of the lock
     * unchanged.
     */
    public interface DrmCallable<T> {
        T call() throws DrmLicensingException;
    }

    public interface DrmRunnable {
        void run() throws DrmLicensingException;
    }

    /**
     * Always throws, so control never returns to the caller. The state goes back to IDLE first, so
     * a later callback does not match a wait that has already been abandoned.
     */
    public final void fail(final LicenseError error) throws DrmLicensingException {
        mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
        throw new DrmLicensingException(error, "error from PlayReady DRM Framework"); //$NON-NLS-1$
    }

    /**
     * Provides mutually exclusive access to the Android DRM framework.
     *
     * @throws DrmLicensingException
     *             if DRM calls disabled
     */
    public final <T> T callHoldingDrmLock(final DrmCallable<T> call) throws DrmLicensingException {
        // The disabled check, client creation and the call share one synchronized block, so
        // disableDrmClientCalls cannot slip in between them. The monitor is reentrant, which lets
        // the nested callHoldingDrmLock calls made by some callers re-enter without deadlock.
        synchronized (mDrmLock) {
            if (mDrmCallsDisabled) {
                throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY,
                        "Playback is currently in progress, so the DRM framework plugin cannot be used.");
            }
            // Creates the client on first use, so a call that arrives before initialize's
            // background task has run still finds a client.
            ensureDrmClientAvailable();
            return call.call();
        }
    }

    /**
     * Provides mutually exclusive access to the Android DRM framework.
     * 
     * @throws DrmLicensingException
     *             if DRM calls disabled
     */
    public final void runHoldingDrmLock(final DrmRunnable runnable) throws DrmLicensingException {
        // Same gate as callHoldingDrmLock, for bodies that return no result.
        synchronized (mDrmLock) {
            if (mDrmCallsDisabled) {
                throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY,
                        "Playback is currently in progress, so the DRM framework plugin cannot be used.");
            }
            ensureDrmClientAvailable();
            runnable.run();
        }
    }

    @Override
    public DrmScheme getCurrentDrmScheme() {
        return DrmScheme.PLAYREADY;
    }

    @Override
    public List<DrmScheme> getSupportedDrmSchemes() {
        return ImmutableList.of(DrmScheme.PLAYREADY);
    }

    @Override
    public DrmSecurityLevel getDrmSecurityLevel() {
        return DrmSecurityLevel.SL_2000;
    }

    @Override
    public boolean supportsChallengeReplay() {
        return mIsChallengeReplaySupported;
    }

    @Override
    public void disableDrmClientCalls() throws DrmLicensingException {
        // Taking mDrmLock makes this wait for any in-flight licensing call, including one blocked
        // on a license response, before playback takes over. The state is reset to IDLE even when
        // the method then throws because calls were already disabled.
        synchronized (mDrmLock) {
            mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
            if (mDrmCallsDisabled) {
                throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY,
                        "DRM calls were already disabled!");
            }
            mDrmCallsDisabled = true;
        }
        return;
    }

    @Override
    public boolean areDrmClientCallsEnabled() {
        return !mDrmCallsDisabled;
    }

    @Override
    public void enableDrmClientCalls() {
        // Re-enables only if calls are currently disabled; a redundant call just logs a warning,
        // whereas a redundant disableDrmClientCalls throws.
        synchronized (mDrmLock) {
            if (mDrmCallsDisabled) {
                mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
                mDrmCallsDisabled = false;
            } else {
                DLog.warnf("Trying to realease lock when drm calls are already enabled");
            }
        }
    }

    @Override
    public void initialize() {
        // Challenge replay is reported only when the config enables it and the player is not the
        // SDK player.
        mIsChallengeReplaySupported = (mLicensingConfig.isAndroidDrmFrameworkChallengeReplaySupported() && !mMediaSystemSharedDependencies.isSDKPlayer());
        DLog.logf("AndroidDrmFramework: Challenge replay support=%s", mIsChallengeReplaySupported);
        // Client creation is pushed to the executor so initialize returns without blocking on the
        // DRM framework. If playback has already disabled calls by the time the task gets the
        // lock, creation is skipped and left to the first licensing call.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mDrmLock) {
                    // Rely on mDrmLock to ensure we don't do work after a playback is started
                    if (mDrmCallsDisabled) {
                        return;
                    }

                    ensureDrmClientAvailable();
                }
            }
        });
    }

    /**
     * Leaves stored rights untouched, and callers get no error.
     */
    @Override
    public void removeAllRights(final Set<String> protectedUris) throws DrmLicensingException {
        // Intentionally a no-op.
    }

    /**
     * Returns the challenge bytes from the client, or null when the client reports that the
     * license is already stored. Short results are treated as error codes and turned into
     * DrmLicensingException.
     */
    @Override
    public byte[] generateLicenseChallenge(final String header, final DrmScheme scheme,
            final boolean requestSdLicense) throws DrmLicensingException {
        // Checked before taking the lock, so a null header fails with NullPointerException without
        // reaching the client.
        Preconditions.checkNotNull(header, "header");
        // At this point, we expect that this token's scheme matches the current DRM scheme, which
        // we expect is PlayReady.

        return this.callHoldingDrmLock(new DrmCallable<byte[]>() {
            @Override
            public byte[] call() throws DrmLicensingException {
                DLog.logf("PlayReady header = %s", header);
                // Re-enters mDrmLock on the same thread; the reentrant monitor lets this second
                // gate pass at once after repeating the disabled check.
                return AndroidDrmFramework.this.callHoldingDrmLock(new DrmCallable<byte[]>() {
                    @Override
                    public byte[] call() throws DrmLicensingException {
                        final DrmInfoRequest drmInfoRequest = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO
                                , "application/vnd.ms-playready.media.pyv");

                        final String headerData;
                        // With a session id, the header and the session id are combined in the
                        // template shared with processLicenseResponse, removeRights and getRights;
                        // otherwise the header goes as given.
                        if (AndroidDrmFramework.this.mPlayReadySessionId != null) {
                            headerData = String.format(Locale.US, "<data>%s</data><sessionid>%s</sessionid>.playready", header,
                                    AndroidDrmFramework.this.mPlayReadySessionId);
                        } else {
                            headerData = header;
                        }

                        drmInfoRequest.put("Header", headerData); //$NON-NLS-1$

                        // A null DrmInfo reaches fail, which throws, so getData below is never
                        // called on null.
                        final DrmInfo drmInfo = mDrmClient.acquireDrmInfo(drmInfoRequest);
                        if (null == drmInfo) {
                            DLog.errorf("DrmManagerClient.acquireDrmInfo() returned a null value."); //$NON-NLS-1$
                            fail(LicenseError.GENERATE_CHALLENGE_FAILURE);
                        }

                        final byte[] challengeBytes = drmInfo.getData();
                        // Missing or zero-length data is a failure; any text the client stored
                        // under the error key is logged for diagnosis.
                        if ((null == challengeBytes) || (0 == challengeBytes.length)) {
                            final String errorMessage = (String) drmInfo.get("error"); //$NON-NLS-1$
                            DLog.errorf("DrmManagerClient.acquireDrmInfo() returned a null or empty challenge. %s", //$NON-NLS-1$
                                    (null == errorMessage) ? "" : errorMessage); //$NON-NLS-1$
                            fail(LicenseError.GENERATE_CHALLENGE_FAILURE);
                        }

                        // Results of 32 bytes or fewer are read as a status, not a real challenge;
                        // a 33-byte result passes through unchanged.
                        if (challengeBytes.length <= 32) {
                            // Surface likely errors returned by PlayReady.
                            DLog.warnf("Invalid %s-byte license challenge: 0x%s", //$NON-NLS-1$
                                    challengeBytes.length, Arrays.toString(challengeBytes));

                            // A 4-byte challenge of zeros means the license is already stored on the device
                            LicenseError errorCode = null;
                            // Four bytes are read as one int with the first byte most significant.
                            // {0,0,0,0} gives 0 and returns null for a license already stored,
                            // while {0,0,1,2} gives 258, which goes to fromErrorCode.
                            if (4 == challengeBytes.length) {
                                final int intError = littleEndianBytesToInt(challengeBytes);
                                if (0 == intError) {
                                    DLog.logf("License already present");
                                    return null;
                                }

                                errorCode = LicenseError.fromErrorCode(intError);
                            } else {
                                // Other short lengths are decoded as text with the platform
                                // default charset and matched by fromErrorString.
                                errorCode = LicenseError.fromErrorString(new String(challengeBytes));
                            }

                            // An unrecognized code becomes the generic challenge failure; a
                            // recognized one is thrown as itself so callers see the specific
                            // cause.
                            if (errorCode == LicenseError.UNKNOWN_PLAYREADY_ERROR) {
                                DLog.warnf("Failed to interpret the invalid license challenge as an error code"); //$NON-NLS-1$
                                fail(LicenseError.GENERATE_CHALLENGE_FAILURE);
                            } else {
                                DLog.logf("Interpreted the challenge as %s", errorCode); //$NON-NLS-1$
                                fail(errorCode);
                            }
                        }
                        return challengeBytes;
                    }
                });
            }
        });
    }

    /**
     * Installs a license response and blocks the caller, while it holds mDrmLock, until a listener
     * callback reports success or failure or the configured call timeout passes. Returns null on
     * success; failures and timeouts throw DrmLicensingException.
     */
    @Override
    public String processLicenseResponse(final String responseData, final DrmScheme scheme, final boolean ignoreLicenseDuration)
            throws DrmLicensingException {

        return this.callHoldingDrmLock(new DrmCallable<String>() {
            @Override
            public String call() throws DrmLicensingException {
                DLog.logf("Processing license response"); //$NON-NLS-1$

                // Send the full license response to the DrmManager.
                final DrmInfo drmInfo = new DrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO,
                        new byte[1], "application/vnd.ms-playready.media.pyv");

                // The DrmInfo carries a one-byte placeholder payload; the actual response travels
                // under the Response key, wrapped with the session id when one exists.
                final String responseDataWithOptionalSessionId;

                if (mPlayReadySessionId != null) {
                    responseDataWithOptionalSessionId = String.format(Locale.US, "<data>%s</data><sessionid>%s</sessionid>.playready", responseData,
                            mPlayReadySessionId);
                } else {
                    responseDataWithOptionalSessionId = responseData;
                }

                drmInfo.put("Response", responseDataWithOptionalSessionId); //$NON-NLS-1$


                // This monitor is held from before processDrmInfo until wait releases it. A
                // callback fired during processDrmInfo therefore blocks until this thread is
                // waiting, so its notification cannot be lost.
                synchronized (mProcessDrmInfoSyncObject) {
                    // Must be set before processDrmInfo, because onEvent and onError act only when
                    // they find WAITING_FOR_RESPONSE and would otherwise drop the result.
                    mLicenseAcquisitionState = LicenseAcquisitionState.WAITING_FOR_RESPONSE;
                    mMostRecentLicenseError = null;
                    final int processDrmInfoResult = mDrmClient.processDrmInfo(drmInfo);
                    // A non-zero synchronous result aborts at once without waiting for a callback;
                    // the log names ERROR_UNKNOWN and shows any other code as a number.
                    if (processDrmInfoResult != DrmManagerClient.ERROR_NONE) {
                        DLog.warnf("DrmManagerClient.processDrmInfo() returned %s", //$NON-NLS-1$
                                (processDrmInfoResult == DrmManagerClient.ERROR_NONE) ? "ERROR_NONE" //$NON-NLS-1$
                                        : (processDrmInfoResult == DrmManagerClient.ERROR_UNKNOWN) ? "ERROR_UNKNOWN" //$NON-NLS-1$
                                                : String.format(Locale.US, "unexpected error code %s", processDrmInfoResult)); //$NON-NLS-1$

                        fail(LicenseError.PROCESS_RESPONSE_FAILURE);
                    }

                    //wait for the license to either be processed or fail
                    //synchronized on mProcessDrmInfoSyncObject
                    boolean wasInterrupted = false;
                    // The deadline comes from the monotonic elapsed clock: with a 30000 ms timeout
                    // starting at elapsed time 1000, the call gives up at 31000.
                    final long callTimeoutMilis = mLicensingConfig.getCallTimeout().getTotalMilliseconds();
                    final long processStartTime = SystemClock.elapsedRealtime();
                    final long callFailTime = processStartTime + callTimeoutMilis;
                    long currentTime = processStartTime;
                    // State is rechecked after every wakeup, and wait runs only while currentTime
                    // is below the deadline, so its argument is always positive and never the
                    // unbounded wait(0). wait releases only mProcessDrmInfoSyncObject, and
                    // mDrmLock stays held throughout.
                    while ((LicenseAcquisitionState.WAITING_FOR_RESPONSE == mLicenseAcquisitionState)
                            && (currentTime < callFailTime)) {
                        //loop to guard against spurious wakeups
                        try {
                            //wait until we timeout
                            mProcessDrmInfoSyncObject.wait(callFailTime - currentTime);
                        } catch (final InterruptedException e) {
                            // An interrupt does not end the wait early; it is remembered and the
                            // loop continues until a result arrives or the deadline passes.
                            wasInterrupted = true;
                        }
                        currentTime = SystemClock.elapsedRealtime();
                    }
                    if (LicenseAcquisitionState.WAITING_FOR_RESPONSE == mLicenseAcquisitionState) {
                        DLog.logf("PlayReady did not process license response within %sms", callTimeoutMilis);
                    }

                    //restore the interrupt status
                    if (wasInterrupted) {
                        // Reasserts the interrupt flag swallowed above so code further up the
                        // stack can still see it.
                        Thread.currentThread().interrupt();
                    }

                    final LicenseAcquisitionState licenseAcquisitionState = mLicenseAcquisitionState;
                    // Each failing case calls fail, which throws, so no case falls through into
                    // the next.
                    switch (licenseAcquisitionState) {
                    case FAILED_TO_PROCESS_RESPONSE:
                        DLog.errorf("PlayReady failed to process license response"); //$NON-NLS-1$
                        // Uses the error decoded from the callback message when there is one;
                        // otherwise the generic response failure is thrown.
                        if (null == mMostRecentLicenseError) {
                            fail(LicenseError.PROCESS_RESPONSE_FAILURE);
                        } else {
                            fail(mMostRecentLicenseError);
                        }
                    // Still waiting after the loop means the deadline passed without a callback.
                    case WAITING_FOR_RESPONSE: //timed out waiting for the response
                        DLog.errorf("PlayReady timed out processing license response"); //$NON-NLS-1$
                        fail(LicenseError.PLAYREADY_PROCESS_RESPONSE_TIMEOUT);
                    case PROCESSED_RESPONSE: //we successfully processed and stored response
                        DLog.logf("License processed and stored"); //$NON-NLS-1$
                        // Reset to IDLE so a late duplicate callback is only logged as unexpected
                        // instead of changing state.
                        mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
                        return null;
                    // IDLE here would mean the state changed during the wait; the call logs it and
                    // returns null, as on success.
                    case IDLE: //should never happen
                    default: //should never happen
                        DLog.errorf("Impossible license acquisition state: %s", mLicenseAcquisitionState); //$NON-NLS-1$
                        mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
                        return null;
                    }
                }
            }
        });
    }

    /**
     * Removes rights for a URI through the client; a non-zero result from the client is logged but
     * not thrown, so callers see success either way.
     */
    @Override
    public void removeRights(final String uri, final String scheme,
            final DrmScheme drmScheme) throws DrmLicensingException {
        Preconditions.checkNotNull(uri, "uri");
        runHoldingDrmLock(new DrmRunnable() {
            @Override
            public void run() throws DrmLicensingException {
                DLog.logf("AndroidDrmFramework.removeRights URI = %s", uri);
                // Nested under the same reentrant lock, as in generateLicenseChallenge.
                runHoldingDrmLock(new DrmRunnable() {
                    @Override
                    public void run() throws DrmLicensingException {
                        final String uriWithOptionalSessionId;

                        if (mPlayReadySessionId != null) {
                            uriWithOptionalSessionId = String.format(Locale.US, "<data>%s</data><sessionid>%s</sessionid>.playready", uri, mPlayReadySessionId);
                        } else {
                            uriWithOptionalSessionId = uri;
                        }

                        // The session-wrapped URI goes to the client, while the log shows the
                        // plain URI.
                        final int removeRightsResult = mDrmClient.removeRights(uriWithOptionalSessionId);
                        if (removeRightsResult != DrmManagerClient.ERROR_NONE) {
                            DLog.errorf("DrmManagerClient.removeRights(\"%s\") returned %s", uri, //$NON-NLS-1$
                                    (removeRightsResult == DrmManagerClient.ERROR_NONE) ? "ERROR_NONE" //$NON-NLS-1$
                                            : (removeRightsResult == DrmManagerClient.ERROR_UNKNOWN) ? "ERROR_UNKNOWN" //$NON-NLS-1$
                                                    : String.format(Locale.US, "unexpected error code %s", removeRightsResult)); //$NON-NLS-1$
                        }
                    }
                });
            }
        });
    }

    @Override
    public Map<String, Object> getRights(final String uri, final String scheme,
            final DrmScheme drmScheme, //scheme is ignored
            boolean ignoreWarningLevelDrm) throws DrmLicensingException {
        Preconditions.checkNotNull(uri, "uri");
        return callHoldingDrmLock(new DrmCallable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws DrmLicensingException {
                DLog.logf("AndroidDrmFramework.getRights URI = %s", uri); // $codepro.audit.disable

                final ContentValues contentValues = callHoldingDrmLock(new DrmCallable<ContentValues>() {
                    @Override
                    public ContentValues call() throws DrmLicensingException {
                        final String uriWithOptionalSessionId;
                        if (mPlayReadySessionId != null) {
                            uriWithOptionalSessionId = String.format(Locale.US, "<data>%s</data><sessionid>%s</sessionid>.playready", uri, mPlayReadySessionId);
                        } else {
                            uriWithOptionalSessionId = uri;
                        }

                        //action 0 is DrmStore.Action.DEFAULT
                        return mDrmClient.getConstraints(uriWithOptionalSessionId, 0);
                    }
                });

                // Each key and value is copied into a new HashMap so the result is detached from
                // the ContentValues; null constraints give null, not an empty map.
                HashMap<String, Object> rightsAsMap = null;
                if (null != contentValues) {
                    rightsAsMap = new HashMap<String, Object>();
                    for (final String key : contentValues.keySet()) {
                        rightsAsMap.put(key, contentValues.get(key));
                    }
                }
                return rightsAsMap;
            }
        });
    }

    @Override
    public boolean shutdownSession() {
        // Always reports false; no session teardown happens here.
        return false;
    }

    /**
     * Packs the first four bytes of the array into an int, the first byte being the most
     * significant.
     */
    public static int littleEndianBytesToInt(final byte[] ba) {
        // Each byte is masked to 0..255 before shifting so sign extension of negative bytes does
        // not spill into higher bits: {(byte)0xFF,0,0,0} gives 0xFF000000, which is -16777216 as
        // an int. An array shorter than four bytes throws ArrayIndexOutOfBoundsException.
        return (ba[0] & 0xff) << 24 | (ba[1] & 0xff) << 16 | (ba[2] & 0xff) << 8
                | (ba[3] & 0xff) << 0;
    }

    public final void ensureDrmClientAvailable() {
        // Fails with IllegalStateException unless the caller holds mDrmLock, since the client and
        // the flag are guarded only by that lock.
        Preconditions.checkState(Thread.holdsLock(mDrmLock), "Must call holding mDrmLock!");

        // The client is created at most once per instance; later calls return immediately.
        if (mIsDrmManagerClientCreated) {
            return;
        }
        DLog.logf("Creating DrmManagerClient..."); //$NON-NLS-1$

        this.mMediaProfiler.start("drmCreateLicenseManager"); //$NON-NLS-1$

        // This instance registers as event, info and error listener, which is how
        // processLicenseResponse learns its outcome; creation is timed under
        // drmCreateLicenseManager.
        mDrmClient = new DrmManagerClient(this.mContext);
        mDrmClient.setOnEventListener(this);
        mDrmClient.setOnInfoListener(this);
        mDrmClient.setOnErrorListener(this);
        this.mMediaProfiler.stop("drmCreateLicenseManager"); //$NON-NLS-1$

        DLog.logf("DrmManagerClient created successfully"); //$NON-NLS-1$

        // The flag is set before the preload, so a preload that yields no session still leaves the
        // client in use, just without a session id.
        mIsDrmManagerClientCreated = true;
        mPlayReadySessionId = null;

        // Tries session-aware preload first; a returned sessionid value becomes the id used to
        // wrap later requests, and without one requests go unwrapped.
        final DrmInfo preloadPlayReadySessionResponse = preloadPlayReadySession(true);

        if (preloadPlayReadySessionResponse != null) {
            final Object response = preloadPlayReadySessionResponse.get("sessionid");

            if (response != null) {
                // Session is created.
                mPlayReadySessionId = (String) response;

                DLog.logf("New session %s is created.", mPlayReadySessionId);
            } else {
                DLog.logf("Preloaded PlayReady engine succeeded but no session information is returned. The underlying DRM sub-system doesn't support sessions.");
            }
        }
    }

    /**
     * Preloads the PlayReady engine, trying session-aware initialization first and falling back
     * to session-unaware initialization.
     *
     * @param sessionAware whether to request session-aware initialization
     * @return the DrmInfo returned by PlayReady if the preload succeeded, otherwise null
     */
    public final DrmInfo preloadPlayReadySession(final boolean sessionAware) {
        final DrmInfoRequest drmInfoRequest = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO,
                "application/vnd.ms-playready.media.pyv");
        // Sends one of two fixed control strings as the header instead of a content header, chosen
        // by sessionAware.
        drmInfoRequest.put("Header", sessionAware ? "GetPersistentLicSession" : "EnterPersistentTZMode");

        final DrmInfo drmInfo = mDrmClient.acquireDrmInfo(drmInfoRequest);

        // A null result or an error entry skips the preload; ensureDrmClientAvailable treats the
        // null return as non-fatal.
        if (drmInfo == null) {
            DLog.logf("Failed to acquire PlayReady session; normal on TI platforms");
            return null;
        }

        final String errorMessage = (String) drmInfo.get("error");

        //Checks to see if the error tag returns an explicit message
        if (errorMessage != null) {
            DLog.logf("Failed to acquire PlayReady session. Error returned: %s", errorMessage);
            return null;
        }

        final byte[] licenseReturn = drmInfo.getData();

        if (licenseReturn != null) {
            // A 10-byte result is parsed as text by errorCodeFromString. A positive code means the
            // session exists and the DrmInfo is returned. Zero or below falls back once to
            // session-unaware mode, whose own failure returns null, so the recursion is at most
            // two calls deep.
            if (licenseReturn.length == 10) {
                //Checks to see if session is fully supported
                final int errorCode = LicenseError.errorCodeFromString(new String(licenseReturn));

                // if errorCode > 0 => session aware and already created
                if (errorCode <= 0) {
                    // Session aware unsupported, fall back to session-unaware initialization
                    if (sessionAware) {
                        DLog.logf("PlayReady engine doesn't support session-aware initialization. Status: 0x%x. This is normal on session unaware platforms.", errorCode);
                        DLog.logf("Trying session-unaware initialization");
                        return preloadPlayReadySession(false);
                    }
                    // Session unaware is also unsupported. Give up, this is not critical
                    DLog.warnf("PlayReady engine failed session-unaware initialization. Status: 0x%x. This is not a critical failure.", errorCode);
                    return null;
                }
            } else if (licenseReturn.length == 4) {
                // A 4-byte result is a status read with the first byte most significant; anything
                // other than ERROR_NONE, which is 0, returns null.
                final int status = littleEndianBytesToInt(licenseReturn);
                if (status != DrmManagerClient.ERROR_NONE) {
                    DLog.warnf("PlayReady engine doesn't support pre-initialization. Status: 0x%x. This is not a critical failure.", status);
                    return null;
                }
            }
        }

        // Any other data length, or no data at all, counts as a successful preload.
        DLog.logf("Preloaded PlayReady engine to optimize license operations.");
        return drmInfo;
    }

    /**
     * The DrmManagerClient will notify the application the info
     * with the following types:
     *
     *   DrmInfoEvent.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT
     *   DrmInfoEvent.TYPE_REMOVE_RIGHTS
     *   DrmInfoEvent.TYPE_RIGHTS_INSTALLED
     *   DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS
     *   DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED
     */
    @Override
    public void onInfo(final DrmManagerClient client, final DrmInfoEvent event) {
        // Only logs; info events do not change the license acquisition state.
        final String message;
        switch (event.getType()) {
        case DrmInfoEvent.TYPE_REMOVE_RIGHTS:
            message = "TYPE_REMOVE_RIGHTS"; //$NON-NLS-1$
            break;
        case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
            message = "TYPE_RIGHTS_INSTALLED"; //$NON-NLS-1$
            break;
        case DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS:
            message = "TYPE_WAIT_FOR_RIGHTS"; //$NON-NLS-1$
            break;
        case DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED:
            message = "TYPE_ACCOUNT_ALREADY_REGISTERED"; //$NON-NLS-1$
            break;
        case DrmInfoEvent.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT:
            message = "TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT"; //$NON-NLS-1$
            break;
        default:
            message = Integer.toString(event.getType());
            break;
        }
        DLog.logf("Received DRM manager info: %s %s", message, event.getMessage()); //$NON-NLS-1$
    }

    /**
     * The DrmManagerClient will notify the application the error
     * with the following types:
     *
     *   DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED
     *   DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED
     *   DrmErrorEvent.TYPE_NOT_SUPPORTED
     *   DrmErrorEvent.TYPE_OUT_OF_MEMORY
     *   DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION
     *   DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED
     *   DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED
     *   DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED
     */
    @Override
    public void onError(final DrmManagerClient client, final DrmErrorEvent event) {
        final String message;
        switch (event.getType()) {
        case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
            message = "TYPE_RIGHTS_NOT_INSTALLED";
            break;
        case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
            message = "TYPE_RIGHTS_RENEWAL_NOT_ALLOWED";
            break;
        case DrmErrorEvent.TYPE_NOT_SUPPORTED:
            message = "TYPE_NOT_SUPPORTED"; //$NON-NLS-1$
            break;
        case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
            message = "TYPE_OUT_OF_MEMORY"; //$NON-NLS-1$
            break;
        case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
            message = "TYPE_NO_INTERNET_CONNECTION"; //$NON-NLS-1$
            break;
        case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
            message = "TYPE_PROCESS_DRM_INFO_FAILED"; //$NON-NLS-1$
            break;
        case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
            message = "TYPE_REMOVE_ALL_RIGHTS_FAILED"; //$NON-NLS-1$
            break;
        case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
            message = "TYPE_ACQUIRE_DRM_INFO_FAILED"; //$NON-NLS-1$
            break;
        default:
            message = Integer.toString(event.getType());
            break;
        }
        DLog.warnf("Received DRM manager error %s with message \"%s\"", message, event.getMessage()); //$NON-NLS-1$

        // Only TYPE_PROCESS_DRM_INFO_FAILED affects processLicenseResponse; every other error is
        // just logged.
        if (event.getType() == DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED) {
            synchronized (mProcessDrmInfoSyncObject) {
                //only notify if we're waiting for a response
                if (LicenseAcquisitionState.WAITING_FOR_RESPONSE == mLicenseAcquisitionState) {
                    // The failure and the error decoded from the event message are stored before
                    // waking the waiter, under the same monitor the waiter reads them with.
                    mLicenseAcquisitionState = LicenseAcquisitionState.FAILED_TO_PROCESS_RESPONSE;
                    mMostRecentLicenseError = LicenseError.fromErrorString(event.getMessage());
                    //this notify signals as we were waiting for the error
                    mProcessDrmInfoSyncObject.notifyAll();
                } else {
                    //set to WAITING_FOR_RESPONSE at the beginning of processDrmInfo, so
                    //this is impossible, unless it occurs at some other time
                    DLog.warnf("PROCESS_DRM_INFO_FAILED error unexpected at this time"); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * The DrmManagerClient will notify the application the event
     * with the following types:
     *
     *   DrmEvent.TYPE_ALL_RIGHTS_REMOVED
     *   DrmEvent.TYPE_DRM_INFO_PROCESSED
     */
    @Override
    public void onEvent(final DrmManagerClient client, final DrmEvent event) {
        // Logs every event; only TYPE_DRM_INFO_PROCESSED moves the license state.
        final String message;
        switch (event.getType()) {
        case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
            message = "TYPE_ALL_RIGHTS_REMOVED";
            break;
        case DrmEvent.TYPE_DRM_INFO_PROCESSED:
            message = "TYPE_DRM_INFO_PROCESSED";
            break;
        default:
            message = Integer.toString(event.getType());
            break;
        }
        DLog.logf("Received DRM manager event: %s %s", message, event.getMessage());

        if (event.getType() == DrmEvent.TYPE_DRM_INFO_PROCESSED) {
            synchronized (mProcessDrmInfoSyncObject) {
                //if we aren't WAITING_FOR_RESPONSE then we've already failed processing the license,
                //at which point setting to PROCESSED_RESPONSE would be wrong, and would
                //lose the failure state.
                if (LicenseAcquisitionState.WAITING_FOR_RESPONSE == mLicenseAcquisitionState) {
                    // Success is accepted only while waiting, so it cannot overwrite a failure
                    // already recorded by onError; notifyAll wakes the thread blocked in
                    // processLicenseResponse.
                    mLicenseAcquisitionState = LicenseAcquisitionState.PROCESSED_RESPONSE;
                    //this notify signals we've received our response
                    mProcessDrmInfoSyncObject.notifyAll();
                } else {
                    //set to WAITING_FOR_RESPONSE at the beginning of processDrmInfo, so
                    //this is impossible, unless it occurs at some other time
                    DLog.warnf("DRM_INFO_PROCESSED event unexpected at this time");
                }
            }
        }
    }
}

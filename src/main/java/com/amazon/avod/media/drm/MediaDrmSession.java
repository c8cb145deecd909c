/*
 * Wraps Android MediaDrm and MediaCrypto to fetch, store, query and remove offline licenses and to
 * build crypto sessions for playback. One MediaDrm object at a time serves one scheme UUID, and it
 * holds up to two sessions, IMMEDIATE and CACHE, whose ids and restored keySetIds live in two
 * EnumMaps. Every public licensing call first goes through ensureMediaDrmLoadedWithScheme, which
 * unloads on a scheme change, instantiates on demand and opens the needed session. A playback
 * counter changed by disableDrmClientCalls and enableDrmClientCalls, guarded by mMutex, decides
 * whether licensing calls are refused and when the IMMEDIATE session is closed. MediaDrm failures
 * map to DrmLicensingException, and a reset or IllegalStateException unloads MediaDrm so the next
 * call rebuilds it.
 */
package com.amazon.avod.media.drm;

import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;

import com.amazon.avod.drm.widevine.WidevineHeader;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.pipeline.ConditionalLoggingTimer;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.google.protobuf.Internal;

import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements the {@link DrmSession} interface using the DRM APIs present in KitKat+ devices.
 * This component manages the low-level interactions with the {@link MediaDrm} and {@link MediaCrypto} classes.
 * It is assumed that the client will call {@link DrmSession#generateLicenseChallenge} and
 * {@link DrmSession#processLicenseResponse} in order to acquire device rights from the license
 * server. After that, the client can call {@link DrmSession#openDrmCryptoSession} in order to
 * provision the component with the device's rights for the provided keySetId.
 * While playback is in progress the client is expected to call
 * {@link DrmSession#disableDrmClientCalls} when playback starts and
 * {@link DrmSession#enableDrmClientCalls} when playback finishes.
 * This is necessary in order to support multi-session DRM.
 * The client may call {@link DrmSession#shutdownSession} if it knows the title is no longer in use.
 */
@TargetApi(19)
public class MediaDrmSession implements DrmSession {

    /**
     * Null until instantiateMediaDrm runs and again after unloadMediaDrm; callers reach it after
     * ensureMediaDrmLoadedWithScheme, so a null here means the next licensing call builds a new
     * object.
     */
    public MediaDrm mMediaDrm;
    /**
     * The plugin UUID chosen for the loaded scheme; openDrmCryptoSession passes it to MediaCrypto
     * so decryption uses the same plugin as the sessions.
     */
    public UUID mSchemeUUID;
    /**
     * Guards the playback counter and the session maps; the helper methods below take no lock of
     * their own, so they rely on the calling public method to hold it.
     */
    public final Object mMutex = new Object();
    public final MediaDefaultConfiguration mMediaConfig;
    /**
     * Each MediaDrm call is wrapped in a start and stop pair; the stop text labels which call was
     * measured.
     */
    public final ConditionalLoggingTimer mTimer = ConditionalLoggingTimer.create();
    /**
     * Fixed at construction: a scheme is listed when at least one of its configured UUIDs was
     * reported supported by the device.
     */
    public final List<DrmScheme> mSupportedDrmSchemes;
    /**
     * Open session id per session type; a missing or null entry means no session of that type is
     * open, which openSession uses to decide whether to open one.
     */
    public final EnumMap<SessionType, byte[]> mSessionIdMap;
    /**
     * Base64 keySetId last restored into or produced by each session; matching it lets getRights
     * and openDrmCryptoSession skip a second restoreKeys on the same session.
     */
    public final EnumMap<SessionType, String> mKeySetIdMap;
    /**
     * Null whenever no MediaDrm is loaded; compared in ensureMediaDrmLoadedWithScheme to detect a
     * scheme change.
     */
    public DrmScheme mCurrentDrmScheme;
    /**
     * Set by instantiateMediaDrm and not reset by unloadMediaDrm, so after an unload it keeps the
     * level of the last loaded plugin.
     */
    public DrmSecurityLevel mDrmSecurityLevel = DrmSecurityLevel.UNKNOWN;
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    public final MediaDrmConfig mMediaDrmConfig;
    /**
     * Net count of disableDrmClientCalls over enableDrmClientCalls, kept at zero or above; any
     * value above zero means playback holds the IMMEDIATE session.
     */
    public int mActiveDrmSessionCount = 0;
    public final boolean mIsMultiSessionEnabled;
    public final boolean mIsMediaDrmChallengeReplayEnabled;
    /**
     * When true, getCurrentDrmScheme returns WIDEVINE whatever the DASH configuration says.
     */
    public final boolean mForceWidevine;
    /**
     * Chooses whether an IllegalArgumentException in getRights becomes null rights or a
     * QUERY_RIGHTS_FAILURE exception.
     */
    public final boolean mMediaDrmReturnNullRightsForIAE;

    public MediaDrmSession(final boolean forceWidevine) {
        // The three dependencies come from process-wide singletons rather than from the caller;
        // only forceWidevine is passed in.
        MediaDefaultConfiguration mediaConfig = MediaDefaultConfiguration.INSTANCE;
        MediaDrmConfig mediaDrmConfig = MediaDrmConfig.SingletonHolder.INSTANCE;
        MediaSystemSharedDependencies mediaSystemSharedDependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        mSessionIdMap = new EnumMap<>(SessionType.class);
        mKeySetIdMap = new EnumMap<>(SessionType.class);

        Preconditions.checkNotNull(mediaConfig, "mediaConfig");
        mMediaConfig = mediaConfig;

        ImmutableList.Builder<DrmScheme> builder = ImmutableList.builder();
        try {
            // Probes each scheme in enum order; the inner break adds a scheme once, at its first
            // supported UUID. Example: if a scheme lists UUIDs A and B, A unsupported and B
            // supported, the scheme is added once when B is checked.
            for (final DrmScheme scheme : DrmScheme.values()) {
                for (final UUID uuid : mMediaConfig.getCryptoSchemes(scheme)) {
                    if (MediaDrm.isCryptoSchemeSupported(uuid)) {
                        builder.add(scheme);
                        DLog.logf("Adding %s to supported Drm scheme list", scheme);
                        break;
                    }
                }
            }
        } catch (final MediaDrmResetException ex) {
            DLog.warnf("Populating supported drm scheme list failed with: %s", ex);
            // mMediaDrm is still null during construction, so the unload inside this handler does
            // nothing; the builder keeps the schemes added before the failure and the list is
            // built from those.
            handleMediaDrmResetException(ex);
        }
        mSupportedDrmSchemes = builder.build();

        Preconditions.checkNotNull(mediaDrmConfig, "mediaDrmConfig");
        mMediaDrmConfig = mediaDrmConfig;

        Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mMediaSystemSharedDependencies = mediaSystemSharedDependencies;

        // The three configuration flags are read once into final fields, so this instance keeps
        // the values seen at construction.
        mIsMultiSessionEnabled = mMediaDrmConfig.mIsMediaDrmMultiSessionEnabled.getValue();
        mIsMediaDrmChallengeReplayEnabled = mMediaDrmConfig.mIsMediaDrmChallengeReplayEnabled.getValue();
        mMediaDrmReturnNullRightsForIAE = mMediaDrmConfig.mMediaDrmReturnNullRightsForIAE.getValue();
        mForceWidevine = forceWidevine;
    }

    @Override
    public void initialize() {
        // No initialization needs to be done.
    }

    @Override
    public boolean isMultiSessionDrmSupported() {
        return mIsMultiSessionEnabled;
    }

    @Override
    public boolean supportsChallengeReplay() {
        // Challenge replay is only used for PlayReady outside of the SDK player
        return mIsMediaDrmChallengeReplayEnabled
                && (mCurrentDrmScheme == DrmScheme.PLAYREADY) && !mMediaSystemSharedDependencies.isSDKPlayer();
    }

    @Override
    public boolean shutdownSession() {
        synchronized (mMutex) {
            // Refuses while any playback is counted; it closes just the IMMEDIATE session, leaving
            // the CACHE session and the MediaDrm object loaded.
            if (mActiveDrmSessionCount == 0) {
                closeDrmSession(SessionType.IMMEDIATE);
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean areDrmClientCallsEnabled() {
        // With multi-session the counter is not consulted, so licensing calls stay allowed during
        // playback.
        if (mIsMultiSessionEnabled) {
            return true;
        }
        synchronized (mMutex) {
            return (mActiveDrmSessionCount == 0);
        }
    }

    @Override
    public void disableDrmClientCalls() {
        synchronized (mMutex) {
            // Each playback start adds one, so overlapping playbacks nest and the session is kept
            // until the last one ends.
            ++mActiveDrmSessionCount;
        }
    }

    @Override
    public void enableDrmClientCalls() {
        synchronized (mMutex) {
            // An unmatched enable call leaves the count at zero instead of going negative.
            if (mActiveDrmSessionCount > 0) {
                --mActiveDrmSessionCount;
            }
            // Closes the playback session when the last playback ends; example: count 2 becomes 1
            // and the session stays open, 1 becomes 0 and it closes. A call with the count already
            // at zero also closes it.
            if (mActiveDrmSessionCount == 0) {
                closeDrmSession(SessionType.IMMEDIATE);
            }
        }
    }

    /**
     * Ensure that the MediaDrm object is instantiated for the proper DRM scheme and that a MediaDrm session is open.
     * If MediaDrm is currently loaded with a different scheme, it is unloaded first.
     *
     * @param drmScheme scheme of the requested DRM plugin.
     * @param sessionType the type of the requested MediaDrm session
     * @throws UnsupportedSchemeException if there is no supported UUID for the provided {@code drmScheme}.
     * @throws NotProvisionedException if the device is not provisioned for the DRM plugin.
     * @throws ResourceBusyException if the MediaDrm renderer is busy reading or writing sessions.
     * @throws IllegalStateException if {@link MediaDrm#openSession()} is called when MediaDrm has been released.
     * @throws DrmLicensingException if we couldn't open a MediaDrm session for any reason.
     */
    public final void ensureMediaDrmLoadedWithScheme(@Nonnull final DrmScheme drmScheme, @Nonnull final SessionType sessionType)
            throws UnsupportedSchemeException, NotProvisionedException, ResourceBusyException, IllegalStateException, DrmLicensingException {
        // The order matters: a scheme change unloads first, because one MediaDrm object serves one
        // UUID, then a new object is created if none is loaded, then the session is opened.
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(sessionType, "sessionType");

        // Example: PlayReady loaded and Widevine requested; unloadMediaDrm closes both sessions,
        // releases the object and clears both keySetId maps before the Widevine object is built.
        if ((mCurrentDrmScheme != null) && (mCurrentDrmScheme != drmScheme)) {
            unloadMediaDrm();
        }

        // True on first use and after any unload, including those done by the reset and
        // IllegalStateException handlers.
        if (mMediaDrm == null) {
            instantiateMediaDrm(drmScheme);
        }

        // openSession reuses an open session of this type, so repeated calls with the same type
        // share one session.
        openSession(sessionType);
    }

    /**
     * Only called when a new MediaDrm object needs to be instantiated. This lets us check from a single function that the
     * MediaDrm object we are using is always for the current scheme.
     *
     * @param drmScheme the DRM scheme to be initialized
     * @throws UnsupportedSchemeException if there is no supported UUID for the provided {@code drmScheme}.
     */
    public final void instantiateMediaDrm(@Nonnull final DrmScheme drmScheme) throws UnsupportedSchemeException {
        // Stays null when the scheme has no configured UUIDs or none is supported, which leads to
        // UnsupportedSchemeException below.
        UUID supportedSchemeUUID = null;

        /*
         * Check each plugin for support, and use the first plugin that's supported.
         */
        for (final UUID schemeUUID : mMediaConfig.getCryptoSchemes(drmScheme)) {
            // UUIDs are tried in the configured order, so list order decides which plugin is used
            // when several are supported.
            if (MediaDrm.isCryptoSchemeSupported(schemeUUID)) {
                supportedSchemeUUID = schemeUUID;
                break;
            }
        }

        if (supportedSchemeUUID == null) {
            throw new UnsupportedSchemeException("No supported scheme found for MediaDrm!");
        }
        // Assigned before the MediaDrm constructor runs, so it already names the UUID that
        // MediaCrypto will later receive.
        mSchemeUUID = supportedSchemeUUID;

        mTimer.start();
        mMediaDrm = new MediaDrm(mSchemeUUID);
        // Set only after the MediaDrm constructor returns, so a constructor failure leaves no
        // scheme recorded for a missing object.
        mCurrentDrmScheme = drmScheme;
        mTimer.stop(String.format("New MediaDrm %s", drmScheme));

        // Widevine reports its level through the securityLevel property; for any other scheme the
        // level is fixed at SL_2000 without asking the plugin.
        if (mCurrentDrmScheme == DrmScheme.WIDEVINE) {
            // Widevine only! Save the security level for later use
            final String securityLevel = mMediaDrm.getPropertyString("securityLevel");

            DLog.logf("MediaDrm Widevine Security Level: %s", securityLevel);

            mDrmSecurityLevel = DrmSecurityLevel.fromSecurityLevelString(securityLevel);
        } else {
            // PlayReady
            mDrmSecurityLevel = DrmSecurityLevel.SL_2000;

            DLog.logf("MediaDrm assumed PlayReady Security Level: %s", mDrmSecurityLevel);
        }

        DLog.logf("Instantiated new MediaDrm, Scheme: %s SchemeUUID: %s", mCurrentDrmScheme, mSchemeUUID);

        // Clear any stale state left over from older session
        closeDrmSession(SessionType.IMMEDIATE);
        closeDrmSession(SessionType.CACHE);
    }

    /**
     * Closes any open sessions, releases the MediaDrm object and clears all session state.
     */
    public final void unloadMediaDrm() {
        // Does nothing when no MediaDrm is loaded, so the reset and IllegalStateException handlers
        // can call it repeatedly.
        if (mMediaDrm != null) {
            // Sessions are closed before release so each closeSession goes to a live object.
            if (mSessionIdMap.get(SessionType.IMMEDIATE) != null) {
                closeDrmSession(SessionType.IMMEDIATE);
            }
            if (mSessionIdMap.get(SessionType.CACHE) != null) {
                closeDrmSession(SessionType.CACHE);
            }
            try {
                mTimer.start();
                mMediaDrm.release();
                mTimer.stop("MediaDrm.release()");
            } catch (final IllegalStateException ise) {
                DLog.warnf("MediaDrm threw unexpected IllegalStateException calling release(): %s", ise.getMessage());
            } finally {
                mSchemeUUID = null;
                mMediaDrm = null;
                mCurrentDrmScheme = null;
                // Clearing both maps removes every session id and keySetId, matching the null
                // entries closeDrmSession leaves.
                mSessionIdMap.clear();
                mKeySetIdMap.clear();
            }
        }
    }

    public final void openSession(@Nonnull final SessionType sessionType) throws NotProvisionedException, ResourceBusyException, DrmLicensingException {
        // Requires a loaded MediaDrm; an existing session of this type is reused, and openSession
        // failures such as NotProvisionedException or ResourceBusyException pass to the caller.
        if (mSessionIdMap.get(sessionType) == null) {
            mTimer.start();
            mSessionIdMap.put(sessionType, mMediaDrm.openSession());
            mTimer.stop(String.format("MediaDrm.openSession() %s", mCurrentDrmScheme));
            logMediaDrmOperation("Opened session", mSessionIdMap.get(sessionType), sessionType);
            final byte[] sessionId = mSessionIdMap.get(sessionType);
            // A zero-length session id is treated as a dead media server; the whole object is
            // unloaded so the next call starts from a new MediaDrm.
            if (sessionId != null && sessionId.length == 0) {
                DLog.warnf("Newly opened MediaDrm session is invalid! MediaServer probably died, unloading MediaDrm.");
                unloadMediaDrm();
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "Newly opened MediaDrm session is invalid! "
                        + "MediaServer probably died, unloading MediaDrm.");
            }
        }
    }

    public final void closeDrmSession(@Nonnull final SessionType sessionType) {
        // Does nothing without a loaded MediaDrm or without an open session of this type, so
        // callers may call it defensively.
        if (mMediaDrm != null) {
            final byte[] sessionId = mSessionIdMap.get(sessionType);
            if (sessionId != null) {
                try {
                    mTimer.start();
                    mMediaDrm.closeSession(sessionId);
                    mTimer.stop(String.format("MediaDrm.closeSession() %s", mCurrentDrmScheme));
                    logMediaDrmOperation("Closed session", sessionId, sessionType);
                } catch (final IllegalStateException ex) {
                    // Session was disconnected before closing. MediaServer probably died, moving on.
                    logMediaDrmOperation(String.format("Close session threw: %s", ex), sessionId, sessionType);
                } finally {
                    // Runs even when closeSession threw, so the maps never keep a session id
                    // MediaDrm no longer knows; clearing the keySetId also lets restoreKeySetId
                    // pass its check on the next session.
                    mSessionIdMap.put(sessionType, null);
                    mKeySetIdMap.put(sessionType, null);
                }
            }
        }
    }

    @Override
    public byte[] generateLicenseChallenge(@Nonnull final String drmInitializationData, @Nonnull final DrmScheme drmScheme,
                                           final boolean isRequiredForLocalPlayback) throws DrmLicensingException {
        // Produces an offline license request; the session it leaves open must later receive the
        // server answer through processLicenseResponse.
        Preconditions.checkNotNull(drmInitializationData, "header");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        synchronized (mMutex) {
            // Throws AIV_DRM_FRAMEWORK_BUSY during playback when multi-session is disabled, before
            // any session is touched.
            throwIfDrmFrameworkBusy();

            // Example: multi-session enabled and isRequiredForLocalPlayback false gives CACHE; any
            // other combination gives IMMEDIATE.
            final SessionType sessionType = getSessionType(isRequiredForLocalPlayback);
            try {
                // Closing first makes the request start on a new session with no restored keys;
                // ensureMediaDrmLoadedWithScheme then opens it again.
                closeDrmSession(sessionType);
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);
                // Malformed Base64 surfaces as IOException or IllegalArgumentException and is
                // turned into GENERATE_CHALLENGE_FAILURE below.
                final byte[] drmInitData = Base64.decode(drmInitializationData);
                final byte[] sessionId = mSessionIdMap.get(sessionType);
                // The offline key type makes the later response yield a keySetId for storage; the
                // same isRequiredForLocalPlayback value must be passed to processLicenseResponse
                // so it reaches this session type.
                final byte[] licenseChallenge = mMediaDrm.getKeyRequest(sessionId, drmInitData, null, MediaDrm.KEY_TYPE_OFFLINE, null).getData();

                if (licenseChallenge.length == 0) {
                    // An empty challenge indicates that mediaServer has likely crashed, so report a license error.
                    DLog.warnf("We think the MediaServer has died because the generated challenge was empty, unloading MediaDrm.");
                    unloadMediaDrm();
                    throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                            "MediaDrm generated empty license challenge, perhaps mediaserver died", null, mCurrentDrmScheme);
                } else {
                    logMediaDrmOperation(String.format("Generated license challenge, length: %s", licenseChallenge.length), sessionId, sessionType);
                }
                return licenseChallenge;
            } catch (final IOException ex) {
                // Every failure path closes the session of this type, so a half-built request is
                // never answered by a later processLicenseResponse.
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "IOException: Failed to decode initialization data from Base64", ex, mCurrentDrmScheme);
            } catch (final IllegalArgumentException ile) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "IllegalArgumentException: Failed to decode keySetId from Base64", ile, mCurrentDrmScheme);
            } catch (final UnsupportedSchemeException use) {
                // The device does not support the requested DRM scheme.
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "UnsupportedSchemeException: Failed to instantiate MediaDrm object", use, mCurrentDrmScheme);
            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);
                // Provisioning runs inside this handler and the thrown error tells the caller to
                // retry the whole request.
                WidevineFieldProvisioner.handleNotProvisionedException(mMediaDrm);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "NotProvisionedException: Provisioning complete, try again",
                        e, mCurrentDrmScheme);
            } catch (final MediaDrmResetException ex) {
                closeDrmSession(sessionType);
                // Reset and IllegalStateException handlers also unload the whole MediaDrm object,
                // not just this session.
                handleMediaDrmResetException(ex);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "MediaDrm threw unexpected MediaDrmResetException generating license challenge", ex, mCurrentDrmScheme);
            } catch (final IllegalStateException ex) {
                closeDrmSession(sessionType);
                handleIllegalStateException(ex);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "MediaDrm threw unexpected IllegalStateException generating license challenge", ex, mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "ResourceBusyException: Failed to open MediaDrm session", e,
                        mCurrentDrmScheme);
            }
        }
    }

    @Override
    public Map<String, Object> getRights(@Nonnull final String keyIdUri, final String keySetIdAsBase64,
                                         @Nonnull final DrmScheme drmScheme, final boolean isRequiredForLocalPlayback) throws DrmLicensingException {
        // Returns the plugin key status map for a stored license, restoring the keySetId into a
        // session first when needed.
        Preconditions.checkNotNull(keyIdUri, "uri");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        // Null or empty keySetId returns null before taking the lock, so no MediaDrm is loaded for
        // it.
        if (Strings.isNullOrEmpty(keySetIdAsBase64)) {
            // No license has been stored yet, so there are no rights to report.
            DLog.logf("MediaDrm no license available in the %s license store, keySetId is null, returning null rights.", mCurrentDrmScheme);
            return null;
        }

        synchronized (mMutex) {
            throwIfDrmFrameworkBusy();
            final SessionType sessionType = getSessionType(isRequiredForLocalPlayback);

            // If there's playback in progress for this title, throw to avoid nuking the decoder's session.
            if (mActiveDrmSessionCount > 0 && keySetIdAsBase64.equals(mKeySetIdMap.get(SessionType.IMMEDIATE))) {
                // When multi-session is disabled the busy check above already rejects calls during
                // playback; this check covers multi-session, where a CACHE query for the title now
                // playing is refused.
                throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY,
                        "Playback for this title is currently in progress, skipping cache licensing operation.");
            }

            try {
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                // Example: the same keySetId already restored in this session type is reused; a
                // different one closes and reopens the session, because a session holds one
                // restored keySetId and restoreKeySetId rejects a second.
                if (keySetIdAsBase64.equals(mKeySetIdMap.get(sessionType))) {
                    logMediaDrmOperation(String.format("KeySetId: %s already restored", keySetIdAsBase64), mSessionIdMap.get(sessionType), sessionType);
                } else {
                    if (mKeySetIdMap.get(sessionType) != null) {
                        // Session is already initialized. Close and re-open it to make sure we are in a clean state
                        closeDrmSession(sessionType);
                        openSession(sessionType);
                    }

                    restoreKeySetId(keySetIdAsBase64, sessionType);
                }

                // Read the session id after a possible re-open above
                final byte[] sessionId = mSessionIdMap.get(sessionType);

                mTimer.start();
                // A null result closes the session and fails with QUERY_RIGHTS_FAILURE.
                final Map<String, String> keyStatuses = mMediaDrm.queryKeyStatus(sessionId);
                mTimer.stop(String.format("MediaDrm.queryKeyStatus Scheme: %s SessionId: %s SessionType: %s KeySetId: %s",
                        mCurrentDrmScheme, new String(sessionId), sessionType, keySetIdAsBase64));

                if (keyStatuses == null) {
                    closeDrmSession(sessionType);
                    throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "MediaDrm returned null on querying key status for the current session.");
                }

                // Copies the string statuses into the Object-valued map the interface returns,
                // keeping keys and values as the plugin gave them.
                final Map<String, Object> result = new HashMap<>(keyStatuses.size());
                result.putAll(keyStatuses);
                // Cache-style queries close the session; a local-playback session keeps its
                // restored keys, so a following openDrmCryptoSession with the same keySetId skips
                // restoreKeys.
                if (!isRequiredForLocalPlayback) {
                    closeDrmSession(sessionType);
                }
                return result;
            } catch (final UnsupportedSchemeException ex) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE,
                        "UnsupportedSchemeException: Failed to instantiate MediaDrm object", ex, mCurrentDrmScheme);
            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);
                WidevineFieldProvisioner.handleNotProvisionedException(mMediaDrm);
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "NotProvisionedException: Provisioning complete, try again",
                        e, mCurrentDrmScheme);
            } catch (final MediaDrmResetException ex) {
                closeDrmSession(sessionType);
                handleMediaDrmResetException(ex);
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE,
                        "MediaDrm threw unexpected MediaDrmResetException querying key status", ex, mCurrentDrmScheme);
            } catch (final IllegalStateException ex) {
                // Log and return null rights instead of failing; MediaDrm is not unloaded here.
                closeDrmSession(sessionType);
                // Unlike the other operations, this path does not call
                // handleIllegalStateException.
                DLog.warnf("IllegalStateException: %s when querying key status from MediaDrm, returning null", ex);
                return null;
            } catch (final IOException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "IOException: Failed to decode MediaDrm keySetId data from Base64",
                        e, mCurrentDrmScheme);
            } catch (final IllegalArgumentException e) {
                closeDrmSession(sessionType);
                // The configuration flag decides whether a bad keySetId fails the call or is
                // reported as no rights.
                if (!mMediaDrmReturnNullRightsForIAE) {
                    throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "IllegalArgumentException: Failed to decode keySetId from Base64",
                            e, mCurrentDrmScheme);
                } else {
                    DLog.warnf("IllegalArgumentException: %s when querying key status from MediaDrm, returning null", e);
                    return null;
                }
            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "ResourceBusyException: Failed to open MediaDrm session", e,
                        mCurrentDrmScheme);
            }
        }
    }

    @Override
    public void removeAllRights(@Nonnull final Set<String> offlineKeySetIdSet) throws DrmLicensingException {
        // Releases each stored license in the set through the IMMEDIATE session.
        Preconditions.checkNotNull(offlineKeySetIdSet, "offlineKeyIdSet");

        // An empty set returns before locking or loading MediaDrm.
        if (offlineKeySetIdSet.isEmpty()) {
            DLog.logf("Mediadrm removeAllRights passed an empty offline KeySetId Set, returning.");
            return;
        }

        synchronized (mMutex) {
            throwIfDrmFrameworkBusy();
            final SessionType sessionType = SessionType.IMMEDIATE;
            try {
                // The scheme comes from getCurrentDrmScheme and is the same for every keySetId in
                // the set.
                final DrmScheme drmScheme = getCurrentDrmScheme();

                // An exception for one entry ends the loop, so entries after it are not released
                // in that call.
                for (final String offlineKeySetId : offlineKeySetIdSet) {
                    if (!Strings.isNullOrEmpty(offlineKeySetId)) {
                        // Runs each iteration because the previous iteration closed the IMMEDIATE
                        // session; it reopens the session and reloads MediaDrm if a handler
                        // unloaded it.
                        ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);
                        final byte[] localKeySetId = Base64.decode(offlineKeySetId);

                        logMediaDrmOperation(String.format("Removing stored license for keySetId: %s", offlineKeySetId),
                                mSessionIdMap.get(sessionType), sessionType);
                        // For a release request the decoded keySetId is the first argument; the
                        // returned request is not kept and no response is provided here.
                        mMediaDrm.getKeyRequest(localKeySetId, null, null, MediaDrm.KEY_TYPE_RELEASE, null);

                        // The release request is not confirmed, so the session is closed once the request is made
                        closeDrmSession(sessionType);
                    }
                }

                DLog.logf("MediaDrm removed %d licenses from the license store.", offlineKeySetIdSet.size());
            } catch (final NotProvisionedException e) {
                WidevineFieldProvisioner.handleNotProvisionedException(mMediaDrm);
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "NotProvisionedException: Provisioning complete, try again",
                        e, mCurrentDrmScheme);
            } catch (final UnsupportedSchemeException ex) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "UnsupportedSchemeException: Failed to instantiate MediaDrm object", ex, mCurrentDrmScheme);
            } catch (final IOException ex) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "IOException: Failed to decode the Base64 keySetId", ex,
                        mCurrentDrmScheme);
            } catch (final IllegalArgumentException ile) {
                // Thrown by Base64.decode()
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "IllegalArgumentException: Failed to decode keySetId from Base64", ile, mCurrentDrmScheme);
            } catch (final MediaDrmResetException ex) {
                handleMediaDrmResetException(ex);
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "MediaDrm threw unexpected MediaDrmResetException", ex,
                        mCurrentDrmScheme);
            } catch (final IllegalStateException ex) {
                handleIllegalStateException(ex);
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "IllegalStateException: Failed to execute getKeyRequest", ex,
                        mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "ResourceBusyException: Failed to open MediaDrm session", e,
                        mCurrentDrmScheme);
            } finally {
                // The IMMEDIATE session is closed on every exit path, including the error paths
                // that throw.
                closeDrmSession(sessionType);
            }
        }
    }

    @Override
    public void removeRights(@Nonnull final String keyIdUri, final String keySetIdAsBase64, @Nonnull final DrmScheme drmScheme)
            throws DrmLicensingException {
        // Releases one stored license through the IMMEDIATE session.
        Preconditions.checkNotNull(keyIdUri, "keyIdUri");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        if (Strings.isNullOrEmpty(keySetIdAsBase64)) {
            DLog.logf("Cannot remove rights through MediaDrm without a keySetId, returning.");
            return;
        }

        // These two wildcard URIs return without any MediaDrm work.
        if (keyIdUri.equals("playready://AllLicenses.playready") || keyIdUri.equals("playready://AllExpiredLicenses.playready")) {
            DLog.warnf("MediaDrm doesn't support bulk deleting all/expired licenses though wildcards, returning.");
            return;
        }

        synchronized (mMutex) {
            throwIfDrmFrameworkBusy();
            final SessionType sessionType = SessionType.IMMEDIATE;
            try {
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);
                final byte[] localKeySetId = Base64.decode(keySetIdAsBase64);

                logMediaDrmOperation(String.format("Removing stored license for keySetId: %s", keySetIdAsBase64),
                        mSessionIdMap.get(sessionType), sessionType);

                mTimer.start();
                // The returned release request is not kept, and the finally block closes the
                // IMMEDIATE session afterwards.
                mMediaDrm.getKeyRequest(localKeySetId, null, null, MediaDrm.KEY_TYPE_RELEASE, null);
                mTimer.stop(String.format("MediaDrm removeRights %s", mCurrentDrmScheme));
            } catch (final NotProvisionedException e) {
                WidevineFieldProvisioner.handleNotProvisionedException(mMediaDrm);
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "NotProvisionedException: Provisioning complete, try again",
                        e, mCurrentDrmScheme);
            } catch (final UnsupportedSchemeException ex) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "UnsupportedSchemeException: Failed to instantiate MediaDrm object", ex, mCurrentDrmScheme);
            } catch (final IOException ex) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "IOException: Failed to decode the Base64 keySetId", ex,
                        mCurrentDrmScheme);
            } catch (final IllegalArgumentException ile) {
                // Thrown by Base64.decode()
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "IllegalArgumentException: Failed to decode keySetId from Base64", ile, mCurrentDrmScheme);
            } catch (final MediaDrmResetException ex) {
                handleMediaDrmResetException(ex);
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "MediaDrm threw unexpected MediaDrmResetException", ex,
                        mCurrentDrmScheme);
            } catch (final IllegalStateException ex) {
                handleIllegalStateException(ex);
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "IllegalStateException: Failed to execute getKeyRequest", ex,
                        mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "ResourceBusyException: Failed to open MediaDrm session", e,
                        mCurrentDrmScheme);
            } finally {
                closeDrmSession(sessionType);
            }
        }
    }

    @Nonnull
    @Override
    public String processLicenseResponse(@Nonnull final String licenseResponse, @Nonnull final DrmScheme drmScheme, final boolean isRequiredForLocalPlayback)
            throws DrmLicensingException {
        // Feeds the license server answer into the session opened by generateLicenseChallenge and
        // returns the resulting keySetId as Base64.
        Preconditions.checkNotNull(licenseResponse, "licenseResponse");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        synchronized (mMutex) {
            throwIfDrmFrameworkBusy();

            final SessionType sessionType = getSessionType(isRequiredForLocalPlayback);

            try {
                // Reuses the session of this type if it is still open; if it was closed, a new
                // session is opened that has no matching request.
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                final byte[] response;
                // Widevine answers arrive Base64-encoded and are decoded; other schemes pass the
                // string bytes in the platform default charset.
                if (drmScheme == DrmScheme.WIDEVINE) {
                    response = Base64.decode(licenseResponse);
                } else {
                    response = licenseResponse.getBytes();
                }
                final byte[] sessionId = mSessionIdMap.get(sessionType);
                // For an offline request provideKeyResponse returns the id under which the license
                // is stored; null or empty means no usable license.
                final byte[] rawKeySetId = mMediaDrm.provideKeyResponse(sessionId, response);

                // A null or empty keySetId means the response did not yield a usable license.
                if (rawKeySetId == null || rawKeySetId.length == 0) {
                    closeDrmSession(sessionType);
                    throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                            "MediaDrm returned null or empty keySetId on processing license response!");
                }

                final String keySetId = Base64.encodeBytes(rawKeySetId);

                logMediaDrmOperation(String.format("Processed license response, got back keySetId: %s", keySetId), sessionId, sessionType);

                // Recording the keySetId marks it as loaded in this session, so a later getRights
                // or openDrmCryptoSession with it skips restoreKeys.
                mKeySetIdMap.put(sessionType, keySetId);
                return keySetId;
            } catch (final UnsupportedSchemeException ex) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "UnsupportedSchemeException: Failed to instantiate MediaDrm object", ex, mCurrentDrmScheme);
            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);
                WidevineFieldProvisioner.handleNotProvisionedException(mMediaDrm);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "NotProvisionedException: Provisioning complete, try again",
                        e, mCurrentDrmScheme);
            } catch (final DeniedByServerException ex) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "DeniedByServerException: Failed to process MediaDrm key response", ex, mCurrentDrmScheme);
            } catch (final MediaDrmResetException ex) {
                closeDrmSession(sessionType);
                handleMediaDrmResetException(ex);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "MediaDrm threw unexpected MediaDrmResetException processing license response", ex, mCurrentDrmScheme);
            } catch (final IllegalStateException ex) {
                closeDrmSession(sessionType);
                handleIllegalStateException(ex);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "MediaDrm threw unexpected IllegalStateException processing license response", ex, mCurrentDrmScheme);
            } catch (final IOException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "IOException: Failed to decode license response from Base64",
                        e, mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "ResourceBusyException: Failed to open MediaDrm session", e,
                        mCurrentDrmScheme);
            }
        }
    }

    /**
     * Create a crypto session backed by a MediaCrypto object for the given DrmScheme.
     *
     * @param header the encryption init data used to derive the key id
     * @param keyId the key id to use for Widevine multi-key decryption, null means it is derived from {@code header}
     * @param widevineKeyId the second key id passed along with {@code keyId} for Widevine multi-key decryption
     * @param keySetIdAsBase64 the keySetId to use, as Base64
     * @param drmScheme the DRM scheme of the content
     * @return crypto session wrapping the MediaCrypto object generated from the DRM license
     */
    @Nonnull
    @Override
    public DrmCryptoSession openDrmCryptoSession(@Nonnull final byte[] header, @Nullable final byte[] keyId,
                                                 @Nullable final byte[] widevineKeyId, final String keySetIdAsBase64,
                                                 @Nonnull final DrmScheme drmScheme) throws DrmLicensingException {
        // Builds the decryption object for playback from a stored license restored into the
        // IMMEDIATE session.
        Preconditions.checkNotNull(header, "encryptionInitData");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        final SessionType sessionType = SessionType.IMMEDIATE;

        // If callers don't pass in a keySet ID there's nothing to be done here.
        if (Strings.isNullOrEmpty(keySetIdAsBase64)) {
            closeDrmSession(sessionType);
            throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "Cannot instantiate MediaCrypto with a null or empty keySetId!");
        }

        synchronized (mMutex) {
            try {
                // Uses the IMMEDIATE session, the one that enableDrmClientCalls and
                // shutdownSession close when playback ends.
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                // Same restore logic as getRights: reuse when the keySetId matches, otherwise
                // close, reopen and restore.
                if (keySetIdAsBase64.equals(mKeySetIdMap.get(sessionType))) {
                    logMediaDrmOperation(String.format("KeySetId: %s already restored", keySetIdAsBase64), mSessionIdMap.get(sessionType), sessionType);
                } else {
                    if (mKeySetIdMap.get(sessionType) != null) {
                        // Session is already initialized. Close and re-open it to make sure we are in a clean state
                        closeDrmSession(sessionType);
                        openSession(sessionType);
                    }

                    restoreKeySetId(keySetIdAsBase64, sessionType);
                }

                final byte[] sessionId = mSessionIdMap.get(sessionType);
                mTimer.start();
                // MediaCrypto is bound to the session holding the restored keys, so that session
                // has to stay open while decryption uses it.
                final MediaCrypto mediaCrypto = new MediaCrypto(mSchemeUUID, sessionId);
                mTimer.stop(String.format("new MediaCrypto %s", mCurrentDrmScheme));

                logMediaDrmOperation("Instantiated new MediaCrypto", sessionId, sessionType);

                final byte[] sessionKeyId;
                final byte[] sessionWidevineKeyId;
                // Example: Widevine with multi-key enabled and keyId given uses keyId and
                // widevineKeyId as passed; with keyId null the id parsed from the header is used
                // for both values.
                if (drmScheme == DrmScheme.WIDEVINE) {
                    if (mMediaConfig.isWidevineMultiKeyDecryptionEnabled() && keyId != null) {
                        sessionKeyId = keyId;
                        sessionWidevineKeyId = widevineKeyId;
                    } else {
                        sessionKeyId = getWidevineKeyId(header);
                        sessionWidevineKeyId = sessionKeyId;
                    }
                } else if (drmScheme == DrmScheme.PLAYREADY) {
                    sessionKeyId = getPlayReadyKeyId(header);
                    sessionWidevineKeyId = sessionKeyId;
                } else {
                    // Schemes other than Widevine and PlayReady close the session and fail with
                    // AIV_DRM_SCHEME_NOT_SUPPORTED.
                    closeDrmSession(sessionType);
                    throw new DrmLicensingException(LicenseError.AIV_DRM_SCHEME_NOT_SUPPORTED,
                            String.format("Unsupported Drm Scheme: %s!", drmScheme));
                }

                // The last argument comes from configuration and is handed to the crypto session
                // unchanged.
                return new MediaCryptoSession(sessionKeyId, sessionWidevineKeyId, mediaCrypto, mMediaDrmConfig.shouldGenerateCryptoInfoForClearSamples());
            } catch (final IOException ex) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "IOException: Failed to decode offline keySetId or "
                        + "decryption KeyId", ex, mCurrentDrmScheme);
            } catch (final IllegalArgumentException ile) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "IllegalArgumentException: Failed to decode keySetId from Base64",
                        ile, mCurrentDrmScheme);
            } catch (final UnsupportedSchemeException ex) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "UnsupportedSchemeException: Failed to instantiate MediaDrm object",
                        ex, mCurrentDrmScheme);
            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);
                WidevineFieldProvisioner.handleNotProvisionedException(mMediaDrm);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "NotProvisionedException: Provisioning complete, try again",
                        e, mCurrentDrmScheme);
            } catch (final MediaDrmResetException ex) {
                closeDrmSession(sessionType);
                handleMediaDrmResetException(ex);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "MediaDrm threw unexpected MediaDrmResetException", ex, mCurrentDrmScheme);
            } catch (final IllegalStateException ex) {
                closeDrmSession(sessionType);
                handleIllegalStateException(ex);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "MediaDrm threw unexpected IllegalStateException", ex, mCurrentDrmScheme);
            } catch (final MediaCryptoException ex) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "MediaCryptoException: Failed to open MediaDrm session", ex, mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "ResourceBusyException: Failed to open MediaDrm session", e,
                        mCurrentDrmScheme);
            }
        }
    }

    @Nonnull
    @Override
    public DrmScheme getCurrentDrmScheme() {
        // Assumes only Widevine and PlayReady are used, with Widevine taking priority.
        return (mForceWidevine || mMediaConfig.mDashConfig.isWidevineEnabled()) ? DrmScheme.WIDEVINE : DrmScheme.PLAYREADY;
    }

    @Nonnull
    @Override
    public List<DrmScheme> getSupportedDrmSchemes() {
        return mSupportedDrmSchemes;
    }

    @Override
    public DrmSecurityLevel getDrmSecurityLevel() {
        // UNKNOWN until the first instantiateMediaDrm call sets it.
        return mDrmSecurityLevel;
    }

    /**
     * Swaps two bytes in place without bounds checks; an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void swap(final byte[] array, final int lhs, final int rhs) {
        final byte tmp = array[lhs];
        array[lhs] = array[rhs];
        array[rhs] = tmp;
    }

    public static byte[] getPlayReadyKeyId(@Nonnull final byte[] header) throws IOException, IllegalArgumentException {
        /*
         * The PlayReady header is two-byte encoded XML; take the low byte of each
         * character. The KID inside it is Base64 encoded.
         */
        final StringBuilder headerBuilder = new StringBuilder();
        // Keeps every even-index byte; example: bytes 3C 00 4B 00 give the characters "<K".
        for (int x = 0; x < header.length; x += 2) {
            final int c = header[x];
            headerBuilder.append((char)c);
        }
        final String keyId = headerBuilder.toString();

        final String startKID = "<KID>";
        // Example: for "<KID>abc</KID>" startIndex is 0 + 5 = 5, endIndex is 8, and the substring
        // is "abc".
        final int startIndex = keyId.indexOf(startKID) + startKID.length();
        final String endKID = "</KID>";
        final int endIndex = keyId.indexOf(endKID);
        final String kID = keyId.substring(startIndex, endIndex);

        /*
         * Flip the byte order of the first three fields of the KID GUID.
         */
        final byte[] bytes = Base64.decode(kID);
        // Example: decoded bytes 00 01 02 03 04 05 06 07 become 03 02 01 00 05 04 07 06, with the
        // rest unchanged; fewer than eight bytes makes swap throw.
        swap(bytes, 0, 3);
        swap(bytes, 1, 2);
        swap(bytes, 4, 5);
        swap(bytes, 6, 7);
        return bytes;
    }

    public static byte[] getWidevineKeyId(@Nonnull final byte[] header) throws IOException {
        // Parses the Widevine CENC header protobuf and takes its first key id, so the header has
        // to carry at least one.
        final ByteString keyId = WidevineHeader.WidevineCencHeader.parseFrom(header).keyId_.get(0);
        final int len = keyId.size();
        final byte[] result;
        // A zero-length key id returns the shared empty array instead of allocating one.
        if (len == 0) {
            result = Internal.EMPTY_BYTE_ARRAY;
        } else {
            result = new byte[len];
            // Copies all len bytes from offset 0 of the ByteString into offset 0 of the new array.
            keyId.copyTo(result, 0, 0, len);
        }
        return result;
    }

    public final void restoreKeySetId(@Nonnull final String keySetIdAsBase64, @Nonnull final SessionType sessionType) throws IOException {
        Preconditions.checkNotNull(keySetIdAsBase64, "keySetIdAsBase64");

        // Requires an open session of this type; callers reach here after
        // ensureMediaDrmLoadedWithScheme.
        final byte[] sessionId = mSessionIdMap.get(sessionType);
        // Make sure that we haven't restored the keySet ID into this session type already
        Preconditions.checkState(mKeySetIdMap.get(sessionType) == null,
                String.format("Attempted to restore keySetId: %s on SessionId: %s, SessionType: %s that already has keySetId: %s restored in it!",
                      keySetIdAsBase64, new String(sessionId), sessionType, mKeySetIdMap.get(sessionType)));
        // Decoding happens before restoreKeys, so malformed Base64 fails without touching the
        // session.
        final byte[] keySetId = Base64.decode(keySetIdAsBase64);
        logMediaDrmOperation(String.format("Attempting to restore keySetId: %s", keySetIdAsBase64), sessionId, sessionType);

        mTimer.start();
        // The keySetId is recorded below only after restoreKeys returns, so a failed restore
        // leaves the map entry null.
        mMediaDrm.restoreKeys(sessionId, keySetId);
        mTimer.stop(String.format("MediaDrm.restoreKeys %s", mCurrentDrmScheme));

        logMediaDrmOperation(String.format("Restored keySetId: %s", keySetIdAsBase64), sessionId, sessionType);

        // Remember which keySetId is restored in this session type
        mKeySetIdMap.put(sessionType, keySetIdAsBase64);
    }

    @Override
    public void finalize() {
        // Takes the lock so unloading cannot overlap a licensing call in progress when the object
        // is collected.
        synchronized (mMutex) {
            unloadMediaDrm();
        }
    }

    public final void logMediaDrmOperation(@Nonnull final String operation, @Nonnull final byte[] sessionId, @Nonnull final SessionType sessionType) {
        // The raw session id bytes are turned into text with the platform default charset for the
        // log line.
        DLog.logf("MediaDrm Operation: %s | SessionId: %s | SessionType: %s | Scheme: %s",
                operation, new String(sessionId), sessionType, mCurrentDrmScheme);
    }

    /**
     * Description of the possible session types that we support:
     *
     * IMMEDIATE - Used when the license is required for local playback, or when multi session is disabled.
     * CACHE     - Used when multi session is enabled and the license is not required for local playback.
     */
    public enum SessionType {
        IMMEDIATE, CACHE
    }

    /**
     * @throws DrmLicensingException if multiple sessions are not supported and playback is currently in progress.
     */
    public final void throwIfDrmFrameworkBusy() throws DrmLicensingException {
        // Example: multi-session disabled and one playback counted throws; with multi-session
        // enabled this never throws.
        if (!mIsMultiSessionEnabled && mActiveDrmSessionCount > 0) {
            throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY, String.format(
                    "Playback is currently in progress and multi session is disabled, so the %s DRM framework plugin cannot be used",
                    mCurrentDrmScheme));
        }
    }

    @Nonnull
    public final SessionType getSessionType(final boolean isRequiredForLocalPlayback) {
        // Multi-session disabled always gives IMMEDIATE, so all operations then share the session
        // playback uses.
        return (mIsMultiSessionEnabled && !isRequiredForLocalPlayback) ? SessionType.CACHE : SessionType.IMMEDIATE;
    }

    // MediaDrm was reset because mediaserver died; release what is left of it.
    public final void handleMediaDrmResetException(final MediaDrmResetException ex) {
        DLog.warnf("MediaServer died: %s! Unloading MediaDrm.", ex);
        // Unloading closes both sessions and clears both keySetId maps, so the next licensing call
        // builds a new MediaDrm.
        unloadMediaDrm();
    }

    // An IllegalStateException from MediaDrm probably means mediaserver has died; release what is left of it.
    public final void handleIllegalStateException(final IllegalStateException ex) {
        DLog.warnf("We think the MediaServer might have died because MediaDrm threw ISE %s, unloading MediaDrm.", ex);
        unloadMediaDrm();
    }
}

/*
 * Acquires, inspects, synchronizes and deletes DRM licenses for PlayReady and Widevine content. It
 * fetches licenses through the two licensing services, reads the resulting rights back from a
 * DrmFramework chosen by the RendererSchemeController, and keeps the DrmPersistence record for
 * each asset in step with what the framework reports. Most public entry points block on an
 * InitializationLatch until initialize supplies the persistence. They then work under one shared
 * mutex, so license fetches, deletions, rights reads and the active-session count do not
 * interleave. The core path runs acquireLicense to performLicenseRequest, then
 * getLicenseStatusFromStore, then getAndSynchronizeLicense. As a ResetObserver, notifyReset
 * re-requests licenses for every persisted record on the executor.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.DrmStoredRightsOrError;
import com.amazon.avod.drm.autorecovery.DrmAutoRecoveryManager;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRightsWithId;
import com.amazon.avod.drm.event.DefaultLicenseAcquisitionEventReporter;
import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.drm.widevine.WidevineHeader;
import com.amazon.avod.drm.widevine.WidevineLicenseResponse;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.amazon.video.sdk.player.PlaybackEnvelopeValidator;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link BaseDrmSystem} which uses a {@link DrmPersistence} to gate availability and uses a delegate {@link DrmFramework}
 * responsible for implementing DRM operations.
 */
public class DrmSystemImpl implements BaseDrmSystem, ResetObserver {
    /**
     * The maximum length of time we'll wait for {@link #initialize(DrmPersistence)} to initialize.
     */
    private static final long MAX_INITIALIZATION_WAIT_SECS = 5L;
    /**
     * The mutex for operating with DRM, this is to prevent to multithreaded DRM activity.
     */
    public final Object mDrmStateMutex;
    /**
     * Gate released by initialize(); until it completes, mDrmPersistence is null, so every method
     * that reads the persistence first waits on this latch.
     */
    public final InitializationLatch mInitializationLatch;
    /**
     * Performs the network request for PlayReady licenses; performLicenseRequest feeds its SOAP
     * response into the framework. It is also registered as a reset observer in the constructor.
     */
    public final PlayReadyLicensingService mPlayReadyLicensingService;
    /**
     * Performs the network request for Widevine licenses; performLicenseRequest feeds its license
     * string into the framework. It is also registered as a reset observer in the constructor.
     */
    public final WidevineLicensingService mWidevineLicensingService;
    /**
     * Runs the asynchronous work of deleteLicense and notifyReset. Those tasks take mDrmStateMutex
     * themselves, because they run after the submitting call has returned.
     */
    public final ExecutorService mExecutorService;
    /**
     * Read in acquireLicense to decide whether a rights error that survives re-acquisition is
     * thrown or only reported.
     */
    public final LicensingConfig mLicensingConfig;
    /**
     * Built in the constructor around the default DrmFramework. DrmLicensingExceptions from rights
     * reads, removals and license requests are handed to it, and it notifies the registered reset
     * observers, including this instance.
     */
    public final DrmAutoRecoveryManager mAutoRecoveryManager;
    /**
     * Resolves a renderer scheme, and from it a DrmFramework, for a given renderer type and DRM
     * scheme. Passing nulls for both yields the default scheme.
     */
    public final RendererSchemeController mRendererSchemeController;
    /**
     * The persistence holding the DRM license records.
     */
    public DrmPersistence mDrmPersistence;
    /**
     * An implementation of {@link NetworkConnectionManager} for checking if we have a data connection.
     */
    public final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Named profiling sections are started and stopped in pairs around license acquisition, the
     * service call, response processing and store reads.
     */
    public final MediaProfiler mMediaProfiler;
    /**
     * The number of active DRM sessions. {@link #initializePlayback} and {@link #shutdownPlayback} calls must be tracked so that
     * {@link #isPlaybackActive()} can be reliably computed.
     */
    public int mActiveDrmSessionCount;
    /**
     * Provides the session context key of shared licenses.
     */
    public final IdentityShim mIdentity;
    /**
     * Validates playback envelopes before license requests.
     */
    public final PlaybackEnvelopeValidator mPlaybackEnvelopeValidator;

    /**
     * Collects the explicit dependencies, pulls the network manager, licensing config, identity
     * shim and envelope validator from process-wide singletons, and wires reset notifications.
     * mDrmPersistence stays null until initialize(persistence) is called.
     */
    public DrmSystemImpl(final RendererSchemeController rendererSchemeController,
                  final EventReporterFactory reporterFactory,
                  final ExecutorService executorService,
                  final PlayReadyLicensingService playReadyLicensingService,
                  final WidevineLicensingService widevineLicensingService,
                  final MediaProfiler mediaProfiler) {
        // The recovery manager is bound to the framework of the default renderer scheme, the same
        // one getDrmFramework returns, rather than to a per-request scheme.
        final DrmAutoRecoveryManager autoRecoveryManager = new DrmAutoRecoveryManager(
                rendererSchemeController.getRendererScheme(null, null).getDrmFramework(), reporterFactory);

        final NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        final LicensingConfig licensingConfig = LicensingConfig.getInstance();

        // Both shared dependencies come from the same MediaSystemSharedDependencies singleton. The
        // identity shim later supplies the session-context key that marks shared licenses.
        final IdentityShim identity = MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim();
        final PlaybackEnvelopeValidator playbackEnvelopeValidator = MediaSystemSharedDependencies.SingletonHolder.sInstance.getPlaybackEnvelopeValidator();

        // The latch starts unreleased; initialize() starts it with a timeout and completes it
        // after the persistence is set.
        mInitializationLatch = new InitializationLatch(this);
        mDrmStateMutex = new Object();
        // Incremented by initializePlayback and decremented by shutdownPlayback, always under
        // mDrmStateMutex.
        mActiveDrmSessionCount = 0;


        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mAutoRecoveryManager = Preconditions.checkNotNull(autoRecoveryManager, "autoRecoveryManager");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");

        mPlayReadyLicensingService = Preconditions.checkNotNull(playReadyLicensingService, "playReadyLicensingService");
        mWidevineLicensingService = Preconditions.checkNotNull(widevineLicensingService, "widevineLicensingService");

        mMediaProfiler = Preconditions.checkNotNull(mediaProfiler, "mediaProfiler");

        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mLicensingConfig = Preconditions.checkNotNull(licensingConfig, "licensingConfig");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mPlaybackEnvelopeValidator = Preconditions.checkNotNull(playbackEnvelopeValidator, "playbackEnvelopeValidator");

        // Registering this instance and both licensing services means a reset raised by the
        // recovery manager reaches all three. This instance reacts by reacquiring every persisted
        // license in notifyReset.
        mAutoRecoveryManager.addResetObserver(this);
        mAutoRecoveryManager.addResetObserver(mPlayReadyLicensingService);
        mAutoRecoveryManager.addResetObserver(mWidevineLicensingService);
    }

    /**
     * Retrieves a valid license for the given set of parameters. Note that this method is *idempotent*: if the currently requested title has a valid
     * current license (based on whether the license does not have any error in it), it may return this license if possible (unless it requires a
     * second download license) or it will just re-acquire the license.
     *
     * @param titleId                       The identifier for the movie or TV episode. This is internal to this media framework and the device licensing
     *                                      service.
     * @param drmAssetId                    The base-64-encoded string representation of the unique key identifier.
     * @param playbackSessionContext        the playback session info such as desired quality, device capabilities etc
     * @param contentDrmScheme              The desired {@link DrmScheme} of the content's RenderingScheme.
     * @param contentRendererSchemeType     The desired {@link RendererSchemeType} of the content, which is the {@link DrmFramework} scheme.
     * @param consumptionType               The intended use of the media content, dictates the type of act requested.
     * @param contentType                   The type of content that has rights to be fetched.
     * @param reporter                      The reporter used to report the specific events in the sequence that acquires DRM license.
     * @param isDash                        True if the content to be played is DASH.
     * @param offlineKeyId                  For license keys that are to be used for streaming i.e. same values as consumption type streaming, this will
     *                                      be the KID to be expected.
     * @param useCache                      True if use cached Drm license.
     * @param requestOfflineKeyId           The KID to be sent to indicate the offline keyID.
     * @param playbackToken                 the opaque string representing the streaming usecase.
     * @param envelope                      TVM response or null.
     * @param isPrefetch                    is this request for pre-fetching the stream urlsets and DRM licenses
     * @return the {@link DrmStoredRightsWithId} instance if successful that contains both {@link DrmStoredRights} and the
     *      KID that bears the resultant rights if successful else throws a {@link DrmLicensingException}.
     * @throws DrmLicensingException If the requested license could not be provided for any reason.
     */
    @Override
    public DrmStoredRightsWithId acquireLicense(@Nonnull final String titleId,
                                                @Nonnull final String drmAssetId,
                                                @Nonnull final Map<String, String> playbackSessionContext,
                                                @Nonnull final DrmScheme contentDrmScheme,
                                                @Nonnull final RendererSchemeType contentRendererSchemeType,
                                                @Nonnull final ConsumptionType consumptionType,
                                                @Nonnull final ContentType contentType,
                                                @Nonnull final LicenseAcquisitionEventReporter reporter,
                                                final boolean isDash,
                                                @Nullable String offlineKeyId,
                                                final boolean useCache,
                                                @Nullable final String requestOfflineKeyId,
                                                @Nullable final String playbackToken,
                                                @Nullable final PlaybackEnvelope envelope,
                                                final boolean isPrefetch) throws DrmLicensingException {
        // Argument checks throw IllegalArgumentException or NullPointerException. These are not
        // DrmLicensingExceptions, so they escape the catch below without being wrapped or
        // reported.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(titleId), "Null or empty titleId");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Null or empty encryption header");
        Preconditions.checkNotNull(consumptionType, "consumption type");
        Preconditions.checkNotNull(reporter, "reporter");
        Preconditions.checkNotNull(contentDrmScheme, "contentDrmScheme");
        Preconditions.checkNotNull(contentRendererSchemeType, "contentRendererSchemeType");
        // Mutable copies. For a Download with a usable persisted record, the scheme, renderer type
        // and offlineKeyId are replaced by the record's own values, so the stored license is read
        // and refreshed under the settings it was saved with.
        DrmScheme drmSchemeOfRequestedLicense = contentDrmScheme;
        RendererSchemeType rendererSchemeTypeOfRequestedLicense = contentRendererSchemeType;
        DrmStoredRights rightsForTitleInDrmPersistence = null;

        // Blocks until initialize has set mDrmPersistence, which is dereferenced immediately
        // below.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        // Any DrmLicensingException raised inside, including ones from performLicenseRequest,
        // reaches the catch at the end. There it may be rewrapped as an offline error, then
        // reported and rethrown.
        try {
            synchronized (mDrmStateMutex) {
                DLog.logf("TIMING: Starting to acquire license for %s", titleId);
                mMediaProfiler.start("rtwGetPlayReadyLicense");

                // Every persisted record for this asset. Its emptiness feeds the second-license
                // decision, and the whole set is passed to shouldAcquireSecondLicense.
                final Set<DrmPersistenceInfo> recordSet = mDrmPersistence.getLicenseRecordsFromDrmPersistence(drmAssetId);
                final boolean licenseRecordsAreEmptyInDb = recordSet.isEmpty();

                // Download requests default to fetching. Only a usable, unexpired, non-missing
                // persisted record clears this flag. Streaming requests clear it unconditionally
                // in the else branch below.
                boolean shouldAcquireFreshLicense = true;

                if (consumptionType == ConsumptionType.Download) {
                    if (licenseRecordsAreEmptyInDb) {
                        DLog.logf("No download license available for titleId %s", titleId);
                    } else {
                        // Tracks whether any record carried a DrmRecord. Records whose Optional is
                        // absent are skipped, and if all are skipped the flag stays false and a
                        // fresh license is fetched.
                        boolean foundPersistedRecord = false;
                        //Only the first record that is present is considered
                        for (final DrmPersistenceInfo persistenceData : recordSet) {
                            //Optional.orNull will not NPE
                            @Nullable final DrmRecord persistedRecord = persistenceData.mDrmRecord.orNull();

                            // An absent record is not treated as missing rights; the loop simply
                            // tries the next entry.
                            if (persistedRecord == null) {
                                continue;
                            }

                            rightsForTitleInDrmPersistence = persistedRecord.mDrmStoredRights;
                            drmSchemeOfRequestedLicense = persistedRecord.mDrmScheme;
                            rendererSchemeTypeOfRequestedLicense = persistedRecord.mRendererSchemeType;
                            // The persisted offline key ID overrides the caller's value. It is
                            // used for the store read below and is returned to the caller when no
                            // new license is fetched.
                            offlineKeyId = persistedRecord.mOfflineKeyId;

                            final boolean rightsMissingInDrmPersistence = rightsForTitleInDrmPersistence.isMissing();

                            // Licenses within 30 seconds of their expiry are treated as expired
                            final boolean licenseIsExpirableInDb = rightsForTitleInDrmPersistence.isExpirable();
                            // Expirable licenses count as expired 30 seconds early. With an expiry
                            // of 1,000,100 s and a current time of 1,000,075 s, 1,000,075 >=
                            // 1,000,070 holds, so the license is refetched. A non-expirable
                            // license never expires here.
                            final boolean licenseIsExpired = licenseIsExpirableInDb
                                            && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                                                >= (rightsForTitleInDrmPersistence.mExpiryTimeInSeconds - 30L);

                            // A fresh download license is needed when the persisted rights are
                            // flagged missing or fall within the expiry window; otherwise the
                            // stored license is reused.
                            shouldAcquireFreshLicense = rightsMissingInDrmPersistence || licenseIsExpired;
                            foundPersistedRecord = true;

                            // The first usable record in the set's iteration order decides. Later
                            // records are not examined.
                            break;
                        }

                        if (!foundPersistedRecord) {
                            DLog.logf("No download license available for titleId %s", titleId);
                        }
                    }
                } else {
                    // Streaming requests do not consult the persisted record here. They fetch only
                    // if the store read below reports an error or a second license is needed.
                    shouldAcquireFreshLicense = false;
                }

                // Scheme validation uses the possibly persisted scheme, so a Download's stored
                // scheme overrides contentDrmScheme.
                if (drmSchemeOfRequestedLicense == DrmScheme.WIDEVINE) {
                    // This check throws IllegalArgumentException, not DrmLicensingException, so a
                    // Widevine request without DASH bypasses the offline-error wrapping and
                    // reporting in the catch below.
                    Preconditions.checkArgument(isDash, "Widevine DRM scheme requires DASH!");

                    //Verify that the asset ID is a valid Widevine header
                    try {
                        // The asset ID must be Base64 of a parseable Widevine CENC header. A parse
                        // failure (IOException) becomes a DrmLicensingException carrying the asset
                        // ID and cause.
                        WidevineHeader.WidevineCencHeader.parseFrom(Base64.decode(drmAssetId));
                    } catch (final IOException ioe) {
                        DLog.errorf("Given DRM asset ID does not represent a valid Widevine header object: %s", drmAssetId);
                        final String errorMessage = String.format(Locale.US, "Invalid Widevine Header %s, Exception %s", drmAssetId, ioe);
                        throw new DrmLicensingException(errorMessage);
                    }
                } else if (drmSchemeOfRequestedLicense != DrmScheme.PLAYREADY) {
                    // Any scheme other than WIDEVINE and PLAYREADY is rejected before the store or
                    // the network is touched.
                    throw new DrmLicensingException(String.format(Locale.US, "Unsupported DrmScheme %s!", drmSchemeOfRequestedLicense));
                } else {
                    //Make sure we were given a valid PlayReady header
                    final PlayReadyHeader header = PlayReadyHeader.fromBase64(drmAssetId);
                    // fromBase64 signals an unparsable PlayReady header with null, which is mapped
                    // to DRM_E_CH_INVALID_HEADER.
                    if (null == header) {
                        DLog.errorf("Given DRM asset ID does not represent a valid PlayReady header object: %s", drmAssetId);
                        throw new DrmLicensingException(LicenseError.DRM_E_CH_INVALID_HEADER);
                    }
                    header.getKeyIDAsString();
                }

                // Reads the framework's current rights for the asset. An error here, such as no
                // license found, is one of the three triggers for a fetch below.
                DrmStoredRightsOrError rightsOrError = getLicenseStatusFromStore(
                        drmAssetId, offlineKeyId, drmSchemeOfRequestedLicense, useCache, rendererSchemeTypeOfRequestedLicense);

                // A valid stored license may still require a second license for a different session context
                final boolean haveStoredLicenseNotShared = !licenseRecordsAreEmptyInDb
                        && !rightsOrError.hasError()
                        && !rightsOrError.mDrmStoredRights.isExpired()
                        && shouldAcquireSecondLicense(playbackSessionContext, recordSet, mIdentity.getSharedLicensesSessionContextKey());

                // For example, a streaming request whose store read returns DRM_E_LICENSENOTFOUND
                // fetches. A Download with a fresh persisted record and clean store rights does
                // not, unless a second license is needed.
                final boolean fetchNewLicense = rightsOrError.hasError() || shouldAcquireFreshLicense || haveStoredLicenseNotShared;

                if (!fetchNewLicense) {
                    DLog.logf("%s License already available for %s: %s", drmSchemeOfRequestedLicense, titleId, rightsOrError);
                } else {
                    // shouldReplaceExisting is passed as false and isCacheBypass as false.
                    // haveStoredLicenseNotShared becomes isSecondDownloadRequest. The returned key
                    // ID replaces the local offlineKeyId used for the re-read and the return
                    // value.
                    offlineKeyId = performLicenseRequest(titleId, drmAssetId, consumptionType, contentType, reporter, haveStoredLicenseNotShared,
                                                                        isDash, drmSchemeOfRequestedLicense, useCache, requestOfflineKeyId, rendererSchemeTypeOfRequestedLicense,
                                                                         playbackToken, false, playbackSessionContext, envelope, isPrefetch);
                    // Re-reads rights after the new license has been processed so the returned
                    // status reflects it rather than the pre-fetch error.
                    rightsOrError = getLicenseStatusFromStore(drmAssetId, offlineKeyId, drmSchemeOfRequestedLicense, useCache,
                                                                    rendererSchemeTypeOfRequestedLicense);
                }
                //Now we may have processed a response.
                if (consumptionType == ConsumptionType.Download || haveStoredLicenseNotShared) {
                    // Downloads and second-license requests are written back to the DRM DB with
                    // the current time as the last refresh. Plain streaming results are returned
                    // without touching persistence.
                    rightsOrError = getAndSynchronizeLicense(drmAssetId, offlineKeyId, drmSchemeOfRequestedLicense, rendererSchemeTypeOfRequestedLicense,
                            useCache, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                }

                // Reached only when no exception was thrown above; the matching start is at the
                // top of the synchronized block.
                mMediaProfiler.stop("rtwGetPlayReadyLicense");

                //The DRM license fetch might be successful, but the returned rights status might still indicate an error.
                if (rightsOrError.hasError()) {
                    // Errors surviving the fetch are always reported with a
                    // "LicenseError:DrmScheme" detail string, for example
                    // "NO_LICENSE_AVAILABLE:PLAYREADY". They are thrown only when rights
                    // validation is enabled in the licensing config.
                    reporter.reportLicensingError(rightsOrError.mErrorMessage,
                            String.format(Locale.US, "%s:%s",
                                    rightsOrError.mLicenseError.name(),
                                    drmSchemeOfRequestedLicense.name()));
                    if (mLicensingConfig.isLicenseRightsValidationEnabled()) {
                        throw new DrmLicensingException(rightsOrError.mLicenseError,
                                        String.format(Locale.US, "License rights has error despite re-acquisition, ErrorMessage: %s"
                                                        + "LicenseError: %s, DrmScheme: %s",
                                                        rightsOrError.mErrorMessage,
                                                        rightsOrError.mLicenseError.name(),
                                                        drmSchemeOfRequestedLicense.name()));
                    }
                }

                // When validation is disabled and an error remains, the rights carried by the
                // error result are returned with the key ID.
                return new DrmStoredRightsWithId(rightsOrError.mDrmStoredRights, offlineKeyId);
            }
        } catch (final DrmLicensingException drmLicensingException) {
            // The original exception is rethrown unchanged unless the offline-download case below
            // applies.
            DrmLicensingException toThrow = drmLicensingException;

            //If we were attempting a download, and the failure was due to a network error, and this device has no connection,
            //we wrap the error as an offline license error, so the customer isn't misled into thinking the content
            //they attempted to download is "media unavailable" when really they just have no connection.
            if (consumptionType == ConsumptionType.Download
                    && toThrow.getErrorCode() == LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR
                    && !mNetworkConnectionManager.hasDataConnection()) {
                // rightsForTitleInDrmPersistence is null when no usable record was found or the
                // request was streaming. In that case, or while the persisted license is still
                // valid, the failure is reported as a missing offline license.
                if (rightsForTitleInDrmPersistence == null || !rightsForTitleInDrmPersistence.isExpired()) {
                    toThrow = new DrmLicensingException(LicenseError.AIV_OFFLINE_LICENSE_MISSING,
                            drmSchemeOfRequestedLicense.name(),
                            toThrow);
                } else {
                    // Computes how long ago the persisted license expired. For example, an expiry
                    // of 1,700,000,000 s becomes 1,700,000,000,000 ms; with a current time of
                    // 1,700,007,200,000 ms that gives 7,200,000 ms, i.e. 2 hours.
                    final long expiryTimeMs = TimeUnit.SECONDS.toMillis(rightsForTitleInDrmPersistence.mExpiryTimeInSeconds);
                    final long expiredForDurationMillis = System.currentTimeMillis() - expiryTimeMs;
                    // A negative difference, where the system clock is before the stored expiry,
                    // is clamped to TimeSpan.ZERO so the message never reports a negative
                    // duration.
                    final TimeSpan expiredFor = expiredForDurationMillis >= 0 ? TimeSpan.fromMilliseconds(expiredForDurationMillis) : TimeSpan.ZERO;
                    final String errorMessage = String.format(Locale.US, "The license for titleId %s has been expired for %s, DrmScheme: %s",
                            titleId, expiredFor.toString(), drmSchemeOfRequestedLicense);
                    toThrow = new DrmLicensingException(LicenseError.AIV_OFFLINE_LICENSE_EXPIRED, toThrow, errorMessage);
                }
            }
            // Every DrmLicensingException leaving this method is logged and reported through the
            // caller's reporter before being rethrown, whether wrapped or not.
            DLog.errorf("AcquireLicense error for %s: %s: note = \"%s\"", titleId, toThrow, toThrow.getNote());
            reporter.reportLicensingError(toThrow.getNote(), toThrow.toString(), toThrow.getUrl());
            throw toThrow;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addResetObserver(final ResetObserver resetObserver) {
        // Observers go straight to the recovery manager, so they are notified alongside this
        // instance and the two licensing services.
        mAutoRecoveryManager.addResetObserver(resetObserver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAllLicenses() {
        // Waits for initialization because getOfflineKeyIdSet reads mDrmPersistence.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        synchronized (mDrmStateMutex) {
            try {
                // Always uses the default framework. Licenses held by a framework of another
                // renderer scheme are not addressed here.
                final DrmFramework drmFw = getDrmFramework(null, null);
                final DrmScheme currentDrmSchemeOnDevice = drmFw.getCurrentDrmScheme();
                DLog.logf("Deleting all DRM licenses and clearing %s state", currentDrmSchemeOnDevice);

                // A pseudo asset ID that stands for all licenses
                drmFw.removeRights("playready://AllLicenses.playready", "dummyOfflineKeyId", currentDrmSchemeOnDevice);

                // Collects the offline key IDs of all persisted records, expired or not, and
                // passes them to removeAllRights. Duplicate IDs collapse in the set. The
                // persistence records themselves are left untouched.
                final Set<String> offlineKeyIdSet = getOfflineKeyIdSet(false);
                drmFw.removeAllRights(offlineKeyIdSet);
            } catch (final DrmLicensingException e) {
                // Failures are logged and passed to auto-recovery but not rethrown, so callers
                // cannot tell whether deletion succeeded.
                DLog.exceptionf(e, "Unable to delete all licenses from the license store");
                mAutoRecoveryManager.handleLicensingException(e);
            }
        }
    }

    /**
     * Validates arguments synchronously, then schedules the removal on the executor and returns
     * before it runs. The returned Future is not kept, so the caller cannot wait on or observe the
     * outcome.
     */
    @Override
    public void deleteLicense(final String drmAssetId, final String offlineKeyId, final DrmScheme drmScheme, final RendererSchemeType rendererSchemeType) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Null or empty drmAssetId");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");

        // Blocks the caller until initialization finishes, even though the removal itself runs
        // later.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        DLog.logf("Removing DRM license for drmAssetId %s drmScheme %s", drmAssetId, drmScheme);

        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // The task takes the shared mutex so the removal cannot interleave with an
                // acquisition or rights read of the same license.
                synchronized (mDrmStateMutex) {
                    String drmAssetIdToRemove = drmAssetId;
                    Preconditions.checkNotNull(drmAssetId, "drmAssetId");

                    Preconditions.checkNotNull(drmScheme, "drmScheme");
                    Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
                    // Widevine asset IDs are passed to removeRights unchanged. Every other scheme
                    // is mapped to a PlayReady content ID built from the header's key ID.
                    if (drmScheme != DrmScheme.WIDEVINE) {
                        // PlayReady rights are removed by the content ID built from the header's key ID
                        final PlayReadyHeader header = PlayReadyHeader.fromBase64(drmAssetId);
                        header.getKeyIDAsString();
                        // A header without a key ID throws NullPointerException inside the task,
                        // so nothing is removed for it.
                        final PlayReadyKeyID keyId = Objects.requireNonNull(header.mKeyID);

                        drmAssetIdToRemove = "playready://" + keyId.mBase64KeyID + ".playready";
                    }

                    try {
                        // Unlike deleteAllLicenses, the framework here is resolved from the
                        // caller's renderer type and scheme.
                        mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme).getDrmFramework().removeRights(drmAssetIdToRemove, offlineKeyId, drmScheme);
                    } catch (final DrmLicensingException e) {
                        // Removal failures go to auto-recovery and are otherwise swallowed; the
                        // DRM DB record for the asset is not changed here.
                        DLog.errorf("%s: cannot call DrmFramework.removeRights(\"%s\")", e, drmAssetIdToRemove);
                        mAutoRecoveryManager.handleLicensingException(e);
                    }
                }
            }
        });
    }

    /**
     * Gets the license from the license store and synchronizes the DRM DB record with it.
     *
     * @param drmAssetId The base-64-encoded string representation of the unique key identifier.
     * @param offlineKeyId The id used to fetch licenses for downloaded content.
     * @param drmScheme The drm scheme
     * @param rendererSchemeType The renderer type that was trying to fetch licenses.
     * @param useCache True if use cached Drm license
     * @param lastLicenseRefreshSecs the last time this license was fetched.
     * @return the {@link DrmStoredRightsOrError} holding the rights or the related error.
     */
    @Nonnull
    public final DrmStoredRightsOrError getAndSynchronizeLicense(@Nullable final String drmAssetId,
                                                            @Nullable final String offlineKeyId,
                                                            @Nonnull final DrmScheme drmScheme,
                                                            @Nonnull final RendererSchemeType rendererSchemeType,
                                                            final boolean useCache,
                                                            final long lastLicenseRefreshSecs) {

        // Throws IllegalArgumentException for a negative refresh time. Callers pass the current
        // epoch seconds or a record's stored refresh time.
        Preconditions2.checkNonNegative(lastLicenseRefreshSecs, "lastLicenseRefreshSecs");

        mMediaProfiler.start("drmGetLicenseFromStore");
        // Reads live rights; the branches below decide what is written to the DRM DB from this
        // result and from the existing record.
        final DrmStoredRightsOrError rightsOrError = getLicenseStatusFromStore(drmAssetId, offlineKeyId, drmScheme, useCache, rendererSchemeType);
        mMediaProfiler.stop("drmGetLicenseFromStore");

        if (rightsOrError.hasError()) {
            // Prepared up front with the store error's external code, but written only in the
            // branch where the persisted license has not yet expired.
            final DrmRecord drmRecord = DrmRecord.forMissingRights(drmScheme, rendererSchemeType, rightsOrError.mLicenseError.getExternalCode());

            final Set<DrmPersistenceInfo> licensesInDb = mDrmPersistence.getLicenseRecordsFromDrmPersistence(drmAssetId);

            //When the license store reports an error, fall back to the record in the DRM DB.
            if (licensesInDb.isEmpty()) {
                final String licenseErrorString = String.format(Locale.US, "No license for drmAssetId %s was found in either the DRM DB or the actual license store", drmAssetId);
                DLog.warnf(licenseErrorString);
                return new DrmStoredRightsOrError(LicenseError.NO_LICENSE_AVAILABLE, licenseErrorString);
            } else {
                // Only the first record in iteration order is consulted, matching how
                // acquireLicense and shutdownPlayback pick a record.
                final Optional<DrmRecord> recordInDb = licensesInDb.iterator().next().mDrmRecord;
                if (!recordInDb.isPresent()) {
                    final String licenseErrorString = String.format(Locale.US, "No record for drmAssetId %s was found in DRM DB", drmAssetId);
                    DLog.warnf(licenseErrorString);
                    return new DrmStoredRightsOrError(LicenseError.NO_LICENSE_AVAILABLE, licenseErrorString);
                }

                final DrmStoredRights drmStoredRights = recordInDb.get().mDrmStoredRights;

                // A record that already has a media error code is left unchanged and its stored
                // rights are returned, so the next acquisition can retry it.
                if (recordInDb.get().mMediaErrorCode != null) {
                    DLog.warnf("License for %s already has error code, keeping in DB for future retry, details: %s", drmAssetId, recordInDb.get());
                    return new DrmStoredRightsOrError(drmStoredRights);
                } else if (drmStoredRights.isExpired()) {
                    DLog.warnf("License for drm asset id %s is  expired according to DRM DB hence not marking as missing, Expiry time: %s (might be "
                                       + "inaccurate if the system clock is modified "
                                       + "by the user), license details: %s",
                               drmAssetId,
                               TimeUnit.SECONDS.toHours(drmStoredRights.mExpiryTimeInSeconds),
                               recordInDb.get());
                    // An expired license is rewritten from its own fields, keeping its original
                    // last-refresh time instead of lastLicenseRefreshSecs, rather than being
                    // marked missing.
                    final DrmRecord newDrmRecord = DrmRecord.forRightsWithExpiryCheck(recordInDb.get().mDrmScheme,
                                                                recordInDb.get().mRendererSchemeType,
                                                                recordInDb.get().mOfflineKeyId,
                                                                drmStoredRights,
                                                                recordInDb.get().mLastLicenseRefreshSecs);
                    mDrmPersistence.upsertToDrmPersistence(drmAssetId, newDrmRecord);
                    return new DrmStoredRightsOrError(drmStoredRights);
                } else {
                    DLog.warnf("License for drm asset id %s is not expired according to DRM DB, marking as missing in DRM DB, Expiry time: %s (might be "
                                       + "inaccurate if the system clock is modified "
                                       + "by the user), license details: %s",
                               drmAssetId,
                               TimeUnit.SECONDS.toHours(drmStoredRights.mExpiryTimeInSeconds),
                               drmStoredRights);
                    // The store lost a license the DB still considers valid, so the record is
                    // overwritten as missing with the store error's external code.
                    mDrmPersistence.upsertToDrmPersistence(drmAssetId, drmRecord);
                    // Returns the missing record's rights through the rights-only constructor, as
                    // the other two branches do, rather than as an error result.
                    return new DrmStoredRightsOrError(drmRecord.mDrmStoredRights);
                }
            }
        }

        DLog.logf("drmAssetId %s drmScheme %s license details: %s", drmAssetId, drmScheme, rightsOrError);

        // For the MEDIACODEC_MEDIADRM renderer, valid rights without an offline key ID cannot be
        // recorded as usable. The record is written as missing with MISSING_OFFLINE_KEY_ID, yet
        // the valid rights are still returned to the caller.
        if (rendererSchemeType == RendererSchemeType.MEDIACODEC_MEDIADRM
                && !rightsOrError.mDrmStoredRights.isMissing()
                && Strings.isNullOrEmpty(offlineKeyId)) {
            DrmRecord drmRecord = DrmRecord.forMissingRights(drmScheme, rendererSchemeType, DrmErrorCode.MISSING_OFFLINE_KEY_ID);
            mDrmPersistence.upsertToDrmPersistence(drmAssetId, drmRecord);
            final String message = "Missing offlineKeyId with valid license";
            Preconditions2.failWeakly(message);
        } else {
            // The normal path persists the store's rights together with the key ID and the given
            // refresh time, replacing whatever record the asset had.
            final DrmRecord drmRecord = DrmRecord.forRightsWithExpiryCheck(drmScheme,
                                                        rendererSchemeType,
                                                        offlineKeyId,
                                                        rightsOrError.mDrmStoredRights,
                                                        lastLicenseRefreshSecs);
            mDrmPersistence.upsertToDrmPersistence(drmAssetId, drmRecord);
        }
        return rightsOrError;
    }

    /**
     * Gets the default {@link DrmFramework}; the given scheme and renderer type are not used.
     *
     * @param drmScheme The DRM scheme.
     * @param rendererSchemeType The renderer scheme type.
     * @return The default {@link DrmFramework}.
     */
    public final DrmFramework getDrmFramework(@Nullable final DrmScheme drmScheme, @Nullable final RendererSchemeType rendererSchemeType) {
        // Resolves the same default scheme that the constructor used for the recovery manager.
        return mRendererSchemeController.getRendererScheme(null, null).getDrmFramework();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @CheckForNull
    public DrmStoredRights getLicenseStatus(@Nonnull final String drmAssetId) {
        // Waits before validating, so an empty asset ID still blocks until initialization and then
        // throws IllegalArgumentException.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Null or empty drm asset id");

        synchronized (mDrmStateMutex) {
            @Nullable final DrmRecord persistedRecord;
            final Set<DrmPersistenceInfo> records = mDrmPersistence.getLicenseRecordsFromDrmPersistence(drmAssetId);
            // Null means no persisted record, or a record entry without a DrmRecord; the license
            // store is not queried in either case.
            if (records.isEmpty()) {
                return null;
            } else {
                persistedRecord = records.iterator().next().mDrmRecord.orNull();
                if (persistedRecord == null) {
                    return null;
                }
            }

            // Synchronizes with the persisted record's own scheme, renderer and key ID, and passes
            // its stored refresh time so this read does not advance it. Caching is disabled for
            // the store read.
            final DrmStoredRightsOrError drmStoredRightsOrError = this.getAndSynchronizeLicense(
                    drmAssetId,
                    persistedRecord.mOfflineKeyId,
                    persistedRecord.mDrmScheme,
                    persistedRecord.mRendererSchemeType,
                    false,
                    persistedRecord.mLastLicenseRefreshSecs);

            // Returns only the rights; an error from synchronization is not surfaced to the
            // caller.
            return drmStoredRightsOrError.mDrmStoredRights;
        }
    }

    /**
     * Gets the rights for the given asset ID from the DRM framework and parses them to determine the status of its license.
     *
     * @param drmAssetId The base-64-encoded string representation of the unique key identifier.
     * @param offlineKeyId For license keys that are to be used for streaming i.e. same values as consumption type streaming, this will
     *                     be the KID to be expected.
     * @param drmScheme The DRM scheme of the license.
     * @param useCache True if use cached Drm license.
     * @param rendererSchemeType The renderer scheme type of the license.
     * @return the DrmStoredRightsOrError instance holding either {@link DrmStoredRights} or {@link LicenseError}.
     */
    @Nonnull
    public final DrmStoredRightsOrError getLicenseStatusFromStore(@Nullable final String drmAssetId,
                                                             @Nullable final String offlineKeyId,
                                                             @Nonnull final DrmScheme drmScheme,
                                                             final boolean useCache,
                                                             @Nullable final RendererSchemeType rendererSchemeType) {
        // The content ID passed to getRights depends on the scheme. Widevine uses the asset ID as
        // is, and every other scheme is treated as PlayReady.
        final String contentId;
        if (drmScheme == DrmScheme.WIDEVINE) {
            contentId = drmAssetId;
        } else {
            final PlayReadyHeader header = PlayReadyHeader.fromBase64(drmAssetId);
            if (header == null) {
                final String message = String.format(Locale.US, "Invalid PlayReady header \"%s\"", drmAssetId);
                DLog.warnf(message);
                // An unparsable header is returned as an INVALID_HEADER result rather than thrown,
                // so callers can branch on hasError.
                return new DrmStoredRightsOrError(LicenseError.INVALID_HEADER, message);
            }
            header.getKeyIDAsString();
            contentId = "playready://" + header.mHeaderAsBase64 + ".playready";
        }

        final Map<String, Object> rights;
        try {
            // The framework is chosen by the given renderer type and scheme. A
            // DrmLicensingException is turned into an error result after auto-recovery sees it, so
            // this method does not throw it.
            rights = mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme).getDrmFramework()
                    .getRights(contentId, offlineKeyId, drmScheme, useCache);
        } catch (final DrmLicensingException e) {
            final String message = String.format(Locale.US, "DrmFramework.getRights drmAssetId:%s DrmScheme:%s threw:%s", drmAssetId, drmScheme, e);
            DLog.warnf(message);
            mAutoRecoveryManager.handleLicensingException(e);
            return new DrmStoredRightsOrError(e.getErrorCode(), e.toString());
        }

        if (rights == null) {
            final String message = String.format(Locale.US, "DrmFramework.getRights for drmAssetId \"%s\" DrmScheme: %s returned null", drmAssetId, drmScheme);
            DLog.warnf(message);
            // A null rights map is reported as GET_RIGHTS_NULL instead of failing the validation
            // below.
            return new DrmStoredRightsOrError(LicenseError.GET_RIGHTS_NULL, message);
        }

        if (drmScheme == DrmScheme.WIDEVINE) {
            final Map<String, Object> widevineRightsMap = Preconditions.checkNotNull(rights, "rights map must be nonnull");

            final boolean widevineRightsMapIsValid;
            // The Widevine map must contain six keys: PlayAllowed, PersistAllowed, RenewAllowed,
            // LicenseType, PlaybackDurationRemaining and LicenseDurationRemaining. The first one
            // missing is logged and the whole map is rejected. RenewalServerUrl is optional.
            if (widevineRightsMap.isEmpty()) {
                DLog.errorf("Widevine rights map was empty");
                widevineRightsMapIsValid = false;
            } else if (widevineRightsMap.get("PlayAllowed") == null) {
                DLog.errorf("Widevine rights map did not contain the %s key", "PlayAllowed");
                widevineRightsMapIsValid = false;
            } else if (widevineRightsMap.get("PersistAllowed") == null) {
                DLog.errorf("Widevine rights map did not contain the %s key", "PersistAllowed");
                widevineRightsMapIsValid = false;
            } else if (widevineRightsMap.get("RenewAllowed") == null) {
                DLog.errorf("Widevine rights map did not contain the %s key", "RenewAllowed");
                widevineRightsMapIsValid = false;
            } else if (widevineRightsMap.get("LicenseType") == null) {
                DLog.errorf("Widevine rights map did not contain the %s key", "LicenseType");
                widevineRightsMapIsValid = false;
            } else if (widevineRightsMap.get("PlaybackDurationRemaining") == null) {
                DLog.errorf("Widevine rights map did not contain the %s key", "PlaybackDurationRemaining");
                widevineRightsMapIsValid = false;
            } else if (widevineRightsMap.get("LicenseDurationRemaining") == null) {
                DLog.errorf("Widevine rights map did not contain the %s key", "LicenseDurationRemaining");
                widevineRightsMapIsValid = false;
            } else {
                // A missing renewal server URL does not fail validation
                if (widevineRightsMap.get("RenewalServerUrl") == null) {
                    DLog.warnf("Widevine rights map did not contain the %s key", "RenewalServerUrl");
                }
                widevineRightsMapIsValid = true;
            }

            if (!widevineRightsMapIsValid) {
                return new DrmStoredRightsOrError(LicenseError.INVALID_RIGHTS_MAP, "Rights map is not valid");
            }

            // PlayAllowed is compared as text ignoring case, so "true" or "TRUE" passes while "1"
            // or "yes" yields RIGHTS_PLAYBACK_NOT_ALLOWED.
            if (!widevineRightsMap.get("PlayAllowed").toString().equalsIgnoreCase("True")) {
                return new DrmStoredRightsOrError(LicenseError.RIGHTS_PLAYBACK_NOT_ALLOWED, "License does not allow playback");
            }

            final String licenseType = widevineRightsMap.get("LicenseType").toString();

            // Only "Offline" and "Streaming" license types, in any case, are accepted; any other
            // value yields INVALID_LICENSE_TYPE.
            if ("Offline".equalsIgnoreCase(licenseType) || "Streaming".equalsIgnoreCase(licenseType)) {
                final long playbackDurationRemainingInSeconds;
                final long licenseDurationRemainingInSeconds;
                try {
                    // Both durations must be decimal longs; text such as "3600s" throws
                    // NumberFormatException and yields LICENSE_PARSING_FAILED.
                    playbackDurationRemainingInSeconds = Long.parseLong(widevineRightsMap.get("PlaybackDurationRemaining").toString());
                    licenseDurationRemainingInSeconds = Long.parseLong(widevineRightsMap.get("LicenseDurationRemaining").toString());
                } catch (final NumberFormatException e) {
                    final String message = String.format(Locale.US, "Exception when parsing playback or license durations: %s", e);
                    DLog.errorf(message);
                    return new DrmStoredRightsOrError(LicenseError.LICENSE_PARSING_FAILED, message);
                }

                // Zero or negative durations are classified in order. Both exhausted gives
                // LICENSE_RIGHTS_EXPIRED; only playback gives the playback-clock error; only
                // license gives the license-clock error.
                if (playbackDurationRemainingInSeconds <= 0L && licenseDurationRemainingInSeconds <= 0L) {
                    final String message = String.format(Locale.US,
                                    "Expired license: Invalid or expired playback and license durations returned, "
                                                    + "playbackDurationRemainingInSeconds: %d, licenseDurationRemainingInSeconds: %d",
                                                    playbackDurationRemainingInSeconds,
                                                    licenseDurationRemainingInSeconds);
                    DLog.errorf(message);
                    return new DrmStoredRightsOrError(LicenseError.LICENSE_RIGHTS_EXPIRED, message);
                } else if (playbackDurationRemainingInSeconds <= 0L) {
                    final String message = String.format(Locale.US,
                                    "Expired license: Invalid or expired playback duration returned, "
                                                    + "playbackDurationRemainingInSeconds: %d",
                                                    playbackDurationRemainingInSeconds);
                    DLog.errorf(message);
                    return new DrmStoredRightsOrError(LicenseError.LICENSE_RIGHTS_PLAYBACK_CLOCK_EXPIRED, message);
                } else if (licenseDurationRemainingInSeconds <= 0L) {
                    final String message = String.format(Locale.US,
                                    "Expired license: Invalid or expired license duration returned, "
                                                    + "licenseDurationRemainingInSeconds: %d",
                                                    licenseDurationRemainingInSeconds);
                    DLog.errorf(message);
                    return new DrmStoredRightsOrError(LicenseError.LICENSE_RIGHTS_LICENSE_CLOCK_EXPIRED, message);
                } else {
                    // A playback duration that is a multiple of the non-started rental factor marks a rental that has not been started yet
                    final boolean isNonStartedRental = playbackDurationRemainingInSeconds
                            % LicensingConfig.getInstance().getWidevineNonStartedRentalFactorInSeconds() == 0;
                    // The earlier of the two limits wins. With 7,200 s of license and 3,600 s of
                    // playback remaining, the expiration is 3,600 s.
                    final long expirationTimeinSeconds = Math.min(licenseDurationRemainingInSeconds, playbackDurationRemainingInSeconds);

                    DrmStoredRights drmStoredRights = null;
                    // MAX_VALUE for both durations means a perpetual license
                    if (playbackDurationRemainingInSeconds == Long.MAX_VALUE && licenseDurationRemainingInSeconds == Long.MAX_VALUE) {
                        DLog.logf("UNLIM license: valid for all time");
                        drmStoredRights = DrmStoredRights.newEternalLicense();
                    } else if (isNonStartedRental) {
                        final long currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        // Saturates instead of overflowing. For example, now = 1,700,000,000 s
                        // with a duration near Long.MAX_VALUE would wrap negative, so the expiry
                        // becomes Long.MAX_VALUE.
                        final long licenseExpiryTimeSeconds = licenseDurationRemainingInSeconds < (Long.MAX_VALUE - currentTimeSeconds)
                                ? currentTimeSeconds + licenseDurationRemainingInSeconds
                                        : Long.MAX_VALUE;
                        // Converts the shorter duration to whole hours by truncation, so 3,600 s
                        // gives 1 and 5,400 s also gives 1. The value becomes the third
                        // DrmStoredRights argument.
                        final long fakeTimeForLicensingFramework = TimeUnit.SECONDS.toHours(expirationTimeinSeconds);
                        DLog.logf("EXPIRATION_AFTER_FIRST_USE license: playback valid for %s hours, license valid until %s", fakeTimeForLicensingFramework,
                                  new Date(TimeUnit.SECONDS.toMillis(licenseExpiryTimeSeconds)));
                        drmStoredRights = new DrmStoredRights(DrmStoredRights.LicenseType.EXPIRES_AFTER_FIRST_USE, licenseExpiryTimeSeconds,
                                                              fakeTimeForLicensingFramework);
                    } else {
                        final long currentTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        // Absolute expiry is now plus the shorter duration. For example,
                        // 1,700,000,000 s plus 3,600 s gives 1,700,003,600 s.
                        final long expiryTimeInSeconds = currentTimeInSeconds + expirationTimeinSeconds;

                        DLog.logf("UNTIL license: valid until %s", new Date(TimeUnit.SECONDS.toMillis(expiryTimeInSeconds)));
                        drmStoredRights = DrmStoredRights.newFixedPeriodLicense(expiryTimeInSeconds);
                    }

                    return new DrmStoredRightsOrError(drmStoredRights);
                }
            } else {
                final String message = String.format(Locale.US, "Invalid Widevine license type %s", licenseType);
                DLog.errorf(message);
                return new DrmStoredRightsOrError(LicenseError.INVALID_LICENSE_TYPE, message);
            }
        }

        Preconditions.checkNotNull(rights, "rights map must be nonnull");

        // A PlayReady Error entry that maps to anything other than NO_ERROR ends parsing with that
        // error. Unknown strings, not-found and other errors get distinct messages and log levels.
        if (rights.containsKey("Error")) {
            final String errorString = rights.get("Error").toString();
            final LicenseError error = LicenseError.fromErrorString(errorString);
            if (error != LicenseError.NO_ERROR) {
                final String errorMessage;
                if (error == LicenseError.UNKNOWN_PLAYREADY_ERROR) {
                    errorMessage = String.format(Locale.US, "Unrecognized error \"%s\" from PlayReady's getConstraints()", errorString);
                    DLog.errorf(errorMessage);
                } else if (error == LicenseError.DRM_E_LICENSENOTFOUND) {
                    errorMessage = "No license currently available for this content";
                    DLog.logf(errorMessage);
                } else {
                    errorMessage = String.format(Locale.US, "License error parsing rights: %s", error);
                    DLog.warnf(errorMessage);
                }
                return new DrmStoredRightsOrError(error, errorMessage);
            }

            // A NO_ERROR entry is removed from the map returned by the framework, so the following
            // state check and the key-based validation see no Error key.
            rights.remove("Error");
        }

        Preconditions.checkState(rights.get("Error") == null, "Called with an error key in the rights map");

        // Validation stops at the first invalid entry
        boolean rightsMapIsValid = true;
        try {
            // Key validation runs inside the try so any NumberFormatException it raises also marks
            // the map invalid.
            PlayReadyLicenseRightsValidator.validateConstraintKeys(rights);

            // ensure everything has the correct value and is present
            final Object streamIdObject = rights.get("StreamId");
            if (streamIdObject == null) {
                // A missing StreamId does not fail validation
                DLog.warnf("PlayReady's getConstraints() did not return the %s key", "StreamId");
            } else {
                // StreamId is parsed as hex and must equal 0. For example, "0" passes while "1A"
                // parses to 26 and rejects the map.
                final int streamId = Integer.parseInt(streamIdObject.toString(), 16);
                if (streamId != 0) {
                    rightsMapIsValid = false;
                    DLog.errorf("PlayReady's getConstraints() returned %s = %s", "StreamId", streamId);
                }
            }

            if (rightsMapIsValid) {
                final Object categoryObject = rights.get("Category");
                if (categoryObject != null) {
                    // Category must parse to a license type whose mExpected flag is set; a missing
                    // Category also rejects the map.
                    final PlayReadyLicenseType licenseType = PlayReadyLicenseType.fromNumericString(categoryObject.toString());
                    if (!licenseType.mExpected) {
                        rightsMapIsValid = false;
                        DLog.errorf("Unexpected DRM license type: %s", licenseType);
                    }
                } else {
                    rightsMapIsValid = false;
                    DLog.errorf("PlayReady's getConstraints() did not return the %s key", "Category");
                }
            }

            if (rightsMapIsValid) {
                final Object vagueObject = rights.get("Vague");
                if (vagueObject == null) {
                    // A missing Vague key does not fail validation
                    DLog.warnf("PlayReady's getConstraints() did not return the %s key", "Vague");
                } else {
                    // The value is not enforced, but it has to be a hex number
                    Integer.parseInt(vagueObject.toString(), 16);
                }

                // Validate numDates
                final Object numDatesObject = rights.get("NumDates");
                if (numDatesObject == null) {
                    rightsMapIsValid = false;
                    DLog.errorf("PlayReady's getConstraints() did not return the %s key", "NumDates");
                } else {
                    // NumDates is hex and must lie in 0 to 4. For example, "4" passes, while "5"
                    // or "A" (10) rejects the map.
                    final int numDates = Integer.parseInt(numDatesObject.toString(), 16);
                    if (numDates < 0 || numDates > 4) {
                        rightsMapIsValid = false;
                        DLog.errorf("PlayReady's getConstraints() returned %s = %s; expected range 0-4", "NumDates", numDates);
                    }
                }
            }

            if (rightsMapIsValid) {
                // Validate numCounts
                final Object numCountsObject = rights.get("NumCounts");
                if (numCountsObject == null) {
                    rightsMapIsValid = false;
                    DLog.errorf("PlayReady's getConstraints() did not return the %s key", "NumCounts");
                } else {
                    // NumCounts follows the same hex 0 to 4 rule; for example, "1" passes and "F"
                    // (15) rejects the map.
                    final int numCounts = Integer.parseInt(numCountsObject.toString(), 16);
                    if (numCounts < 0 || numCounts > 4) {
                        rightsMapIsValid = false;
                        DLog.errorf("PlayReady's getConstraints() returned %s = %s; expected range 0-4", "NumCounts", numCounts);
                    }
                }
            }
        } catch (final NumberFormatException e) {
            rightsMapIsValid = false;
            DLog.errorf("Validation failed parsing string to a number with %s", e.getMessage());
        }

        if (!rightsMapIsValid) {
            return new DrmStoredRightsOrError(LicenseError.INVALID_RIGHTS_MAP, "Rights map is not valid");
        }

        // NumDates is parsed again to size the array. Date entries are read from keys "datetime1"
        // through "datetimeN".
        final String numDatesStr = rights.get("NumDates").toString();
        final Date[] dates;
        final int numDates;
        try {
            numDates = Integer.parseInt(numDatesStr, 16);
            dates = new Date[numDates];

            for (int index = 0; index < numDates; ++index) {
                final String iterationKey = "datetime" + Integer.toString(index + 1);
                final Object iterationValue = rights.get(iterationKey);
                if (iterationValue == null || iterationValue.toString() == null) {
                    final String message = String.format(Locale.US,
                                                         "Did not find expected key \"%s\" in getConstraints() response",
                                                         iterationKey);
                    DLog.errorf(message);
                    return new DrmStoredRightsOrError(LicenseError.LICENSE_PARSING_FAILED, message);
                }
                // Each entry is converted by PlayReadyDate; a NumberFormatException from this
                // block yields LICENSE_PARSING_FAILED.
                dates[index] = PlayReadyDate.javaDateFromPlayReadyDate(iterationValue.toString());
            }
        } catch (final NumberFormatException e) {
            final String message = String.format(Locale.US, "Invalid number of dates entry in the license: %s", numDatesStr);
            DLog.errorf(message);
            return new DrmStoredRightsOrError(LicenseError.LICENSE_PARSING_FAILED, message);
        }

        // Counts are read from "Count1" through "CountN" as hex. For example, "E10" becomes 3,600.
        // A missing entry or a non-hex value yields INVALID_KEY_COUNT.
        final String numCountsStr = rights.get("NumCounts").toString();
        final int[] counts;
        final int numCounts;
        try {
            numCounts = Integer.parseInt(numCountsStr, 16);
            counts = new int[numCounts];

            for (int index = 0; index < numCounts; index++) {
                final String iterationKey = "Count" + Integer.toString(index + 1);
                final Object iterationValue = rights.get(iterationKey);
                if (iterationValue == null) {
                    final String message = String.format(Locale.US, "The license doesn't contain key count entry: %s", iterationKey);
                    DLog.errorf(message);
                    return new DrmStoredRightsOrError(LicenseError.INVALID_KEY_COUNT, message);
                } else {
                    counts[index] = Integer.parseInt(iterationValue.toString(), 16);
                }
            }
        } catch (final NumberFormatException e) {
            final String message = String.format(Locale.US, "Invalid number of keys in the license: %s", numCountsStr);
            DLog.errorf(message);
            return new DrmStoredRightsOrError(LicenseError.INVALID_KEY_COUNT, message);
        }

        final Date currentTime;
        // CurrTime is optional. When absent, currentTime stays null and the later checks use
        // PlayReadyRightsParser.getCurrentTimeInMillis(null).
        final Object currentTimeObject = rights.get("CurrTime");
        if (currentTimeObject != null) {
            final String currentTimeAsString = currentTimeObject.toString();
            // The current time is given as 8 hex digits of seconds
            Preconditions.checkArgument(currentTimeAsString.length() == 8);
            final long currentTimeMillis = Long.decode("0x" + currentTimeAsString) * 1000L;
            currentTime = new Date(currentTimeMillis);

            //Shift the first date by the difference between the DRM time and the system time
            if (numDates > 0 && dates[0] != null) {
                // Only dates[0] is corrected. If the DRM clock is 60 s ahead of the system clock,
                // the first date moves 60 s earlier; a second date such as a FROM_UNTIL expiry is
                // left as reported.
                dates[0] = new Date(dates[0].getTime() - (currentTime.getTime() - System.currentTimeMillis()));
            }
        } else {
            currentTime = null;
            DLog.warnf("Did not find expected key \"%s\" in getConstraints() response", "CurrTime");
        }

        final PlayReadyLicenseType licenseType;
        final String licenseTypeString = rights.get("Category").toString();
        try {
            // The Category value is converted again for the switch below. A NumberFormatException
            // here yields INVALID_LICENSE_TYPE rather than INVALID_RIGHTS_MAP.
            licenseType = PlayReadyLicenseType.fromNumericString(licenseTypeString);
        } catch (NumberFormatException ex) {
            final String message = String.format(Locale.US, "Invalid license type string: %s", licenseTypeString);
            DLog.errorf(message);
            return new DrmStoredRightsOrError(LicenseError.INVALID_LICENSE_TYPE, message);
        }

        // Each license type has fixed date and count arities. A mismatch throws
        // IllegalStateException from checkState, which propagates out of this method rather than
        // becoming an error result.
        if (licenseType == PlayReadyLicenseType.NORIGHT) {
            final String message = "No license currently available for this content";
            DLog.logf(message);
            return new DrmStoredRightsOrError(LicenseError.NO_LICENSE_AVAILABLE, message);
        } else if (licenseType == PlayReadyLicenseType.UNLIM) {
            // UNLIM needs zero dates and zero counts and produces an eternal license.
            Preconditions.checkState(numDates == 0, "Invalid numDates value %s; must be 0 for UNLIM licenses", numDates);
            Preconditions.checkState(numCounts == 0, "Invalid numCounts value %s; must be 0 for UNLIM licenses", numCounts);

            DLog.logf("UNLIM license: valid for all time");
            return new DrmStoredRightsOrError(DrmStoredRights.newEternalLicense());
        } else if (licenseType == PlayReadyLicenseType.FROM) {
            // A FROM license whose start lies in the future is only logged; it still yields an
            // eternal license.
            Preconditions.checkState(numDates == 1, "Invalid numDates value %s; must be 1 for FROM licenses", numDates);
            Preconditions.checkState(numCounts == 0, "Invalid numCounts value %s; must be 0 for FROM licenses", numCounts);

            final Date startTime = dates[0];
            DLog.logf("FROM license: valid from %s onward", startTime);
            final long currentTimeInMillis = PlayReadyRightsParser.getCurrentTimeInMillis(currentTime);
            if (startTime.getTime() > currentTimeInMillis) {
                DLog.errorf("Invalid FROM license: start time: %s is in the future, current time as returned by drm framework: %s, " +
                                    "current system time: %s",
                            startTime,
                            currentTime,
                            new Date());
            }

            // We treat this the same as UNLIM
            return new DrmStoredRightsOrError(DrmStoredRights.newEternalLicense());
        } else if (licenseType == PlayReadyLicenseType.UNTIL) {
            Preconditions.checkState(numDates == 1, "Invalid numDates value %s; must be 1 for UNTIL licenses", numDates);
            Preconditions.checkState(numCounts == 0, "Invalid numCounts value %s; must be 0 for UNTIL licenses", numCounts);

            final Date expirationTime = dates[0];

            DLog.logf("UNTIL license: valid until %s", expirationTime);
            final long currentTimeInMillis = PlayReadyRightsParser.getCurrentTimeInMillis(currentTime);
            // The expiry comes from dates[0], which may already be shifted by the clock correction
            // above.
            final long expiryTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(expirationTime.getTime());

            // No leeway is allowed when checking the expiry time
            if (expirationTime.getTime() < currentTimeInMillis) {
                DLog.warnf("Surprising UNTIL license: expiry date %s is in the past, current time as returned by drm framework: %s, current system time: %s,"
                                   + "  creating a new fixedPeriodLicense with expiryTime as 0", expirationTime, currentTime, new Date());
            }

            return new DrmStoredRightsOrError(DrmStoredRights.newFixedPeriodLicense(expiryTimeInSeconds));
        } else if (licenseType == PlayReadyLicenseType.FROM_UNTIL) {
            // FROM_UNTIL needs exactly two dates. A future start and a past expiry are both only
            // logged; the fixed-period expiry comes from the unshifted second date.
            Preconditions.checkState(numDates == 2, "Invalid numDates value %s; must be 2 for FROM_UNTIL licenses", numDates);
            Preconditions.checkState(numCounts == 0, "Invalid numCounts value %s; must be 0 for FROM_UNTIL licenses", numCounts);

            final Date startTime = dates[0];
            final Date expirationTime = dates[1];

            DLog.logf("FROM_UNTIL license: valid from %s to %s, current time as returned from DRMSystem %s", startTime, expirationTime, currentTime);
            final long currentTimeInMillis = PlayReadyRightsParser.getCurrentTimeInMillis(currentTime);
            if (startTime.getTime() > currentTimeInMillis) {
                DLog.errorf("Invalid FROM_UNTIL license: start time %s is in the future, current time as returned by drm framework: %s, current system time: "
                                    + "%s",
                            startTime,
                            currentTime,
                            new Date());
            }

            final long expiryTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(expirationTime.getTime());
            // No leeway is allowed when checking the expiry time
            if (expirationTime.getTime() < currentTimeInMillis) {
                DLog.warnf("Surprising FROM_UNTIL license: expiry date %s is in the past, current time as returned by drm framework: %s, current system "
                                   + "time: %s",
                           expirationTime,
                           currentTime,
                           new Date());
            }

            return new DrmStoredRightsOrError(DrmStoredRights.newFixedPeriodLicense(expiryTimeInSeconds));
        } else if (licenseType == PlayReadyLicenseType.EXPIRATION_AFTER_FIRSTUSE) {
            // Dates map by count: two give start and expiry, one gives expiry only, and zero give
            // neither. Exactly one count, the playback allowance, is required.
            Preconditions.checkState(numDates <= 2, "Invalid numDates value %s; must be <= 2 for EXPIRATION_AFTER_FIRSTUSE licenses", numDates);
            Preconditions.checkState(numCounts == 1, "Invalid numCounts value %s; must be 1 for EXPIRATION_AFTER_FIRSTUSE licenses", numCounts);

            final Date startTime;
            final Date expirationTime;
            if (numDates == 2) {
                startTime = dates[0];
                expirationTime = dates[1];
            } else if (numDates == 1) {
                startTime = null;
                expirationTime = dates[0];
            } else {
                startTime = null;
                expirationTime = null;
            }

            // The single count, already parsed from hex, is the playback allowance passed into the
            // rights below.
            final int playbackSeconds = counts[0];

            String logMessage = String.format(Locale.US, "EXPIRATION_AFTER_FIRSTUSE license: valid for %s hours", playbackSeconds);
            if (startTime != null) {
                logMessage += String.format(Locale.US, " from %s", startTime.toString());
            }
            if (expirationTime != null) {
                logMessage += String.format(Locale.US, " until %s", expirationTime.toString());
            }

            logMessage += String.format(Locale.US,
                                        "current time as returned by drm framework: %s, current system time: %s",
                                        currentTime,
                                        new Date());
            DLog.logf(logMessage);

            final long currentTimeInMillis = PlayReadyRightsParser.getCurrentTimeInMillis(currentTime);
            if (startTime != null && startTime.getTime() > currentTimeInMillis) {
                DLog.errorf("Invalid EXPIRATION_AFTER_FIRSTUSE license: start time %s is in the future, current time as returned by drm framework: %s, "
                                    + "current system time: %s",
                            startTime,
                            currentTime,
                            new Date());
            }
            final long expiryTimeInSeconds;
            if (expirationTime != null) {
                expiryTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(expirationTime.getTime());
                // No leeway is allowed when checking the expiry time
                if (expirationTime.getTime() < currentTimeInMillis) {
                    DLog.warnf("EXPIRATION_AFTER_FIRSTUSE license has expired without being played: expiry time was %s , current time as returned by drm "
                                       + "framework: %s, current system time: %s",
                               expirationTime,
                               currentTime,
                               new Date());
                }
            } else {
                // Used when no expiry date was supplied (numDates == 0), so the rights carry no
                // absolute expiry.
                expiryTimeInSeconds = -1; // sentinel value
            }

            // Odd playback values are rounded up to the next even value
            final long playbackSecondsRoundedUpToEven = playbackSeconds % 2 != 0 ? playbackSeconds + 1 : playbackSeconds;

            return new DrmStoredRightsOrError(new DrmStoredRights(DrmStoredRights.LicenseType.EXPIRES_AFTER_FIRST_USE,
                    expiryTimeInSeconds,
                    playbackSecondsRoundedUpToEven));
        } else {
            // Any other parsed type falls through to INVALID_LICENSE_TYPE.
            DLog.errorf("Unexpected license type: %s", licenseType);
            return new DrmStoredRightsOrError(LicenseError.INVALID_LICENSE_TYPE, String.format(Locale.US, "Unexpected license type: %s", licenseType));
        }
    }

    /**
     * Gets the set of offline keyIDs from all offline record set in the persistence
     *
     * @param expiredOnly : if true, only return offline keyIDs which are expired
     * @return set of offline keyIDs to delete
     */
    public final Set<String> getOfflineKeyIdSet (final boolean expiredOnly) {
        // Built from every persisted record via getAllRecords. Records without a DrmRecord are
        // skipped, duplicate key IDs collapse, and a null key ID can be added once.
        final Set<String> offlineKeyIdSet = new HashSet<>();
        final Set<DrmPersistenceInfo> recordSet = mDrmPersistence.getAllRecords();

        for (DrmPersistenceInfo persistenceInfo : recordSet) {
            @Nullable final DrmRecord persistedRecord = persistenceInfo.mDrmRecord.orNull();
            if (persistedRecord == null) {
                continue;
            }

            final DrmStoredRights rights = persistedRecord.mDrmStoredRights;
            final String offlineKeyId = persistedRecord.mOfflineKeyId;

            // With expiredOnly set, only records whose rights report isExpired contribute;
            // otherwise every usable record does.
            if (expiredOnly) {
                if (rights.isExpired()) {
                    offlineKeyIdSet.add(offlineKeyId);
                }
            } else {
                offlineKeyIdSet.add(offlineKeyId);
            }
        }

        return offlineKeyIdSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MediaException handlePossibleAutoResetException(@Nonnull final MediaException mediaException) {
        // Waits for initialization, then returns whatever the recovery manager yields for the
        // given exception.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mAutoRecoveryManager.handleMediaException(mediaException);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(@Nonnull final DrmPersistence persistence) {
        // The latch is started with the 5 second limit before the null check. The persistence is
        // assigned before complete() so waiting threads see it once released.
        mInitializationLatch.start(MAX_INITIALIZATION_WAIT_SECS, TimeUnit.SECONDS);
        Preconditions.checkNotNull(persistence, "drmPersistence");
        mDrmPersistence = persistence;
        mInitializationLatch.complete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initializePlayback(@Nonnull final DrmScheme drmScheme, @Nonnull final RendererSchemeType rendererSchemeType) throws DrmLicensingException {
        // Pairs with shutdownPlayback. Client calls are disabled first, and the count is
        // incremented only if the disable call did not throw.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");

        synchronized (mDrmStateMutex) {
            DLog.logf("Disabling Drm API calls while playback is active");

            final DrmFramework drmFw = mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme).getDrmFramework();
            drmFw.disableDrmClientCalls();
            mActiveDrmSessionCount++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLicensingEnabled(@Nullable final DrmScheme drmScheme, @Nullable final RendererSchemeType rendererSchemeType) {
        // Does not block on initialization; before initialize completes it reports false instead
        // of querying the framework.
        synchronized (mDrmStateMutex) {
            if (!mInitializationLatch.isInitialized()) {
                return false;
            }
            return mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme).getDrmFramework().areDrmClientCallsEnabled();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMultiSessionDrmSupported() {
        // Queries the default framework without waiting on initialization.
        return getDrmFramework(null, null).isMultiSessionDrmSupported();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPlaybackActive() {
        synchronized (mDrmStateMutex) {
            // Reflects unmatched initializePlayback calls; shutdownDrmSession does not change this
            // count.
            return mActiveDrmSessionCount > 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyReset() {
        // Runs on the executor, so the recovery manager's notification returns immediately while
        // licenses are reacquired in the background under the shared mutex.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                mInitializationLatch.waitOnInitializationUninterruptibly();

                mInitializationLatch.waitOnInitializationUninterruptibly();

                synchronized (mDrmStateMutex) {
                    // Every persisted record is reacquired in turn; one record's failure is logged
                    // and does not stop the others.
                    final Set<DrmPersistenceInfo> recordSet = mDrmPersistence.getAllRecords();
                    if (recordSet.isEmpty()) {
                        DLog.logf("No licenses exist in DRM content registry, License reacquisition completed");
                    } else {
                        for (final DrmPersistenceInfo persistenceInfo : recordSet) {
                            final String asin = persistenceInfo.mAsin;
                            final String assetId = persistenceInfo.mDrmAssetId;
                            RendererSchemeType rendererSchemeType = null;
                            DrmScheme drmScheme = null;
                            String offlineKeyId;

                            try {
                                final String playbackToken = persistenceInfo.mPlaybackToken;

                                @Nullable final DrmRecord persistedRecord = persistenceInfo.mDrmRecord.orNull();

                                // A record without a DrmRecord is turned into an exception so it
                                // takes the same catch path, leaving offlineKeyId null and
                                // drmScheme null.
                                if (persistedRecord == null) {
                                    throw new DrmLicensingException(String.format(Locale.US,
                                                                    "Unable to get DrmRecord for asin: %s,"
                                                                                    + " skipping acquiring license for record %s",
                                                                    asin,
                                                                    persistenceInfo));
                                }

                                drmScheme = persistedRecord.mDrmScheme;
                                rendererSchemeType = persistedRecord.mRendererSchemeType;

                                // Records whose DASH flag was never stored are skipped with an
                                // exception, since the request needs isDash.
                                if (persistenceInfo.mIsDash.isPresent()) {
                                    // Requests a Download license for Feature content with the
                                    // default reporter. shouldReplaceExisting is false, there is
                                    // no requested key ID or envelope, and isCacheBypass is true.
                                    offlineKeyId = performLicenseRequest(asin,
                                                        assetId,
                                                        ConsumptionType.Download,
                                                        ContentType.Feature,
                                                        DefaultLicenseAcquisitionEventReporter.INSTANCE,
                                                        shouldAcquireSecondLicense(persistenceInfo.mPlaybackSessionContext,
                                                                recordSet,
                                                                mIdentity.getSharedLicensesSessionContextKey()),
                                                        persistenceInfo.mIsDash.get(),
                                                        drmScheme,
                                                        false,
                                                        null,
                                                        rendererSchemeType,
                                                        playbackToken,
                                                        true,
                                                        persistenceInfo.mPlaybackSessionContext,
                                                        null,
                                                        false);
                                } else {
                                    throw new DrmLicensingException(String.format(Locale.US,
                                            "Unable to determine if record is DASH, skipping acquiring license for record %s", persistedRecord));
                                }
                            } catch (final DrmLicensingException e) {
                                // After a failure the loop still synchronizes the record below,
                                // with a null offline key ID, so the DB reflects what the store
                                // now holds.
                                DLog.exceptionf(e, "Unable to acquire license for record %s", persistenceInfo);
                                offlineKeyId = null;
                            }

                            // Records without an asset ID cannot be synchronized; otherwise the
                            // record is rewritten with the current time as its refresh time.
                            if (!Strings.isNullOrEmpty(assetId)) {
                                getAndSynchronizeLicense(assetId, offlineKeyId, drmScheme, rendererSchemeType, false,
                                        TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                            }
                        }

                        DLog.logf("Reacquiring all licenses completed");
                    }
                }
            }
        });
    }

    /**
     * Performs a license request; if processing the response fails for a download, the license is recorded as missing.
     *
     * @param titleId               The identifier for the movie or TV episode. This is internal to this media framework and the device licensing
     *                              service.
     * @param drmAssetId            The base-64-encoded string representation of the unique key identifier.
     * @param consumptionType       The intended use of the media content, dictates the type of act requested.
     * @param contentType           The type of content that has rights to be fetched.
     * @param reporter              The reporter used to report the specific events in the sequence that acquires DRM license.
     * @param isSecondDownloadRequest Whether or not the license acquisition for this download is supposed to be a second download request.
     * @param isDash                Whether or not the requested license is for DASH content.
     * @param drmScheme             The DRM scheme for which the license is requested.
     * @param shouldReplaceExisting Whether or not the request is not a streaming request.
     * @param requestOfflineKeyId   The offline key ID to send with the request.
     * @param rendererSchemeType    Renderer scheme under which to perform the requests.
     * @param playbackToken         the opaque string representing the streaming usecase.
     * @param isCacheBypass         True if the request should be executed without caching.
     * @param playbackSessionContext the playback session info such as desired quality, device capabilities etc
     * @param envelope              The TVM payload to be verified before any license request.
     * @param isPrefetch            is this request for pre-fetching
     * @return The key ID returned by processing the license response.
     * @throws DrmLicensingException If the requested license could not be provided for any reason.
     */
    public final String performLicenseRequest(@Nonnull final String titleId,
                                         @Nullable final String drmAssetId,
                                         @Nonnull ConsumptionType consumptionType,
                                         @Nonnull final ContentType contentType,
                                         @Nonnull final LicenseAcquisitionEventReporter reporter,
                                         final boolean isSecondDownloadRequest,
                                         final boolean isDash,
                                         @Nonnull final DrmScheme drmScheme,
                                         final boolean shouldReplaceExisting,
                                         @Nullable final String requestOfflineKeyId,
                                         @Nonnull final RendererSchemeType rendererSchemeType,
                                         @Nullable final String playbackToken,
                                         final boolean isCacheBypass,
                                         @Nullable final Map<String, String> playbackSessionContext,
                                         @Nullable final PlaybackEnvelope envelope,
                                         final boolean isPrefetch)
            throws DrmLicensingException {
        // Despite the parameter name, isStreaming is simply its inverse. The processing calls
        // below pass !isStreaming, i.e. shouldReplaceExisting, back to the framework.
        final boolean isStreaming = !shouldReplaceExisting;
        PlaybackEnvelope validatedEnvelope = null;

        // A supplied envelope is validated before any network request; the validator's result, not
        // the original, is forwarded to the licensing service.
        if (envelope != null) {
            validatedEnvelope = mPlaybackEnvelopeValidator.validate(envelope);
        }

        if (drmScheme == DrmScheme.WIDEVINE) {
            try {
                final StringBuilder perf = new StringBuilder();
                // The perf text accumulates the second-request flag, the service call time and the
                // processing time. It is reported on success, or attached to the rethrown
                // exception on a processing failure.
                perf.append(String.format(Locale.US, "isSecondDownloadRequest=%s", isSecondDownloadRequest));
                reporter.reportLicensingStart(consumptionType == ConsumptionType.Download, perf.toString());
                final Stopwatch licenseTimings = Stopwatch.createStarted(Tickers.ANDROID_TICKER);

                mMediaProfiler.start("drmGetLicenseResponse");
                // The Widevine service call gets the Widevine framework of the given renderer
                // type; any DrmLicensingException from it goes straight to the outer catch.
                final WidevineLicenseResponse widevineLicenseResponse = mWidevineLicensingService.getLicenseResponse(
                        mRendererSchemeController.getRendererScheme(rendererSchemeType, DrmScheme.WIDEVINE).getDrmFramework(),
                        titleId,
                        drmAssetId,
                        consumptionType,
                        requestOfflineKeyId,
                        contentType,
                        isSecondDownloadRequest,
                        rendererSchemeType,
                        isStreaming,
                        playbackToken,
                        isCacheBypass,
                        reporter,
                        playbackSessionContext,
                        validatedEnvelope,
                        isPrefetch);
                mMediaProfiler.stop("drmGetLicenseResponse");

                perf.append(String.format(Locale.US, "CallService=%dms ", licenseTimings.elapsed(TimeUnit.MILLISECONDS)));
                final String licenseResponse = widevineLicenseResponse.mWidevineLicense;
                // The stopwatch is reset and restarted so the ProcResponse figure measures only
                // response processing, not the service call.
                licenseTimings.reset();

                licenseTimings.start();
                mMediaProfiler.start("drmProcessLicenseResponse");
                final String offlineKeyId;
                try {
                    // Processing the response stores the license in the framework and yields the
                    // offline key ID that becomes this method's result.
                    offlineKeyId = mRendererSchemeController.getRendererScheme(rendererSchemeType, DrmScheme.WIDEVINE).getDrmFramework()
                            .processLicenseResponse(licenseResponse, DrmScheme.WIDEVINE, !isStreaming);
                    perf.append(String.format(Locale.US, "ProcResponse=%dms ", licenseTimings.elapsed(TimeUnit.MILLISECONDS)));
                    reporter.reportLicensingSuccess(perf.toString());
                } catch (final DrmLicensingException e) {
                    final StringBuilder resetTitleIds = new StringBuilder("Unable to store license for "
                                                                          + "following titleIds; they now have no license at all").append(titleId).append(
                                                                          ", ");
                    // For downloads, a processing failure marks the asset's DB record missing,
                    // keyed by drmAssetId, with the error's external code. The exception is then
                    // rethrown with the perf text.
                    if (consumptionType == ConsumptionType.Download) {
                        mDrmPersistence.upsertToDrmPersistence(drmAssetId,
                                DrmRecord.forMissingRights(DrmScheme.WIDEVINE, rendererSchemeType, e.getErrorCode().getExternalCode()));
                    }
                    DLog.warnf(resetTitleIds.toString());
                    throw new DrmLicensingException(e, perf.toString());
                } finally {
                    mMediaProfiler.stop("drmProcessLicenseResponse");
                }
                return offlineKeyId;
            } catch (final DrmLicensingException e) {
                // Every DrmLicensingException from the Widevine branch is passed to auto-recovery,
                // and the exception it returns is what the caller receives.
                throw mAutoRecoveryManager.handleLicensingException(e);
            }
        }

        final PlayReadyContentIdentifier contentIdentifier;
        if (drmAssetId != null) {
            // fromBase64 returns null for an unparsable header, so the identifier can carry a null
            // header either way; a null asset ID is logged first.
            contentIdentifier = new PlayReadyContentIdentifier(titleId, PlayReadyHeader.fromBase64(drmAssetId));
        } else {
            DLog.warnf("null drmAssetId for titleId %s: \"%s\"", titleId, drmAssetId);
            contentIdentifier = new PlayReadyContentIdentifier(titleId, null);
        }

        try {
            final StringBuilder perf = new StringBuilder();
            perf.append(String.format(Locale.US, "isSecondDownloadRequest=%s", isSecondDownloadRequest));
            reporter.reportLicensingStart(consumptionType == ConsumptionType.Download, perf.toString());
            final Stopwatch licenseTimings = Stopwatch.createStarted(Tickers.ANDROID_TICKER);

            mMediaProfiler.start("drmGetLicenseResponse");

            final PlayReadyLicenseResponse playReadyLicenseResponse = mPlayReadyLicensingService.getLicenseResponse(
                    mRendererSchemeController.getRendererScheme(rendererSchemeType, DrmScheme.PLAYREADY).getDrmFramework(),
                    contentIdentifier,
                    consumptionType,
                    requestOfflineKeyId,
                    contentType,
                    isSecondDownloadRequest,
                    isDash,
                    rendererSchemeType,
                    isStreaming,
                    playbackToken,
                    isCacheBypass,
                    reporter,
                    playbackSessionContext,
                    validatedEnvelope,
                    isPrefetch);

            mMediaProfiler.stop("drmGetLicenseResponse");

            perf.append(String.format(Locale.US, "CallService=%dms ", licenseTimings.elapsed(TimeUnit.MILLISECONDS)));

            // The service reports per-title failures in an error map keyed by titleId; an entry
            // for this title is thrown and then goes through auto-recovery.
            final DrmLicensingException removedException = playReadyLicenseResponse.mErrorMap.get(titleId);
            if (null != removedException) {
                throw removedException;
            }

            final String licenseResponse = playReadyLicenseResponse.mSoapResponse;

            // A response without a SOAP body is treated as malformed instead of being passed to
            // the framework.
            if (licenseResponse == null) {
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE, "License response string was null!");
            }

            licenseTimings.reset();
            licenseTimings.start();
            mMediaProfiler.start("drmProcessLicenseResponse");
            final String offlineKeyId;
            try {
                offlineKeyId = mRendererSchemeController.getRendererScheme(rendererSchemeType, DrmScheme.PLAYREADY).getDrmFramework()
                        .processLicenseResponse(licenseResponse, DrmScheme.PLAYREADY, !isStreaming);
                perf.append(String.format(Locale.US, "ProcResponse=%dms ", licenseTimings.elapsed(TimeUnit.MILLISECONDS)));
                reporter.reportLicensingSuccess(perf.toString());
            } catch (final DrmLicensingException e) {
                final StringBuilder resetTitleIds = new StringBuilder("Unable to store license for following titldIds; they now have no license at all")
                                                .append(titleId)
                                                .append(", ");
                if (consumptionType == ConsumptionType.Download) {
                    // Unlike the Widevine branch, the missing record is keyed by the parsed
                    // header's Base64 form, or by null when no header was parsed.
                    final PlayReadyHeader header = contentIdentifier.mHeader;
                    final String headerAsBase64 = header != null ? header.mHeaderAsBase64 : null;
                    mDrmPersistence.upsertToDrmPersistence(headerAsBase64,
                            DrmRecord.forMissingRights(DrmScheme.PLAYREADY, rendererSchemeType, e.getErrorCode().getExternalCode()));
                }
                DLog.warnf(resetTitleIds.toString());
                throw new DrmLicensingException(e, perf.toString());
            } finally {
                mMediaProfiler.stop("drmProcessLicenseResponse");
            }
            return offlineKeyId;
        } catch (final DrmLicensingException e) {
            // As in the Widevine branch, auto-recovery decides the exception actually thrown.
            throw mAutoRecoveryManager.handleLicensingException(e);
        }
    }

    /**
     * @param playbackSessionContext the current session context to be checked against the persisted ones.
     * @param persistedRecords the current persisted records to look for compatibility.
     * @param profileIdKey the profileId key used to check if the persisted and the current session context share the same profile.
     * @return true if every persisted license is expirable and belongs to a different session context and profile.
     */
    public final boolean shouldAcquireSecondLicense(@Nonnull final Map<String, String> playbackSessionContext,
                                               @Nonnull final Set<DrmPersistenceInfo> persistedRecords,
                                               final String profileIdKey) {
        // Becomes true only after at least one usable record passed every test. Records without a
        // DrmRecord are skipped, so a set of only such records yields false.
        boolean seenValues = false;

        if (persistedRecords.isEmpty()) {
            return false;
        }

        for (final DrmPersistenceInfo persistedRecord : persistedRecords) {
            @Nullable final DrmRecord record = persistedRecord.mDrmRecord.orNull();

            if (record == null) {
                continue;
            }

            // A single non-expirable license, or one stored with exactly the current session
            // context, makes a second license unnecessary and ends the check.
            if (!record.mDrmStoredRights.isExpirable() || persistedRecord.mPlaybackSessionContext.equals(playbackSessionContext)) {
                return false;
            }

            //a license stored under the same profile can be used again
            final Map<String, String> persistedSessionContext = persistedRecord.mPlaybackSessionContext;
            // A null key, or a persisted context lacking it, counts as a different profile. For
            // example, current {profile=A} against persisted {profile=B} continues the loop, while
            // persisted {profile=A, quality=SD} returns false.
            final boolean profileIdInPersistedContext = profileIdKey != null && persistedSessionContext.containsKey(profileIdKey);
            final boolean sameProfileIdValues = profileIdInPersistedContext
                                            && Objects.equals(persistedSessionContext.get(profileIdKey), playbackSessionContext.get(profileIdKey));

            if (sameProfileIdValues) {
                return false;
            }

            seenValues = true;
        }

        return seenValues;
    }

    /**
     * Shuts down and cleans up after an active DRM session.
     *
     * @param drmScheme          The {@link DrmScheme} of the DRM session.
     * @param rendererSchemeType The {@link RendererSchemeType} which was used to initialize playback.
     * @return True if shutting down the DRM session succeeded, else false.
     */
    @Override
    public boolean shutdownDrmSession(@Nonnull final DrmScheme drmScheme, @Nonnull final RendererSchemeType rendererSchemeType) {
        // Only asks the framework to close its session. Client calls stay disabled and the
        // active-session count is unchanged; shutdownPlayback handles those.
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        mInitializationLatch.waitOnInitializationUninterruptibly();

        synchronized (mDrmStateMutex) {
            DLog.logf("Shutting down the active drm session.");
            return mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme).getDrmFramework().shutdownSession();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdownPlayback(@Nonnull final String titleId,
                                 @Nonnull final String drmAssetId,
                                 @Nonnull final ConsumptionType consumptionType,
                                 @Nonnull final DrmScheme drmScheme,
                                 @Nonnull final RendererSchemeType rendererSchemeType) {
        // Waits for initialization before validating, because the Download branch below reads
        // mDrmPersistence.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        Preconditions.checkArgument(!Strings.isNullOrEmpty(titleId), "Null or empty titleId");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Null or empty encryption header");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");

        synchronized (mDrmStateMutex) {
            DLog.logf("Re-enabling Drm API calls since playback has finished");

            final DrmFramework drmFw = mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme).getDrmFramework();
            // Client calls are re-enabled even when other sessions are still counted as active.
            drmFw.enableDrmClientCalls();

            // The count is floored at zero, so a shutdown without a matching initializePlayback
            // leaves it at 0.
            if (mActiveDrmSessionCount > 0) {
                mActiveDrmSessionCount--;
            }

            // After a download plays, the first persisted record is resynchronized with its own
            // settings and original refresh time. Errors are only logged, and streaming sessions
            // skip this.
            if (consumptionType == ConsumptionType.Download) {
                final Set<DrmPersistenceInfo> persistedRecordSet = mDrmPersistence.getLicenseRecordsFromDrmPersistence(drmAssetId);

                if (persistedRecordSet.isEmpty()) {
                    return;
                }

                @Nullable final DrmRecord persistedRecord = persistedRecordSet.iterator().next().mDrmRecord.orNull();

                if (persistedRecord == null) {
                    return;
                }

                final DrmStoredRightsOrError drmStoredRightsOrError = getAndSynchronizeLicense(drmAssetId,
                                                                                    persistedRecord.mOfflineKeyId,
                                                                                    persistedRecord.mDrmScheme,
                                                                                    persistedRecord.mRendererSchemeType,
                                                                                    false,
                                                                                    persistedRecord.mLastLicenseRefreshSecs);

                if (drmStoredRightsOrError.hasError()) {
                    DLog.warnf("Got error %s while synchronizing license after playback, %s", drmStoredRightsOrError.mLicenseError,
                                drmStoredRightsOrError.mErrorMessage);
                }
            }
        }
    }
}

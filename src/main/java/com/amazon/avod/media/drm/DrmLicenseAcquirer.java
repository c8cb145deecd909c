/*
 * Acquires a DRM license for a content session through a BaseDrmSystem and records the outcome as
 * a QA metric. doLicensing reads the title, encryption header, tokens and content URL from the
 * session context. It maps the session type ordinal to a consumption type and a
 * trimming-and-eviction policy, then hands everything to getLicense. getLicense builds an event
 * reporter on the session's event dispatcher, calls acquireLicense, logs expiry and success, and
 * returns the offline key id. In a precache session, a DrmLicensingException is logged and
 * replaced by the caller's custom data instead of being thrown.
 */
package com.amazon.avod.media.drm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRightsWithId;
import com.amazon.avod.drm.event.EventDispatchingLicenseAcquisitionEventReporter;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.qahooks.PlaybackQAEvent;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Objects;

/**
 * Handles license acquisition for both download and streaming consumption types
 */
public class DrmLicenseAcquirer {
    /**
     * Taken from the reporter class's shared FACTORY constant. getLicense requires it to be
     * non-null before each request.
     */
    public final EventDispatchingLicenseAcquisitionEventReporter.Factory mReporterFactory;
    /**
     * Performs the actual acquisition. It is also asked whether playback is active and whether
     * licensing is currently enabled for a scheme and renderer.
     */
    public final BaseDrmSystem mDrmSystem;

    /**
     * @param drmSystem The underlying DRM system that will acquire the license
     */
    public DrmLicenseAcquirer(final BaseDrmSystem drmSystem) {
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mReporterFactory = Preconditions.checkNotNull(EventDispatchingLicenseAcquisitionEventReporter.FACTORY,
                "reporterFactory");
    }

    /**
     * Acquires a license for the given content session, depending on its session type.
     *
     * @return The offline key id of the acquired license, the custom data when licensing for a
     *         content precache is skipped or fails, or null if the content is not encrypted
     */
    public String doLicensing(final ContentSession contentSession,
                              final Map<String, String> playbackSessionContext,
                              final DrmScheme drmScheme,
                              final RendererSchemeType rendererSchemeType,
                              String customData,
                              PlaybackEnvelope playbackEnvelope) throws MediaException {
        // These checks run before the encryption check, so a null argument fails even for clear
        // content, which would otherwise return null at once. customData and playbackEnvelope are
        // passed through without checks.
        Preconditions.checkNotNull(contentSession, "contentSession");
        Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");

        if (!contentSession.isEncryptedContent()) {
            return null;
        }

        final ContentSessionContext contentSessionContext = contentSession.getContext();
        final String titleId = contentSessionContext.mContent.mTitleId;
        final String encryptionHeader = contentSession.getEncodedEncryptionHeader();
        final ContentManagementEventBus eventDispatcher = contentSession.getEventDispatcher();
        final ContentType contentType = contentSessionContext.mVideoSpec.mContentType;
        final String playbackToken = contentSessionContext.mVideoSpec.mPlaybackToken;
        // Multi-CDM license replay is requested only when the content URL is a DASH URL.
        final boolean shouldMultiCdmReplayLicense = ContentUrl.isDashUrl(contentSessionContext.getContentUrl());
        final String consumptionSessionId = contentSession.getConsumptionId();
        final boolean isRapidRecapRequest = contentSessionContext.mVideoSpec.isRapidRecapRequest();

        // Trimming and eviction of offline keys is only allowed while no playback is active.
        boolean allowTrimmingAndEviction = !mDrmSystem.isPlaybackActive();

        // Every case below assigns this before leaving the switch. An ordinal outside the handled
        // cases throws instead.
        String acquiredMediaKeyId;

        // Session types by ordinal: 0 and 1 stream, 2 and 5 download, 3 and 4 precache content
        switch (contentSessionContext.mSessionType.ordinal()) {
            // Streaming sessions allow trimming and eviction only when no playback was active at
            // the single check made above.
            case 0:
            case 1:
                acquiredMediaKeyId =
                        getLicense(titleId,
                                   ConsumptionType.Streaming,
                                   contentType,
                                   encryptionHeader,
                                   playbackSessionContext,
                                   drmScheme,
                                   rendererSchemeType,
                                   eventDispatcher,
                                   shouldMultiCdmReplayLicense,
                                   customData,
                                   allowTrimmingAndEviction,
                                   consumptionSessionId,
                                   playbackToken,
                                   playbackEnvelope,
                                   isRapidRecapRequest);
                break;
            // This download type always passes false for trimming and eviction, whatever the
            // playback state, unlike ordinal 5.
            case 2:
                acquiredMediaKeyId =
                        getLicense(titleId,
                                   ConsumptionType.Download,
                                   contentType,
                                   encryptionHeader,
                                   playbackSessionContext,
                                   drmScheme,
                                   rendererSchemeType,
                                   eventDispatcher,
                                   shouldMultiCdmReplayLicense,
                                   customData,
                                   false,
                                   consumptionSessionId,
                                   playbackToken,
                                   playbackEnvelope,
                                   isRapidRecapRequest);
                break;
            case 3:
            case 4:
                // When licensing is disabled for this scheme and renderer, no request is made and
                // the custom data is returned in place of a key id.
                if (!mDrmSystem.isLicensingEnabled(drmScheme, rendererSchemeType)) {
                    DLog.logf("Skipping license acquisition for content precache of %s, "
                                  + "because BaseDrmSystem is currently locked for ongoing playback",
                              titleId);
                    acquiredMediaKeyId = customData;
                    break;
                }

                // On success, the break leaves the switch with the acquired key id. Only a
                // DrmLicensingException falls through to the custom data fallback below; other
                // runtime exceptions still propagate.
                try {
                    acquiredMediaKeyId =
                            getLicense(titleId,
                                       ConsumptionType.Streaming,
                                       contentType,
                                       encryptionHeader,
                                       playbackSessionContext,
                                       drmScheme,
                                       rendererSchemeType,
                                       eventDispatcher,
                                       shouldMultiCdmReplayLicense,
                                       customData,
                                       false,
                                       consumptionSessionId,
                                       playbackToken,
                                       playbackEnvelope,
                                       isRapidRecapRequest);
                    break;
                } catch (final DrmLicensingException e) {
                    // Swallow and log the exception
                    DLog.logf("Swallowing licensing exception %s during content precache of %s", e, titleId);
                }

                acquiredMediaKeyId = customData;
                break;
            // Like streaming, this download type uses the playback-dependent flag. For example,
            // while a playback is active it passes false.
            case 5:
                acquiredMediaKeyId =
                        getLicense(titleId,
                                   ConsumptionType.Download,
                                   contentType,
                                   encryptionHeader,
                                   playbackSessionContext,
                                   drmScheme,
                                   rendererSchemeType,
                                   eventDispatcher,
                                   shouldMultiCdmReplayLicense,
                                   customData,
                                   allowTrimmingAndEviction,
                                   consumptionSessionId,
                                   playbackToken,
                                   playbackEnvelope,
                                   isRapidRecapRequest);
                break;
            // Reached for any ordinal other than 0 through 5.
            default:
                throw new IllegalArgumentException("Unrecognized sessionType");
        }

        return acquiredMediaKeyId;
    }

    /**
     * Forwards every argument unchanged to BaseDrmSystem.acquireLicense, along with a reporter
     * built on the given dispatcher. The call is wrapped in a QA log that records the title, an
     * optional expiry and a success flag. A DrmLicensingException is logged as a failure and
     * rethrown to the caller.
     */
    public final String getLicense(final String titleId,
                                   final ConsumptionType consumptionType,
                                   final ContentType contentType,
                                   final String encodedEncryptionHeader,
                                   final Map<String, String> playbackSessionContext,
                                   final DrmScheme drmScheme,
                                   final RendererSchemeType rendererSchemeType,
                                   final EventDispatcher eventDispatcher,
                                   final boolean shouldMultiCdmReplayLicense,
                                   final String customData,
                                   final boolean allowTrimmingAndEviction,
                                   final String consumptionSessionId,
                                   final String playbackToken,
                                   final PlaybackEnvelope playbackEnvelope,
                                   final boolean isRapidRecapRequest) throws DrmLicensingException {

        Objects.requireNonNull(mReporterFactory);
        final EventDispatchingLicenseAcquisitionEventReporter reporter =
                new EventDispatchingLicenseAcquisitionEventReporter(eventDispatcher);
        final PlaybackQAEvent event = consumptionType == ConsumptionType.Download
                ? PlaybackQAEvent.DOWNLOAD_ACQUIRE_LICENSE
                : PlaybackQAEvent.PLAYBACK_ACQUIRE_LICENSE;

        // The title id is recorded under both the ASIN and the TITLE_ID metric.
        QALog qaLog = QALog.NO_OP_QALOG
                .addMetric(PlaybackQAMetric.ASIN, titleId)
                .addMetric(PlaybackQAMetric.TITLE_ID, titleId);
        try {
            final DrmStoredRightsWithId acquiredLicense = mDrmSystem.acquireLicense(titleId, encodedEncryptionHeader,
                    playbackSessionContext, drmScheme, rendererSchemeType, consumptionType, contentType,
                    reporter, shouldMultiCdmReplayLicense, customData, allowTrimmingAndEviction,
                    consumptionSessionId, playbackToken, playbackEnvelope, isRapidRecapRequest);

            final DrmStoredRights storedRights = acquiredLicense.mDrmStoredRights;
            // Expiry is added only when stored rights come back; the offline key id is returned
            // either way.
            if (storedRights != null) {
                qaLog.addMetric(PlaybackQAMetric.EXPIRATION, storedRights.mExpiryTimeInSeconds);
            }
            qaLog.addMetric(PlaybackQAMetric.SUCCESS, true).send();
            return acquiredLicense.mOfflineKeyId;
        } catch (final DrmLicensingException e) {
            // The failure entry is sent before rethrowing, so an attempt ending in either a result
            // or a licensing exception sends one QA entry.
            qaLog.addMetric(PlaybackQAMetric.SUCCESS, false).send();
            throw e;
        }
    }
}

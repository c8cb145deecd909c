/*
 * Sends audit pings when live playback starts and stops, and reports the start ping to the media
 * event reporters. The constructor reads the audit ping settings once, builds an ad HTTP client
 * and fetches advertising info. Each event looks up the ping URL for the configured agency, checks
 * it, and queues a beacon on a single worker thread. The stop event shuts that worker down, so it
 * must be the last event handled.
 */
package com.amazon.avod.playback.sye;

import android.net.Uri;

import com.amazon.atvplaybackresource.AuditPing;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.http.BoltHttpAdClient;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdReportingUtils;
import com.amazon.avod.media.ads.internal.PersistentAndroidCookieStore;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playback.event.playback.AdTrackingAuditPingEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.sye.events.SyePlaybackStartEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tracker sending audit pings for live (Sye) playback start and stop events.
 */
public class SyeAuditPingTracker {

    public final String mConsumptionId;
    public final String mSessionId;
    public final String mStreamId;
    public final ImmutableList<AuditPing> mAuditPingUrls;

    public final AloysiusReporterHolder mAloysiusReporterHolder;
    public final PlaybackEventTransport mPlaybackEventTransport;
    public final AdReportingUtils mAdReportingUtils;
    public final boolean mIsAuditPingEnabled;
    public final String mAuditPingAdAgency;
    public final int mAuditPingStartCode;
    public final int mAuditPingStopCode;
    public final int mAuditPingUooStatusOptOutCode;
    public final int mAuditPingUooStatusOptInCode;
    public final AdHttpClient mAdHttpClient;

    public final AdvertisingIdCollector.AdvertisingInfo mAdInfo;
    public final ExecutorService mPingExecutor;


    /**
     * Constructor
     *
     * @param auditPingUrls - List<AuditPing> returned in session info request
     * @param consumptionId - consumption id returned in session info request.
     * @param aloysiusReporterHolder - reporters will be ready in future when this component is built.
     * @param playbackEventTransport - event transport to hook with.
     * @param advertisingIdCollector - functional object which will gather advertising id.
     */
    public SyeAuditPingTracker(final ImmutableList<AuditPing> auditPingUrls,
                               final String consumptionId,
                               final AloysiusReporterHolder aloysiusReporterHolder,
                               final PlaybackEventTransport playbackEventTransport,
                               final AdvertisingIdCollector advertisingIdCollector) {
        // The session and stream ids are random per tracker, so the start and stop pings of one
        // playback share them and later playbacks get new ones.
        final String sessionId = UUID.randomUUID().toString();
        final String streamId = UUID.randomUUID().toString();
        // One worker thread sends pings in submission order, off the caller's thread, so a start
        // ping is queued before its stop ping.
        final ExecutorService pingExecutor = Executors.newSingleThreadExecutor();
        final AdReportingUtils adReportingUtils = AdReportingUtils.SingletonHolder.INSTANCE;
        final PlaybackConfig playbackConfig = PlaybackConfig.INSTANCE;
        final AdsConfig adsConfig = AdsConfig.getInstance();

        mAuditPingUrls = Preconditions.checkNotNull(auditPingUrls, "auditPingUrls");
        mConsumptionId = Preconditions.checkNotNull(consumptionId, "consumptionId");
        mSessionId = Preconditions.checkNotNull(sessionId, "sessionId");
        mStreamId = Preconditions.checkNotNull(streamId, "streamId");

        mAloysiusReporterHolder = Preconditions.checkNotNull(aloysiusReporterHolder, "aloysiusReporterHolder");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");

        mAdReportingUtils = Preconditions.checkNotNull(adReportingUtils, "adReportingUtils");

        Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        // These settings are read once here; config changes after construction do not affect this
        // tracker.
        mIsAuditPingEnabled = playbackConfig.mIsAuditPingEnabled.getValue().booleanValue();
        mAuditPingAdAgency = playbackConfig.mSupportedAdAgencyForAuditPing.getValue();
        mAuditPingStartCode = playbackConfig.getAuditPingStartCode();
        mAuditPingStopCode = playbackConfig.getAuditPingStopCode();
        mAuditPingUooStatusOptOutCode = playbackConfig.getAuditPingUooStatusOptOutCode();
        mAuditPingUooStatusOptInCode = playbackConfig.getAuditPingUooStatusOptInCode();

        //initialize ad http client.
        Preconditions.checkNotNull(adsConfig, "adsConfig");

        // The system user agent is preferred; the ads config agent is used only when the property
        // is null or empty, and either one is sanitized before use.
        final String systemUserAgent = System.getProperty("http.agent");
        final String userAgent = HttpRequestBuilder.sanitizeUserAgent(
                Strings.isNullOrEmpty(systemUserAgent) ?
                        adsConfig.getUserAgent() : systemUserAgent);
        final HttpParameters.Builder adsHttpParametersBuilder = new HttpParameters.Builder();
        adsHttpParametersBuilder.mFollowRedirects = true;
        adsHttpParametersBuilder.withBeaconRetryCount(adsConfig.getBeaconRetries());
        // The live beacon timeout is taken in milliseconds and narrowed to int for the builder.
        adsHttpParametersBuilder.withBeaconTimeout((int)adsConfig.mLiveBeaconTimeout.getValue().getTotalMilliseconds());
        adsHttpParametersBuilder.withRequestRetryCount(adsConfig.getRequestRetries());
        adsHttpParametersBuilder.withRequestTimeout((int)adsConfig.getRequestTimeout().getTotalMilliseconds());
        adsHttpParametersBuilder.mUserAgent = userAgent;
        final HttpParameters adsHttpParameters = new HttpParameters(adsHttpParametersBuilder);

        // The config flag chooses the client; only the default client gets a persistent cookie
        // store.
        mAdHttpClient = adsConfig.isBoltHttpClientEnabledForAds() ? new BoltHttpAdClient(adsHttpParameters)
                : new DefaultAdHttpClient(adsHttpParameters, new PersistentAndroidCookieStore());

        //initialize ad info, whose advertising id is added to the ping url
        Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
        // Advertising info is fetched once, bounded by the configured fetch timeout, and reused
        // for every ping this tracker sends.
        mAdInfo = advertisingIdCollector.get(adsConfig.getGPAIDFetchTimeOut().getTotalMilliseconds(), false);


        //initialize http executor
        mPingExecutor = Preconditions.checkNotNull(pingExecutor, "pingExecutor");
    }

    /**
     * Audit ping is sent only if it is enabled and the audit ping url is available.
     */
    public final boolean checkAuditPingUrl(final String auditPingUrl) {
        // Disabled pings return false without logging; a missing URL is logged before returning
        // false.
        if (!mIsAuditPingEnabled) {
            return false;
        }
        if (Strings.isNullOrEmpty(auditPingUrl)) {
            DLog.warnf("Audit ping url not available");
            return false;
        }
        return true;
    }

    /**
     * Get audit ping url for given agency.
     */
    public final String getAuditPingUrl(final ImmutableList<AuditPing> urls, final String adAgency) {
        // The first entry whose agency matches, ignoring case, wins, so later entries for the same
        // agency are ignored. An entry with no agency compares against null and never matches.
        for (AuditPing pingUrl : urls) {
            if (adAgency.equalsIgnoreCase(pingUrl.adReportingAgency.orNull())) {
                return pingUrl.url.orNull();
            }
        }
        // Null here means no matching agency; checkAuditPingUrl then rejects it, so no ping is
        // sent.
        return null;
    }

    @Subscribe
    public void handlePlaybackStartEvent(SyePlaybackStartEvent playbackStartEvent) {
        // The URL is looked up again on each event instead of being cached.
        final String auditPingUrl = getAuditPingUrl(mAuditPingUrls, mAuditPingAdAgency);

        if (checkAuditPingUrl(auditPingUrl)) {
            sendAuditPing(auditPingUrl, mAuditPingStartCode);
            // The start ping is also reported as an ad tracking audit event with the same ids; the
            // reporter holder must be filled in by now or getMediaEventReporters throws.
            mAloysiusReporterHolder.getMediaEventReporters().getAloysiusAdIdentifierReporter().onAdTrackingAuditPingEvent(
                    new AdTrackingAuditPingEvent(playbackStartEvent.mEventTimeStamp,
                            auditPingUrl, mConsumptionId, mAuditPingAdAgency, mSessionId, mStreamId));
        }
    }

    @Subscribe
    public void handlePlaybackStopEvent(PlaybackStopEvent playbackStopEvent) {
        // Only the start event is reported to the reporters; the stop event just sends the ping.
        final String auditPingUrl = getAuditPingUrl(mAuditPingUrls, mAuditPingAdAgency);
        if (checkAuditPingUrl(auditPingUrl)) {
            sendAuditPing(auditPingUrl, mAuditPingStopCode);
        }
        // Queued pings still run; the worker thread ends once they are done.
        mPingExecutor.shutdown();
    }

    public final void sendAuditPing(final String auditPingUrl, final int auditPingCode) {
        // The create time is sent in seconds from the current wall clock time in milliseconds.
        final long createTimeInSeconds = TimeSpan.fromMilliseconds(System.currentTimeMillis()).getTotalSeconds();

        // opted out users are reported without advertising id and with the opt out status code
        String deviceId = mAdInfo.mAdId;
        int uooStatusCode = mAuditPingUooStatusOptInCode;
        final Boolean isOptOut = mAdInfo.mIsOptOut;
        // A null opt-out flag counts as opted in, so the advertising id is sent with the opt-in
        // code.
        if (isOptOut != null && isOptOut) {
            deviceId = "";
            uooStatusCode = mAuditPingUooStatusOptOutCode;
        }

        // The ids are sent as SHA-256 hex digests, so the raw UUIDs never appear in the URL but
        // stay the same across both pings of a playback.
        final HashFunction sha256 = Hashing.sha256();
        final Charset charset = Charsets.UTF_8;
        // The parameters are appended to any query already in the configured URL, and
        // appendQueryParameter encodes each value.
        final String pingUrl = Uri.parse(auditPingUrl).buildUpon()
                .appendQueryParameter("streamid", sha256.hashString(mStreamId, charset).toString())
                .appendQueryParameter("sessionid", sha256.hashString(mSessionId, charset).toString())
                .appendQueryParameter("pingtype", String.valueOf(auditPingCode))
                .appendQueryParameter("uoo", String.valueOf(uooStatusCode))
                .appendQueryParameter("createtm", String.valueOf(createTimeInSeconds))
                .appendQueryParameter("devid", deviceId)
                .build()
                .toString();
        DLog.logf("SyeAuditPingTracker: audit ping at %s", pingUrl);
        // A URL built from a non-empty base is not expected to be empty, so this check only skips
        // the send in that case.
        if (!Strings.isNullOrEmpty(pingUrl)) {
            // The built string is parsed again as a java.net.URI, so a string that URI cannot
            // parse fails here on the caller's thread.
            final VastTracking vastTracking = new VastTracking(VastTrackingEventType.auditPingEvent, null, URI.create(pingUrl), null);
            final Beacon beacon = new Beacon(vastTracking, mAdHttpClient);
            Preconditions.checkNotNull(beacon, "beacon");
            Preconditions.checkNotNull(mPingExecutor, "executorService");
            // Only the beacon request runs on the worker thread; hashing and URL building happen
            // on the thread that delivered the event.
            mPingExecutor.execute(() -> beacon.execute());
        }

    }
}

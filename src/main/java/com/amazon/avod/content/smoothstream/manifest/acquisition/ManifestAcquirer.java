/*
 * Fetches a streaming manifest through a RetryingObjectAcquirer, then stores, parses and validates
 * it and posts it on the content event bus. The constructor builds its own helpers (device
 * identity from shared dependencies, the retrying acquirer, exception utils, request
 * prioritization and a validator chosen by config) and takes the rest as arguments.
 * getManifestFromUrl hands the acquirer a set of callbacks that map a content URL to a request
 * URL, check, save, load and delete the local copy through the content store, and parse it; the
 * acquirer decides when to call them and how often to retry. The ACQUIRE_MANIFEST metric starts
 * before acquisition and ends in save, and PARSE_MANIFEST surrounds parsing.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ManifestFetchedEvent;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingDownloadExceptionUtils;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingRequestPrioritizationUtils;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.smoothstream.manifest.validation.ManifestStructureValidator;
import com.amazon.avod.content.smoothstream.manifest.validation.ManifestValidationException;
import com.amazon.avod.content.smoothstream.manifest.validation.ManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.validation.ManifestValidatorFactory;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.QATriggerManifestAcquisitionFailure;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.amazon.avod.util.ExponentialBackoff;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Implementation of {@link ManifestAcquirerInterface}.
 */
public class ManifestAcquirer implements ManifestAcquirerInterface {
    public final MediaProfiler mMediaProfiler;
    public final DeviceIdentity mDeviceIdentity;
    /**
     * Runs the download with retries and calls back into the callbacks built in
     * getManifestFromUrl.
     */
    public final RetryingObjectAcquirer<Manifest> mDelegate;
    public final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    public final SmoothStreamingContentStore mContentStore;
    public final ManifestParser mParser;
    public final SmoothStreamingPlaybackConfig mConfig;
    public final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    /**
     * Chosen once in the constructor from config, either the structure validator or the factory's
     * NoopManifestValidator.
     */
    public final ManifestValidator mManifestValidator;
    public final ManifestCapturerInterface mManifestCapturer;
    /**
     * Selects the live tries and timeout over the regular ones, and is one of the two conditions
     * for persisting CDN redirects.
     */
    public final boolean mIsLiveStream;
    /**
     * Read from config once at construction; it only takes effect when mIsLiveStream is also true.
     */
    public final boolean mShouldPersistCdnManifestRedirects;
    /**
     * Receives a ManifestFetchedEvent after each successful acquisition.
     */
    public ContentManagementEventBus mContentEventBus;

    public ManifestAcquirer(final DownloadService downloadService,
                            final ContentManagementEventBus contentEventBus,
                            final MediaProfiler mediaProfiler,
                            final SmoothStreamingContentStore contentStore,
                            final ManifestParser parser,
                            final ManifestCapturerInterface manifestCapturer,
                            final boolean isLiveStream) {
        // Taken from the process-wide shared dependencies; its device id is attached to every
        // captured manifest.
        final DeviceIdentity deviceIdentity = MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity();
        final RetryingObjectAcquirer<Manifest> objectAcquirer = new RetryingObjectAcquirer<Manifest>(downloadService, contentEventBus);
        final SmoothStreamingDownloadExceptionUtils exceptionUtils = new SmoothStreamingDownloadExceptionUtils();
        final SmoothStreamingPlaybackConfig config = SmoothStreamingPlaybackConfig.INSTANCE;
        final SmoothStreamingRequestPrioritizationUtils prioritizationUtils = new SmoothStreamingRequestPrioritizationUtils(config);
        // A new factory is made only to read its validation flag; later changes to that flag do
        // not affect this instance.
        final ManifestValidator manifestValidator = new ManifestValidatorFactory().mConfig.mManifestValidationEnabled.getValue()
                ? new ManifestStructureValidator()
                : new ManifestValidatorFactory.NoopManifestValidator();
        final boolean shouldPersistCdnManifestRedirects = config.mShouldPersistCdnManifestRedirects.getValue();

        // The arguments and the helpers built above are all checked; a null mediaProfiler,
        // contentStore, parser, manifestCapturer or contentEventBus throws NullPointerException
        // naming it.
        Preconditions.checkNotNull(mediaProfiler, "mediaProfiler");
        mMediaProfiler = mediaProfiler;
        
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mDeviceIdentity = deviceIdentity;

        Preconditions.checkNotNull(objectAcquirer, "delegate");
        mDelegate = objectAcquirer;
        
        Preconditions.checkNotNull(contentStore, "contentStore");
        mContentStore = contentStore;
        
        Preconditions.checkNotNull(exceptionUtils, "exceptionUtils");
        mExceptionUtils = exceptionUtils;
        
        Preconditions.checkNotNull(parser, "parser");
        mParser = parser;
        
        Preconditions.checkNotNull(config, "config");
        mConfig = config;
        
        Preconditions.checkNotNull(prioritizationUtils, "prioritizationUtils");
        mPrioritizationUtils = prioritizationUtils;

        Preconditions.checkNotNull(manifestValidator, "manifestValidator");
        mManifestValidator = manifestValidator;

        Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
        mManifestCapturer = manifestCapturer;
        
        mIsLiveStream = isLiveStream;
        
        mShouldPersistCdnManifestRedirects = shouldPersistCdnManifestRedirects;

        Preconditions.checkNotNull(contentEventBus, "contentEventBus");
        mContentEventBus = contentEventBus;
    }
    
    /*
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings({"resource", "unchecked"})
    public Manifest getManifestFromUrl(final ContentUrlSelector urlSelector,
                                       final String sessionId,
                                       final File contentFolder,
                                       final PlayableContent content,
                                       final ContentSessionType sessionType,
                                       final boolean allowCache,
                                       final DrmScheme scheme,
                                       final LifecycleProfiler lifecycleProfiler,
                                       final String deviceToken,
                                       final ContentType contentType) throws ContentException {
        // Download compression follows config, while storing compressed also needs the store's
        // support for this session type; both flags are passed, negated, to the acquirer below.
        final boolean downloadCompressedManifest = mConfig.mManifestDownloadAllowCompression.getValue();
        final boolean storeCompressedManifest = mContentStore.supportsCompressedManifests(sessionType);
        // The callbacks capture the method arguments, so each call to getManifestFromUrl gets
        // callbacks tied to its own session, folder and content.
        final RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks manifestAcquirerCallback = new RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks() {

            @Override
            public String getObjectUrl(final ContentUrl contentUrl) {
                // When the override is on, every request uses the configured URL, and so do the
                // capture and error reports, since they also call getObjectUrl.
                if (mConfig.mIsManifestUrlOverrideEnabled.getValue()) {
                    return mConfig.mManifestUrlOverrideValue.getValue();
                }
                return contentUrl.url;
            }

            @Override
            public boolean localObjectExists() {
                return mContentStore.isManifestAvailable(sessionType, contentFolder, content, sessionId);
            }

            @Override
            public void save(final InputStream resultStream, final int contentSize) throws ContentException {
                // The manifest is stored compressed only when it was downloaded compressed and the
                // store supports it; if config allows compression but the store doesn't, the flag
                // is false.
                mContentStore.storeManifest(sessionType, contentFolder, content, sessionId, resultStream,
                        contentSize, downloadCompressedManifest && storeCompressedManifest);

                // Ends the ACQUIRE_MANIFEST span begun before acquisition, so that metric covers
                // fetching and storing but not parsing.
                lifecycleProfiler.end(LifecycleProfilerMetrics.ACQUIRE_MANIFEST);
            }

            @Override
            public Manifest readLocalObject(final Map responseHeaders) throws ContentException {
                final ByteBuffer buffer;

                // Loading from disk is timed on its own; stopping in finally closes the profiler
                // span even when loading throws.
                mMediaProfiler.start("rtwLoadManifestFromDisk");
                try {
                    buffer = mContentStore.loadManifest(sessionType, contentFolder, content, sessionId);
                } finally  {
                    mMediaProfiler.stop("rtwLoadManifestFromDisk");
                }

                mMediaProfiler.start("rtwParseManifest");
                // slice() starts at the buffer's current position and rewind() resets only the
                // slice, so the capturer reads through its own cursor and leaves the buffer's
                // position for the parser.
                mManifestCapturer.capture(new Date().getTime(), buffer.slice().rewind(), urlSelector.getCurrentContentUrl().sessionId, mDeviceIdentity
                        .getDeviceId(), getObjectUrl(urlSelector.getCurrentContentUrl()), urlSelector.getCurrentContentUrl().isTnf(), responseHeaders);

                lifecycleProfiler.start(LifecycleProfilerMetrics.PARSE_MANIFEST);
                try {
                    // Parse, then record whether the result supports multiple periods, then return
                    // what the validator gives back.
                    final Manifest manifest = mParser.parse(buffer, scheme);

                    mManifestCapturer.captureParsedData(manifest.hasMultiPeriodSupport());

                    return mManifestValidator.validate(manifest);
                } catch (final ManifestValidationException | IllegalArgumentException e) {
                    mManifestCapturer.uploadFromException(e);
                    throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, e.getMessage(), null,
                            URLUtils.nullWhenMalformed(getObjectUrl(urlSelector.getCurrentContentUrl())));
                } finally {
                    mMediaProfiler.stop("rtwParseManifest");
                    lifecycleProfiler.end(LifecycleProfilerMetrics.PARSE_MANIFEST);
                    // The buffer is handed back to the store whatever the outcome, after capture
                    // and parsing have read it.
                    mContentStore.releaseBuffer(sessionType, buffer);
                }
            }

            @Override
            public Map<String, String> getObjectHeaders() {
                // Manifest requests carry no extra headers.
                return Collections.emptyMap();
            }

            @Override
            public void deleteLocalObject() {
                // Removes the locally stored content for this session when the acquirer treats it
                // as errored.
                mContentStore.deleteErroredContent(sessionType, contentFolder, content, sessionId);
            }

            @Override
            public ContentException translateException(final Exception exception, final DownloadStatistics release) {
                // Prefixes the message with "Manifest: " before translating the exception together
                // with its download statistics.
                final String prefixedErrorMessage = mExceptionUtils.getPrefixedMessage(exception, null, "Manifest: ");
                return mExceptionUtils.translateException(exception, prefixedErrorMessage, release);
            }
        };

        // Two spans are opened: the media profiler's rtwAcquireManifest, closed in the finally
        // below, and the lifecycle's ACQUIRE_MANIFEST, closed in save.
        mMediaProfiler.start("rtwAcquireManifest");
        lifecycleProfiler.start(LifecycleProfilerMetrics.ACQUIRE_MANIFEST);
        try {
            final QATriggerManifestAcquisitionFailure qaTrigger = QATriggerManifestAcquisitionFailure.SingletonHolder.INSTANCE;

            final MobileWeblab segmentListWeblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AIVPLAYERS_SSAI_MULTI_PERIOD_MANIFEST_352930");
            // Requesting a segment list needs both this experiment in treatment T1 and the config
            // flag below; a missing experiment counts as off.
            final boolean useSegmentList = segmentListWeblab != null
                    && segmentListWeblab.getCurrentTreatment().equals(WeblabTreatment.T1);

            // For a live stream the live tries and live timeout are used, otherwise the regular
            // ones; backoff is null unless exponential retry is enabled; response caching is on
            // only for non-live content types with the config enabled; redirects persist only for
            // live streams with the config enabled.
            final Manifest manifest = mDelegate.acquireObject(
                    urlSelector,
                    content,
                    sessionType,
                    mIsLiveStream ? mConfig.mLiveManifestDownloadTries.getValue() : mConfig.mManifestDownloadTries.getValue(),
                    mConfig.getStreamingRetryDelayBackoff(),
                    mConfig.mIsManifestRetryWithExponentialBackoffAllowed.getValue() ? new ExponentialBackoff(
                            mConfig.mManifestDownloadRetryMinBackoffMillis.getValue().getTotalMilliseconds(),
                            mConfig.mManifestDownloadRetryMaxBackoffMillis.getValue().getTotalMilliseconds(),
                            mConfig.getManifestDownloadRetryBackoffGrowthFactor()) : null,
                    manifestAcquirerCallback,
                    mPrioritizationUtils.computePriority(sessionType, null, 0L, 1),
                    !downloadCompressedManifest,
                    !storeCompressedManifest,
                    mConfig.mEncodedDashManifest.getValue(),
                    mConfig.mShouldRequestSegmentListManifest.getValue() && useSegmentList,
                    mIsLiveStream ? mConfig.mLiveManifestDownloadTimeout.getValue() : mConfig.mManifestDownloadTimeout.getValue(),
                    allowCache,
                    deviceToken,
                    DownloadType.MANIFEST,
                    contentType,
                    !ContentType.isLive(contentType) && mConfig.mManifestResponseCacheEnabled.getValue(),
                    true,
                    mIsLiveStream && mShouldPersistCdnManifestRedirects);

            // Posted only when acquireObject returns a manifest; any exception skips the event.
            mContentEventBus.postEvent(new ManifestFetchedEvent(manifest));
            return manifest;
        } finally {
            mMediaProfiler.stop("rtwAcquireManifest");
        }
    }

    @Override
    public void shutdown() {
        // Only the capturer is shut down; the other helpers are left as they are.
        mManifestCapturer.shutdown();
    }
}

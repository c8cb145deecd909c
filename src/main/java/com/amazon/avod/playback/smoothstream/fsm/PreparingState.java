/*
 * Prepares one playback when the lifecycle state machine enters the preparing state. doEnter picks
 * where the media comes from: an offline download, a prestarted live ContentSession, the disk
 * cache, or fresh URL vending. It then settles the audio format and the DRM and renderer schemes,
 * builds the VideoPlaybackEngine and a ContentSession, begins the session, queues a LoadAction
 * with the adjusted start time, and finally licenses the content. exit unregisters the handlers
 * doEnter registered and clears mIsStateActive, which mMutex guards, so onPreparedEvent acts only
 * while this state is active. Results are handed on through the PlaybackSessionContext.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import android.text.TextUtils;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.content.event.AuxCacheKeyEvent;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploader;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.AudioVideoUrlsBuilder;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.CuepointPlaylistTransformer;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.VastReporter;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AsyncAdPlanRetriever;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.AdPlanFetchedEvent;
import com.amazon.avod.playback.event.CacheStatusEvent;
import com.amazon.avod.playback.event.playback.InitialLoadingEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.player.actions.LoadAction;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.TimelineUtils;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.PVDownloadManagerPlayerShim;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.amazon.video.sdk.player.PlaybackEnvelopeValidator;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * State responsible for:
 * <ul>
 * <li>Creating the video playback engine
 * <li>Preparing and initializing {@link com.amazon.avod.content.ContentSession} and related
 * components.
 * <li>Acquiring content URLs
 * <li>Licensing (offline or online)
 * <li>Loading the correct Manifest file and setting the startPosition appropriately.
 * </ul>
 */
@Deprecated
public class PreparingState extends PlayerLifecycleState {

  /**
   * Shared with the engine's state context and used to time the prepare, resource-fetch,
   * session-begin and licensing phases.
   */
  public final LifecycleProfiler mLifecycleProfiler;
  /**
   * Used only to find the last resumable position of a VOD session when the start time is clamped.
   */
  public final TimelineUtils mTimelineUtils;
  /**
   * Checks any PlaybackEnvelope carried by the video spec before URLs are fetched.
   */
  public final PlaybackEnvelopeValidator mPlaybackEnvelopeValidator;
  /**
   * Read once at construction. When true, a real ManifestCapturer is built even for non-live
   * streams.
   */
  public final boolean mShouldEnableAdManifestCapturer;
  /**
   * Read once at construction. It gates ad plan acquisition and is also passed to the VastReporter
   * as its live flag.
   */
  public final boolean mIsSSAIEnabled;
  public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

  /**
   * A new reporter is created on each doEnter and registered on two buses. exit unregisters it
   * from both.
   */
  public VastReporter mVastReporter;
  /**
   * True only between doEnter and exit. It is read and written only under mMutex, because
   * onPreparedEvent runs from the event bus.
   */
  public Boolean mIsStateActive = Boolean.FALSE;
  public final Object mMutex = new Object();

  /**
   * Reads the config flags and shared singletons once, so later config changes do not affect this
   * state instance.
   */
  public PreparingState(@Nonnull final PlayerLifecycleStateMachine stateMachine,
                        @Nonnull final PlaybackSessionResources playbackSessionResources,
                        @Nonnull final PlaybackSessionContext playbackSessionContext) {
    super(stateMachine, Type.PREPARING, playbackSessionResources, playbackSessionContext);

    mTimelineUtils = new TimelineUtils();
    mMediaSystemSharedDependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
    mShouldEnableAdManifestCapturer = ManifestCapturerConfig.INSTANCE.shouldEnableAdManifestCapturer();
    mIsSSAIEnabled = AdsConfig.getInstance().isSSAIEnabled();
    // Fails with a NullPointerException before the singleton is dereferenced for its envelope
    // validator below.
    Preconditions.checkNotNull(mMediaSystemSharedDependencies, "mediaSystemSharedDependencies");
    mLifecycleProfiler = playbackSessionResources.getLifecycleProfiler();
    mPlaybackEnvelopeValidator = mMediaSystemSharedDependencies.getPlaybackEnvelopeValidator();
  }

  /**
   * Returns normally after queueing the LoadAction and licensing. It returns early, with no load
   * and no licensing, when the new session is restarting. It throws a MediaException when the
   * session is inactive after begin() or when licensing fails.
   */
  @Override
  public void doEnter(@Nonnull final Trigger<Triggers.Type> trigger) throws MediaException {
    mLifecycleProfiler.start(LifecycleProfilerMetrics.PLSM_PREPARE);
    // The flag is set before any work is done. onPreparedEvent still has no effect until this
    // state is registered on the playback transport, further down.
    synchronized (mMutex) {
      mIsStateActive = Boolean.TRUE;
    }

    // Any other trigger type throws IllegalArgumentException. By then only the profiler timer and
    // the active flag have been touched.
    Preconditions.checkArgument(trigger instanceof Triggers.Prepare, "trigger must be instance of Triggers.Preparing.");
    final Triggers.Prepare prepareTrigger = (Triggers.Prepare) trigger;
    final VideoSpecification requestedVideoSpec = prepareTrigger.getVideoSpec();
    // requestedVideoSpec keeps the caller's spec. videoSpec is rebuilt below (stereo fallback,
    // download overrides, envelope swap, start time) and is what the engine and session receive.
    // Live checks, the download lookup and manifest capture use the requested spec.
    VideoSpecification videoSpec = requestedVideoSpec;
    File storagePath = prepareTrigger.getStoragePath();
    // The context holds the requested spec until an envelope is swapped in. The stereo and
    // download changes are not stored there.
    mPlaybackSessionContext.setVideoSpec(videoSpec);
    final SmoothStreamingVideoPresentationEventReporter eventReporter = mPlaybackSessionResources.getEventReporter();
    final PlaybackEventTransport eventTransport = mPlaybackSessionResources.getPlaybackEventTransport();
    eventReporter.bindForPlayback(eventTransport);

    final PlayableContent playableContent = PlayableContent.newPlayableContent(videoSpec);
    // Starts as the requested start time. Ad plan acquisition may replace it. It is also the
    // position used for the cache-record and cached-audio checks.
    TimeSpan timeSpan = videoSpec.mStartTime;

    final AsyncAdPlanRetriever adPlanRetriever = mPlaybackSessionContext.getAsyncAdPlanRetriever();
    boolean isLiveSSAI = mIsSSAIEnabled;
    boolean isVastReportingEnabled = AdsConfig.getInstance().getEnableVastReporting().getValue();
    // isLiveSSAI is just the SSAI config flag; no live check is made here.
    mVastReporter = new VastReporter(isLiveSSAI, isVastReportingEnabled, eventReporter.mPlaybackReporterView,
        mPlaybackSessionResources.getMediaEventReporters().getDiagnosticsReporter(),
        PlaybackPmetMetricReporter.SingletonHolder.INSTANCE);

    // Registered on both the playback transport and the content-management bus. exit unregisters
    // it from both.
    eventTransport.registerEventBusHandler(mVastReporter);
    mPlaybackSessionResources.getContentManagementEventBus().registerEventBusHandler(mVastReporter);
    eventTransport.postEvent(new InitialLoadingEvent(
            timeSpan, playableContent.mTitleId, playableContent.mUniqueIdentifier));

    // The cache is bypassed only when the spec asks not to use stored assets and the config allows
    // it. With the cache bypassed, URLs are fetched again even if the trigger supplied some.
    boolean disableCache = videoSpec.mDoNotUseStoredAssets && mPlaybackSessionResources.getPlaybackConfig().canDisableCache();

    // URL vending info either comes with the trigger or is fetched below.
    PlaybackDataSource source = PlaybackDataSource.STREAMING;
    // May be null. It is then filled from a download, a prestarted session, a cache record or URL
    // vending, in that order of precedence.
    AudioVideoUrls audioVideoUrls = prepareTrigger.getAudioVideoUrls();
    String schemeTypeString = videoSpec.mRendererSchemeTypeString;
    // A null scheme string leaves the preference null, so the controller chooses. A string with no
    // mapping makes Optional.get() throw.
    RendererSchemeType preferredSchemeType = schemeTypeString != null ?
      RendererSchemeType.fromSchemeString(schemeTypeString).get() : null;

    RendererScheme rendererScheme = mPlaybackSessionResources.getRendererSchemeController().getRendererScheme(
      preferredSchemeType, null);
    // These are only the initial schemes. A download's DRM record, the TNF config and the DASH
    // check below may each replace them.
    DrmScheme currentDrmScheme = rendererScheme.getDrmFramework().getCurrentDrmScheme();
    RendererSchemeType currentSchemeType = rendererScheme.getSchemeType();

    // Any non-stereo format that the chosen renderer scheme cannot play is rebuilt as STEREO.
    // requestedVideoSpec keeps the original format.
    if (videoSpec.mAudioFormat != AudioFormat.STEREO && !mPlaybackSessionResources.getPlaybackSupportEvaluator().isDolbyDigitalPlusSupported(currentSchemeType)) {
        DLog.warnf("Requested AC-3 (Dolby 5.1) audio not supported by this device.  Falling back to STEREO.");
        final VideoSpecification.Builder stereoBuilder = new VideoSpecification.Builder(videoSpec);
        stereoBuilder.mAudioFormat = AudioFormat.STEREO;
        videoSpec = stereoBuilder.build();
    }

    PVDownloadManagerPlayerShim downloadManager = mPlaybackSessionResources.getDownloadManager();
    Optional<User> user = mPlaybackSessionResources.getIdentity().getCurrentUser();

    // The lookup uses the requested spec, so a stereo fallback does not change which download
    // matches.
    Optional<PVDownloadPlayerShim> offlineDownload =
            downloadManager.getOfflineDownloadIfPresent(requestedVideoSpec, mPlaybackSessionResources.getIdentity().getPlaybackSessionContext());
    // This is a different config switch from the cache one: it forces streaming even when a
    // matching download exists.
    boolean useStreamingNoMatterWhat = videoSpec.mDoNotUseStoredAssets
            && mPlaybackSessionResources.getPlaybackConfig().getCanDisableDownloads().getValue();
    final String offlineKeyId;
    final DeliveryType deliveryType;
    final ContentSessionType sessionType;
    boolean liveSessionPrestarted = false; // Is this for live playback and is a prestarted ContentSession in a cache?
    ContentSession contentSession = null;

    // The trace spans the whole source selection, including the blocking cache manager query, and
    // ends after both branches.
    final TraceKey getCacheRecordKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "PreparingState.cacheManagerBlockingCall");

    if (offlineDownload.isPresent() && !useStreamingNoMatterWhat) {
      final PVDownloadPlayerShim downloadPlayerShim = offlineDownload.get();

      // Playing back a download, override cached AudioVideoUrls
      mPlaybackSessionContext.setDownload(downloadPlayerShim);
      // The download's own audio format, quality and track ids replace the requested values, which
      // also undoes any stereo fallback. The MIME type is fixed.
      final VideoSpecification.Builder downloadBuilder = new VideoSpecification.Builder(videoSpec);
      downloadBuilder.mAudioFormat = downloadPlayerShim.getAudioFormat();
      downloadBuilder.mMediaQuality = downloadPlayerShim.getDownloadQuality();
      downloadBuilder.mMimeType = "video/aiv-asin";
      downloadBuilder.mAudioTrackIds = downloadPlayerShim.getAudioTrackIds();
      videoSpec = downloadBuilder.build();
      source = PlaybackDataSource.DOWNLOADED;
      sessionType = ContentSessionType.PROGRESSIVE_PLAYBACK;
      deliveryType = DeliveryType.DOWNLOAD;
      Optional<String> playbackUrl = downloadPlayerShim.getUrl();
      Optional<String> playbackUrlSession = downloadPlayerShim.getSessionId();
      ImmutableList<AudioTrackMetadata> audioTrackMetadataList = downloadPlayerShim.getAudioTrackMetadataList();

      // Download URLs replace the trigger's URLs only when both the URL and the session id are
      // present. Otherwise the trigger's URLs, possibly null, are kept and may be fetched below.
      if (playbackUrl.isPresent() && playbackUrlSession.isPresent()) {
        AudioVideoUrlsBuilder audioVideoUrlsBuilder = new AudioVideoUrlsBuilder();
        audioVideoUrlsBuilder.setContentUrls(ImmutableList.of(new ContentUrl(playbackUrl.get(), playbackUrlSession.get())));
        audioVideoUrlsBuilder.setAudioTrackMetadataList(audioTrackMetadataList);
        audioVideoUrlsBuilder.setPlaybackSettingsOverride(Collections.<String, String>emptyMap());
        audioVideoUrls = audioVideoUrlsBuilder.build();
      }

      Optional<DrmRecord> optionalDrmRecord = downloadPlayerShim.getDrmRecord();

      // The DRM record decides the DRM and renderer schemes for the download. Without a record,
      // licensing gets a null offline key id.
      if (optionalDrmRecord.isPresent()) {
        DrmRecord drmRecord = optionalDrmRecord.get();
        offlineKeyId = drmRecord.getOfflineKeyId();
        currentDrmScheme = drmRecord.getDrmScheme();
        currentSchemeType = drmRecord.getRendererSchemeType();
      } else {
        offlineKeyId = null;
      }

    } else {
      // STREAMING_CONTINUOUS is used when the DRM system already reports active playback;
      // otherwise STREAMING.
      sessionType = mPlaybackSessionResources.getDrmSystem().isPlaybackActive() ?
          ContentSessionType.STREAMING_CONTINUOUS : ContentSessionType.STREAMING;
      deliveryType = DeliveryType.STREAMING;
      CacheRecord cacheRecord = null;

      // See if the ContentSession for this title is already cached in memory
      // Only applicable for live streams
      if (ContentType.isLive(videoSpec.mContentType)) {
        // The live cache is notified before a session is popped for the same title id.
        mPlaybackSessionResources.getCacheManager().getLiveCache().notifyPlaybackPrepared(videoSpec.mTitleId);

        contentSession = mPlaybackSessionResources.getCacheManager().getLiveCache().popFromCache(videoSpec.mTitleId);

        // A returned session is re-bound to this playback's content-management bus. Its URLs
        // replace any that came with the trigger, and it is later reused instead of being created.
        if (contentSession != null) {
          DLog.logf("Reusing the cached content session for live! titleId: %s", videoSpec.mTitleId);

          contentSession.getEventDispatcher().registerEventBus(mPlaybackSessionResources.getContentManagementEventBus());
          source = PlaybackDataSource.SESSION_PRESTARTED;
          liveSessionPrestarted = true;
          audioVideoUrls = contentSession.getAudioVideoUrls();
        }
      }

      // Look up the bytes on disk unless the cache is disabled
      if (!disableCache) {
        // Skipped when the cache is disabled, which leaves cacheRecord null.
        cacheRecord = mPlaybackSessionResources.getCacheManager().queryFor(videoSpec, true);
      }

      // Posted even when there is no cache record, so listeners also see a miss.
      mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new CacheStatusEvent(videoSpec, cacheRecord));

      DLog.logf("PreparingState query for %s got cache record %s", videoSpec, cacheRecord);

      // Embedded specs ignore any cache record and license with a null offline key id.
      if (cacheRecord != null && !videoSpec.mIsEmbedded) {
        offlineKeyId = cacheRecord.getOfflineKeyId();
        if (null != cacheRecord.getAudioVideoUrls()) {
          // Supplied or prestarted URLs take precedence. The cached URLs, and their cached
          // envelope, are used only when none came earlier.
          if (null == audioVideoUrls) {
            audioVideoUrls = cacheRecord.getAudioVideoUrls();

            // Use the envelope that was cached along with these URLs.
            if (cacheRecord.getPlaybackEnvelope() != null) {
              final VideoSpecification.Builder envelopeBuilder = new VideoSpecification.Builder(videoSpec);
              envelopeBuilder.mPlaybackEnvelope = cacheRecord.getPlaybackEnvelope();
              videoSpec = envelopeBuilder.build();
              mPlaybackSessionContext.setVideoSpec(videoSpec);
            }
          }
          // A LIVE_CACHE record counts as fully cached without a start time check. A prestarted
          // session makes it FULLY_CACHED_SESSION_PRESTARTED.
          if (cacheRecord.getSessionType() == ContentSessionType.LIVE_CACHE) {
            if (liveSessionPrestarted) {
              source = PlaybackDataSource.FULLY_CACHED_SESSION_PRESTARTED;
            } else {
              source = PlaybackDataSource.FULLY_CACHED;
            }
          } else {
            // When the record does not begin at the requested start, the source keeps its earlier
            // value: STREAMING, or SESSION_PRESTARTED for a reused live session.
            if (cacheRecord.beginsAtTimestamp(timeSpan)) {
              if (cacheRecord.getCacheState() != CacheRecord.RecordState.FULLY_CACHED) {
                source = PlaybackDataSource.PARTIALLY_CACHED;
              } else {
                source = PlaybackDataSource.FULLY_CACHED;
              }
            }
          }
        }
      } else {
        offlineKeyId = null;
      }
    }
    Profiler.endTrace(getCacheRecordKey);

    // DOWNLOAD for the offline branch, STREAMING otherwise.
    eventReporter.mPlaybackEventListener.mReporter.setDeliveryType(deliveryType);
    String userWatchSessionId = mPlaybackSessionResources.getEventReporter().getUserWatchSessionId();

    // Fetch the URLs when none were supplied or cached, or when the cache is disabled.
    if (audioVideoUrls == null || disableCache) {
      PlaybackEnvelope validatedPlaybackEnvelope = null;

      if (videoSpec.mPlaybackEnvelope != null) {
        // Validate the envelope supplied with the VideoSpecification.
        validatedPlaybackEnvelope = mPlaybackEnvelopeValidator.validate(videoSpec.mPlaybackEnvelope);
      }

      // When validation yields null, the spec keeps whatever envelope it already had.
      if (null != validatedPlaybackEnvelope) {
        final VideoSpecification.Builder validatedBuilder = new VideoSpecification.Builder(videoSpec);
        validatedBuilder.mPlaybackEnvelope = validatedPlaybackEnvelope;
        videoSpec = validatedBuilder.build();
        mPlaybackSessionContext.setVideoSpec(videoSpec);
      }

      mLifecycleProfiler.start(LifecycleProfilerMetrics.FETCH_PLAYBACK_RESOURCES);
      // The final flag turns on the validation path only for live requests, and only when the
      // config enables it.
      audioVideoUrls = mPlaybackSessionResources.getContentUrlPolicyManager().getAudioVideoUrls(videoSpec,
          mPlaybackSessionContext.getVideoOptions().mSessionContext, sessionType, userWatchSessionId,
          eventReporter.mPlaybackReporterView ,currentSchemeType, rendererScheme,
          ContentType.isLive(requestedVideoSpec.mContentType) &&
          PlaybackResourcesV2Config.SingletonHolder.INSTANCE.mIsPreparingStateValidationPathEnabled.getValue());

      mLifecycleProfiler.end(LifecycleProfilerMetrics.FETCH_PLAYBACK_RESOURCES);
    }

    // Default language from the spec's track ids and the URL metadata. Live sessions replace it
    // after begin().
    eventReporter.setAudioLanguage(
            AudioTrackUtils.getDefaultLanguageCode(videoSpec.mAudioTrackIds, audioVideoUrls.mAudioTrackMetadataList));

    // For TNF URLs, our scheme type mapping may need to forcibly override the scheme type since the DRM type is predetermined.
    ContentUrl contentUrl = audioVideoUrls.mContentUrls.get(0);

    // Override the DRM scheme for TNF when configured
    if (contentUrl.isTnf() && (mPlaybackSessionResources.getPlaybackConfig().shouldUseWidevineForTnf().getValue() || mPlaybackSessionResources.getPlaybackConfig().shouldForceMediaCodecMediaDrmForTnf())) {
      DLog.warnf("Falling back to use Widevine DrmScheme for TNF!");
      currentDrmScheme = DrmScheme.WIDEVINE;
    }
    // When both overrides are configured, OMXIL wins over MEDIACODEC_MEDIADRM.
    if (contentUrl.isTnf()) {
      // Force the renderer scheme for TNF when configured
      if (mPlaybackSessionResources.getPlaybackConfig().shouldForceOmxForTnf().getValue()) {
        currentSchemeType = RendererSchemeType.OMXIL;
      } else if (mPlaybackSessionResources.getPlaybackConfig().shouldForceMediaCodecMediaDrmForTnf()) {
        currentSchemeType = RendererSchemeType.MEDIACODEC_MEDIADRM;
      }
    }

    // Also gates creation of a single-file ContentSession for downloads.
    final boolean isDashStream = ContentUrl.isDashUrl(contentUrl.url);
    // This runs after the TNF override, so a WIDEVINE choice on a non-DASH URL, whether forced or
    // from a DRM record, ends as PLAYREADY.
    if (!isDashStream && currentDrmScheme == DrmScheme.WIDEVINE) {
      DLog.warnf("Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
      currentDrmScheme = DrmScheme.PLAYREADY;
    }

    final ManifestCapturerInterface manifestCapturer;
    // Live streams, or the ad capturer config, get a real capturer. Otherwise a no-op one is used,
    // so the engine and session always receive a non-null capturer.
    if (requestedVideoSpec.isLiveStream() || mShouldEnableAdManifestCapturer) {
      final ManifestUploader manifestUploader = new ManifestUploaderFactory().createManifestUploader();
      manifestCapturer = new ManifestCapturer(manifestUploader, requestedVideoSpec);
    } else {
      manifestCapturer = new NoOpManifestCapturer();
    }
    // Stored in the inherited field, so the engine and the ContentSession receive the same
    // capturer.
    mManifestCapturer = manifestCapturer;

    // Only VOD passes a cuepoint playlist from URL vending to the ad plan retriever.
    if (!requestedVideoSpec.isLiveStream()) {
      DLog.logf("ServerInsertedPlaybackSession: Reading cuepoint from audioVideoUrls.");
      // Kick off the ad manifest acquisition.
      final CuepointPlaylist cuepointPlaylist = CuepointPlaylistTransformer.transform(audioVideoUrls.mCuepointPlaylistInfo);
      if (adPlanRetriever != null && mIsSSAIEnabled) {
        DLog.logf("ServerInsertedPlaybackSession: start time before update: %s", timeSpan);
        adPlanRetriever.mCuepointPlaylist = cuepointPlaylist;
        // The start time is re-read from the context spec after acquireManifest and copied into
        // videoSpec. Any start time stored there during acquisition is therefore what the engine
        // loads from.
        adPlanRetriever.acquireManifest();
        timeSpan = mPlaybackSessionContext.getVideoSpec().mStartTime;

        videoSpec = withStartTime(videoSpec, timeSpan);
        DLog.logf("ServerInsertedPlaybackSession: start time after update: %s", timeSpan);
      } else {
        DLog.logf("ServerInsertedPlaybackSession: adPlanRetriever is null");
        // Without a retriever, or with SSAI off, an empty plan is posted so an AdPlanFetchedEvent
        // still occurs for VOD.
        eventTransport.postEvent(new AdPlanFetchedEvent(EmptyAdPlan.INSTANCE));
      }
    } else {
      // Live acquisition clears the cuepoint playlist and leaves the start time unchanged.
      if (adPlanRetriever != null && mIsSSAIEnabled) {
        adPlanRetriever.mCuepointPlaylist = null;
        adPlanRetriever.acquireManifest();
      }
    }

    // Null and empty keys both count as absent, because TextUtils.isEmpty treats them alike.
    if (TextUtils.isEmpty(audioVideoUrls.mAuxCacheKey)) {
      eventTransport.postEvent(new AuxCacheKeyEvent(false));
    } else {
      eventTransport.postEvent(new AuxCacheKeyEvent(true));
    }

    final PlaybackMediaEventReporters mediaEventReporters;

    // A config flag selects the unified reporters or the main ones. The engine's reporters all
    // come from the chosen set.
    if (AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters()) {
      mediaEventReporters = mPlaybackSessionResources.getMediaEventReporters();
    } else {
      mediaEventReporters = mPlaybackSessionResources.getMediaEventReportersMain();
    }

    // Built from the DRM and renderer schemes after all overrides.
    VideoPlaybackEngine videoPlaybackEngine = mPlaybackSessionResources.getVideoPlaybackEngineFactory().createVideoPlaybackEngine(
      currentSchemeType,
      currentDrmScheme,
      mediaEventReporters.getPlaybackReporter(),
      mediaEventReporters.getAloysiusInteractionReporter(),
      mediaEventReporters.getAloysiusPlayerHeuristicReporter(),
      mManifestCapturer,
      mediaEventReporters.getAloysiusDeviceReporter(),
      mPlaybackSessionResources.getEventReporter().mPlaybackReporterView);

    // Stored in the context before initialize. The engine is initialized with the stereo- or
    // download-adjusted format, not the requested one.
    mPlaybackSessionContext.setPlaybackEngine(videoPlaybackEngine);
    // The engine is initialized with the STEREO or download-adjusted audio format, not the
    // requested one.
    videoPlaybackEngine.initialize(videoSpec.mAudioFormat);
    videoPlaybackEngine.setSubtitlesEngine(mPlaybackSessionResources.getSubtitlesEngine());
    Preconditions.checkNotNull(mLifecycleProfiler, "lifecycleProfiler");
    // Shares this state's profiler with the engine's state machine, so their timings land in one
    // profile.
    videoPlaybackEngine.getPlayerStateMachine().getStateFactory().getStateContext().mLifecycleProfiler = mLifecycleProfiler;

    // Create a ContentSession for single-file downloads, or when no prestarted one was reused.
    if (isDashStream && mPlaybackSessionContext.getDownload() != null && mPlaybackSessionContext.getDownload().getDownloadStoreType() == DownloadStoreType.SINGLE_FILE) {

      // Used only for DASH downloads stored as a single file. That branch never reuses a
      // prestarted session, because one is only taken when there is no download.
      contentSession = mPlaybackSessionResources.getContentSessionFactory().newSingleFileContentSession(videoSpec, storagePath, sessionType, audioVideoUrls, currentDrmScheme,
          currentSchemeType, mLifecycleProfiler, mPlaybackSessionResources.getContentManagementEventBus(), mPlaybackSessionResources.getEventReporter().mPlaybackReporterView, mManifestCapturer);
    } else if (contentSession == null) {
      // Runs only when no prestarted live session was reused. A reused session keeps the URLs and
      // schemes it was created with.
      contentSession = mPlaybackSessionResources.getContentSessionFactory().newContentSession(
          videoSpec, storagePath, sessionType, audioVideoUrls, currentDrmScheme, currentSchemeType,
          mLifecycleProfiler, mPlaybackSessionResources.getLiveWindowDuration(), prepareTrigger.getUrlSetId(),
          mPlaybackSessionResources.getContentManagementEventBus(),
            mPlaybackSessionResources.getEventReporter().mPlaybackReporterView, mManifestCapturer);
    }

    // Recorded after every override, so the context matches what the engine and session were
    // given.
    mPlaybackSessionContext.setDrmScheme(currentDrmScheme);
    mPlaybackSessionContext.setRendererSchemeType(currentSchemeType);

    // Reporters and the content event adapter are bound before begin(), so events dispatched from
    // begin() onward reach them.
    final EventDispatcher eventDispatcher = contentSession.getEventDispatcher();
    eventReporter.bindForContentSession(eventDispatcher);
    mPlaybackSessionResources.getContentEventAdapter().initialize(eventDispatcher);
    mPlaybackSessionContext.setDataSource(source);
    mPlaybackSessionContext.setContentSession(contentSession);

    mLifecycleProfiler.end(LifecycleProfilerMetrics.PLSM_PREPARE);
    mLifecycleProfiler.start(LifecycleProfilerMetrics.CONTENT_SESSION_BEGIN);

    contentSession.begin();

    // A restarting session returns without an error, a LoadAction or licensing. PLSM_PREPARE has
    // ended by this point, but CONTENT_SESSION_BEGIN is left running.
    if (contentSession.isRestarting()) {
      return;
    }
    // An inactive session throws a ContentException carrying the last fatal error's code, or
    // SESSION_BEGIN_FAILED when there is none.
    if (!contentSession.isActive()) {
      ContentException.ContentError contentError =
          contentSession.getLastFatalError() != null
              ? contentSession.getLastFatalError().getErrorCode()
              : ContentException.ContentError.SESSION_BEGIN_FAILED;
      throw new ContentException(contentError,
          "ContentSession in an error state after calling begin()!",
          contentSession.getLastFatalError(), null);
    }

    // Prestarted sessions need to be notified about their new state.
    if (liveSessionPrestarted) {
      // The starting event is rebuilt from the reused session's own context, protocol and current
      // URL.
      ContentSessionContext contentSessionContext = contentSession.getContext();
      PlaybackSessionProtocol protocol = contentSession.getProtocol();
      ContentUrl currentContentUrl = contentSession.getContentUrlSelector().getCurrentContentUrl();
      ContentEventSessionStarting startingEvent = new ContentEventSessionStarting(
        contentSessionContext, protocol, currentContentUrl);

      eventDispatcher.postEvent(startingEvent);
    }

    if (contentSession.getContext().mVideoSpec.isLiveStream()) {
      // The session's audio code is mapped through LiveLanguageConfig, replacing the default
      // language set from the URLs.
      String currentAudioLanguageCode = contentSession.getCurrentAudioLanguage();
      String languageTag =
              LiveLanguageConfig.SingletonHolder.INSTANCE.getLanguageCodeMapping().get(currentAudioLanguageCode);
      eventReporter.setAudioLanguage(languageTag);
    }
    mLifecycleProfiler.end(LifecycleProfilerMetrics.CONTENT_SESSION_BEGIN);

    // A fully cached VOD source whose audio is not cached at the start time is recorded as
    // FULLY_CACHED_NO_AUDIO. The local source variable is left as it is.
    if (!ContentType.isLive(videoSpec.mContentType) && source == PlaybackDataSource.FULLY_CACHED &&
        !contentSession.verifyAudioCachedContent(timeSpan.mTimeNanoSeconds)) {
      mPlaybackSessionContext.setDataSource(PlaybackDataSource.FULLY_CACHED_NO_AUDIO);
    }

    ContentSessionContext context = contentSession.getContext();

    // For VOD, start from zero when the requested start lies beyond the last resumable position.
    if (!context.mVideoSpec.isLiveStream() && !requestedVideoSpec.isRapidRecapRequest() && !mMediaSystemSharedDependencies.isSDKPlayer()){
      // Example: last resumable position 50 min, requested 55 min, so the load starts at zero;
      // requested 50 min is kept. Rapid recap and the SDK player skip this check. Only videoSpec
      // changes, not timeSpan.
      if (mTimelineUtils.getLastResumablePosition(contentSession).compareTo(timeSpan) < 0) {
        videoSpec = withStartTime(videoSpec, TimeSpan.ZERO);
      }
    }
    // A live request answered by a static manifest loads from zero.
    boolean isManifestDynamic = contentSession.getContext().mManifest.isDynamic();
    if (context.mVideoSpec.isLiveStream()) {
      if (!isManifestDynamic) {
        // A live request that received a static manifest starts from the beginning.
        videoSpec = withStartTime(videoSpec, TimeSpan.ZERO);
      }
    }

    // Registered before the LoadAction is queued, so a PlaybackLoadedEvent produced by loading can
    // reach onPreparedEvent.
    mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);
    videoPlaybackEngine.getPlayerStateMachine().enqueueAction(new LoadAction(videoSpec, contentSession));

    final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter =
        mPlaybackSessionResources.getBitrateChangeAdapter();
    // The context is set before the adapter is registered, so its handlers see this session's
    // context.
    bitrateChangeAdapter.mContext = context;

    bitrateChangeAdapter.mEventTransport.registerEventBusHandler(bitrateChangeAdapter);
    mPlaybackSessionResources.getDataCollector().initialize(contentSession.getEventDispatcher(), context);

    try {
      // Thrown inside the try, so a download's license-error report also runs when there is no
      // user.
      if (!user.isPresent()) {
        throw new DrmLicensingException(LicenseError.AIV_DRM_USERID_NOT_PROVIDED);
      }
      mLifecycleProfiler.start(LifecycleProfilerMetrics.LICENSING);
      // The offline key id comes from the download's DRM record, the cache record, or null. The
      // envelope is read from the context spec, which holds any cached or validated envelope.
      final String acquiredOfflineKeyId = mPlaybackSessionResources.getLicenseAcquirer().doLicensing(contentSession,
          mPlaybackSessionContext.getVideoOptions().mSessionContext, currentDrmScheme,
          currentSchemeType, offlineKeyId, mPlaybackSessionContext.getVideoSpec().mPlaybackEnvelope);
      mLifecycleProfiler.end(LifecycleProfilerMetrics.LICENSING);
      mPlaybackSessionContext.setOfflineKeyId(acquiredOfflineKeyId);
    } catch (MediaException e) {
      // Only download playback with a DrmLicensingException is reported to the download manager.
      // Every MediaException is rethrown.
      final PVDownloadPlayerShim download = mPlaybackSessionContext.getDownload();
      if (download != null && e instanceof DrmLicensingException) {
        mPlaybackSessionResources.getDownloadManager().onPlaybackLicenseError(download,
            ((DrmLicensingException)e).toLicenseQueryException(null),
            LicenseOperationCause.PLAYER_LICENSE_ERROR
        );
      }
      throw e;
    }
  }

  /**
   * Only unregisters the handlers and clears the active flag. The engine and ContentSession stay
   * in the context.
   */
  @Override
  public void exit(@Nonnull final Trigger<Triggers.Type> trigger) {

    mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(mVastReporter);
    mPlaybackSessionResources.getContentManagementEventBus().unregisterEventBusHandler(mVastReporter);

    synchronized (mMutex) {
      mIsStateActive = Boolean.FALSE;
    }
  }

  /**
   * Notifies the state context that the primary player is prepared and restricts the session
   * to buffered content.
   */
  @Subscribe
  public void onPreparedEvent(final PlaybackLoadedEvent playbackLoadedEvent) {
    // Does nothing once exit has run. An active state with no ContentSession throws
    // IllegalStateException.
    synchronized (mMutex) {
      if (mIsStateActive) {
        mPlaybackSessionContext.notifyPrimaryPlayerPrepared();
        ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        Preconditions.checkState(contentSession != null);
        contentSession.setPlaybackRestrictedToBufferedContent(true);
      }
    }
  }

  /**
   * Builds a spec from the given one through its builder, with only the start time changed.
   * Callers reassign videoSpec to the result.
   */
  private static VideoSpecification withStartTime(final VideoSpecification videoSpec, final TimeSpan startTime) {
    final VideoSpecification.Builder builder = new VideoSpecification.Builder(videoSpec);
    builder.mStartTime = startTime;
    return builder.build();
  }
}

/*
 * Runs the first preparation steps of a playback session. It starts the DAG_PREPARE lifecycle
 * metric, which PreparePlayerEngine ends. It installs a memoized cache-record supplier, unless the
 * spec is embedded or the cache is bypassed. It also downgrades non-stereo audio to stereo when
 * Dolby Digital Plus is unsupported, and stores the resulting spec. It then binds the event
 * reporter to the playback event transport and posts an InitialLoadingEvent for the title.
 * Playback requires a signed-in user. Finally it records the offline download for the spec, or
 * null, which PrepareDownloadResources, PrepareDRMScheme and PrepareLicense all branch on.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.playback.event.playback.InitialLoadingEvent;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.amazon.avod.userdownload.PVDownloadManagerPlayerShim;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Prepare the PlaybackSession by doing
 *   - select the supported audio format
 *   - bind for playback
 *   - post the initial loading event
 *   - obtain download
 */
public class PreparePlaybackSession extends SimpleTask {
    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;
    public final PlaybackConfig mPlaybackConfig;

    /**
     * @param eventBus the event bus to watch for events
     * @param exceptionCallback the exception callback to notify for exceptions
     */
    public PreparePlaybackSession(@Nonnull final PlaybackSession playbackSession,
                                  @Nonnull final EventBus eventBus,
                                  @Nonnull final ExceptionCallback exceptionCallback) {
        super(eventBus, exceptionCallback);
        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSession.getResources(), "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSession.getContext(), "playbackSessionContext");
        // Resources and context come from the session, and the config from the PlaybackConfig
        // singleton; any null one fails here with a NullPointerException.
        this.mPlaybackConfig = Preconditions.checkNotNull(PlaybackConfig.INSTANCE, "playbackConfig");
    }

    @Override
    public void execute() throws MediaException {
        // Records the wall-clock start time in milliseconds as a timer metric, separate from the
        // lifecycle profiler.
        Profiler.reportTimerMetric(new SimpleTimerMetric("DAG-PreparePlaybackSession-StartTimestamp", System.currentTimeMillis(), 0));
        mPlaybackSessionResources.getLifecycleProfiler().start(LifecycleProfilerMetrics.DAG_PREPARE);

        VideoSpecification contextVideoSpec = mPlaybackSessionContext.getVideoSpec();

        // The cache is bypassed only when the spec asks for it and the config allows it; a spec
        // flag of true with canDisableCache() false still uses the cache.
        final boolean doNotUseStoredAssets = contextVideoSpec.mDoNotUseStoredAssets && this.mPlaybackConfig.canDisableCache();

        PlaybackEventTransport playbackEventTransport = mPlaybackSessionResources.getPlaybackEventTransport();

        // Set up CacheRecordSupplier if caching is enabled
        if (!contextVideoSpec.mIsEmbedded && !doNotUseStoredAssets) {
            // Memoized, so the cache record is fetched on the first get() and reused after that (null
            // on a cache miss). Embedded specs and bypassed caches get no supplier at all.
            final VideoSpecification cacheVideoSpec = contextVideoSpec;
            // The supplier holds this task and the spec as it is before any audio downgrade below,
            // so cache queries use the originally requested audio format.
            mPlaybackSessionContext.setCacheRecordSupplier(Suppliers.memoize(
                    new CacheRecordQuerySupplier(this, cacheVideoSpec)));
        }

        // A spec with no audio format throws a NullPointerException here, before any spec is
        // stored.
        final AudioFormat requestedAudioFormat = Objects.requireNonNull(contextVideoSpec.mAudioFormat);
        // Every format other than STEREO goes through the Dolby Digital Plus support check, which
        // is called with a null argument.
        if (requestedAudioFormat != AudioFormat.STEREO) {
            // Ensure 5.1 is supported, else default to STEREO
            if (!mPlaybackSessionResources.getPlaybackSupportEvaluator().isDolbyDigitalPlusSupported(null)) {
                DLog.warnf("Requested AC-3 (Dolby 5.1) audio not supported by this device.  Falling back to STEREO.");

                // Rebuilding from the current spec keeps every other field; only the audio format
                // becomes STEREO.
                final VideoSpecification.Builder videoSpecificationBuilder =
                        new VideoSpecification.Builder(contextVideoSpec);
                videoSpecificationBuilder.mAudioFormat = AudioFormat.STEREO;
                contextVideoSpec = videoSpecificationBuilder.build();
            }
        }
        // The spec is stored even when unchanged, so the context always holds the spec used for
        // the rest of this method.
        mPlaybackSessionContext.setVideoSpec(contextVideoSpec);

        // Setup the playback event transport
        mPlaybackSessionResources.getEventReporter().bindForPlayback(playbackEventTransport);

        // Built from the possibly downgraded spec, which supplies the title id and unique
        // identifier for the loading event.
        PlayableContent content = PlayableContent.newPlayableContent(contextVideoSpec);

        // Get the start time span
        TimeSpan startTime = contextVideoSpec.mStartTime;

        // Create and send the InitialLoadingEvent
        final InitialLoadingEvent initialLoadingEvent = new InitialLoadingEvent(startTime, content.mTitleId, content.mUniqueIdentifier);
        // The event is posted before the user check, so it goes out even when playback then fails
        // for lack of a user.
        playbackEventTransport.postEvent(initialLoadingEvent);

        // Reads back the same spec that was just stored above.
        final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
        final PVDownloadManagerPlayerShim downloadManager = mPlaybackSessionResources.getDownloadManager();
        final Optional<User> user = mPlaybackSessionResources.getIdentity().getCurrentUser();
        if (!user.isPresent()) {
            // With no current user, no download is recorded and the context's download field is
            // left as it was.
            throw new DrmLicensingException(LicenseError.AIV_DRM_USERID_NOT_PROVIDED);
        }

        // Looks up an offline download matching the spec and the session context from the video
        // options.
        final Optional<PVDownloadPlayerShim> downloadOptional = downloadManager.getOfflineDownloadIfPresent(videoSpec, mPlaybackSessionContext.getVideoOptions().mSessionContext);
        if (downloadOptional.isPresent()) {
            final PVDownloadPlayerShim download = downloadOptional.get();
            mPlaybackSessionContext.setDownload(download);
        } else {
            // Setting null explicitly clears any download left from an earlier run, so later tasks
            // treat the session as streaming.
            mPlaybackSessionContext.setDownload(null);
        }
    }

    /**
     * A supplier whose get() asks the cache manager for the record matching the captured spec,
     * passing true; execute wraps it in Suppliers.memoize so the query runs at most once.
     */
    public static final class CacheRecordQuerySupplier implements Supplier {
        public final PreparePlaybackSession mPreparePlaybackSession;
        public final VideoSpecification mVideoSpecification;

        public CacheRecordQuerySupplier(final PreparePlaybackSession preparePlaybackSession, final VideoSpecification videoSpecification) {
            this.mPreparePlaybackSession = preparePlaybackSession;
            this.mVideoSpecification = videoSpecification;
        }

        /**
         * Called without memoization, each call queries the cache manager again and may return
         * null on a miss.
         */
        public final Object get() {
            return this.mPreparePlaybackSession.mPlaybackSessionResources.getCacheManager().queryFor(this.mVideoSpecification, true);
        }
    }
}

/*
 * Connects trickplay thumbnail loading to a playback session through a playback-state listener
 * built in the constructor. When playback starts, that listener binds the QoS reporter, creates a
 * seek-thumb handler and a controller, and hooks the controller into progress events. It then runs
 * a content-fetcher executor holding the single trickplay plugin. On completion the plugin's
 * result becomes a load status; an index is stored and handed to the main thread, otherwise the
 * outcome is reported as a note or an error. Owners must fill the public collaborator fields
 * before playback starts, and the shared destroyed flag halts both the start and completion paths.
 */
package com.amazon.video.sdk.avod.playbackclient.activity.feature;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.image.TrickplayIndex;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutor;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutorFactory;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutorListener;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.PluginLoadStatusImpl;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playbackclient.listeners.BasePlaybackStateEventListener;
import com.amazon.avod.playbackclient.reporting.MetricEventReporter;
import com.amazon.avod.playbackclient.trickplay.TrickplayConfig;
import com.amazon.avod.playbackclient.trickplay.internal.TrickplayEventDataBuilder;
import com.amazon.avod.playbackclient.trickplay.internal.TrickplayEventReporter;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatch;
import com.amazon.video.sdk.avod.playbackclient.control.states.PlaybackControllerContext;
import com.amazon.video.sdk.avod.playbackclient.trickplay.TrickplayController;
import com.amazon.video.sdk.avod.playbackclient.trickplay.TrickplayImageLoader;
import com.amazon.video.sdk.avod.playbackclient.trickplay.download.TrickplayPlugin;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most collaborators are public mutable fields that the constructor never reads, so an owner only
 * has to set them before the start listener fires.
 */
public class PlaybackTrickplayFeature {

    /**
     * Listener the owner registers for playback state; its onStart is the only place the
     * controller, seek handler and plugin executor are created.
     */
    public final PlaybackStateEventListener mPlaybackStartListener;

    /**
     * The single plugin given to the executor; the completion callback casts whatever plugin it
     * receives back to this type to read its result holder.
     */
    public TrickplayPlugin mTrickplayPlugin;

    /**
     * Dereferenced in onStart to add the controller's progress listener, so it must be non-null by
     * then.
     */
    public PlaybackEventDispatch mPlaybackEventDispatch;

    public VideoPlayer mVideoPlayer;

    public Context mContext;

    /**
     * Passed unchanged, with the video player and event dispatch, into the TrickplayController
     * built at playback start.
     */
    public TrickplayImageLoader.ImageLoaderListener mTrickplayImageLoaderListener;

    /**
     * Optional: onStart touches it only when it is non-null.
     */
    public PlaybackMediaEventReporters mAloysiusReporters;

    public final NetworkConnectionManager mConnectionManager;

    public final TrickplayConfig mTrickplayConfig;

    public final TrickplayEventReporter mEventReporter;

    public final DownloadService mDownloadService;

    /**
     * Created unstarted; it runs from playback start to download completion, and only when image
     * download is enabled.
     */
    public final Stopwatch mTrickplayFetchTimer;

    /**
     * Context given to the executor factory together with the plugin; it must be set before
     * playback starts.
     */
    public ContentFetcherPluginContext mContentFetcherPluginContent;

    public TrickplayController mTrickplayController;

    public TrickplaySeekThumbHandler mSeekThumbHandler;

    /**
     * Gates only the fetch timer: when false the timer never runs and the time read at completion
     * stays zero, but the download still starts.
     */
    public boolean mIsImageDownloadEnabled;

    /**
     * Assigned in the download completion callback just before a runnable carrying this feature is
     * posted to the main looper.
     */
    public TrickplayIndex mTrickplayIndex;

    public PlaybackControllerContext mPlaybackControllerContext;
    public ContentFetcherPluginExecutor mContentFetcherPluginExecutor;

    /**
     * Set on every onStart, even when the feature is already destroyed and nothing else runs.
     */
    public boolean mHasPlaybackStarted;

    /**
     * Checked at the top of onStart and onDownloadComplete; once true, both return before touching
     * any collaborator, so late callbacks after teardown do nothing.
     */
    public AtomicBoolean mIsFeatureDestroyed;

    /**
     * Must be assigned before playback starts; onStart fails fast through checkNotNull otherwise,
     * because reportTrickplayNote later requires it to be bound.
     */
    public MetricEventReporter mQosReporter;

    /**
     * Only the context comes from the caller; config, connectivity, media system and download
     * service are resolved from singleton holders.
     */
    public PlaybackTrickplayFeature(final Context context) {
        final TrickplayConfig trickplayConfig = TrickplayConfig.SingletonHolder.INSTANCE;
        final NetworkConnectionManager connectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        final TrickplayEventReporter trickplayEventReporter = new TrickplayEventReporter(new TrickplayEventDataBuilder());
        mTrickplayFetchTimer = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
        mIsFeatureDestroyed = new AtomicBoolean();
        mPlaybackStartListener = new BasePlaybackStateEventListener() {

            @Override
            public void onStart(final PlaybackEventContext eventContext) {
                mHasPlaybackStarted = true;
                if (mIsFeatureDestroyed.get()) {
                    return;
                }
                // Binding the QoS reporter here satisfies the checkState in reportTrickplayNote,
                // which can only run after this point.
                Preconditions.checkNotNull(mQosReporter, "pluginReporter");
                mEventReporter.mEventReporter = mQosReporter;

                if (mAloysiusReporters != null) {
                    Preconditions.checkNotNull(mAloysiusReporters, "aloysiusReporters");
                    mAloysiusReporters.getDiagnosticsReporter();
                }

                // A new handler and controller are built on each start, and the controller
                // receives this same handler instance.
                mSeekThumbHandler = new TrickplaySeekThumbHandler();
                mTrickplayController = new TrickplayController(
                        mTrickplayImageLoaderListener,
                        mVideoPlayer,
                        mPlaybackEventDispatch,
                        mSeekThumbHandler);

                // Without this registration the controller would receive no playback progress
                // updates.
                mPlaybackEventDispatch.mProgressEventListenerProxy.addListener(mTrickplayController.mProgressListener);
                if (mIsImageDownloadEnabled) {
                    // Reset before start so a repeated onStart measures from zero instead of
                    // adding to an earlier run.
                    mTrickplayFetchTimer.reset();
                    mTrickplayFetchTimer.start();
                }

                final ContentFetcherPluginExecutorFactory executorFactory = new ContentFetcherPluginExecutorFactory();
                mContentFetcherPluginExecutor = executorFactory.newPluginExecutor(
                        mContentFetcherPluginContent, ImmutableSet.<ContentFetcherPlugin>of(mTrickplayPlugin));

                // The listener is attached before start() so a download that finishes quickly
                // cannot complete unobserved.
                mContentFetcherPluginExecutor.addPluginListener(new ContentFetcherPluginExecutorListener() {

                    @Override
                    public void onDownloadStart(final ContentFetcherPlugin plugin) {
                    }

                    @Override
                    public void onDownloadComplete(final ContentFetcherPlugin plugin, final TimeSpan elapsedTime) {
                        if (mIsFeatureDestroyed.get()) {
                            return;
                        }

                        // Stopwatch.stop throws IllegalStateException on a stopped watch, which is
                        // its state whenever image download is disabled.
                        if (mTrickplayFetchTimer.isRunning()) {
                            mTrickplayFetchTimer.stop();
                        }

                        final TimeSpan totalDownloadTime = new TimeSpan(mTrickplayFetchTimer);
                        final TrickplayPlugin.TrickplayResponseHolder resultHolder = ((TrickplayPlugin) plugin).mResultHolder;

                        // Loads that did not reach a completed status are treated as runtime errors
                        final boolean isNotCompleted =
                                !PluginLoadStatus.Status.COMPLETED_STATUSES.contains(resultHolder.mLoadStatus);
                        // Example: a holder whose status is outside COMPLETED_STATUSES becomes
                        // ERRORED with error type RUNTIME, whatever error type it carried.
                        final PluginLoadStatus.Status loadStatus =
                                isNotCompleted ? PluginLoadStatus.Status.ERRORED : resultHolder.mLoadStatus;
                        final PluginErrorType loadErrorType =
                                isNotCompleted ? PluginErrorType.RUNTIME : resultHolder.mErrorType;

                        // Each branch supplies exactly the detail its status needs: a cancellation
                        // reason for CANCELLED, an error type for ERRORED, neither otherwise;
                        // requireNonNull throws if the holder lacks the required one.
                        final PluginLoadStatusImpl pluginLoadStatus;
                        if (loadStatus == PluginLoadStatus.Status.CANCELLED) {
                            Objects.requireNonNull(resultHolder.mCancellationReason);
                            pluginLoadStatus = new PluginLoadStatusImpl(resultHolder.mAvailability,
                                    PluginLoadStatus.Status.CANCELLED, resultHolder.mLoadSource, null,
                                    resultHolder.mCancellationReason);
                        } else if (loadStatus == PluginLoadStatus.Status.ERRORED) {
                            Objects.requireNonNull(loadErrorType);
                            pluginLoadStatus = new PluginLoadStatusImpl(resultHolder.mAvailability,
                                    PluginLoadStatus.Status.ERRORED, resultHolder.mLoadSource, loadErrorType, null);
                        } else {
                            Preconditions.checkArgument(PluginLoadStatus.Status.CANCELLED != loadStatus,
                                    "Cancellation needs to be built using buildCancelledStatus");
                            Preconditions.checkArgument(PluginLoadStatus.Status.ERRORED != loadStatus,
                                    "Error needs to be built using buildErroredStatus");
                            pluginLoadStatus = new PluginLoadStatusImpl(resultHolder.mAvailability, loadStatus,
                                    resultHolder.mLoadSource, null, null);
                        }

                        // The response pairs the normalized status with the holder's cached index
                        // and BIF file size.
                        final TrickplayPlugin.TrickplayLoadingResponseImpl response =
                                new TrickplayPlugin.TrickplayLoadingResponseImpl(pluginLoadStatus,
                                        resultHolder.mCachedTrickplayIndex, resultHolder.mBifFileSize);

                        final Optional<TrickplayIndex> trickplayIndex = response.mTrickplayIndex;
                        // A missing index covers both failed and cancelled loads; only this path
                        // reports a note, so a load that yields an index sends nothing from here.
                        if (!trickplayIndex.isPresent()) {
                            DLog.logf("No trickplay data; images will not be shown");
                            reportTrickplayNote(response, totalDownloadTime);
                            return;
                        }

                        // Stored on the feature so the posted runnable, which receives this
                        // feature, can read it.
                        mTrickplayIndex = trickplayIndex.get();

                        // The controller and seek handler get the index only on the main thread.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new TrickplayIndexRunnable(PlaybackTrickplayFeature.this));
                    }

                    // Maps a load that produced no index to a FAILED or CANCELLED result, logs a
                    // note built from the response, reports feature availability, and on failure
                    // also reports an error.
                    private void reportTrickplayNote(final TrickplayPlugin.TrickplayLoadingResponseImpl response,
                            final TimeSpan totalDownloadTime) {
                        Preconditions.checkNotNull(response, "response");
                        Preconditions.checkNotNull(totalDownloadTime, "downloadTime");
                        // Fails if onStart has not yet bound the QoS reporter into the event
                        // reporter.
                        Preconditions.checkState(mEventReporter.mEventReporter != null,
                                "Event reporter must be bound first to report this event.");

                        final PluginLoadStatus loadingStatus = response.mLoadingStatus;
                        // Only index-less responses reach this method, and a LOADED status is
                        // rejected outright.
                        Preconditions.checkArgument(loadingStatus.getStatus() != PluginLoadStatus.Status.LOADED);

                        final TrickplayEventReporter.Result result;
                        if (loadingStatus.getStatus() == PluginLoadStatus.Status.ERRORED) {
                            result = TrickplayEventReporter.Result.FAILED;
                        } else if (loadingStatus.getStatus() == PluginLoadStatus.Status.LOADED) {
                            result = TrickplayEventReporter.Result.SUCCEEDED;
                        } else if (loadingStatus.getStatus() == PluginLoadStatus.Status.CANCELLED) {
                            Preconditions.checkArgument(loadingStatus.getStatus() == PluginLoadStatus.Status.CANCELLED);
                            final PluginLoadStatus.CancellationReason cancellationReason =
                                    loadingStatus.getCancellationReason();
                            // Switches on the reason's ordinal: ordinal 1 counts as a failure,
                            // ordinals 0, 2, 3 and 4 as cancellations, and any other ordinal goes
                            // through propagateIfWeakModeInternal and then counts as a failure.
                            // Example: ordinal 3 yields CANCELLED, so no error event is sent.
                            switch (cancellationReason.ordinal()) {
                                case 0:
                                case 2:
                                case 3:
                                case 4:
                                    result = TrickplayEventReporter.Result.CANCELLED;
                                    break;
                                case 1:
                                    result = TrickplayEventReporter.Result.FAILED;
                                    break;
                                default:
                                    final String message = String.format(Locale.US,
                                            "Unsupported cancellation reason found: %s.", cancellationReason);
                                    Throwables2.propagateIfWeakModeInternal(true, "Trickplay", message, null);
                                    result = TrickplayEventReporter.Result.FAILED;
                                    break;
                            }
                        } else {
                            // Any status not matched above is treated as a failure.
                            result = TrickplayEventReporter.Result.FAILED;
                        }

                        // Guards the invariant that only FAILED or CANCELLED results leave the
                        // mapping above.
                        Preconditions.checkState(result == TrickplayEventReporter.Result.FAILED
                                || result == TrickplayEventReporter.Result.CANCELLED, "Unexpected result: %s", result);

                        // The note text comes from the reporter's data builder and goes to the
                        // debug log together with the result.
                        final String note = mEventReporter.mBuilder.createNote(response);
                        DLog.logf("Sending note: [%s (%s)]", result, note);
                        final boolean isLoaded = response.mLoadingStatus.getStatus() == PluginLoadStatus.Status.LOADED;
                        // Feature availability is sent on every call, for both cancelled and
                        // failed loads.
                        mEventReporter.mEventReporter.mPlaybackEventReporter.reportFeatureAvailability("TrickPlay", isLoaded);

                        if (result == TrickplayEventReporter.Result.SUCCEEDED) {
                            Preconditions.checkNotNull(totalDownloadTime, "elapsedTime");
                            mEventReporter.mEventReporter.mPlaybackEventReporter.reportMetric("TrickPlay",
                                    "DownloadSuccessful", totalDownloadTime, note, null);
                        }

                        if (result == TrickplayEventReporter.Result.FAILED) {
                            // A missing error type falls back to RUNTIME so the event name,
                            // "TrickPlay" followed by the type's mEventSubtype, is never built
                            // from null.
                            final PluginErrorType errorType =
                                    MoreObjects.firstNonNull(loadingStatus.getErrorType(), PluginErrorType.RUNTIME);
                            final String failureNote = mEventReporter.mBuilder.createNote(response);
                            DLog.warnf("Trickplay data failed to load: [%s (%s)]",
                                    "Trickplay manifest could not be loaded.", failureNote);
                            mEventReporter.mEventReporter.mPlaybackEventReporter.reportError(
                                    "TrickPlay" + errorType.mEventSubtype,
                                    "Trickplay manifest could not be loaded.", failureNote);
                        }
                    }

                });
                // Starting last ensures the executor, its plugin set and its listener are all in
                // place before any download begins.
                mContentFetcherPluginExecutor.start();
            }
        };

        mContext = context;
        // Checks on singleton holders make construction fail immediately if a holder has not been
        // initialised.
        mConnectionManager = Preconditions.checkNotNull(connectionManager, "connectionManager");
        mTrickplayConfig = Preconditions.checkNotNull(trickplayConfig, "trickplayConfig");
        mEventReporter = Preconditions.checkNotNull(trickplayEventReporter, "eventReporter");
        // Only asserts that the media system singleton exists; its value is not kept.
        Objects.requireNonNull(MediaSystem.Holder.sInstance);
        mDownloadService = PrioritizingDownloadService.SingletonHolder.INSTANCE;
    }

    /**
     * Mutable holder for an index and the last seek timecode, passed to each controller built at
     * playback start.
     */
    public static class TrickplaySeekThumbHandler {
        public TrickplayIndex mTrickplayIndex;
        public long mLastSeekTimecode;

        public TrickplaySeekThumbHandler() {
            // Starts at -1 rather than the default 0, so a genuine timecode of 0 can be told apart
            // from the initial state.
            mLastSeekTimecode = -1;
        }
    }
}

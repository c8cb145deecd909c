/*
 * Plays a live channel through the Sye player on behalf of the shared playback framework.
 * prepareAsync stores the specification, starts trickplay caching and reports metadata, then
 * either starts playback at once or, when lazy prepare is on, leaves the start to
 * setRenderingSettings. Start and seek both choose between playing from the live edge and playing
 * from a UTC time, using the live event's look-back window and the configured live range. View
 * layout is always done on the main thread through mUIHandler, and terminatePlayback undoes the
 * player, views, reporters, Sonar adapter and per-domain cookies.
 */
package com.amazon.avod.playback.sye;

import android.app.Activity;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceFulfillmentReporter;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.sye.listeners.ISeekActionListener;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.statistics.sonar.SonarSyeEventAdapter;
import com.amazon.avod.playback.sye.trickplay.TrickplayManager;
import com.amazon.avod.sonarclientsdk.event.PlaybackEndedEvent;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.valvovik.sye.syeClient.ISyeMetrics;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeDomain;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Implementation of {@link VideoPlayer} to use the SyeSDK. */
public class SyeVideoPlayer extends VideoPlayerBase implements VideoPlayer {

    /**
     * OnLayoutChangeListener that will expand the video and subtitle views to fill
     * the screen when a layout change has occurred.
     */
    public static final class MatchParentOnLayoutChange implements View.OnLayoutChangeListener {
        /**
         * the view to be re-laid out to fill the screen.
         */
        public final View mVideoView;
        /**
         * The subtitle view, given the same fill-parent, centred layout as the video view.
         */
        public final View mSubtitleView;

        /**
         * Both views must be non-null, because onLayoutChange sets their layout params without a
         * null check.
         */
        public MatchParentOnLayoutChange(View videoView, View subtitleView) {
            mVideoView = videoView;
            mSubtitleView = subtitleView;
        }

        /**
         * This listener is attached to mViewHolder.mParent by updateMatchParentOnLayoutChange, so
         * the bounds compared here are the parent's old and new bounds.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Re-layout the views only when the actual layout has changed
            boolean hasLayoutChanged = (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom);
            if (hasLayoutChanged) {
                // A fresh MATCH_PARENT layout, centred in the parent, replaces the WRAP_CONTENT
                // layout that setRenderingSettings first gives both views.
                RelativeLayout.LayoutParams fillScreenLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                fillScreenLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mVideoView.setLayoutParams(fillScreenLayout);
                mSubtitleView.setLayoutParams(fillScreenLayout);
            }
        }
    }

    /**
     * The Sye SDK player that every playback, pause, stop and metrics call in this class goes
     * through.
     */
    public final ISyePlayer mSyePlayer;
    public final ISeekActionListener mSeekActionListener;
    public final Activity mActivity;
    public final SyeViewHolder mViewHolder;
    public final PlaybackExperienceController mPlaybackExperienceController;
    public final AloysiusReporterHolder mReportersHolder;
    public final SyeDomainVendingMachine mSyeDomainVendingMachine;
    public final SyeConfig mConfig;
    /**
     * Bound to the activity's main looper, so any view change posted through it runs on the UI
     * thread whatever thread calls into the player.
     */
    public final Handler mUIHandler;
    public final SyeTimelineHolder mTimelineHolder;
    public final TimeShiftPolicy mTimeShiftPolicy;

    /**
     * Set by prepareAsync and read later by setRenderingSettings when lazy prepare is enabled, so
     * it stays null until prepareAsync has run.
     */
    public VideoSpecification mVideoSpecification;
    /**
     * Stays null until the first setRenderingSettings; terminatePlayback detaches it from the
     * parent view.
     */
    @Nullable public MatchParentOnLayoutChange mLayoutChangeListener = null;
    public final SyeAuditPingTracker mAuditPingTracker;
    public final TrickplayManager mTrickplayManager;

    public final SystemTimeProvider mSystemTimeProvider;
    public final AloysiusDeviceFulfillmentReporter mAloysiusDeviceFulfillmentReporter;
    public final SonarSyeEventAdapter mSonarSyeEventAdapter;

    public SyeVideoPlayer(
            @Nonnull final PlaybackListenerProxy eventProxy,
            @Nonnull final Activity activity,
            @Nonnull final ISyePlayer syePlayer,
            @Nonnull final SyeTimelineHolder timelineHolder,
            @Nonnull final SyeViewHolder viewHolder,
            @Nonnull final PlaybackExperienceController syeController,
            @Nonnull final AloysiusReporterHolder reportersHolder,
            @Nonnull final SyeDomainVendingMachine syeDomainVendingMachine,
            @Nonnull final SyeConfig config,
            @Nonnull final SyeAuditPingTracker auditPingTracker,
            @Nonnull final TrickplayManager syeTrickplayManager,
            @Nonnull final TimeShiftPolicy timeShiftPolicy,
            @Nonnull final ISeekActionListener seekActionListener) {

        // The proxy is handed to the base class, which exposes it here as mEventListenerProxy,
        // used in prepareAsync.
        super(eventProxy);

        // These three collaborators are created here, not passed in; the fulfillment reporter is a
        // shared singleton instance.
        final SystemTimeProvider systemTimeProvider = new SystemTimeProvider();
        final AloysiusDeviceFulfillmentReporter aloysiusDeviceFulfillmentReporter = AloysiusDeviceFulfillmentReporter.INSTANCE;
        final SonarSyeEventAdapter sonarSyeEventAdapter = new SonarSyeEventAdapter(syeDomainVendingMachine);

        mActivity = Preconditions.checkNotNull(activity, "activity");
        mSyePlayer = Preconditions.checkNotNull(syePlayer, "syePlayer");
        mTimelineHolder = Preconditions.checkNotNull(timelineHolder, "timelineHolder");
        mReportersHolder = Preconditions.checkNotNull(reportersHolder, "reportersHolder");
        mSyeDomainVendingMachine = Preconditions.checkNotNull(syeDomainVendingMachine, "syeDomainVendingMachine");
        mConfig = Preconditions.checkNotNull(config, "config");
        mViewHolder = Preconditions.checkNotNull(viewHolder, "viewHolder");
        mPlaybackExperienceController = Preconditions.checkNotNull(syeController, "syeController");
        mAuditPingTracker = Preconditions.checkNotNull(auditPingTracker, "auditPingTracker");
        mTrickplayManager = Preconditions.checkNotNull(syeTrickplayManager, "syeTrickplayManager");
        mTimeShiftPolicy = Preconditions.checkNotNull(timeShiftPolicy, "timeShiftPolicy");
        mSeekActionListener = Preconditions.checkNotNull(seekActionListener, "seekActionListener");
        mSystemTimeProvider = Preconditions.checkNotNull(systemTimeProvider, "systemTimeProvider");
        // Built from the activity's main looper rather than the caller's thread, so the
        // constructor may run off the UI thread.
        mUIHandler = new Handler(activity.getMainLooper());
        mAloysiusDeviceFulfillmentReporter = Preconditions.checkNotNull(aloysiusDeviceFulfillmentReporter, "aloysiusDeviceFulfillmentReporter");
        mSonarSyeEventAdapter = Preconditions.checkNotNull(sonarSyeEventAdapter, "sonarSyeEventAdapter");
    }

    /**
     * Resets both views to WRAP_CONTENT centred in the parent, then installs a new listener that
     * stretches them to fill the parent on the next layout change.
     */
    @Override
    public void setRenderingSettings(final VideoRenderingSettings videoRenderingSettings) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs inside the posted runnable, so adding and removing listeners on the parent
                // happens on the UI thread.
                updateMatchParentOnLayoutChange();
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                RelativeLayout.LayoutParams subtitleLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                subtitleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mViewHolder.mSubtitleView.setLayoutParams(subtitleLayoutParams);
                mViewHolder.mView.setLayoutParams(layoutParams);
                mViewHolder.mParent.invalidate();
            }
        });
        // In lazy mode playback starts here using the specification that prepareAsync stored, so
        // prepareAsync must already have run. The call happens on the calling thread right after
        // posting, and does not wait for the posted layout work.
        if (mConfig.mShouldEnableLazyPrepareAync.getValue()) {
            prepareAndStartSyePlayback(mVideoSpecification);
        }
    }

    /**
     * storage_path is not read. The metadata and fulfillment reports happen in both modes; only
     * the playback start depends on the lazy-prepare flag.
     */
    @Override
    public void prepareAsync(@Nonnull final VideoSpecification videoSpecification, final File storage_path) throws MediaException {
        mVideoSpecification = videoSpecification;

        //Initiate buffering of trickplay locally
        mTrickplayManager.startCaching();
        final VideoResolution[] videoResolution = new VideoResolution[1];
        // A single resolution is reported, made from the configured maximum HFR display width and
        // height.
        videoResolution[0] = new VideoResolution(mConfig.getMaxHFRDisplayWidth(), mConfig.getMaxHFRDisplayHeight(), -1.0);
        mEventListenerProxy.onContentMetadataAvailable(videoResolution, mConfig.getDefaultFrameRate());

        mAloysiusDeviceFulfillmentReporter.reportVideoPresentationPrepareAsync("", videoSpecification.mTitleId,
                                                                videoSpecification.mContentId, videoSpecification.mContentType,
                mReportersHolder.getMediaEventReporters().getPlaybackReporter().getConsumptionIdProvider());

        // With lazy prepare off, playback starts right away; with it on, it waits for
        // setRenderingSettings.
        if (!mConfig.mShouldEnableLazyPrepareAync.getValue()) {
            prepareAndStartSyePlayback(videoSpecification);
        }
    }

    /**
     * Picks the start point from the specification's start time and the current domain's channel.
     * Example with now = 1,000,000 and a live range of 30,000: a start of 980,000 is above 970,000
     * and so plays from live. A start of 900,000, with a look-back of 600,000 and an event start
     * of 500,000, gives an earliest time of max(400,000, 500,000) = 500,000, and it plays from UTC
     * 900,000. A start of 0 plays from 500,000.
     */
    public final void prepareAndStartSyePlayback(final VideoSpecification videoSpecification) {
        DLog.logf("Preparing SyePlayer for spec %s", videoSpecification);

        SyeDomainHolder syeDomainHolder = mSyeDomainVendingMachine.currentSyeDomain();

        final long currentTime = System.currentTimeMillis();
        final long resumePosition = videoSpecification.mStartTime.getTotalMilliseconds();
        // A start time of 0 never counts as near live; it falls to the else branch and is clamped
        // to the earliest available time.
        final boolean isResume = (resumePosition != 0 && resumePosition > (currentTime - mConfig.mLiveRangeMillis.getValue()));
        DLog.logf("Preparing SyePlayer, currentTime %d, resumeTime %d", currentTime, resumePosition);

        if (isResume) {
            DLog.logf("Preparing SyePlayer, playing from live");
            // Play from live if resuming at or close to the live spot
            mSyePlayer.playFromLive(syeDomainHolder.channelId);
        } else {
            final LiveEventInfo liveEventInfo = mPlaybackExperienceController.getLiveEventInfo().get();
            final long streamStartMs = liveEventInfo.mEventStartTimeUtcMillis;
            final long liveLookBackMs = liveEventInfo.getLookBackDurationMillis(currentTime);

            // The earliest playable point is the later of the look-back window's start and the
            // event's start.
            long earliestAvailableMs = Math.max(currentTime - liveLookBackMs, streamStartMs);
            // A requested start earlier than the available window is raised to the window's start.
            final long requestedStartTime = Math.max(resumePosition, earliestAvailableMs);

            DLog.logf("Preparing SyePlayer, streamStartMs %d, liveLookBackMs %d, earliestAvailableMs %d",
                    streamStartMs,
                    liveLookBackMs,
                    earliestAvailableMs);
            DLog.logf("Preparing SyePlayer, playing from UTC time %d", requestedStartTime);
            mSyePlayer.playFromUtcTime(syeDomainHolder.channelId, requestedStartTime);
        }

    }

    /**
     * Resumes only when the player is neither Playing nor Loading, so calling start during loading
     * or playback does nothing.
     */
    @Override
    public void start() {
        DLog.logf("SyePlayer::start");
        if (mSyePlayer.getPlayerState() != SyePlayerState.Playing &&
                mSyePlayer.getPlayerState() != SyePlayerState.Loading) {
            DLog.logf("SyePlayer::playResume");
            //Reset buffering of trickplay after resuming from Pause
            mTrickplayManager.startCaching();
            mSyePlayer.playResume();
        }
    }

    @Override
    public void pause() {
        DLog.logf("SyePlayer::pause");
        mSyePlayer.pause();
    }

    /**
     * Offset-based seeking is always rejected; callers must use seekToUTC.
     */
    @Override
    public void seekTo(final long timeMs) {
        throw new UnsupportedOperationException("SyePlayer doesn't support seek");
    }

    @Override
    public void seekToUTC(final long timeUtcMs) {
        DLog.logf("SyePlayer::seekToUTC %d", timeUtcMs);
        // Seeks are dropped when both directions are disabled, or when the target is behind the
        // current position and backward seeking is disabled.
        if ((!mTimeShiftPolicy.isSeekBackwardEnabled() && !mTimeShiftPolicy.isSeekForwardEnabled())
                || (!mTimeShiftPolicy.isSeekBackwardEnabled()
                        && timeUtcMs < mTimelineHolder.getCurrentPosUtcMillis())) {
            // For unsupported seeks, nothing to do
            return;
        }
        // The domain is read only after the policy check, so a dropped seek touches no player
        // state.
        SyeDomainHolder syeDomainHolder = mSyeDomainVendingMachine.currentSyeDomain();

        final long currentTime = System.currentTimeMillis();
        final LiveEventInfo liveEventInfo = mPlaybackExperienceController.getLiveEventInfo().get();

        final long liveSyncTimeMs = mTimelineHolder.getLivePosUtcMillis();

        // The window start here is measured back from the timeline's live position, not from the
        // wall clock as in prepareAndStartSyePlayback.
        final long streamStartMs = liveSyncTimeMs - liveEventInfo.getLookBackDurationMillis(liveSyncTimeMs);
        // Example: live position 1,000,000, look-back 600,000 and padding 5,000 give a floor of
        // 405,000, so a seek to 300,000 becomes 405,000.
        long requestedStartTime =
                Math.max(timeUtcMs, (streamStartMs + mConfig.mSeekPaddingMillis.getValue()));
        //Reset buffering of trickplay Images from a new Pos
        mTrickplayManager.startCaching();
        // A target within the live range of either the wall clock or the live position goes to
        // live. With now and the live position both at 1,000,000 and a range of 30,000, a target
        // of 980,000 plays from live and 405,000 plays from that UTC time.
        if (requestedStartTime >= currentTime - mConfig.mLiveRangeMillis.getValue()
                 || requestedStartTime >= (liveSyncTimeMs - mConfig.mLiveRangeMillis.getValue())) {
            // Seek to or past the live spot
            mSeekActionListener.onSeekStart(currentTime);
            DLog.logf("SyePlayer::seekToUTC, playFromLive");
            mSyePlayer.playFromLive(syeDomainHolder.channelId);
        } else {
            mSeekActionListener.onSeekStart(requestedStartTime);
            DLog.logf("SyePlayer::seekToUTC, playFromUtcTime %d", requestedStartTime);
            mSyePlayer.playFromUtcTime(syeDomainHolder.channelId, requestedStartTime);
            // Only time-based seeks record a seeking position on the timeline holder.
            mTimelineHolder.mSeekingPosUtcMillis = requestedStartTime;
        }
    }

    @Override
    public void notifyUserLaunchedPlayback() {

    }

    /**
     * The reset and exception arguments are not read.
     */
    @Override
    public void terminatePlayback(final boolean reset, final MediaException exception) {
        // stop is called without a guard, but teardown failures are logged and swallowed so that
        // the view, reporter, Sonar and cookie cleanup below still runs.
        mSyePlayer.stop();
        try {
            mSyePlayer.teardown();
        } catch (final Exception e) {
            DLog.logf("failed to teardown sye player: %s", e.getMessage());
        }

        // The null check uses the view at the time of the call, but the posted runnable reads the
        // holder's fields again when it runs on the UI thread.
        if (mViewHolder.mView != null) {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    final ViewGroup parent = mViewHolder.mParent;
                    final SurfaceView surface = mViewHolder.mView;
                    final SyeClosedCaptionView subtitle = mViewHolder.mSubtitleView;
                    parent.removeView(surface);
                    parent.removeView(subtitle);
                    // Detaches the listener installed by setRenderingSettings so that it stops
                    // resizing the removed views.
                    parent.removeOnLayoutChangeListener(mLayoutChangeListener);
                    parent.invalidate();
                    if (surface != null && surface.getHolder() != null
                            && surface.getHolder().getSurface() != null) {
                        mViewHolder.mView.getHolder().getSurface().release();
                    }
                }
            });
        }

        mReportersHolder.getMediaEventReporters().terminate();
        mAuditPingTracker.mPlaybackEventTransport.unregisterEventBusHandler(mAuditPingTracker);

        // Report the end of playback to Sonar and shut the adapter down
        if (mSonarSyeEventAdapter.mIsEnabled && mSonarSyeEventAdapter.mIsEnabledOnSye
                && mSonarSyeEventAdapter.mIsInitialized) {
            final PlaybackEndedEvent endedEvent =
                    new PlaybackEndedEvent(TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));
            mSonarSyeEventAdapter.mSonarClientSDK.reportEvent(endedEvent);
            mSonarSyeEventAdapter.mEventBus.unregisterEventBusHandler(mSonarSyeEventAdapter);
            mSonarSyeEventAdapter.mIsInitialized = false;
            mSonarSyeEventAdapter.mIsEnabledOnSye = false;
            mSonarSyeEventAdapter.mIsEnabled = false;
        }

        // The domains are first copied into a list, then each domain's base URL gets an empty
        // cookie value through the process-wide CookieManager.
        final Iterable<SyeDomainHolder> syeDomainList = mSyeDomainVendingMachine.getSyeDomains();
        final List<SyeDomain> syeDomains = new ArrayList<SyeDomain>(10);
        for (final SyeDomainHolder domainHolder : syeDomainList) {
            syeDomains.add(domainHolder.syeDomain);
        }

        final CookieManager cookieManager = CookieManager.getInstance();
        for (final SyeDomain domain : syeDomains) {
            cookieManager.setCookie(domain.getBaseUrl(), "");
        }
    }

    /**
     * Only dropped video frames come from the Sye metrics. A null metrics object or any exception
     * from the SDK gives empty performance data instead of failing the call.
     */
    @Override
    public PlayerStatistics getPlayerStatistics() {
        PlayerStatistics stats = PlayerStatistics.EMPTY_PLAYER_STATS;
        RendererPerformanceData videoRendererStats;
        try {
            final ISyeMetrics metrics = mSyePlayer.getMetrics();
            if (metrics == null) {
                videoRendererStats = RendererPerformanceData.EMPTY_PERF_DATA;
            } else {
                videoRendererStats = new RendererPerformanceData(0.0, metrics.getVideoFramesDropped(), 0,
                        ImmutableList.of());
            }
        } catch (Exception e) {
            videoRendererStats = RendererPerformanceData.EMPTY_PERF_DATA;
        }
        // The second and third arguments are two separate calls that each return the same all-zero
        // video and audio buffer list.
        stats = new PlayerStatistics(
                videoRendererStats,
                getContentBufferStats(),
                getContentBufferStats());
        return stats;
    }

    /**
     * Returns the timeline holder's UTC position, the same value as getCurrentPositionUTC and
     * getCurrentAbsolutePosition.
     */
    @Override
    public long getCurrentPosition() {
        return mTimelineHolder.getCurrentPosUtcMillis();
    }

    @Override
    public long getCurrentPositionUTC() {
        return mTimelineHolder.getCurrentPosUtcMillis();
    }

    /**
     * A fixed Integer.MAX_VALUE, widened to long, is returned in place of a real duration.
     */
    @Override
    public long getDuration() {
        return Integer.MAX_VALUE;
    }

    @Override
    public long getCurrentAbsolutePosition() {
        return getCurrentPosition();
    }

    /**
     * Always 0; buffer levels are not read from the SDK.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return mPlaybackExperienceController;
    }

    /**
     * Builds one Video and one Audio buffer, in that order, with every time and byte field set to
     * zero.
     */
    public final List<Buffer> getContentBufferStats() {
        final ImmutableList.Builder<Buffer> builder = new ImmutableList.Builder<>();

        Buffer.Type[] types = { Buffer.Type.Video, Buffer.Type.Audio };
        for (Buffer.Type type : types) {
            final Buffer contentBuffer = new Buffer.Builder().type(type).timeAvailable(0).timeCapacity(0).bytesAvailable(0).bytesCapacity(0).build();
            builder.add(contentBuffer);
        }
        return builder.build();
    }

    /**
     * Removes any earlier listener before adding a new one, so repeated setRenderingSettings calls
     * leave exactly one listener on the parent. It must run on the UI thread.
     */
    private void updateMatchParentOnLayoutChange() {
        if (mLayoutChangeListener != null) {
            mViewHolder.mParent.removeOnLayoutChangeListener(mLayoutChangeListener);
        }
        mLayoutChangeListener = new MatchParentOnLayoutChange(mViewHolder.mView, mViewHolder.mSubtitleView);
        mViewHolder.mParent.addOnLayoutChangeListener(mLayoutChangeListener);
    }
}

/*
 * On entry, starts a profiler trace and begins async preparation of the primary presentation, with
 * the state machine as its listener. It then starts ad plan work: an optional persistent cache
 * sync, the plan timeout timer, and, unless SSAI is enabled, the plan acquisition runnable on the
 * retriever's executor. A MediaException from preparation raises an ErrorTrigger and skips all ad
 * plan work. Exit ends the trace begun on entry.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.uriproxy.PersistentUriProxy;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.ErrorTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * The state entered while the playback player and ad fetching task is being prepared.
 */
public class PreparingState extends AdEnabledPlaybackState {

    public final AsyncAdPlanRetriever mAdPlanTask;
    /**
     * Overwritten on each entry and read by exit, so exit relies on enter having run first.
     */
    public TraceKey mStateTrace;

    public PreparingState(final AdPlaybackStateMachineContext stateMachineContext, final AsyncAdPlanRetriever adPlanTask) {
        super(StandardPlayerStateType.PREPARING, stateMachineContext);
        mAdPlanTask = adPlanTask;
    }

    /**
     * Responsible for initiating the preparation of the video player and the ad plan retrieval and parsing operations.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        mStateTrace = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s", PreparingState.class.getSimpleName());

        final PrepareTrigger prepareTrigger = CastUtils.castTo(trigger, PrepareTrigger.class);
        Preconditions.checkArgument(prepareTrigger != null, "Only PrepareTrigger triggers are handled.");

        final VideoPresentation videoPresentation = prepareTrigger.mPresentation;

        try {
            videoPresentation.setListener(mContext.mStateMachine);
            videoPresentation.prepareAsync();
        } catch (final MediaException e) {
            DLog.exceptionf(e);
            doTrigger(new ErrorTrigger(e.getErrorCode().getExternalCode()));
            // Returning here keeps the cache sync, timer and plan acquisition from starting when
            // the player cannot be prepared.
            return;
        }

        // Ads - start ad plan work
        DLog.logf("Preparing ad plan...");
        final AdUriProxy uriProxy = mAdPlanTask.mContext.mUriProxy;
        // The cache sync runs only when the prime preroll config flag is on, and it runs on the
        // persistent proxy's own executor rather than on this thread.
        if (uriProxy.mConfig.getPrimePreRollCacheEnabled()) {
            final PersistentUriProxy persistentUriProxy = uriProxy.mPersistentUriProxy;
            persistentUriProxy.mExecutorService.execute(persistentUriProxy.new SyncTask());
        }
        // The timeout timer is started in both modes; with SSAI enabled it is the only ad plan
        // step taken here.
        mAdPlanTask.mTimer.start(mAdPlanTask.mTimeoutTask);
        if (!mAdPlanTask.mAdsConfig.isSSAIEnabled()) {
            mAdPlanTask.mExecutor.execute(mAdPlanTask.mAcquireRunnable);
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        Profiler.endTrace(mStateTrace);
    }
}

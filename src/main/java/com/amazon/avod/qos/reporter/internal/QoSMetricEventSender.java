package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.events.EventManager;
import com.amazon.avod.http.PlaybackAuthProvider;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.media.events.dao.MediaEventsDatabase;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.Nonnull;

/**
 * Hands QoS events to a single background thread. All config values are read once at construction,
 * so later config changes need a new instance.
 */
public class QoSMetricEventSender {
    @Nonnull
    public final Executor mExecutor;
    @Nonnull
    public final EventManager mEventManager;
    public final Set<String> mExcludedEvents;
    @Nonnull
    public final Set<String> mImmediateEvents;
    public final boolean mShouldDropQoSEventsForSdkPlayer;
    public final boolean mIsSdkPlayer;
    @Nonnull
    public final PlaybackAuthProvider mPlaybackAuthProvider;
    public final boolean mShouldDropLegacyEventsOnInsufficientDiskSpace;
    public final boolean mShouldStopLOREReporting;
    @Nonnull
    public final Set<String> mShouldLogLegacyEventTypeList;
    @Nonnull
    public final Set<String> mShouldLogLegacyEventSubtypeList;
    @Nonnull
    public final MediaEventsDatabase mMediaEventsDatabase;

    public QoSMetricEventSender(@Nonnull final EventManager eventManager, @Nonnull final QoSConfig config) {
        mEventManager = eventManager;
        mExcludedEvents = config.mBlacklistedGenericEvents.getValue();
        mImmediateEvents = config.mImmediateEvents.getValue();
        mShouldDropQoSEventsForSdkPlayer = config.mShouldDropQoSEventsForSdkPlayer.getValue();
        // The shared-dependencies singleton must already be initialised when this sender is built.
        mIsSdkPlayer = MediaSystemSharedDependencies.SingletonHolder.sInstance.isSDKPlayer();
        mPlaybackAuthProvider = MediaSystemSharedDependencies.SingletonHolder.sInstance.getPlaybackAuthProvider();
        mShouldDropLegacyEventsOnInsufficientDiskSpace = config.mShouldDropLegacyEventsOnInsufficientDiskSpace.getValue();
        mShouldStopLOREReporting = config.mStopLOREReporting.getValue();
        mShouldLogLegacyEventTypeList = Preconditions.checkNotNull(config.mShouldLogLegacyEventTypeList.getValue(), "shouldLogLegacyEventTypeList");
        mShouldLogLegacyEventSubtypeList = Preconditions.checkNotNull(config.mShouldLogLegacyEventSubtypeList.getValue(), "shouldLogLegacyEventSubtypeList");
        // Fails at construction rather than at send time if the events database singleton is null.
        mMediaEventsDatabase = Preconditions.checkNotNull(MediaEventsDatabase.SingletonHolder.INSTANCE, "mediaEventsDatabase");

        // Single background thread on which events are handed off for sending
        final ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilderFor(QoSMetricEventSender.class);
        // A single thread runs the report tasks one at a time, in the order they were submitted.
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.withDefaultCoreThreadExpiry();
        final ScheduledThreadPoolExecutor executor = executorBuilder.build();
        mExecutor = Preconditions.checkNotNull(executor, "executor");
    }

    /**
     * Sends QoS metrics using the token key of the current user.
     *
     * @param eventName The EventName for the event.
     * @param videoSessionID The sessionId of the event.
     * @param metrics The metric associated with this QoS event.
     */
    public void send(@Nonnull final String eventName, @Nonnull final String videoSessionID,
                     @Nonnull final MetricsBuilder metrics) {
        Preconditions.checkNotNull(eventName, "eventName");
        Preconditions.checkNotNull(metrics, "metrics");
        // The token key is looked up on the calling thread at call time, not when the task later
        // runs.
        send(eventName, videoSessionID, metrics, mPlaybackAuthProvider.getTokenKeyForCurrentUser());
    }

    /**
     * Hands the provided event to the background executor for sending.
     *
     * @param eventName The EventName for the event.
     * @param videoSessionID The sessionId of the event.
     * @param metrics The metric associated with this QoS event.
     * @param tokenKey The token key used to send the event.
     */
    public void send(@Nonnull final String eventName, @Nonnull final String videoSessionID,
                     @Nonnull final MetricsBuilder metrics, @Nonnull final TokenKey tokenKey) {
        // Only eventName is checked here; session id, metrics and token key reach the task as
        // given. The metrics builder is then used on the executor thread.
        Preconditions.checkNotNull(eventName, "eventName");

        mExecutor.execute(new QoSMetricEventSendTask(this, eventName, videoSessionID, metrics, tokenKey));
    }
}

package com.amazon.avod.qos.model.internal;

import com.amazon.avod.battery.BatteryInfo;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.util.MovingAverage;
import com.amazon.avod.playback.PlaybackPerformanceReport.PlaybackPerformanceSeverity;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.internal.HostnameResolver;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.reporter.internal.data.TimedEventData;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A grouping of collected data relating to the playback reporting for a single video watch session.
 */
public class ReporterContext {

    /**
     * Types a timed event may be.
     */
    public enum TimedEventType {
        /** Type for when player is in buffering state. */
        BUFFER,
        /** Type for when player seeks to new position. */
        SEEK,
        /** Type for when player is paused. */
        PAUSE,
        /** Type for when player is playing. */
        PLAY,
        /** Type for when video initializes. */
        START,
        /** Type for when HDMI cable is plugged / device is connected to STB via HDMI. */
        HDMI,
        /** Type for when device is playing audio in DD+. */
        DOLBYDIGITAL
    }

    /** A mutex for this structure. */
    public final Object mMutex = new Object();

    /** A resolver for hostnames. */
    public final HostnameResolver mHostnameResolver;

    public final DeviceResources mDeviceResources;

    /** Timers tracking various activity for this reporter context (eg, the number of times the player started buffering). */
    public final ImmutableMap<TimedEventType, TimedEventData> mTimedEventMap;

    /** Optional custom tags to be added to the metrics. */
    public final Map<String, QosReportingTag<?>> mCustomTags = new HashMap<>();

    public final QosCommonMetricsContext mQosCommonMetricsContext;

    public final QosClientContext mQosClientContext;

    /** The start time in milliseconds of the last SEEK event. */
    public TimeSpan mLastSeekStartTime;

    /** Global statistics. */
    public final PrimitiveSessionContext.Factory mPrimitiveContextFactory;
    public PrimitiveSessionContext mPrimitiveSessionContext;

    /**
     * Event counts per severity; a missing key means zero.
     */
    public final EnumMap<PlaybackPerformanceSeverity, Integer> mPerformanceMap =
            Maps.newEnumMap(PlaybackPerformanceSeverity.class);
    /**
     * Reported in whole seconds; null leaves the duration unreported.
     */
    public TimeSpan mVideoDuration;
    public String mHeuristicsSettingsId = null;
    public Integer mVideoWidth = null;
    public Integer mVideoHeight = null;
    public long mBitrateKbps = 0;
    public String mUrl;
    public String mUrlSetId;
    public String mCdnName;
    public String mOrigin;
    public DeliveryType mDeliveryType;
    public String mPlaybackAuthorityId;
    public String mAudioLanguage;
    public AudioAdaptationSetSwitchContext mAudioAdaptationSetSwitchContext;
    public BatteryInfo mBatteryInfo;
    public float mDownloadPercentage = 0.0f;
    public boolean mPlaybackStarted = false;
    /**
     * Decides between "Progressive" and "FullyDownloaded" for DOWNLOAD delivery.
     */
    public boolean mDownloadStarted = false;
    // Memory usage averages for the current session.
    public final MovingAverage mJavaHeapSessionAverageMb = new MovingAverage();
    public final MovingAverage mNativeMemorySessionAverageMb = new MovingAverage();
    public final QoSConfig mQosConfig;

    public StreamSwitchContext mStreamSwitchContext;

    public final TokenKey mAuthenticationTokenKey;

    public ReporterContext(
            final QoSConfig qosConfig,
            final ExecutorService executor,
            final QosCommonMetricsContext qosCommonMetricsContext,
            final QosClientContext qosClientContext,
            final TokenKey authenticationTokenKey) {
        mHostnameResolver = new HostnameResolver(executor);
        // Construction fails if the DeviceResources holder has no instance yet.
        mDeviceResources = Preconditions.checkNotNull(DeviceResources.Holder.INSTANCE, "DeviceResources was null");
        mQosConfig = qosConfig;
        mQosCommonMetricsContext = qosCommonMetricsContext;
        mQosClientContext = qosClientContext;
        mPrimitiveContextFactory = PrimitiveSessionContext.FACTORY;
        // Every TimedEventType needs an entry here; lookups rely on it, and a missing type makes
        // timedEventStart and timedEventEnd fail their null check.
        mTimedEventMap = new ImmutableMap.Builder<TimedEventType, TimedEventData>()
            .put(TimedEventType.BUFFER, new TimedEventData())
            .put(TimedEventType.SEEK, new TimedEventData())
            .put(TimedEventType.PAUSE, new TimedEventData())
            .put(TimedEventType.PLAY, new TimedEventData())
            .put(TimedEventType.START, new TimedEventData())
            .put(TimedEventType.HDMI, new TimedEventData())
            .put(TimedEventType.DOLBYDIGITAL, new TimedEventData())
            .build();
        //Creates a new Session for this ReporterContext.
        mPrimitiveSessionContext = PrimitiveSessionContext.FACTORY.create();
        mAuthenticationTokenKey = authenticationTokenKey;
    }

    /**
     * Builds the metrics fields that do not change within a session (no matter how infrequently they are reported).
     */
    public void buildCommonMetrics(final MetricsBuilder metricsBuilder, final boolean redactUrl) {
        synchronized (mMutex) {
            final String deliveryTypeAsString = (null == mDeliveryType) ? null : mDeliveryType.mReportingName;
            final Integer videoDurationInSeconds = (null == mVideoDuration) ? null : mVideoDuration.getTotalSeconds();
            // Falls back to the URL set id only once playback has started and no authority id was
            // ever set; before playback starts, a null authority id is reported as null.
            final String playbackAuthorityId = mPlaybackStarted && (null == mPlaybackAuthorityId) ? mUrlSetId : mPlaybackAuthorityId;

            //add the currently active session first (to make sure currently active session state is logged)
            mPrimitiveSessionContext.buildCommonMetrics(metricsBuilder);

            mQosCommonMetricsContext.buildCommonMetrics(metricsBuilder);

            // resolve the server id from the host of the current url
            String host = null;
            // A malformed URL leaves the host null instead of failing the metrics build.
            if (mUrl != null) {
                try {
                    host = new URL(mUrl).getHost();
                } catch (final MalformedURLException e) {
                    host = null;
                }
            }

            metricsBuilder.titleId = mQosClientContext.getUniqueVideoName();
            metricsBuilder.asinOwned = mQosClientContext.mIsTitleOwned;
            metricsBuilder.cdn = mCdnName;
            metricsBuilder.clientHeight = mVideoHeight;
            metricsBuilder.clientWidth = mVideoWidth;
            // A copy, so tags added later do not alter metrics already built.
            metricsBuilder.customTags = ImmutableMap.copyOf(mCustomTags);
            metricsBuilder.deliveryType = deliveryTypeAsString;
            metricsBuilder.language = mAudioLanguage;
            metricsBuilder.playbackAuthorityId = playbackAuthorityId;
            // The server id is known only after background resolution of this host has stored it;
            // until then, or for an unparseable URL, it is null.
            metricsBuilder.serverId = (host != null) ? mHostnameResolver.mResolvedHostnames.get(host) : null;
            metricsBuilder.streamingBitRate = mBitrateKbps;
            // A URL set id already placed on the builder is kept, but downloadSessionId below is
            // always overwritten.
            if (metricsBuilder.urlSetId == null) {
                metricsBuilder.urlSetId = mUrlSetId;
            }
            metricsBuilder.userWatchSessionId = mQosClientContext.mUserWatchSessionId;
            metricsBuilder.videoDuration = videoDurationInSeconds;
            metricsBuilder.downloadSessionId = mUrlSetId;

            // When redacting, the builder's url is left as it was, not cleared.
            if (!redactUrl) {
                metricsBuilder.url = mUrl;
            }
        }
    }

    /**
     * Builds the session specific metrics.
     */
    public void buildSessionMetrics(final MetricsBuilder metricsBuilder, final TimeSpan endPlaybackTime) {
        synchronized (mMutex) {
            mPrimitiveSessionContext.buildSessionMetrics(metricsBuilder);

            final TimedEventData pauseEventData = mTimedEventMap.get(TimedEventType.PAUSE);
            final TimedEventData bufferEventData = mTimedEventMap.get(TimedEventType.BUFFER);

            metricsBuilder.millisecondsStreamed = getPlayedDuration(endPlaybackTime);
            metricsBuilder.note = buildSessionNote(endPlaybackTime);
            // End time in milliseconds, the same clock as the timed events.
            metricsBuilder.sessionEndTime = endPlaybackTime.getTotalMilliseconds();
            metricsBuilder.streamingParameters = mQosConfig.getReportingConfigVersion();
            metricsBuilder.timeSpentBuffering = bufferEventData.getCumulativeTime(endPlaybackTime);
            metricsBuilder.timeSpentPaused = pauseEventData.getCumulativeTime(endPlaybackTime);
        }
    }

    /**
     * Takes no lock itself; buildSessionMetrics calls it while holding mMutex. On a JSONException
     * the keys already added are still returned.
     */
    public final String buildSessionNote(final TimeSpan endPlaybackTime) {

        final JSONObject json = new JSONObject();

        try {
            final TimedEventData hdmiEventData = mTimedEventMap.get(TimedEventType.HDMI);
            final TimedEventData ddplusEventData = mTimedEventMap.get(TimedEventType.DOLBYDIGITAL);

            final long hdmiTimeMillis = hdmiEventData.getCumulativeTime(endPlaybackTime);
            final long ddplusTimeMillis = ddplusEventData.getCumulativeTime(endPlaybackTime);

            json.put("additionalDeviceProperties", QosCommonMetricsContext.EXTRA_LOGGING_INFO);

            // Zero HDMI or DD+ time is left out of the note, not written as 0.
            if (hdmiTimeMillis > 0) {
                json.put("hdmiTimeInMillis", hdmiTimeMillis);
            }

            if (ddplusTimeMillis > 0) {
                json.put("ddPlusTimeInMillis", ddplusTimeMillis);
            }

            // add perf counts to the note
            json.put("minorPerfCount", getPerfCount(PlaybackPerformanceSeverity.MINOR));
            json.put("majorPerfCount", getPerfCount(PlaybackPerformanceSeverity.MAJOR));
            json.put("criticalPerfCount", getPerfCount(PlaybackPerformanceSeverity.CRITICAL));

            //add Java heap and native max and avg for this Session
            json.put("javaHeapMax", mJavaHeapSessionAverageMb.getCurrentMax());
            json.put("nativeMemoryMax", mNativeMemorySessionAverageMb.getCurrentMax());
            json.put("javaHeapSessionAverage", mJavaHeapSessionAverageMb.getCurrentAverage());
            json.put("nativeMemorySessionAverage", mNativeMemorySessionAverageMb.getCurrentAverage());
        } catch (final JSONException e) {
            DLog.errorf("Could not create Json");
        }
        //return the new, updated JSON as a simple String.
        return json.toString();
    }

    public float getDownloadPercentage() {
        synchronized (mMutex) {
            return mDownloadPercentage;
        }
    }

    /**
     * A severity with no entry counts as zero. Takes no lock; callers hold mMutex.
     */
    public final int getPerfCount(final PlaybackPerformanceSeverity severity) {
        final int count;
        if (mPerformanceMap.containsKey(severity)) {
            count = mPerformanceMap.get(severity);
        } else {
            count = 0;
        }
        return count;
    }

    /**
     * @return the number of major or critical playback performance events.
     */
    public int getPerformanceEventCount() {
        synchronized (mMutex) {
            // Minor events are excluded from this count.
            return getPerfCount(PlaybackPerformanceSeverity.MAJOR) + getPerfCount(PlaybackPerformanceSeverity.CRITICAL);
        }
    }

    public String getPlaybackType() {
        synchronized (mMutex) {
            // Any delivery type other than DOWNLOAD, including null, reports as streaming.
            return (mDeliveryType == DeliveryType.DOWNLOAD) ? (mDownloadStarted ? "Progressive" : "FullyDownloaded")
                    : "Streaming";
        }
    }

    public long getPlayedDuration(final TimeSpan endPlaybackTime) {
        synchronized (mMutex) {
            final TimedEventData playEventData = mTimedEventMap.get(TimedEventType.PLAY);
            final TimedEventData pauseEventData = mTimedEventMap.get(TimedEventType.PAUSE);
            final TimedEventData bufferEventData = mTimedEventMap.get(TimedEventType.BUFFER);
            final TimedEventData seekEventData = mTimedEventMap.get(TimedEventType.SEEK);

            // Play time minus pause, buffer and seek time; for example play 60000 ms, pause 10000,
            // buffer 5000 and seek 2000 gives 43000 ms.
            final long playedDuration = playEventData.getCumulativeTime(endPlaybackTime) -
                    pauseEventData.getCumulativeTime(endPlaybackTime) -
                    bufferEventData.getCumulativeTime(endPlaybackTime) -
                    seekEventData.getCumulativeTime(endPlaybackTime);
            return playedDuration;
        }
    }

    /** Returns the total number of dropped frames. */
    public int getTotalDroppedFrames() {
        synchronized (mMutex) {
            return mPrimitiveSessionContext.getTotalDroppedFrames();
        }
    }

    /**
     * Increment the fatal error count.
     */
    public void incrementErrorCount() {
        synchronized (mMutex) {
            // Counts toward the current session only; a new session starts from its own count.
            mPrimitiveSessionContext.mFatalErrorCount++;
        }
    }

    /** Set the cdnInfo/url if we change the url. */
    public void setCdnInfo(final String urlSetId, final String cdn, final String url, final String origin) {
        synchronized (mMutex) {
            //if the setCdnInfo is called and the url was set earlier
            //start a new Session.
            if ((mUrlSetId != null) || (mCdnName != null)) {
                // A first call with nothing recorded only stores the values; any later call, even
                // with the same ids, rolls the per-session counters into a fresh session, unless
                // multi-session reporting is off.
                beginNewSession();
            }
            mUrl = url;
            mUrlSetId = urlSetId;
            mCdnName = cdn;
            mOrigin = origin;

            // resolve the url's host in the background unless it is already known
            String host = null;
            if (url != null) {
                try {
                    host = new URL(url).getHost();
                } catch (final MalformedURLException e) {
                    host = null;
                }
            }
            // Resolution is queued on the executor only for hosts not yet in the resolved map.
            if (host != null && !mHostnameResolver.mResolvedHostnames.containsKey(host)) {
                mHostnameResolver.mExecutor.execute(mHostnameResolver.new ResolveTask(host));
            }
        }
    }

    public void setDownloadPercentage(final float percentage) {
        synchronized (mMutex) {
            mDownloadPercentage = percentage;
        }
    }

    /**
     * Indicates time when <tt>timedEvent</tt> occurs.  Can be called multiple times to record multiple durations between
     * {@link #timedEventStart(TimedEventType, TimeSpan, TimeSpan)} and {@link #timedEventEnd(TimedEventType, TimeSpan, TimeSpan)}.
     *
     * @param eventType The type of event to start.
     * @param seekStartTimeMillis The startTime for the seek event.
     */
    public boolean timedEventStart(final TimedEventType eventType,
            final TimeSpan seekStartTimeMillis,
            final TimeSpan currentTime) {
        synchronized (mMutex) {
            final TimedEventData eventData = mTimedEventMap.get(eventType);
            Preconditions.checkNotNull(eventData);
            final boolean eventStarted;
            // A start while the timer already runs keeps the original start time and bumps no
            // counter, so repeated starts are counted once and this returns false.
            if (eventData.mEventTimer.isStarted()) {
                eventStarted = false;
            } else {
                eventData.mEventTimer.mStartTime = currentTime;
                eventStarted = true;
            }

            if (eventStarted) {
                switch (eventType) {
                case BUFFER:
                    this.mPrimitiveSessionContext.mBufferCount++;
                    break;
                case PAUSE:
                    this.mPrimitiveSessionContext.mPauseCount++;
                    break;
                case SEEK:
                    // Recorded only when the seek actually starts; timedEventEnd compares the end
                    // position against it.
                    this.mLastSeekStartTime = seekStartTimeMillis;
                    break;
                default:
                    // do nothing.
                    break;
                }
            }

            return eventStarted;
        }
    }

    /**
     * Indicates time when time elapsed after the <tt>timedEvent</tt> occurred.
     *
     * @param eventType The type of event to start.
     * @param playbackSeekMillis The time for the current seek event (may be the same as the start time in the case when
     *        eventType is not SEEK).
     */
    public TimeSpan timedEventEnd(final TimedEventType eventType,
            final TimeSpan playbackSeekMillis,
            final TimeSpan currentTime) {
        synchronized (mMutex) {
            final TimedEventData eventData = mTimedEventMap.get(eventType);
            Preconditions.checkNotNull(eventData);
            TimeSpan timedEventElapsedTime = null;
            // An end without a running timer changes nothing and returns null, which also skips
            // the seek direction counts below.
            if (eventData.mEventTimer.isStarted()) {
                timedEventElapsedTime = eventData.mEventTimer.elapsedUntil(currentTime);
                eventData.mCumulativeDuration = TimeSpan.add(eventData.mCumulativeDuration, timedEventElapsedTime);
                eventData.mEventTimer.mStartTime = null;
            }

            if (TimedEventType.SEEK == eventType && null != timedEventElapsedTime) {
                // count a forward seek if the seek position is past the position at seek start, otherwise a backwards one
                if (playbackSeekMillis.compareTo(mLastSeekStartTime) > 0) {
                    this.mPrimitiveSessionContext.mSeekForwardCount++;
                } else {
                    this.mPrimitiveSessionContext.mSeekBackwardsCount++;
                }
            }

            return timedEventElapsedTime;
        }
    }

    /**
     * Switches the current {@link PrimitiveSessionContext} of this {@link ReporterContext} to a new one.
     */
    public final void beginNewSession() {
        // With multi-session reporting off, one session spans every CDN or URL change and its
        // counters keep accumulating. Callers must hold mMutex, as setCdnInfo does.
        if (false == mQosConfig.mMultiSessionReportingEnabled.getValue().booleanValue()) {
            return;
        }

        //Keep track of the playback index for the new Session.
        final Long finalPlaybackIndexSeconds = mPrimitiveSessionContext.mFinalPlaybackIndexSeconds;
        //Create a new Session.
        mPrimitiveSessionContext = PrimitiveSessionContext.FACTORY.create();
        //Set the playback index for the new one.
        mPrimitiveSessionContext.mInitialPlaybackIndexSeconds = finalPlaybackIndexSeconds;
        mPrimitiveSessionContext.mFinalPlaybackIndexSeconds = finalPlaybackIndexSeconds;

        //Reset the TimedEvent information without changing their 'live' state
        for (final TimedEventData timedEvent : mTimedEventMap.values()) {
            // Running timers are stopped and restarted at TimeSpan.now() with cumulative time
            // zeroed, so time before the switch counts only toward the old session.
            final boolean isRunning = timedEvent.mEventTimer.isStarted();
            timedEvent.mEventTimer.mStartTime = null;
            timedEvent.mCumulativeDuration = TimeSpan.ZERO;
            if (isRunning) {
                final TimeSpan now = TimeSpan.now();
                if (!timedEvent.mEventTimer.isStarted()) {
                    timedEvent.mEventTimer.mStartTime = now;
                }
            }
        }
    }
}

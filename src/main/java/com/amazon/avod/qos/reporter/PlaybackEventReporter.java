/*
 * Turns playback lifecycle callbacks into QoS metric events for session start, stop, bitrate
 * shifts, buffering and seeks, plus platform broadcasts and counter metrics. The callbacks share
 * session state in the inherited reporter context, and that state is read and written under its
 * mutex. Timed events are opened with timedEventStart and closed with timedEventEnd, and the
 * duration that timedEventEnd returns decides whether the matching metric is sent.
 * onMediaPlayerStart opens START and marks playback as started. onPlaybackStart closes START,
 * sends the start and information events, and opens PLAY. onPlaybackStop sends session totals only
 * when playback had started, and uses the battery snapshot taken at start to work out the level
 * drop.
 */
package com.amazon.avod.qos.reporter;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;

import com.amazon.avod.battery.BatteryInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.events.AloysiusReportingExtensions.REXType;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.pmet.ContentStoreType;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.EnumeratedPlaybackPmetMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetric;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.qos.EventThrottle;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.internal.EventReporterBase;
import com.amazon.avod.qos.reporter.internal.PlatformMetricsEventSender;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.settings.StreamingConnectionSetting;
import com.amazon.avod.upscaler.UpscalerStatistics;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.sequence.AbstractIntSequence;
import com.amazon.avod.util.sequence.ArithmeticIntSequence;
import com.amazon.avod.util.sequence.CompositeIntSequence;
import com.amazon.avod.util.sequence.ConstantIntSequence;
import com.amazon.avod.util.sequence.ExponentialSequence;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mReporterContext, getMetricsBuilder, sendMetric, getContentType and getTitleId are not declared
 * here and are called unqualified, so they come from EventReporterBase.
 */
public class PlaybackEventReporter extends EventReporterBase {
    /**
     * Static, so every reporter in the process shares it. onPlaybackStart swaps it from true to
     * false with compareAndSet, so only the first session that reaches that point sends
     * FirstPlaybackAfterStartup. Setting it back to true would allow one more such event.
     */
    public static AtomicBoolean sIsFirstSession = new AtomicBoolean(true);
    @Nonnull
    public final Provider<BatteryInfo> mBatteryInfoProvider;
    @Nonnull
    public final DeviceResources mDeviceResources;
    @Nonnull
    public final EventThrottle mPlaybackSessionThrottle;
    @Nonnull
    public final NetworkConnectionManager mNetworkConnectionManager;

    @Nonnull
    public final PlaybackConfig mPlaybackConfig;

    @Nonnull
    public final MediaSystemSharedContext mContext;

    /**
     * Intervals in minutes come from the exponential sequence (start 1, factor 2.0, bound 15) and
     * then the arithmetic sequence (start 15, step 15, up to Integer.MAX_VALUE). onPlaybackStart
     * records an event on this throttle each time it runs.
     */
    @Nonnull
    public final EventThrottle mAmountStreamedThrottle =
        new EventThrottle(new CompositeIntSequence(Lists.<AbstractIntSequence>newArrayList(
                new ExponentialSequence(1, 2.0, 15),
                new ArithmeticIntSequence(15, 15, Integer.MAX_VALUE))), TimeUnit.MINUTES);

    /**
     * Uses the same exponential parameters as the throttled low-performance case, but passes no
     * TimeUnit, so the EventThrottle default unit applies.
     */
    @Nonnull
    public final EventThrottle mFpsEventThrottle = new EventThrottle(new ExponentialSequence(15, 2.0, 300));
    /**
     * Its sequence is chosen in the constructor from the mShouldThrottlePerformanceEvents config
     * value.
     */
    @Nonnull
    public final EventThrottle mLowPerformanceEventThrottle;
    @Nonnull
    public final PlatformMetricsEventSender mPlatformMetricsSender;

    @Nonnull
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

    @Nonnull
    public final RendererSchemeResolverConfig mRendererSchemeResolverConfig;

    @Nonnull
    public final AloysiusReportingExtensions mREX;

    /**
     * Last non-null rate passed to onBitrateChange. Each new rate is compared with it to count
     * upshifts and downshifts.
     */
    @Nullable
    public DataRate mBitrate = null;
    /** Highest bitrate seen by onBitrateChange, null before the first. */
    public DataRate mMaxBitrate = null;

    /**
     * super(sender) must run first, so sender is only null-checked after the base class already
     * holds it.
     */
    public PlaybackEventReporter(@Nonnull final QoSConfig config,
                                 @Nonnull final QoSMetricEventSender sender,
                                 @Nonnull final PlatformMetricsEventSender platformMetricsSender,
                                 @Nonnull final Provider<BatteryInfo> batteryInfoProvider,
                                 @Nonnull final DeviceResources deviceResources,
                                 @Nonnull final MediaSystemSharedContext context) {
        super(sender);
        // These collaborators come from process-wide singleton holders rather than from
        // parameters. Every instance therefore shares the same playback config, network manager,
        // pmet reporter, renderer config and REX instance.
        final PlaybackConfig playbackConfig = PlaybackConfig.SingletonHolder.INSTANCE;
        final NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        final PlaybackPmetMetricReporter playbackPmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
        final RendererSchemeResolverConfig rendererSchemeResolverConfig = RendererSchemeResolverConfig.getInstance();
        final AloysiusReportingExtensions rex = AloysiusReportingExtensions.SingletonHolder.INSTANCE;
        Preconditions.checkNotNull(config, "config");
        Preconditions.checkNotNull(sender, "sender");
        Preconditions.checkNotNull(batteryInfoProvider, "batteryInfoProvider");
        mBatteryInfoProvider = batteryInfoProvider;
        Preconditions.checkNotNull(platformMetricsSender, "platformMetricsSender");
        mPlatformMetricsSender = platformMetricsSender;
        Preconditions.checkNotNull(deviceResources, "deviceResources");
        mDeviceResources = deviceResources;
        Preconditions.checkNotNull(context, "context");
        mContext = context;
        // getTotalMinutes truncates to whole minutes. A configured interval under one minute
        // becomes 0, and 90 seconds becomes 1.
        mPlaybackSessionThrottle = new EventThrottle(new ConstantIntSequence(config
                .mIntervalBetweenPlaybackSessionUploads.getValue().getTotalMinutes()), TimeUnit.MINUTES);
        // When throttling is enabled, intervals grow exponentially (start 15, factor 2.0, bound
        // 300). Otherwise every interval in the sequence is 0.
        mLowPerformanceEventThrottle = new EventThrottle(config.mShouldThrottlePerformanceEvents.getValue().booleanValue()
                ? new ExponentialSequence(15, 2.0, 300) : new ConstantIntSequence(0));
        Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mPlaybackConfig = playbackConfig;
        Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mNetworkConnectionManager = networkConnectionManager;
        Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        mPlaybackPmetMetricReporter = playbackPmetMetricReporter;
        Preconditions.checkNotNull(rendererSchemeResolverConfig, "rendererSchemeResolverConfig");
        mRendererSchemeResolverConfig = rendererSchemeResolverConfig;
        Preconditions.checkNotNull(rex, "rex");
        mREX = rex;
    }

    /**
     * Writes six keys into the given object and overwrites any existing keys with those names.
     * onPlaybackStart puts them in a nested battery object, while onPlaybackStop writes them at
     * the top level of its note. Each enum field must be non-null because name() is called on it.
     */
    public final void addBatteryInfoToJson(@Nonnull final JSONObject jsonObject, @Nonnull final BatteryInfo batteryInfo) throws JSONException {

        jsonObject.put("stat", batteryInfo.mStatus.name());
        jsonObject.put("health", batteryInfo.mHealth.name());
        jsonObject.put("power", batteryInfo.mPowerSoruce.name());
        jsonObject.put("level", batteryInfo.getLevel());
        jsonObject.put("temp", batteryInfo.getTemperature());
        jsonObject.put("volt", batteryInfo.getVoltage());
    }

    /**
     * A null rate is ignored entirely: no counter changes and no field is updated. The first
     * non-null rate only sets the baseline. For example, 1000, then 3000, then 2000, then 2000
     * bits per second gives one upshift, one downshift, no change for the equal rate, and a
     * maximum of 3000.
     */
    public void onBitrateChange(@Nullable final DataRate bitrate) {
        if (bitrate == null) {
            return;
        }
        if (mBitrate != null) {
            if (bitrate.mRateBitsPerSecond > mBitrate.mRateBitsPerSecond) {
                // The shift counters live in the shared session context, so they are incremented
                // under the same mutex that the other session-context writes in this class use.
                synchronized (mReporterContext.mMutex) {
                    mReporterContext.mPrimitiveSessionContext.mUpshiftCount++;
                }
            } else if (bitrate.mRateBitsPerSecond < mBitrate.mRateBitsPerSecond) {
                synchronized (mReporterContext.mMutex) {
                    mReporterContext.mPrimitiveSessionContext.mDownshiftCount++;
                }
            }
        }
        mBitrate = bitrate;
        // Only a strictly higher rate replaces the maximum, so an equal later rate keeps the
        // earlier object.
        if (mMaxBitrate == null || bitrate.mRateBitsPerSecond > mMaxBitrate.mRateBitsPerSecond) {
            mMaxBitrate = bitrate;
        }
    }

    /**
     * Overwrites any earlier value; a second call replaces the first index.
     */
    public void onInitialPlaybackIndex(final long initialPlaybackIndexSeconds) {
        synchronized (mReporterContext.mMutex) {
            mReporterContext.mPrimitiveSessionContext.mInitialPlaybackIndexSeconds = initialPlaybackIndexSeconds;
        }
    }

    /**
     * Sets mPlaybackStarted, which onPlaybackStop checks before it reports anything. Also opens
     * the START timed event that onPlaybackStart closes to get the start-up duration.
     */
    public void onMediaPlayerStart(@Nonnull final TimeSpan timeInQueue,
                                   @Nonnull final TimeSpan perfTimer) {
        synchronized (mReporterContext.mMutex) {
            mReporterContext.mPlaybackStarted = true;
        }
        mReporterContext.timedEventStart(ReporterContext.TimedEventType.START, timeInQueue, perfTimer);
    }

    /**
     * Closes the PAUSE timed event only. The returned duration is discarded and no metric is sent
     * here.
     */
    public void onPlay(@Nonnull final TimeSpan timeInQueue,
                       @Nonnull final TimeSpan perfTimer) {
        mReporterContext.timedEventEnd(ReporterContext.TimedEventType.PAUSE, timeInQueue, perfTimer);
    }

    /**
     * The suppressed warning concerns the compareAndSet on the static sIsFirstSession from this
     * instance method.
     */
    @SuppressFBWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void onPlaybackStart(@Nonnull final TimeSpan timeInQueue,
                                @Nonnull final TimeSpan perfTimer,
                                @Nullable final String startTimeNote,
                                @Nullable final DeviceCapability deviceCapability,
                                @Nonnull final String rendererInfoJson,
                                @Nullable final String playbackSettingsId,
                                @Nonnull final AudioAdaptationSetSwitchContext audioAdaptationSetInfo,
                                @Nullable final String videoFourCC,
                                @Nullable final String audioFourCC,
                                @Nullable final ContentStoreType contentStoreType,
                                final boolean isLiveContent,
                                final boolean isRecapContent) {
        // Every auxiliary event below (first playback, weblab, display, media quality) is sent
        // under this Information name.
        QOSEventName eventName = QOSEventName.Information;
        final MetricsBuilder builder = getMetricsBuilder();
        // A null duration skips all of the StartPlayback, Information and AudioBitrateChange
        // events below. PLAY is still opened, and both throttles still advance, after this block.
        final TimeSpan eventDuration = mReporterContext.timedEventEnd(ReporterContext.TimedEventType.START, timeInQueue, perfTimer);

        if (eventDuration != null) {
            final JSONObject json = new JSONObject();
            try {
                if (startTimeNote != null) {
                    json.put("startTimeNote", startTimeNote);
                }
                if (deviceCapability != null) {
                    json.put("coreFreq", deviceCapability.getCoreFrequency());
                    json.put("hwAccl", deviceCapability.getHardwareAcceleration());
                    json.put("neon", deviceCapability.getNeonSupport());
                    json.put("cores", deviceCapability.getNumberOfCores());
                }
                // The preference looked up depends on the cached network type. When the config has
                // none for that network, the Optional is absent and the key is left out.
                final NetworkType networkType = mNetworkConnectionManager.getCachedNetworkInfo().mNetworkType;
                final Optional<StreamingConnectionSetting> streamingQualityPref = mPlaybackConfig.getStreamingQualityForNetwork(networkType);
                if (streamingQualityPref.isPresent()) {
                    json.put("streamingQualityPref", streamingQualityPref.get().toString());
                }

                mDeviceResources.appendMemoryInformationToJsonObject(json);

                // The inner try keeps a renderer-info parse failure from aborting the rest of the
                // note. Text that is a JSON array is stored as an array.
                try {
                   json.put("rendererInfo", new JSONArray(rendererInfoJson));
                } catch (JSONException ex) { //  couldn't parse Json renderer info - no worries retain it as String
                    json.put("rendererInfo", rendererInfoJson);
                }

                // The provider may return null, in which case there is no battery key. Otherwise
                // the snapshot is also stored in the context so onPlaybackStop can compute
                // levelDrop against it.
                final BatteryInfo batteryInfo = mBatteryInfoProvider.get();
                if (batteryInfo != null) {
                    final JSONObject batteryObj = new JSONObject();
                    addBatteryInfoToJson(batteryObj, batteryInfo);
                    json.put("battery", batteryObj);
                    synchronized (mReporterContext.mMutex) {
                        mReporterContext.mBatteryInfo = batteryInfo;
                    }
                }

                if (videoFourCC != null) {
                    json.put("videoFourCC", videoFourCC);
                }

                if (audioFourCC != null) {
                    json.put("audioFourCC", audioFourCC);
                }
            } catch (final JSONException ex) {
                // A JSONException stops further keys from being added, but the keys already put
                // stay in json. The StartPlayback event is still sent with this partial note.
                DLog.errorf("Could not create Json");
            }
            builder.eventDuration = eventDuration.getTotalMilliseconds();
            builder.note = json.toString();
            // The subtype is the context's playback type, the same subtype onPlaybackStop uses, so
            // start and stop events can be grouped by it.
            builder.eventSubtype = mReporterContext.getPlaybackType();

            // The id goes on this event and is kept in the context as mHeuristicsSettingsId. A
            // null id leaves both untouched.
            if (playbackSettingsId != null) {
                builder.playbackSettingsId = playbackSettingsId;
                synchronized (mReporterContext.mMutex) {
                    Preconditions.checkNotNull(playbackSettingsId, "heuristicsSettingsId");
                    mReporterContext.mHeuristicsSettingsId = playbackSettingsId;
                }
            }

            sendMetric(QOSEventName.StartPlayback.name(), builder, false);

            // Report the first playback after startup
            if (sIsFirstSession.compareAndSet(true, false)) {
                // compareAndSet is atomic, so even when several sessions start at once, exactly
                // one caller sees true and builds this event.
                final MetricsBuilder firstPlaybackBuilder = getMetricsBuilder();
                firstPlaybackBuilder.eventSubtype = "FirstPlaybackAfterStartup";
                sendMetric(eventName.name(), firstPlaybackBuilder, false);
            }

            // Report running weblabs List
            final MetricsBuilder weblabBuilder = getMetricsBuilder();
            weblabBuilder.eventSubtype = "Weblab";
            // Iterate through the playback weblabs that need to be tracked.
            final ImmutableMap<String, String> weblabsToSubFeature =
                    PlaybackWeblabs.PLAYBACK_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING;

            //Put all the features tracking weblabs information in the list.
            final StringBuilder weblabList = new StringBuilder();
            // Each map entry pairs a weblab key with a feature name. Entries whose key is missing
            // from PLAYBACK_WEBLABS_MAP, or whose feature name is null, are skipped. For example,
            // features A and B with treatments T1 and T2 build "A:T1,B:T2," and then "A:T1,B:T2"
            // once the trailing comma is dropped.
            for (final Map.Entry<String, String> entry : weblabsToSubFeature.entrySet()) {
                 final String weblabKey = entry.getKey();
                 final String featureName = entry.getValue();
                 final MobileWeblab weblabForThisFeature = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get(weblabKey);
                 if (weblabForThisFeature != null && featureName != null){
                     weblabList.append(featureName)
                    .append(":")
                    .append(weblabForThisFeature.getCurrentTreatment().mValue)
                    .append(",");
                 }
            }

            // Drop the trailing separator
            if (weblabList.length() > 0) {
                weblabList.deleteCharAt(weblabList.length() - 1);
            }
            // Final Note
            final String note = weblabList.toString().isEmpty() ? "NoRunningWeblab" : weblabList.toString();
            // An empty list, as when no key resolves to a weblab, is sent as the note
            // NoRunningWeblab.
            weblabBuilder.note = note;
            sendMetric(eventName.name(), weblabBuilder, false);

            // Report display info
            final MetricsBuilder displayBuilder = getMetricsBuilder();
            displayBuilder.eventSubtype = "DisplayInfo";
            // Throws IllegalStateException when the app context is null. By then StartPlayback,
            // the first-playback event and the weblab event have already been sent, and the
            // remaining events and PLAY start are skipped.
            Preconditions.checkState(mContext.mAppContext != null,
                    "Cannot call getDisplayInfo() until initialize() completes.");
            final JSONArray displayInfo = new JSONArray();
            // "display" is the platform display service name. getDisplays returns every display
            // the DisplayManager knows about.
            final Display[] displays = ((DisplayManager) mContext.mAppContext.getSystemService("display")).getDisplays();
            // A JSONException partway through stops the loop. Displays already added stay in the
            // array, and the event is still sent with them.
            try {
                for (final Display display : displays) {
                    final JSONObject displayJson = new JSONObject();
                    displayJson.put("id", display.getDisplayId());
                    displayJson.put("name", display.getName());
                    displayJson.put("flags", display.getFlags());
                    displayJson.put("refreshRate", display.getRefreshRate());
                    displayJson.put("isValid", display.isValid());
                    displayInfo.put(displayJson);
                }
            } catch (final JSONException ex) {
                DLog.warnf("Unable to format JSON array at MediaSystemSharedContext.getDisplayInfo()");
            }
            displayBuilder.note = displayInfo.toString();
            sendMetric(eventName.name(), displayBuilder, false);

            // Report media quality selected
            final MetricsBuilder mediaQualityBuilder = getMetricsBuilder();
            mediaQualityBuilder.eventSubtype = "MediaQuality";
            // The note is the enum name of the media quality in the configured streaming quality.
            mediaQualityBuilder.note = mPlaybackConfig.getStreamingQuality().mMediaQuality.name();
            sendMetric(eventName.name(), mediaQualityBuilder, false);

            // Report the initial adaptive setting
            final String cause = audioAdaptationSetInfo.mCause;
            // The initial audio selection is reported as an AudioBitrateChange from nothing:
            // fromBitrate 0 and an empty fromAdaptationSet, with the cause as the subtype.
            final int bitrate = audioAdaptationSetInfo.getBitrate();
            final String adaptationSetName = audioAdaptationSetInfo.mAdaptationSetName;
            final String streamSelectionParams = audioAdaptationSetInfo.mStreamSelectionParams;
            // The same cause, bitrate, adaptation set and selection parameters also go to the QA
            // log through the NO_OP_QALOG instance.
            QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.CAUSE, cause)
                    .addMetric(PlaybackQAMetric.NEW_QUALITY, bitrate)
                    .addMetric(PlaybackQAMetric.NEW_ADAPTATION_SET, adaptationSetName)
                    .addMetric(PlaybackQAMetric.NOTE, streamSelectionParams)
                    .send();
            final MetricsBuilder audioBuilder = getMetricsBuilder();
            audioBuilder.eventSubtype = cause;
            audioBuilder.fromBitrate = 0;
            audioBuilder.toBitrate = bitrate;
            audioBuilder.fromAdaptationSet = "";
            audioBuilder.toAdaptationSet = adaptationSetName;
            audioBuilder.note = streamSelectionParams;
            sendMetric(QOSEventName.AudioBitrateChange.name(), audioBuilder, false);
        }

        // Runs whether or not START produced a duration. The PLAY event is opened, and the
        // amount-streamed and session throttles each record an event.
        mReporterContext.timedEventStart(ReporterContext.TimedEventType.PLAY, timeInQueue, perfTimer);
        mAmountStreamedThrottle.onEvent();
        mPlaybackSessionThrottle.onEvent();

        // The store counter is reported only when a store type is known. Live takes priority over
        // recap and recap over VOD, so isLiveContent and isRecapContent both true gives LIVE.
        if (contentStoreType != null) {
            ContentTypePivot contentTypePivot;
            if (isLiveContent) {
                contentTypePivot = ContentTypePivot.LIVE;
            } else if (isRecapContent) {
                contentTypePivot = ContentTypePivot.RECAP;
            } else {
                contentTypePivot = ContentTypePivot.VOD;
            }
            Preconditions.checkNotNull(contentTypePivot, "contentType");
            Preconditions.checkNotNull(contentStoreType, "storeType");
            // Parameters are a colon separator and the store type, and the pivot lists are empty
            // for the first and the content type for the second.
            Profiler.reportCounterWithParameters(EnumeratedPlaybackPmetMetrics.PLAYBACK_CONTENT_STORE,
                    ImmutableList.of(Separator.COLON, contentStoreType),
                    ImmutableList.of(ImmutableList.of(), ImmutableList.of(contentTypePivot)));
        }
    }

    /**
     * Does nothing unless onMediaPlayerStart set mPlaybackStarted. Otherwise it sends
     * StopPlayback, two Information events and a dropped-frames metric. mPlaybackStarted is not
     * cleared here.
     */
    public void onPlaybackStop(@Nonnull final TimeSpan perfTimer,
                               @Nonnull final String rendererScheme,
                               @Nonnull final String drmScheme,
                               @Nullable final String streamMetaData,
                               @Nullable final UpscalerStatistics upscalerStatistics) {
        boolean isPlaybackStarted;
        // The flag is copied into a local under the mutex, so the lock is not held for the rest of
        // the method.
        synchronized (mReporterContext.mMutex) {
            isPlaybackStarted = mReporterContext.mPlaybackStarted;
        }

        if (!isPlaybackStarted) {
            return;
        }

        final BatteryInfo batteryInfo = mBatteryInfoProvider.get();
        final int totalPerformanceEventCount = mReporterContext.getPerformanceEventCount();

        final MetricsBuilder builder = getMetricsBuilder();
        // buildSessionMetrics fills in the session totals first. note, eventSubtype, eventDuration
        // and millisecondsStreamed are assigned afterwards and so take precedence over anything it
        // wrote to them.
        mReporterContext.buildSessionMetrics(builder, perfTimer);

        // Joins the renderer and DRM schemes with a pipe; for example, renderer R and DRM D give
        // "R|D".
        final String widevineInfo = String.format(Locale.US, "%s|%s", rendererScheme, drmScheme);
        // Keeps "emptyList" when SUPPORTED_ABIS is empty. Otherwise it uses the first entry, which
        // Android lists as the most preferred ABI.
        String abi = "emptyList";
        final String[] supportedAbis = Build.SUPPORTED_ABIS;
        if (supportedAbis.length > 0) {
            abi = supportedAbis[0];
        }
        // The prefix is added only when ChromeOS detection is enabled and the device is detected
        // as ChromeOS; for example, "arm64-v8a" becomes "chromeos_arm64-v8a".
        if (mRendererSchemeResolverConfig.isChromeOsDetectionEnabled()
            && mRendererSchemeResolverConfig.isChromeOs(mContext.getAppContext())) {
            abi = String.format(Locale.US, "%s_%s", "chromeos", abi);
        }
        final JSONObject json = new JSONObject();
        try {
            json.put("RendererScheme", widevineInfo);
            json.put("Abi", abi);
            json.put("performanceDegradationEvents", totalPerformanceEventCount);
            // Battery keys go at the top level of the note. levelDrop is the stop level minus the
            // start level, so draining from 80 to 65 gives -15. It is written only when both the
            // current reading and the stored start snapshot are non-null.
            if (batteryInfo != null) {
                addBatteryInfoToJson(json, batteryInfo);
                final BatteryInfo playbackStartBatteryInfo;
                synchronized (mReporterContext.mMutex) {
                    playbackStartBatteryInfo = mReporterContext.mBatteryInfo;
                }
                if (playbackStartBatteryInfo != null) {
                    json.put("levelDrop", batteryInfo.getLevel() - playbackStartBatteryInfo.getLevel());
                }
            }
            if (streamMetaData != null) {
                json.put("streamMetaData", streamMetaData);
            }
        } catch (JSONException ex) {
            DLog.errorf("Could not create Json");
        }

        builder.note = json.toString();

        builder.eventSubtype = mReporterContext.getPlaybackType();
        // eventDuration is the whole perfTimer span, while millisecondsStreamed is the played
        // duration the context derives from the same timer.
        builder.eventDuration = perfTimer.getTotalMilliseconds();
        builder.millisecondsStreamed = mReporterContext.getPlayedDuration(perfTimer);
        sendMetric(QOSEventName.StopPlayback.name(), builder, false);

        // A different Metric that reports the RendererScheme
        final MetricsBuilder rendererSchemeBuilder = getMetricsBuilder();
        // The renderer scheme and the ABI are each also sent as separate Information events, with
        // the same strings as their notes.
        rendererSchemeBuilder.eventSubtype = "RendererScheme";
        rendererSchemeBuilder.note = widevineInfo;
        sendMetric(QOSEventName.Information.name(), rendererSchemeBuilder, false);

        // A different Metric that reports the Abi
        final MetricsBuilder abiBuilder = getMetricsBuilder();
        abiBuilder.eventSubtype = "Abi";
        abiBuilder.note = abi;
        sendMetric(QOSEventName.Information.name(), abiBuilder, false);

        final int totalDroppedFrames = mReporterContext.getTotalDroppedFrames();
        Preconditions.checkNotNull(rendererScheme, "rendererScheme");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        // Dimensions for renderer R and DRM D with the upscaler on and last device type G are
        // "Counter", "RendererDrm:R_D", "Upscaler:ON" and "UpscalerPath:G". These use an
        // underscore where the note uses a pipe, and the path entry is dropped when the statistics
        // or their device type are null.
        final ImmutableList.Builder<String> dimensions = new ImmutableList.Builder<>();
        dimensions.add("Counter");
        dimensions.add(String.format(Locale.US, "%s%s_%s", "RendererDrm:", rendererScheme, drmScheme));
        dimensions.add(String.format(Locale.US, "%s%s", "Upscaler:", upscalerStatistics == null ? "OFF" : "ON"));
        if (upscalerStatistics != null) {
            final String lastRenderedDeviceType = upscalerStatistics.getLastRenderedDeviceType();
            if (lastRenderedDeviceType != null) {
                dimensions.add(String.format(Locale.US, "%s%s", "UpscalerPath:", lastRenderedDeviceType));
            }
        }
        // The total dropped-frame count goes out through the timer-metric API as the value of a
        // DurationMetric.
        Profiler.reportTimerMetric(new DurationMetric(PlaybackPmetMetric.TOTAL_DROPPED_FRAMES.mMetricName,
                dimensions.build(), totalDroppedFrames));
    }

    /**
     * Closes the BUFFER event that reportBufferStart opened. A Buffering event with subtype and
     * note "Buffer" is sent only when a duration comes back.
     */
    public void reportBufferEnd(@Nonnull final TimeSpan timeInQueue, @Nonnull final TimeSpan perfTimer) {

        final MetricsBuilder builder = getMetricsBuilder();
        final TimeSpan eventDuration = mReporterContext.timedEventEnd(ReporterContext.TimedEventType.BUFFER, timeInQueue, perfTimer);
        if (eventDuration != null) {
            builder.millisecondsStreamed = mReporterContext.getPlayedDuration(perfTimer);
            builder.eventDuration = eventDuration.getTotalMilliseconds();
            builder.eventSubtype = "Buffer";
            builder.note = "Buffer";
            sendMetric(QOSEventName.Buffering.name(), builder, false);
        }
    }

    /**
     * Runs in this order: pmet counters, then opening BUFFER, then the platform broadcast, then
     * the analysis events. BUFFER opens even when every reporting flag is off.
     */
    public void reportBufferStart(@Nonnull final TimeSpan timeInQueue, @Nonnull final TimeSpan perfTimer,
            @Nullable final BufferingAnalysis bufferingAnalysis) {
        final ContentTypePivot contentType = getContentType();
        final String cdnName;
        synchronized (mReporterContext.mMutex) {
            cdnName = mReporterContext.mCdnName;
        }
        final String origin;
        synchronized (mReporterContext.mMutex) {
            origin = mReporterContext.mOrigin;
        }
        final String titleId = getTitleId();
        // contentType must be non-null; otherwise the method throws before any counter is reported
        // or BUFFER is opened.
        Preconditions.checkNotNull(contentType, "contentType");
        // With buffering reporting enabled, three counters go out, pivoted by content type, by CDN
        // and origin, and by title id with CDN and origin. The title-id call receives its own
        // enablement flag. The buffer-type variants add a colon and the buffer type as parameters
        // and need both the analysis flag and a non-null analysis.
        if (mPlaybackPmetMetricReporter.mIsBufferingEventPmetReportingEnabled) {
            mPlaybackPmetMetricReporter.reportCounterWithContentTypePivot(
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER, ImmutableList.of(), contentType);
            mPlaybackPmetMetricReporter.reportCounterWithCdnOriginPivots(
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER_CDN_ORIGIN,
                    ImmutableList.of(), contentType, cdnName, origin);
            mPlaybackPmetMetricReporter.reportCounterWithTitleIdCdnOriginPivots(
                    mPlaybackPmetMetricReporter.mIsPmetReportingCoreMetricsTitleIdPivotEnabled,
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER_TITLEID_CDN_ORIGIN,
                    ImmutableList.of(), contentType, cdnName, origin, titleId);
            if (mPlaybackPmetMetricReporter.mIsBufferingAnalysisPmetReportingEnabled && bufferingAnalysis != null) {
                mPlaybackPmetMetricReporter.reportCounterWithContentTypePivot(
                        EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER_TYPE,
                        ImmutableList.of(Separator.COLON, bufferingAnalysis.mBufferType), contentType);
                mPlaybackPmetMetricReporter.reportCounterWithCdnOriginPivots(
                        EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER_CDN_ORIGIN_TYPE,
                        ImmutableList.of(Separator.COLON, bufferingAnalysis.mBufferType), contentType, cdnName, origin);
                mPlaybackPmetMetricReporter.reportCounterWithTitleIdCdnOriginPivots(
                        mPlaybackPmetMetricReporter.mIsPmetReportingCoreMetricsTitleIdPivotEnabled,
                        EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER_TITLEID_CDN_ORIGIN_TYPE,
                        ImmutableList.of(Separator.COLON, bufferingAnalysis.mBufferType), contentType, cdnName,
                        origin, titleId);
            }
        }
        mReporterContext.timedEventStart(ReporterContext.TimedEventType.BUFFER, timeInQueue, perfTimer);
        // The builder is filled only when the first check passes, and the broadcast needs
        // canReportNow to hold again at the inner check. After sending, the sender's throttle
        // records the event.
        if (mPlatformMetricsSender.canReportNow()) {
            final MetricsBuilder builder = getMetricsBuilder();
            // Common and session metrics fill the builder, and each field is turned into a string
            // with nullSafeToString before going in the bundle.
            mReporterContext.buildCommonMetrics(builder, false);
            mReporterContext.buildSessionMetrics(builder, perfTimer);
            final Bundle bundle = new Bundle();
            bundle.putString("bufferCount", PlatformMetricsEventSender.nullSafeToString(builder.bufferCount));
            bundle.putString("timeSpentBuffering", PlatformMetricsEventSender.nullSafeToString(builder.timeSpentBuffering));
            bundle.putString("avgBandwidth", PlatformMetricsEventSender.nullSafeToString(builder.avgBandwidth));
            bundle.putString("stddevBandwidth", PlatformMetricsEventSender.nullSafeToString(builder.stddevBandwidth));
            // Bundle keys do not all match field names: lastBandwidth comes from downloadBandwidth
            // and lastFragmentBitrate from streamingBitRate.
            bundle.putString("lastBandwidth", PlatformMetricsEventSender.nullSafeToString(builder.downloadBandwidth));
            bundle.putString("avgFragmentBitrate", PlatformMetricsEventSender.nullSafeToString(builder.avgFragmentBitrate));
            bundle.putString("stddevFragmentBitrate",
                    PlatformMetricsEventSender.nullSafeToString(builder.stddevFragmentBitrate));
            bundle.putString("lastFragmentBitrate", PlatformMetricsEventSender.nullSafeToString(builder.streamingBitRate));
            bundle.putString("connectionType", PlatformMetricsEventSender.nullSafeToString(builder.connectionType));
            bundle.putString("signalStrength", PlatformMetricsEventSender.nullSafeToString(builder.signalStrength));
            if (mPlatformMetricsSender.canReportNow()) {
                bundle.putString("runtime", "immediate");
                bundle.putString("methodName", "recordVideoRebuffer");
                final Intent intent = new Intent("com.amazon.intent.action.RECORD_METRICS");
                intent.putExtras(bundle);
                DLog.logf("Broadcasting metrics intent %s with runtime=%s, methodName=%s, extras=%s",
                        intent.getAction(), "immediate", "recordVideoRebuffer", intent.getExtras());
                // The broadcast goes through the platform sender's own context, not mContext.
                mPlatformMetricsSender.mContext.sendBroadcast(intent);
                mPlatformMetricsSender.mThrottle.onEvent();
            }
        }

        // A Buffering event with subtype Analysis carries the analysis text. Each analysis field
        // is also reported to REX: the buffer type by enum name, the booleans as "true" or
        // "false", and the nanosecond positions unchanged.
        if (bufferingAnalysis != null) {
            final MetricsBuilder builder = getMetricsBuilder();
            builder.eventSubtype = "Analysis";
            builder.note = bufferingAnalysis.toString();
            sendMetric(QOSEventName.Buffering.name(), builder, false);

            mREX.report(REXType.BufferingType, bufferingAnalysis.mBufferType.name());
            mREX.report(REXType.BufferingIsRendererStall, String.valueOf(bufferingAnalysis.mIsRendererStall));
            mREX.report(REXType.BufferingIsContentReady, String.valueOf(bufferingAnalysis.mIsContentReady));
            mREX.report(REXType.BufferingPlayHead, bufferingAnalysis.mPlayHeadNanos);
            mREX.report(REXType.BufferingAvailVideoBuffer, bufferingAnalysis.mAvailVideoBufferNanos);
            mREX.report(REXType.BufferingAvailAudioBuffer, bufferingAnalysis.mAvailAudioBufferNanos);
            mREX.report(REXType.BufferingLastVideoPlayerPosition, bufferingAnalysis.mLastVideoPlayerPositionNanos);
            mREX.report(REXType.BufferingLastVideoContentPosition, bufferingAnalysis.mLastVideoContentPositionNanos);
            mREX.report(REXType.BufferingLastAudioPlayerPosition, bufferingAnalysis.mLastAudioPlayerPositionNanos);
            mREX.report(REXType.BufferingLastAudioContentPosition, bufferingAnalysis.mLastAudioContentPositionNanos);
        }
    }

    /**
     * Reads the stored seek start before closing the SEEK event. A Buffering event with subtype
     * Seeking is sent only when a duration comes back. A seek started at 120 s and ending at a
     * timeInQueue of 300 s gives fromTimecode 120 and toTimecode 300.
     */
    public void reportSeekEnd(@Nonnull final TimeSpan timeInQueue, @Nonnull final TimeSpan perfTimer, @Nonnull final String description) {

        final MetricsBuilder builder = getMetricsBuilder();
        final TimeSpan seekStartTime;
        synchronized (mReporterContext.mMutex) {
            seekStartTime = mReporterContext.mLastSeekStartTime;
        }
        final TimeSpan eventDuration = mReporterContext.timedEventEnd(ReporterContext.TimedEventType.SEEK, timeInQueue, perfTimer);
        if (eventDuration != null) {
            builder.millisecondsStreamed = mReporterContext.getPlayedDuration(perfTimer);
            builder.fromTimecode = seekStartTime.getTotalSeconds();
            builder.toTimecode = timeInQueue.getTotalSeconds();
            builder.eventDuration = eventDuration.getTotalMilliseconds();


            builder.eventSubtype = "Seeking";
            // The caller's description becomes the note unchanged.
            builder.note = description;
            sendMetric(QOSEventName.Buffering.name(), builder, false);
        }
    }
}

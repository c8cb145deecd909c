/*
 * Loads the customer's subtitle presets from the player resources cache, turns them into a sorted
 * immutable SubtitlePresets, and writes them as JSON plus one icon per preset under a
 * closedcaptioning directory. call() drives the work: it marks the shared response holder as
 * loading and hands its plugin context to a SubtitleUrlAction set as the next action. It then
 * checks connectivity and the cache response and converts the presets through
 * convertToSubtitlePresets. The disk write runs on a one-thread executor, so call() can return
 * before the file exists. Every path ends in createAndLogResult or getFailureResult, which stop
 * the stopwatch started in call() and record its elapsed milliseconds on the log builder.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import android.graphics.Color;

import com.amazon.atvplaybackresource.PRSException;
import com.amazon.atvsubtitlepresets.GetPresetsOutput;
import com.amazon.atvsubtitlepresets.SubtitlePreset;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginActionBase;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionResult;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playbackclient.subtitle.download.SubtitlePluginLogBuilder;
import com.amazon.avod.playbackclient.subtitle.download.SubtitlePluginResponseHolder;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePresets;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Obtains the customer's subtitle presets from the player resources cache and saves them to disk.
 */
public class SubtitlePresetsAction extends ContentFetcherPluginActionBase {

    public final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Supplies the storage directory, the Jackson object mapper and the icon downloader used by
     * the background save.
     */
    public final PresetSerializer mPresetSerializer;
    /**
     * Shared with the URL action; holds the load status and the log builder that the preset timing
     * is written to.
     */
    public final SubtitlePluginResponseHolder mSubtitlePluginResponseHolder;
    public final PlayerResourcesCache mPlayerResourcesCache;
    /**
     * Next action in the chain; call() gives it this action's plugin context before returning.
     */
    public final SubtitleUrlAction mUrlAction;

    /**
     * Both actions receive the same response holder, so status and log entries from the preset
     * step and the URL step land in one place. Each collaborator is null-checked so that
     * construction fails at once with the given name.
     */
    public SubtitlePresetsAction(@Nonnull final DownloadService downloadService,
        @Nonnull final SubtitlePluginResponseHolder subtitlePluginResponseHolder) {
        final SubtitleUrlAction subtitleUrlAction =
            new SubtitleUrlAction(downloadService, subtitlePluginResponseHolder);
        final NetworkConnectionManager networkConnectionManager =
            NetworkConnectionManager.SingletonHolder.sInstance;
        final PresetSerializer presetSerializer = new PresetSerializer();
        final PlayerResourcesCache playerResourcesCache = PlayerResourcesCache.SingletonHolder.INSTANCE;
        this.mUrlAction = Preconditions.checkNotNull(subtitleUrlAction, "subtitleUrlAction");
        this.mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager,
            "networkConnectionManager");
        this.mPresetSerializer = Preconditions.checkNotNull(presetSerializer, "presetSerializer");
        this.mSubtitlePluginResponseHolder = Preconditions.checkNotNull(subtitlePluginResponseHolder,
            "subtitleResponseHolder");
        this.mPlayerResourcesCache = Preconditions.checkNotNull(playerResourcesCache,
            "playerResourcesCache");
    }

    @Override
    public ContentPluginActionResult call() {
        // mPluginContext is inherited and must be assigned by the caller before call(); otherwise
        // this throws IllegalStateException before the status changes.
        Preconditions.checkState(mPluginContext != null, "Must initialize the plugin context");

        this.mSubtitlePluginResponseHolder.transitionToStatus(PluginLoadStatus.Status.LOADING);

        // Started here, so the recorded duration covers the connectivity check, the cache lookup
        // and the conversion, but not the background save.
        final Stopwatch subtitleStopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
        final SubtitlePluginLogBuilder subtitleLogBuilder = mSubtitlePluginResponseHolder.mSubtitleLogBuilder;
        // Rejects a video spec with no title id before any network or cache work.
        Preconditions.checkNotNull(mPluginContext.mVideoSpec.mTitleId, "Asin cannot be null");

        // mNextAction is set before any check, so the URL action is chained on the offline,
        // failure and success paths alike.
        final ContentFetcherPluginActionBase subtitleUrlAction = this.mUrlAction;
        subtitleUrlAction.mPluginContext = this.mPluginContext;
        mNextAction = subtitleUrlAction;

        ContentPluginActionResult result;
        // When offline, no cache lookup happens and null is passed as the response, so no service
        // error is looked up.
        if (!mNetworkConnectionManager.hasDataConnection()) {
            final String reason = "Subtitle presets could not download because device is offline";
            result = getFailureResult(reason, subtitleLogBuilder, subtitleStopwatch, null);
        } else {
            // Try to get the subtitle presets from the player resources cache
            final PlayerResourcesCacheRequest presRequest =
                    new PlayerResourcesCacheRequest(mPluginContext.mVideoSpec,
                            this.mPluginContext.getConsumptionType(), this.mPluginContext.mSessionContext);
            // orNull turns an absent cache result into null, which the check below treats like a
            // response with an error or with no presets field.
            final PlaybackResources prsResponse = this.mPlayerResourcesCache.getResources(presRequest).orNull();
            // The counter is bumped on every cache lookup, whether or not resources came back.
            Profiler.incrementCounter("PRSRequest:SubtitlePresetsAction");
            if (prsResponse == null
                || prsResponse.mError.isPresent()
                || !prsResponse.mSubtitlePresets.isPresent()) {
                final String reason = "Failed retrieving the customers subtitle presets, " +
                    "PRS unreachable or No Subtitle Presets in PRS Response.";
                // The response is passed on so getFailureResult can look at its error, if it has
                // one.
                result = getFailureResult(reason, subtitleLogBuilder, subtitleStopwatch, prsResponse);
            } else { // Received a subtitle preset in PRS
                final GetPresetsOutput presetOutput = prsResponse.mSubtitlePresets.get();
                // Returns null when the output has no presets map or does not yield exactly four
                // presets; that case falls to the else branch below.
                final SubtitlePresets subtitlePresets = convertToSubtitlePresets(presetOutput);
                if (subtitlePresets != null) {
                    // Each call() builds its own single-thread executor, so the save runs off the
                    // calling thread.
                    final ThreadPoolExecutor subtitlePresetsSerializeExecutor = ExecutorBuilder
                        .newBuilderFor(this, "SerializeToDisk")
                        .withFixedThreadPoolSize(1)
                        .build();

                    try {
                        subtitlePresetsSerializeExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                Preconditions.checkNotNull(subtitlePresets, "Cannot save null presets to disk");
                                boolean createdSuccessfully;
                                try {
                                    // An IOException from directory creation, the JSON write or
                                    // any icon download skips the remaining steps and takes the
                                    // warning branch below.
                                    final File generalFileDir = mPresetSerializer.mStorageHelper.getGeneralFileDir();
                                    final File presetsDir = new File(generalFileDir, "closedcaptioning");
                                    final File presetsFile = new File(presetsDir, "subtitlepresets.json");
                                    // Creates the closedcaptioning directory if it is missing, so
                                    // writeValue does not fail for lack of a parent directory.
                                    Files.createParentDirs(presetsFile);
                                    // The module binds SubtitlePresets and the SDK SubtitlePreset
                                    // to their custom serializers. It is registered on the
                                    // serializer's mapper each time a save runs.
                                    final SimpleModule module = new SimpleModule();
                                    module.addSerializer(SubtitlePresets.class,
                                            new SubtitlePresets.SubtitlePresetsSerializer(SubtitlePresets.class));
                                    module.addSerializer(
                                            com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset.class,
                                            new SubtitlePresets.SubtitlePresetSerializer(
                                                    com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset.class));
                                    mPresetSerializer.mObjectMapper.registerModule(module);
                                    mPresetSerializer.mObjectMapper.writeValue(presetsFile, subtitlePresets);
                                    // Icons are stored next to the presets file
                                    for (final com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset preset
                                            : subtitlePresets.mPresets) {
                                        // Every preset is passed to the downloader with the
                                        // presets directory, which places the icons beside the
                                        // JSON file.
                                        mPresetSerializer.mIconDownloader.downloadIcon(presetsDir, preset);
                                    }
                                    createdSuccessfully = true;
                                } catch (final IOException e) {
                                    DLog.exceptionf(e, "IO error trying to persist subtitle presets");
                                    createdSuccessfully = false;
                                }
                                if (createdSuccessfully) {
                                    DLog.logf("DWNLD_SDK Finished saving customer's subtitle presets");
                                } else {
                                    DLog.warnf("DWNLD_SDK Unable to save subtitle presets to disk");
                                }
                            }
                        });
                    } finally {
                        // shutdown lets the task already queued run to completion but accepts no
                        // new work, so the pool's thread ends after the save. The finally block
                        // shuts the pool down even if execute throws.
                        subtitlePresetsSerializeExecutor.shutdown();
                    }

                    //presets may be serialized asynchronously above
                    result = createAndLogResult(subtitleLogBuilder, subtitleStopwatch);
                } else {
                    final String reason = "Failed retrieving the customers subtitle presets, " +
                            "No Subtitle Presets inPRS Response";
                    // This is reached when the presets output holds no presets map or not exactly
                    // four presets. Passing null means no PRS error is looked up.
                    result = getFailureResult(reason, subtitleLogBuilder, subtitleStopwatch, null);
                }
            }
        }
        return result;
    }

    /**
     * Records the preset action as sourced from NETWORK with the elapsed time; a stopwatch started
     * 120 ms earlier logs 120. It then returns a successful result carrying the fixed message.
     * Guava's Stopwatch.stop throws IllegalStateException on a stopwatch that is already stopped,
     * so only one of the two result methods may run per call().
     */
    @Nonnull
    private ContentPluginActionResult createAndLogResult(
            @Nonnull final SubtitlePluginLogBuilder subtitleLogBuilder,
            @Nonnull final Stopwatch subtitlePresetsDuration) {
        final String finalMessage =  "Retrieved the customers subtitle presets";

        final PluginLoadStatus.Source source = PluginLoadStatus.Source.NETWORK;
        subtitlePresetsDuration.stop();
        subtitleLogBuilder.withPresetActionStatus(source, subtitlePresetsDuration.elapsed(TimeUnit.MILLISECONDS));
        DLog.logf("DWNLD_SDK SubtitlePresetsAction " + finalMessage);
        return ContentFetcherPluginActionBase.createSuccessfulResult(finalMessage);
    }

    /**
     * Records the preset action with source DISK and the elapsed time, logs the reason at error
     * level and returns a failed result carrying that reason. prsResponse may be null, as on the
     * offline path and when conversion returns null.
     */
    @Nonnull
    public final ContentPluginActionResult getFailureResult(@Nonnull final String reason,
            @Nonnull final SubtitlePluginLogBuilder subtitleLogBuilder,
            @Nonnull final Stopwatch subtitleStopwatch,
            @Nullable final PlaybackResources prsResponse) {
        // A null response yields no exception, so the block below runs only for a response that
        // carries an error with a message.
        final PRSException resourceServiceException = prsResponse != null ? prsResponse.mError.orNull() : null;
        if (resourceServiceException != null && resourceServiceException.message.isPresent()) {
            final PRSException exception = Preconditions.checkNotNull(resourceServiceException,
                    "exception");
            final String exceptionName = exception.getClass().getSimpleName();
            final String message = exception.message.orNull();
        }
        final PluginLoadStatus.Source source = PluginLoadStatus.Source.DISK;
        subtitleStopwatch.stop();
        subtitleLogBuilder.withPresetActionStatus(source, subtitleStopwatch.elapsed(TimeUnit.MILLISECONDS));
        DLog.errorf("DWNLD_SDK %s", reason);
        return ContentFetcherPluginActionBase.createFailedResult(reason);
    }

    /**
     * Converts the subtitle presets metadata contained in the {@link GetPresetsOutput}
     * object to an immutable {@link SubtitlePresets} object.
     * @param presetOutput the presets returned by the player resources service
     * @return the converted presets, or null if the output holds no presets or not exactly four
     */
    @Nullable
    private static SubtitlePresets convertToSubtitlePresets(@Nonnull final GetPresetsOutput presetOutput) {
        Preconditions.checkNotNull(presetOutput, "presetOutput");
        // A null return makes call() report a failure. An empty map reaches the size check below
        // and also returns null.
        if (!presetOutput.presets.isPresent()) {
            return null;
        }
        // Each map entry becomes one preset, named by its map key; fields that are absent keep the
        // builder's defaults.
        final SubtitlePresets.Builder presetsBuilder = SubtitlePresets.Builder.newBuilder();
        for (final Map.Entry<String, SubtitlePreset> entry : presetOutput.presets.get().entrySet()) {
            final SubtitlePreset presetMetadata = entry.getValue();
            final com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset.Builder presetBuilder =
                    com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset.Builder.newBuilder();
            presetBuilder.setPresetName(entry.getKey());
            if (presetMetadata.txtColor.isPresent()) {
                // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
                // IllegalArgumentException for anything else. That exception is not caught here
                // and leaves call().
                presetBuilder.mTextColor = Color.parseColor(presetMetadata.txtColor.get());
            }
            if (presetMetadata.txtOpacity.isPresent()) {
                // Opacities and sizes arrive as Double and are narrowed to float, so 0.75 becomes
                // 0.75f.
                presetBuilder.setTextOpacity((float) presetMetadata.txtOpacity.get().doubleValue());
            }
            if (presetMetadata.txtSize.isPresent()) {
                presetBuilder.setTextSize((float) presetMetadata.txtSize.get().doubleValue());
            }
            if (presetMetadata.txtFont.isPresent()) {
                final String fontName = presetMetadata.txtFont.get();
                // Unknown font names keep the builder's default
                if (fontName != null
                        && com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset.Font.FONTS
                        .containsKey(fontName)) {
                    presetBuilder.mTextFont =
                            com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset.Font.FONTS.get(fontName);
                }
            }
            if (presetMetadata.txtEdge.isPresent()) {
                final String edgeName = presetMetadata.txtEdge.get();
                // Edge names follow the same rule as fonts: a name missing from EDGES leaves the
                // builder's default.
                if (edgeName != null
                        && com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset.Edge.EDGES
                        .containsKey(edgeName)) {
                    presetBuilder.mTextEdge =
                            com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset.Edge.EDGES.get(edgeName);
                }
            }
            if (presetMetadata.bgColor.isPresent()) {
                presetBuilder.mBackgroundColor = Color.parseColor(presetMetadata.bgColor.get());
            }
            if (presetMetadata.bgOpacity.isPresent()) {
                presetBuilder.setBackgroundOpacity((float) presetMetadata.bgOpacity.get().doubleValue());
            }
            if (presetMetadata.transition.isPresent()) {
                final String transitionName = presetMetadata.transition.get();
                // Transition names not found in TRANSITIONS also leave the default in place.
                if (transitionName != null
                        && com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset.Transition.TRANSITIONS
                        .containsKey(transitionName)) {
                    presetBuilder.mTransition =
                            com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset.Transition.TRANSITIONS
                                    .get(transitionName);
                }
            }
            if (presetMetadata.winColor.isPresent()) {
                presetBuilder.mWindowColor = Color.parseColor(presetMetadata.winColor.get());
            }
            if (presetMetadata.winOpacity.isPresent()) {
                presetBuilder.setWindowOpacity((float) presetMetadata.winOpacity.get().doubleValue());
            }
            if (presetMetadata.customized.isPresent()) {
                presetBuilder.mCustomized = presetMetadata.customized.get();
            }
            if (presetMetadata.uri.isPresent()) {
                URL iconUrl;
                try {
                    // A malformed uri stores a null icon URL, but the preset is still built and
                    // counted toward the four.
                    iconUrl = new URL(presetMetadata.uri.get());
                } catch (final MalformedURLException e) {
                    DLog.exceptionf(e, "MalformedURLException occurred while parsing the subtitle presets icon uri");
                    iconUrl = null;
                }
                presetBuilder.mIconUrl = iconUrl;
            }
            // Entries are only collected here; the count is checked once after the loop, so a map
            // with five entries builds all five before null is returned.
            presetsBuilder.mPresets.add(presetBuilder.build());
        }
        // Exactly four presets are required, so an empty presets map or any other count returns
        // null, which call() reports as a failure result.
        if (presetsBuilder.mPresets.size() != 4) {
            return null;
        }
        // Sorting with SORT_BY_PRESET_NAME makes the result independent of the map's iteration
        // order. The sorted list is then copied into an ImmutableList.
        Collections.sort(presetsBuilder.mPresets, SubtitlePresets.Builder.SORT_BY_PRESET_NAME);
        return new SubtitlePresets(ImmutableList.copyOf(presetsBuilder.mPresets));
    }
}

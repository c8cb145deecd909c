/*
 * Decides where a playback plugin gets its subtitle list. When the device is offline, it reads a
 * JSON file saved on disk. Otherwise it asks the player resources cache and joins the subtitles
 * with the forced narratives. Every path that finishes hands the list and the shared plugin
 * context to SubtitleLanguageAction as the next action, and records the load source in the shared
 * response holder. A network result is also written to a per-content-type file on a background
 * thread, so a later offline or failed call can read it back.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginActionBase;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionResult;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playbackclient.subtitle.download.SubtitlePluginResponseHolder;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Fetches the subtitle urls from PRS, falling back to the ones saved on disk when the device is offline
 * or PRS returns none.
 */
public class SubtitleUrlAction extends ContentFetcherPluginActionBase {

    /**
     * Next action in the chain, built here around the same response holder; each finishing path
     * fills its context and subtitles before pointing mNextAction at it.
     */
    public final SubtitleLanguageAction mLanguageAction;
    /**
     * Only its hasDataConnection answer is used, to choose between the disk path and the network
     * path.
     */
    public final NetworkConnectionManager mDataConnection;
    public final SubtitleSerializer mSubtitleSerializer;
    /**
     * Shared with the language action; this class writes the load source into it and moves it to
     * the DOWNLOAD error state when the network gives no subtitles.
     */
    public final SubtitlePluginResponseHolder mSubtitlePluginResponseHolder;
    public final PlayerResourcesCache mPlayerResourcesCache;

    /**
     * Only the download service and the holder come from the caller; the connection manager and
     * cache are process singletons, so their null checks fail fast if a singleton is not set up.
     */
    public SubtitleUrlAction(@Nonnull final DownloadService downloadService,
                             @Nonnull final SubtitlePluginResponseHolder subtitleResponseHolder) {
        final SubtitleLanguageAction languageAction = new SubtitleLanguageAction(downloadService, subtitleResponseHolder);
        final NetworkConnectionManager connectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        final SubtitleSerializer subtitleSerializer = new SubtitleSerializer();
        final PlayerResourcesCache playerResourcesCache = PlayerResourcesCache.SingletonHolder.INSTANCE;
        this.mLanguageAction = Preconditions.checkNotNull(languageAction, "languageAction");
        mDataConnection = Preconditions.checkNotNull(connectionManager, "connectionManager");
        mSubtitleSerializer = Preconditions.checkNotNull(subtitleSerializer, "subtitleSerializer");
        this.mSubtitlePluginResponseHolder = Preconditions.checkNotNull(subtitleResponseHolder,
                "subtitleResponseHolder");
        this.mPlayerResourcesCache = Preconditions.checkNotNull(playerResourcesCache, "playerResourcesCache");
    }

    @Override
    public ContentPluginActionResult call() throws Exception {
        // Stays DISK unless the cache returns resources; it is checked at the end but only the
        // holder's copy is read by others.
        PluginLoadStatus.Source urlSource = PluginLoadStatus.Source.DISK;
        final ContentFetcherPluginContext context;
        final ImmutableList<Subtitle> urls;
        final String failureMessage;
        final ContentPluginActionResult result;

        //Start timer
        final Stopwatch timer = Stopwatch.createStarted(Tickers.ANDROID_TICKER);

        // mPluginContext must be assigned by the caller before call() runs; otherwise checkState
        // throws IllegalStateException.
        context = this.mPluginContext;
        Preconditions.checkState(context != null, "Must initialize the plugin context");
        // Cleared first so that if a step below throws, a next action left from an earlier run is
        // not followed.
        mNextAction = null;

        // The offline branch reports success even when no file exists, in which case the language
        // action gets an empty list.
        if (!mDataConnection.hasDataConnection()) {
            DLog.logf("Device is offline, using offline subtitles");
            this.getOfflineSubtitles(context);
            result = ContentFetcherPluginActionBase
                    .createSuccessfulResult("Device is offline, using offline subtitles");
        } else {
            // The cache lookup is keyed on video spec, consumption type and session context; an
            // absent Optional is treated like an unreachable service.
            final Optional<PlaybackResources> playbackResources = mPlayerResourcesCache.getResources(
                    new PlayerResourcesCacheRequest(context.mVideoSpec,
                            context.getConsumptionType(), context.mSessionContext));

            //For monitoring Subtitles Usage
            Profiler.incrementCounter("PRSRequest:SubtitleUrlAction");

            if (playbackResources.isPresent()) {
                // Regular subtitles come first and forced narratives after them, so 3 subtitles
                // and 1 forced narrative yield a 4-entry list in that order.
                urls = playbackResources.isPresent()
                        ? Optional.of(new ImmutableList.Builder<Subtitle>()
                        .addAll(playbackResources.get().mSubtitles)
                        .addAll(playbackResources.get().mForcedNarratives)
                        .build())
                        .orNull() : Optional.<ImmutableList<Subtitle>>absent().orNull();
            } else {
                urls = Optional.<ImmutableList<Subtitle>>absent().orNull();
            }

            // urls is null exactly when the cache returned no resources.
            if (urls != null) {
                //set the source to show urls came from a network response
                urlSource = PluginLoadStatus.Source.NETWORK;
                this.mSubtitlePluginResponseHolder.mLoadSource = urlSource;

                mLanguageAction.mPluginContext = this.mPluginContext;
                mLanguageAction.mSubtitles = Preconditions.checkNotNull(urls, "subtitles");
                mNextAction = mLanguageAction;

                // A one-thread pool is built for each call. execute only queues the write, so
                // call() returns without waiting for the disk.
                ThreadPoolExecutor executor = ExecutorBuilder.newBuilderFor(this, "SerializeToDisk")
                        .withFixedThreadPoolSize(1)
                        .build();
                try {
                    executor.execute(new Runnable() {
                        @Override
                        @SuppressWarnings("FutureReturnValueIgnored")
                        public void run() {
                            // Captures the final context and list. Any write failure is logged
                            // inside writeSubtitles and never reaches the action's result.
                            mSubtitleSerializer.writeSubtitles(context, urls);
                        }
                    });
                } finally {
                    // shutdown lets the queued write still run, then lets the thread end; without
                    // it the pool's thread would keep running after the write.
                    executor.shutdown();
                }
                result = ContentFetcherPluginActionBase
                        .createSuccessfulResult("Subtitles successfully downloaded");
            } else {
                // Disk subtitles are loaded first so the language action still has a list, yet the
                // result is failed and the holder moves to the DOWNLOAD error state.
                // getOfflineSubtitles also resets the load source to DISK.
                failureMessage = "No urls in PRS response or PRS unreachable";
                DLog.errorf(failureMessage);
                //only get cached data when prs doesn't work
                this.getOfflineSubtitles(context);
                // Check the url error and then report failures
                Preconditions.checkNotNull("NoUrls", "error");
                Preconditions.checkNotNull(failureMessage, "message");
                this.mSubtitlePluginResponseHolder.transitionToError(PluginErrorType.DOWNLOAD);
                final String message = "Subtitles could not download because: " + failureMessage;
                result = ContentFetcherPluginActionBase.createFailedResult(message);
            }
        }

        // The elapsed time is only checked for being non-negative; it is not returned or recorded.
        timer.stop();
        final long elapsed = timer.elapsed(TimeUnit.MILLISECONDS);
        Preconditions.checkNotNull(urlSource, "UrlSource cannot be null");
        Preconditions.checkArgument(elapsed >= 0L, "Total url action time cannot be negative");
        return result;
    }

    /*
     * Loads the subtitles saved on disk, or empty subtitles if none have been saved.
     */
    public final void getOfflineSubtitles(@Nonnull final ContentFetcherPluginContext context) {
        // Shared by the offline branch and the failure branch. The source is marked DISK before
        // reading, and the list is never null because loadSubtitles returns an empty list when
        // nothing can be read.
        this.mSubtitlePluginResponseHolder.mLoadSource = PluginLoadStatus.Source.DISK;
        final ImmutableList<Subtitle> subtitles =
                mSubtitleSerializer.loadSubtitles(context);
        mLanguageAction.mPluginContext = this.mPluginContext;
        mLanguageAction.mSubtitles = Preconditions.checkNotNull(subtitles, "subtitles");
        mNextAction = mLanguageAction;
    }

    /**
     * Serializes and saves subtitle languages and urls to disk.
     */
    public static class SubtitleSerializer {

        /**
         * JSON mapper from JacksonCache, used for both writing and reading the subtitle file.
         */
        public final ObjectMapper mObjectMapper;

        public SubtitleSerializer() {
            final StorageHelper storageHelper = StorageHelper.Holder.sInstance;
            final ObjectMapper objectMapper = JacksonCache.OBJECT_MAPPER;
            Preconditions.checkNotNull(storageHelper, "storageHelper");
            this.mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        }

        /**
         * Returns the file holding the subtitles for the content type of the given context.
         */
        public static File getSubtitleFile(@Nonnull final ContentFetcherPluginContext context) {
            // The file name carries the content type's enum name, so each content type keeps its
            // own file under the storage path, such as <storagePath>/subtitles/subtitles.json_
            // followed by that name.
            final ContentType contentType = context.mVideoSpec.mContentType;
            final File subtitlePath = new File(context.mStoragePath, "subtitles");
            return new File(subtitlePath, "subtitles.json_" + contentType.name());
        }

        /**
         * Writes the given subtitles to their file on disk.
         */
        private void writeSubtitles(@Nonnull final ContentFetcherPluginContext context,
                                    @Nonnull final ImmutableList<Subtitle> subtitles) {
            Preconditions.checkNotNull(context, "context");
            Preconditions.checkNotNull(subtitles, "subtitles");

            boolean didPersist;
            try {
                final File subtitleFile = SubtitleSerializer.getSubtitleFile(context);
                // Creates the subtitles directory if it is missing, since the mapper does not
                // create parent folders. A failure here is caught with the write's IOException.
                Files.createParentDirs(subtitleFile);
                DLog.logf("Saving subtitle language/url file to disk");

                // Writes the list as a JSON array, the same shape loadSubtitles reads back as
                // Subtitle[].
                this.mObjectMapper.writeValue(subtitleFile, subtitles);
                didPersist = true;
            } catch (final IOException ioe) {
                //Log and swallow
                DLog.exceptionf(ioe, "IO error trying to persist subtitle presets");
                didPersist = false;
            }

            // Adds a warning after the exception log, so a failed save shows up at warning level
            // too.
            if (!didPersist) {
                DLog.warnf("Unable to save subtitle language and urls to disk");
            }
        }

        /**
         * Reads the subtitles saved on disk for the given context, returning an empty list if there
         * are none or they cannot be read.
         */
        private ImmutableList<Subtitle> loadSubtitles(
                @Nonnull final ContentFetcherPluginContext context) {
            Preconditions.checkNotNull(context, "context");
            final File subtitleFile = SubtitleSerializer.getSubtitleFile(context);
            ImmutableList<Subtitle> customUrls;

            // A missing file and an unreadable file both give an empty immutable list, so callers
            // never have to handle null.
            if (!subtitleFile.exists()) {
                DLog.logf(
                        "No subtitle urls or languages exist on disk, returning empty subtitles");
                customUrls = ImmutableList.of();
            } else {
                try {
                    // Jackson reads the array form, and the entries are then copied into an
                    // immutable list in file order.
                    final Subtitle[] subtitles =
                            this.mObjectMapper.readValue(subtitleFile, Subtitle[].class);
                    customUrls = ImmutableList.copyOf(subtitles);
                } catch (final IOException exception) {
                    DLog.exceptionf(exception,
                            "IO error trying to read subtitle languages from disk");
                    customUrls = ImmutableList.of();
                }
            }

            return customUrls;
        }
    }
}

/*
 * Builds a trickplay index of timed preview images for a title as a chain of content-fetcher
 * actions that all share one TrickplayResponseHolder. CheckPreconditions runs first and cancels
 * for trailers or when the config disables trickplay. Otherwise it hands live streams to
 * GetDynamicTrickplayManifest and everything else to ExtractManifestFromFile. That step reuses a
 * serialized manifest from disk, or passes control to DownloadBifFileFromUrl, which takes a BIF
 * file from disk or fetches it from the first URL found in the cached playback resources.
 * ExtractImagesFromBifFile then parses the BIF through BifFileExtractor, writes one JPEG per
 * timecode, stores the index and persists the manifest for the next load.
 */
package com.amazon.video.sdk.avod.playbackclient.trickplay.download;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.image.LiveTrickplayIndex;
import com.amazon.avod.content.image.TrickplayIndex;
import com.amazon.avod.content.image.TrickplayManifest;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.PluginResponseHolder;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginActionBase;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionGetFileFromURL;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionResult;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playbackclient.trickplay.TrickplayConfig;
import com.amazon.avod.playbackclient.trickplay.VodTrickplayIndex;
import com.amazon.avod.playbackclient.trickplay.download.BifContractException;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayLoadingResponse;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayManifestSerializer;
import com.amazon.avod.playbackclient.trickplay.download.VodTrickplayManifest;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.imdb.tv.mobile.app.R;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Ordering;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

/**
 * Plugin entry point; the loader is expected to call init before getFirstAction, because the first
 * action copies mPluginContext at the moment it is built and would otherwise receive null or a
 * stale context.
 */
public class TrickplayPlugin implements ContentFetcherPlugin {

    /**
     * Creates a new CheckPreconditions for each run, so action instances are never reused across
     * loads while their dependencies are shared.
     */
    public final Provider<CheckPreconditions> mCheckPreconditionsActionProvider;

    /**
     * The one result holder for this plugin instance; every action in the chain writes status,
     * availability, source and the index into it.
     */
    public final TrickplayResponseHolder mResultHolder = new TrickplayResponseHolder();
    /**
     * Set by init; null until then.
     */
    public ContentFetcherPluginContext mPluginContext;
    /**
     * Size hint of three megabytes handed to the download call for each BIF fetch.
     */
    public static final int ESTIMATED_BIF_SIZE = (int) DataUnit.MEGABYTES.toBytes(3.0f);
    /**
     * Upper bound of five minutes for one BIF download.
     */
    public static final TimeSpan TRICKPLAY_DOWNLOAD_TIMEOUT = TimeSpan.fromMinutes(5);
    /**
     * Static, so every TrickplayPlugin instance hands out the same lock object from getLock.
     */
    public static final Object PLUGIN_CACHE_LOCK = new Object();

    /**
     * Resolves the config and network singletons once and creates one serializer, and the provider
     * below captures all of them for every action it builds.
     */
    public TrickplayPlugin(final Context context, final DownloadService downloadService) {
        final TrickplayConfig trickplayConfig = TrickplayConfig.SingletonHolder.INSTANCE;
        final NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        final TrickplayManifestSerializer trickplayManifestSerializer = new TrickplayManifestSerializer();
        // Each action's provider constructs the next stage with the same captured dependencies, so
        // they flow down the whole chain without further lookups.
        this.mCheckPreconditionsActionProvider = new Provider<CheckPreconditions>() {
            @Override
            public CheckPreconditions get() {
                return new CheckPreconditions(trickplayConfig, trickplayManifestSerializer, networkConnectionManager, downloadService, context);
            }
        };
    }

    /**
     * Done only once an index has been stored; cancelled or failed runs leave it null and so never
     * count as complete.
     */
    @Override
    public boolean isComplete() {
        return this.mResultHolder.mCachedTrickplayIndex != null;
    }

    /**
     * Returns a fresh precondition check wired to this plugin's context and shared holder.
     */
    @Override
    public ContentFetcherPluginAction getFirstAction() {
        CheckPreconditions checkPreconditions = this.mCheckPreconditionsActionProvider.get();
        // The context and holder must be set here, because call reads both without checking them
        // for null.
        checkPreconditions.mPluginContext = this.mPluginContext;
        checkPreconditions.mResultHolder = this.mResultHolder;
        return checkPreconditions;
    }

    /**
     * No cleanup step; extracted files stay on disk so a later load can find them.
     */
    @Override
    public Optional<ContentFetcherPluginAction> getCleanupAction() {
        return Optional.absent();
    }

    /**
     * Callers receive the static lock, which serializes work across all trickplay plugin instances
     * that use it.
     */
    @Override
    public Object getLock() {
        return PLUGIN_CACHE_LOCK;
    }

    /**
     * Clears state from any earlier run so that isComplete reflects only the current one.
     */
    @Override
    public void init(ContentFetcherPluginContext context) {
        this.mPluginContext = context;
        // Drops the previous index and log builder; without this a second title could report
        // complete straight away.
        this.mResultHolder.reset();
    }

    /**
     * Shared state of one load: the parent's load status plus the BIF size, the resulting index
     * and the timing log.
     */
    public static class TrickplayResponseHolder extends PluginResponseHolder {
        /**
         * Stays at -1 until a BIF file's length is recorded from disk or after a download.
         */
        public long mBifFileSize = -1;
        /**
         * Non-null only after setTrickplayManifest, which is what isComplete tests.
         */
        public TrickplayIndex mCachedTrickplayIndex = null;
        /**
         * Timing and count fields are added to this builder by the download and extraction
         * actions.
         */
        public TrickplayPluginLog.Builder mLogBuilder = new TrickplayPluginLog.Builder();

        /**
         * Replaces the log builder rather than clearing it, so a builder fetched earlier by an
         * action stops receiving into the current holder.
         */
        @Override
        public void reset() {
            super.reset();
            this.mCachedTrickplayIndex = null;
            this.mLogBuilder = new TrickplayPluginLog.Builder();
        }

        /**
         * Accepts only a non-null, valid manifest; either check failing throws instead of storing
         * a partial index.
         */
        public void setTrickplayManifest(TrickplayManifest parsedManifest) {
            Preconditions.checkNotNull(parsedManifest, "Only invoke if we have a manifest.");
            Preconditions.checkArgument(parsedManifest.isValid(), "Only set trickplay manifest if it is a valid manifest.");
            // Picks the index type from the manifest itself: live manifests get a
            // LiveTrickplayIndex, all others a VodTrickplayIndex.
            this.mCachedTrickplayIndex = parsedManifest.isLive() ? new LiveTrickplayIndex(parsedManifest) : new VodTrickplayIndex(parsedManifest);
        }
    }

    /**
     * Hands out a new plugin per get call, each with its own result holder, all built from the
     * same context and download service.
     */
    public static class PluginProvider implements Provider<TrickplayPlugin> {
        public final DownloadService mDownloadService;
        public final Context mContext;

        /**
         * Both arguments are checked here so that a null fails at construction rather than later
         * inside an action.
         */
        public PluginProvider(Context context, DownloadService downloadService) {
            Preconditions.checkNotNull(context, "context cannot be null");
            this.mContext = context;
            Preconditions.checkNotNull(downloadService, "downloadService cannot be null");
            this.mDownloadService = downloadService;
        }

        /**
         * A new instance per call, so concurrent loads never share result holders, though they do
         * share the static lock.
         */
        @Override
        public TrickplayPlugin get() {
            return new TrickplayPlugin(this.mContext, this.mDownloadService);
        }
    }

    /**
     * First action: decides whether trickplay applies at all and, when it does, which source the
     * next action will use.
     */
    public static class CheckPreconditions extends ContentFetcherPluginActionBase {
        /**
         * Builds the on-disk manifest reader only when the VOD branch is taken.
         */
        public final Provider<ExtractManifestFromFile> mExtractExistingManifestActionProvider;
        public final TrickplayConfig mTrickplayConfig;
        public TrickplayResponseHolder mResultHolder;

        /**
         * Only the config is kept on this object; the remaining arguments are captured by the
         * provider for the next stage.
         */
        public CheckPreconditions(final TrickplayConfig trickplayConfig, final TrickplayManifestSerializer trickplayManifestSerializer, final NetworkConnectionManager dataConnection, final DownloadService downloadService, final Context context) {
            this.mTrickplayConfig = trickplayConfig;
            this.mExtractExistingManifestActionProvider = new Provider<ExtractManifestFromFile>() {
                @Override
                public ExtractManifestFromFile get() {
                    return new ExtractManifestFromFile(trickplayManifestSerializer, dataConnection, trickplayConfig, downloadService, context);
                }
            };
        }

        /**
         * Returns Success even when it cancels, because a cancellation is recorded in the holder
         * and is not an action failure; callers should read the holder's status, not just the
         * result.
         */
        @Override
        public ContentPluginActionResult call() throws Exception {
            ContentPluginActionResult.ResultStatus resultStatus = ContentPluginActionResult.ResultStatus.Success;
            // Marks the load as started before any cancellation, so the holder moves from LOADING
            // to CANCELLED instead of from its reset state.
            this.mResultHolder.transitionToStatus(PluginLoadStatus.Status.LOADING);
            String titleId = this.mPluginContext.mVideoSpec.mTitleId;
            DLog.logf("DWNLD_SDK TrickplayPlugin download start asin %s", titleId);
            // A null title id throws here, after the log line has already run with it.
            Preconditions.checkNotNull(titleId, "Asin cannot be null");
            // Trailers are cancelled as NOT_APPLICABLE before the config is consulted, so a
            // trailer never reaches any I/O.
            if (this.mPluginContext.isTrailer()) {
                this.mResultHolder.transitionToCancelled(PluginLoadStatus.CancellationReason.NOT_APPLICABLE);
                return new ContentPluginActionResult(resultStatus, "Trailer content, trickplay does not apply.");
            } else if (!this.mTrickplayConfig.mIsTrickplayEnabled.getValue().booleanValue()) {
                DLog.logf("Trickplay is Disabled in TrickplayPlugin");
                this.mResultHolder.transitionToCancelled(PluginLoadStatus.CancellationReason.DISABLED_FROM_SERVER);
                return new ContentPluginActionResult(resultStatus, "Trickplay is disabled");
            } else {
                // Live streams skip disk and network entirely and use the manifest that the
                // playback context already holds.
                if (this.mPluginContext.mVideoSpec.isLiveStream()) {
                    GetDynamicTrickplayManifest getDynamicTrickplayManifest = new GetDynamicTrickplayManifest();
                    getDynamicTrickplayManifest.mPluginContext = this.mPluginContext;
                    getDynamicTrickplayManifest.mResultHolder = this.mResultHolder;
                    this.mNextAction = getDynamicTrickplayManifest;
                } else {
                    // VOD content first tries the persisted manifest; the disk and download steps
                    // come after that.
                    ExtractManifestFromFile extractManifestFromFile = this.mExtractExistingManifestActionProvider.get();
                    extractManifestFromFile.mPluginContext = this.mPluginContext;
                    extractManifestFromFile.mResultHolder = this.mResultHolder;
                    this.mNextAction = extractManifestFromFile;
                }
                // mNextAction is set in both branches above, so the loader always has a follow-up
                // when this message is returned.
                return new ContentPluginActionResult(resultStatus, "Trickplay applies to this content. Proceeding with data retrieval.");
            }
        }
    }

    /**
     * Second VOD step: loads a manifest serialized by an earlier run from
     * <storage>/trickplay/manifest.ser and stops there if it is valid.
     */
    public static class ExtractManifestFromFile extends ContentFetcherPluginActionBase {
        public final TrickplayManifestSerializer mTrickplayManifestSerializer;
        public final Provider<DownloadBifFileFromUrl> mDownloadBifFileProvider;
        public TrickplayResponseHolder mResultHolder;

        /**
         * The serializer is kept on this object, and the other dependencies are passed along to
         * the download step through the provider.
         */
        public ExtractManifestFromFile(final TrickplayManifestSerializer trickplayManifestSerializer, final NetworkConnectionManager dataConnection, final TrickplayConfig trickplayConfig, final DownloadService downloadService, final Context context) {
            this.mTrickplayManifestSerializer = trickplayManifestSerializer;
            this.mDownloadBifFileProvider = new Provider<DownloadBifFileFromUrl>() {
                @Override
                public DownloadBifFileFromUrl get() {
                    return new DownloadBifFileFromUrl(dataConnection, trickplayConfig, trickplayManifestSerializer, downloadService, context);
                }
            };
        }

        /**
         * Every read failure is logged and falls back to the empty manifest, which sends the flow
         * to the download step instead of failing the load.
         */
        @Override
        public ContentPluginActionResult call() throws Exception {
            ContentPluginActionResult.ResultStatus resultStatus = ContentPluginActionResult.ResultStatus.Success;
            Stopwatch stopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
            // Same folder that ExtractImagesFromBifFile writes into, so the two must agree on the
            // name "trickplay".
            File file = new File(this.mPluginContext.mStoragePath, "trickplay");
            File manifestFile = new File(file, "manifest.ser");
            // Starts as the empty manifest, so a missing or unreadable file ends in the isValid
            // check failing rather than in a null.
            VodTrickplayManifest vodTrickplayManifest = VodTrickplayManifest.EMPTY_MANIFEST;
            // When there is no manifest file, no stream is opened and the code goes straight to
            // the validity check.
            if (manifestFile.exists()) {
                Closer closer = Closer.create();
                try {
                    try {
                        FileInputStream fileInputStream = new FileInputStream(manifestFile);
                        closer.register(fileInputStream);
                        // Registered after the file stream, so closing releases the object stream
                        // first and the file stream last.
                        ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                        closer.register(objectInputStream);
                        // A file holding some other serialized type fails this cast; that failure
                        // reaches the catch-all handler below, which closes the streams and
                        // rethrows it.
                        vodTrickplayManifest = (VodTrickplayManifest) objectInputStream.readObject();
                        try {
                            closer.close();
                        } catch (IOException e) {
                            DLog.exceptionf(e, "Failed to close resources.");
                        }
                    } catch (FileNotFoundException e) {
                        DLog.exceptionf(e, "Unexpected IO error. Trickplay manifest file no longer exists.");
                        try {
                            closer.close();
                        } catch (IOException closeException) {
                            DLog.exceptionf(closeException, "Failed to close resources.");
                        }
                    } catch (StreamCorruptedException e) {
                        DLog.exceptionf(e, "File containing trickplay manifest is not a serialized object.");
                        try {
                            closer.close();
                        } catch (IOException closeException) {
                            DLog.exceptionf(closeException, "Failed to close resources.");
                        }
                    }
                } catch (IOException e) {
                    DLog.exceptionf(e, "Encountered IO error trying to read existing trickplay manifest.");
                    try {
                        closer.close();
                    } catch (IOException closeException) {
                        DLog.exceptionf(closeException, "Failed to close resources.");
                    }
                } catch (ClassNotFoundException e) {
                    DLog.exceptionf(e, "Encountered deserialization error trying to read existing trickplay manifest.");
                    try {
                        closer.close();
                    } catch (IOException closeException) {
                        DLog.exceptionf(closeException, "Failed to close resources.");
                    }
                } catch (Throwable th) {
                    try {
                        closer.close();
                    } catch (IOException closeException) {
                        DLog.exceptionf(closeException, "Failed to close resources.");
                    }
                    throw th;
                }
            }
            // A valid manifest on disk finishes the load right here, with no BIF read and no
            // network access.
            if (vodTrickplayManifest.isValid()) {
                this.mResultHolder.setTrickplayManifest(vodTrickplayManifest);
                // Availability and source are set before the LOADED transition, so observers of
                // the new status also see DISK as the source.
                this.mResultHolder.mAvailability = PluginLoadStatus.Availability.AVAILABLE;
                PluginLoadStatus.Source source = PluginLoadStatus.Source.DISK;
                this.mResultHolder.mLoadSource = source;
                this.mResultHolder.transitionToStatus(PluginLoadStatus.Status.LOADED);
                Preconditions.checkNotNull(source, "PluginDataSource cannot be null");
                Preconditions.checkNotNull(file, "diskUrl cannot be null");
                // Stopping the stopwatch here only feeds a sanity check; the elapsed time is not
                // recorded in the log builder.
                Preconditions.checkArgument(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS) >= 0L, "valid manifest check time cannot be negative");
                DLog.logf("DWNLD_SDK Trickplay already available on disk");
                return new ContentPluginActionResult(resultStatus, "Fetched data from disk in isComplete");
            }
            // The stopwatch is stopped once on each path; the return above keeps this line from
            // running a second time.
            Preconditions.checkArgument(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS) >= 0L, "valid manifest check time cannot be negative");
            // Falls through to the BIF step, which reuses an existing BIF if one is present before
            // it downloads.
            DownloadBifFileFromUrl downloadBifFileFromUrl = this.mDownloadBifFileProvider.get();
            downloadBifFileFromUrl.mPluginContext = this.mPluginContext;
            downloadBifFileFromUrl.mResultHolder = this.mResultHolder;
            this.mNextAction = downloadBifFileFromUrl;
            DLog.logf("DWNLD_SDK Trickplay not on disk, must fetch");
            return new ContentPluginActionResult(resultStatus, "No data on disk, continue with next action");
        }
    }

    /**
     * Live-stream step: adopts the manifest already held in the plugin context, with no I/O.
     */
    public static class GetDynamicTrickplayManifest extends ContentFetcherPluginActionBase {
        public TrickplayResponseHolder mResultHolder;

        private GetDynamicTrickplayManifest() {
        }

        /**
         * Always returns Success; a missing or invalid manifest shows up in the holder as
         * CONTENT_UNAVAILABLE.
         */
        @Override
        public ContentPluginActionResult call() throws Exception {
            ContentPluginActionResult.ResultStatus resultStatus = ContentPluginActionResult.ResultStatus.Success;
            TrickplayManifest trickplayManifest = this.mPluginContext.mLiveTrickplayManifest;
            // Guarded before setTrickplayManifest, whose preconditions would otherwise throw on
            // the same conditions.
            if (trickplayManifest == null || !trickplayManifest.isValid()) {
                this.mResultHolder.transitionToCancelled(PluginLoadStatus.CancellationReason.CONTENT_UNAVAILABLE);
                DLog.logf("DWNLD_SDK live trickplay manifest not available");
                return new ContentPluginActionResult(resultStatus, "Live trickplay manifest not available");
            }
            // The source is recorded as NETWORK because the manifest came from the live stream
            // rather than from local storage.
            PluginLoadStatus.Source source = PluginLoadStatus.Source.NETWORK;
            Preconditions.checkNotNull(source, "PluginDataSource cannot be null");
            this.mResultHolder.setTrickplayManifest(trickplayManifest);
            this.mResultHolder.mAvailability = PluginLoadStatus.Availability.AVAILABLE;
            this.mResultHolder.mLoadSource = source;
            this.mResultHolder.transitionToStatus(PluginLoadStatus.Status.LOADED);
            DLog.logf("DWNLD_SDK live trickplay manifest available");
            return new ContentPluginActionResult(resultStatus, "Using live trickplay manifest");
        }
    }

    /**
     * Third VOD step: makes sure <storage>/trickplay/<titleId>.bif exists, downloading it when
     * needed, and then queues image extraction.
     */
    public static class DownloadBifFileFromUrl extends ContentPluginActionGetFileFromURL {
        public final NetworkConnectionManager mDataConnection;
        public final Provider<ExtractImagesFromBifFile> mExtractImagesFromBifProvider;
        public final TrickplayUrlFetcher mGetTrickplayUrlFetcher;
        public TrickplayResponseHolder mResultHolder;

        /**
         * The URL fetcher is built once per action with the cache singleton and a resolution
         * generator bound to this context.
         */
        public DownloadBifFileFromUrl(final NetworkConnectionManager dataConnection, final TrickplayConfig trickplayConfig, final TrickplayManifestSerializer trickplayManifestSerializer, final DownloadService downloadService, final Context context) {
            super(downloadService);
            this.mGetTrickplayUrlFetcher = new TrickplayUrlFetcher(trickplayConfig, context);
            this.mDataConnection = dataConnection;
            this.mExtractImagesFromBifProvider = new Provider<ExtractImagesFromBifFile>() {
                @Override
                public ExtractImagesFromBifFile get() {
                    return new ExtractImagesFromBifFile(trickplayManifestSerializer);
                }
            };
        }

        /**
         * Returns Success when the BIF is ready or when the load was cancelled, and Failure only
         * for a missing URL list or a failed download; all error paths also move the holder to
         * ERROR.
         */
        @Override
        public ContentPluginActionResult call() throws Exception {
            ContentPluginActionResult.ResultStatus failure = ContentPluginActionResult.ResultStatus.Failure;
            ContentPluginActionResult.ResultStatus success = ContentPluginActionResult.ResultStatus.Success;
            PluginErrorType errorType = PluginErrorType.DOWNLOAD;
            PluginLoadStatus.Availability available = PluginLoadStatus.Availability.AVAILABLE;
            Stopwatch stopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
            TrickplayPluginLog.Builder logBuilder = this.mResultHolder.mLogBuilder;
            String titleId = this.mPluginContext.mVideoSpec.mTitleId;
            // Path is <storage>/trickplay/<titleId>.bif; a title id of "X1" gives
            // trickplay/X1.bif.
            File trickplayFolder = new File(this.mPluginContext.mStoragePath, "trickplay");
            File bifFile = new File(trickplayFolder, titleId + ".bif");

            // A BIF left by an earlier run is reused as is, even without a manifest, so no
            // connection is needed.
            if (bifFile.exists()) {
                PluginLoadStatus.Source source = PluginLoadStatus.Source.DISK;
                this.mResultHolder.mLoadSource = source;
                this.mResultHolder.mAvailability = available;
                // Size recorded straight from disk; the size sanity check further down therefore
                // compares a value that is never below zero for an existing file.
                this.mResultHolder.mBifFileSize = bifFile.length();
                setNextActionToExtractImages(bifFile);
                Preconditions.checkNotNull(source, "PluginDataSource cannot be null");
                Preconditions.checkNotNull(bifFile.getAbsolutePath(), "url cannot be null");
                stopwatch.stop();
                logBuilder.withBifFileLoadTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
                Preconditions.checkArgument(bifFile.length() >= 0L, "bif file size cannot be negative");
                DLog.logf("DWNLD_SDK Trickplay Got existing bif file successfully");
                return new ContentPluginActionResult(success, "Got bif file successfully");
            }

            // From here on the source stays NETWORK even when the load is later cancelled or
            // fails.
            PluginLoadStatus.Source source = PluginLoadStatus.Source.NETWORK;
            this.mResultHolder.mLoadSource = source;
            Preconditions.checkNotNull(source, "PluginDataSource cannot be null");
            // Without a connection the load is cancelled with Success rather than failed, and no
            // cache lookup is made.
            if (!this.mDataConnection.hasDataConnection()) {
                this.mResultHolder.transitionToCancelled(PluginLoadStatus.CancellationReason.NO_DATA_CONNECTION);
                stopwatch.stop();
                logBuilder.withBifFileLoadTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
                DLog.logf("DWNLD_SDK Trickplay No data connection available");
                return new ContentPluginActionResult(success, "No data connection available");
            }

            // Look up the trickplay URLs for the desired resolution in the cached playback resources
            VideoSpecification videoSpec = this.mPluginContext.mVideoSpec;
            // The cache key combines the video spec, the consumption type and the session context,
            // so a lookup with a different session context may not find entries cached for
            // another.
            Map<String, String> sessionContext = this.mPluginContext.mSessionContext;
            PlayerResourcesCacheRequest request = new PlayerResourcesCacheRequest(videoSpec, this.mPluginContext.getConsumptionType(), sessionContext);
            // Only the local resource cache is queried here; a miss is not refetched and leads to
            // the error path below.
            PlaybackResources resources = this.mGetTrickplayUrlFetcher.mPlayerResourcesCache.getResources(request).orNull();
            Profiler.incrementCounter("PRSRequest:Trickplay");
            Optional<ImmutableList<String>> trickplayUrls;
            // trickplayUrls is absent only when the cache had no resources; every other path wraps
            // a list with Optional.of.
            if (resources == null) {
                DLog.warnf("DWNLD_SDK Failed to get playback resources from cache in TrickplayPlugin");
                trickplayUrls = Optional.absent();
            } else {
                TrickplayResolutionGenerator resolutionGenerator = this.mGetTrickplayUrlFetcher.mResolutionGenerator;
                String resolution;
                // With the device-resolution flag on, compact layouts get the 480p frame size and
                // all other layouts get 720p; otherwise the configured resolution string is used.
                if (resolutionGenerator.mConfig.mShouldUseDeviceResolution.getValue().booleanValue()) {
                    Context context = resolutionGenerator.mContext;
                    Preconditions.checkNotNull(context, "Context");
                    // R.bool.is_compact is a resource boolean, so its value depends on the
                    // device's screen configuration.
                    resolution = (context.getResources().getBoolean(R.bool.is_compact)
                            ? TrickplayConfig.FrameImageResolution.P480
                            : TrickplayConfig.FrameImageResolution.P720).mParamValue;
                } else {
                    // Used as is, so a configured value with no trailing "p" keeps its full text
                    // as the map key.
                    resolution = resolutionGenerator.mConfig.mDesiredResolution.getValue();
                }
                // The URL map is keyed by the resolution without its trailing "p"
                String resolutionKey = (!Strings.isNullOrEmpty(resolution) && resolution.toLowerCase().endsWith("p"))
                        ? resolution.substring(0, resolution.length() - 1) : resolution;
                // The lookup key has its trailing "p" removed, so "720p" and "720P" both become
                // "720"; a null or empty resolution is passed through unchanged.
                trickplayUrls = Optional.of(resources.mTrickplayUrls.get(resolutionKey).asList());
            }

            // Null here means the cache miss above, which is handled as an error rather than as a
            // cancellation.
            ImmutableList<String> urls = trickplayUrls.orNull();
            // The only error result raised before any download; availability is left unchanged on
            // this path.
            if (urls == null) {
                DLog.errorf("DWNLD_SDK There was an error getting trickplay urls from PRS for %s", titleId);
                this.mResultHolder.transitionToError(errorType);
                stopwatch.stop();
                logBuilder.withBifFileLoadTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return new ContentPluginActionResult(failure, "Was unable to get frame images url.");
            } else if (urls.isEmpty()) {
                this.mResultHolder.mAvailability = PluginLoadStatus.Availability.UNAVAILABLE;
                this.mResultHolder.transitionToCancelled(PluginLoadStatus.CancellationReason.CONTENT_UNAVAILABLE);
                stopwatch.stop();
                logBuilder.withBifFileLoadTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
                DLog.logf("DWNLD_SDK Trickplay unavailable for this title");
                return new ContentPluginActionResult(success, "No trickplay url available");
            }

            // Set before the download, so a download that later fails still reports AVAILABLE
            // together with ERROR.
            this.mResultHolder.mAvailability = available;
            // Only the first URL is tried; the download targets the final BIF path directly with
            // the timeout, size hint and auxiliary priority defined above.
            File downloadedFile = downloadFileDataFromURL(bifFile, urls.get(0),
                    TrickplayPlugin.TRICKPLAY_DOWNLOAD_TIMEOUT, TrickplayPlugin.ESTIMATED_BIF_SIZE, false,
                    PriorityTier.AUXILIARY).mDownloadData;
            // A null result means the download produced no file, which is treated as a download
            // error.
            if (downloadedFile != null) {
                // The size is taken from the target path; the extraction step reads the file
                // returned by the download.
                this.mResultHolder.mBifFileSize = bifFile.length();
                setNextActionToExtractImages(downloadedFile);
                stopwatch.stop();
                logBuilder.withBifFileLoadTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
                Preconditions.checkArgument(downloadedFile.length() >= 0L, "bif file size cannot be negative");
                DLog.logf("DWNLD_SDK Trickplay downloaded successfully");
                return new ContentPluginActionResult(success, "Downloaded bif file successfully");
            }
            // Logged with the title id so the failed title can be found in the logs.
            DLog.errorf("DWNLD_SDK Failed to download trickplay file for %s", titleId);
            this.mResultHolder.transitionToError(errorType);
            stopwatch.stop();
            logBuilder.withBifFileLoadTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            return new ContentPluginActionResult(failure, "Failed to download bif file");
        }

        /**
         * Wires the extraction step to the same context and holder and points it at the trickplay
         * folder, which is where images and manifest.ser will be written.
         */
        public final void setNextActionToExtractImages(File file) {
            ExtractImagesFromBifFile extractImagesFromBifFile = this.mExtractImagesFromBifProvider.get();
            // The same folder that ExtractManifestFromFile reads, so a persisted manifest is found
            // on the next load.
            File folder = new File(this.mPluginContext.mStoragePath, "trickplay");
            extractImagesFromBifFile.mPluginContext = this.mPluginContext;
            extractImagesFromBifFile.mResultHolder = this.mResultHolder;
            extractImagesFromBifFile.mFolderLocation = folder;
            extractImagesFromBifFile.mBifFile = file;
            this.mNextAction = extractImagesFromBifFile;
        }
    }

    /**
     * Holds the two dependencies used for URL lookup, the resource cache singleton and the
     * resolution generator; the lookup itself runs in DownloadBifFileFromUrl.call.
     */
    public static class TrickplayUrlFetcher {

        public final PlayerResourcesCache mPlayerResourcesCache;

        public final TrickplayResolutionGenerator mResolutionGenerator;

        public TrickplayUrlFetcher(TrickplayConfig trickplayConfig, Context context) {
            TrickplayResolutionGenerator resolutionGenerator = new TrickplayResolutionGenerator(trickplayConfig, context);
            PlayerResourcesCache playerResourcesCache = PlayerResourcesCache.SingletonHolder.INSTANCE;
            Preconditions.checkNotNull(resolutionGenerator, "resolutionGenerator");
            this.mResolutionGenerator = resolutionGenerator;
            Preconditions.checkNotNull(playerResourcesCache, "playerResourcesCache");
            this.mPlayerResourcesCache = playerResourcesCache;
        }
    }

    /**
     * Holds the config and context from which DownloadBifFileFromUrl derives the image resolution;
     * neither may be null.
     */
    public static class TrickplayResolutionGenerator {
        public final Context mContext;
        public final TrickplayConfig mConfig;

        public TrickplayResolutionGenerator(TrickplayConfig trickplayConfig, Context context) {
            Preconditions.checkNotNull(trickplayConfig, "config");
            this.mConfig = trickplayConfig;
            Preconditions.checkNotNull(context, "context");
            this.mContext = context;
        }
    }

    /**
     * Immutable snapshot of a load: its status, the index if one exists, and the BIF size.
     */
    public static class TrickplayLoadingResponseImpl implements TrickplayLoadingResponse {
        public final Optional<TrickplayIndex> mTrickplayIndex;
        public final long mBifFileSize;
        public final PluginLoadStatus mLoadingStatus;

        /**
         * A null index becomes an absent Optional, while a null status throws.
         */
        public TrickplayLoadingResponseImpl(PluginLoadStatus loadingStatus, TrickplayIndex trickplayIndex, long bifFileSize) {
            Preconditions.checkNotNull(loadingStatus, "Load status cannot be null");
            this.mLoadingStatus = loadingStatus;
            this.mTrickplayIndex = Optional.fromNullable(trickplayIndex);
            this.mBifFileSize = bifFileSize;
        }
    }

    /**
     * Parses a BIF stream in a single forward pass: a 64-byte header, then a little-endian segment
     * table, then the images back to back, each written out as <timecode>.jpg.
     */
    public static class BifFileExtractor {

        public final BifHeaderStreamReader mBifHeaderStreamReader = new BifHeaderStreamReader();

        public final BifSegmentStreamReader mBifSegmentStreamReader = new BifSegmentStreamReader();

        public final BifImageStreamReader mBifImageStreamReader = new BifImageStreamReader();
        public final TrickplayConfig mTrickplayConfig;

        /**
         * StorageHelper is only checked for null here; the config is the only dependency that is
         * stored.
         */
        public BifFileExtractor() {
            StorageHelper storageHelper = StorageHelper.Holder.sInstance;
            TrickplayConfig trickplayConfig = TrickplayConfig.SingletonHolder.INSTANCE;
            Preconditions.checkNotNull(storageHelper, "storageHelper");
            Preconditions.checkNotNull(trickplayConfig, "TrickplayConfig");
            this.mTrickplayConfig = trickplayConfig;
        }

        /**
         * Reads the header, the segment table and every image in order from one buffered stream;
         * BifContractException reports a contract violation in the data, while IOException reports
         * a short read or a write failure.
         */
        public VodTrickplayManifest parseResult(File bifFile, File parsedImageFolder, TrickplayPluginLog.Builder logBuilder) throws IOException, BifContractException {
            Closer closer = Closer.create();
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(bifFile));
                closer.register(bufferedInputStream);
                // One recycler per parse; every read below borrows its single array, so each chunk
                // must be consumed before the next request.
                ByteArrayRecycler byteArrayRecycler = new ByteArrayRecycler();
                // Pre-size the shared buffer to the largest allocation seen in a previous parse
                byteArrayRecycler.requestByteArray(this.mTrickplayConfig.getPreviousMaxAllocation());
                // Leaves the stream positioned right after the 64 header bytes, which is where the
                // segment table starts.
                HeaderData headerData = this.mBifHeaderStreamReader.read(bufferedInputStream, byteArrayRecycler);
                VodTrickplayManifest.Builder builder = new VodTrickplayManifest.Builder();
                // Also checks the image count and every image size against the memory limit before
                // any image is read.
                SegmentsData segmentsData = this.mBifSegmentStreamReader.readSegments(bufferedInputStream, headerData, byteArrayRecycler);
                List<SegmentData> segments = segmentsData.mSegments;
                StringBuilder fileNameBuilder = new StringBuilder();
                Stopwatch stopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
                // Saved to config so that the next parse can size its buffer in advance through
                // getPreviousMaxAllocation.
                int maxImageSize = segmentsData.getMaxImageSize();
                // Records the largest image size from this parse in config before any image has
                // been written.
                this.mTrickplayConfig.mLastParseMemoryMaxBytes.updateValue(maxImageSize);
                // Grows the buffer once to the largest image, so the loop below never allocates;
                // for example a maximum of 40000 bytes gives a 65536-byte array.
                byteArrayRecycler.requestByteArray(maxImageSize);
                int i = 0;
                // segments holds imageCount + 1 entries, so get(i + 1) always exists. The last entry
                // only marks where the final image ends. Images are read in sequence with no
                // seeking, so offsets are used only as differences. The first image must begin
                // right after the segment table, at 64 + (imageCount + 1) * 8 bytes into the file.
                while (i < headerData.getImageCount()) {
                    // An image spans from its own start offset to the start offset of the next segment
                    addImageToManifest(builder, segments.get(i).mTimecodeMillis, parsedImageFolder, this.mBifImageStreamReader.readImage(bufferedInputStream, segments.get(i + 1).getImageStartOffset() - segments.get(i).getImageStartOffset(), byteArrayRecycler), fileNameBuilder);
                    logBuilder.mNumParsedImages++;
                    i++;
                }
                // The parse time only goes through this check; it is not added to logBuilder.
                Preconditions.checkArgument(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS) >= 0L, "parse image time cannot be negative");
                return builder.build();
            } catch (BufferUnderflowException e) {
                throw closer.rethrow(new BifContractException(BifContractException.Reason.BUFFER_UNDERFLOW, 0L), BifContractException.class);
            } catch (Throwable th) {
                throw closer.rethrow(th, BifContractException.class);
            } finally {
                // Closes the file stream on every path, including success.
                closer.close();
            }
        }

        /**
         * Writes one image to <parent>/<timecode>.jpg and records that path under its timecode in
         * the manifest under construction.
         */
        public final void addImageToManifest(VodTrickplayManifest.Builder builder, long timecode, File parentLocation, InputStream imageStream, StringBuilder fileNameBuilder) throws IOException {
            // The builder is shared across images, so it is cleared first; a timecode of 5000
            // gives "5000.jpg".
            fileNameBuilder.setLength(0);
            fileNameBuilder.append(timecode).append(".jpg");
            String fileName = fileNameBuilder.toString();
            File file = new File(parentLocation, fileName);
            // Creates the trickplay folder on the first image, since nothing earlier in the parse
            // guarantees that it exists.
            Files.createParentDirs(file);
            if (file.createNewFile()) {
                DLog.logf("DWNLD_SDK Created ImageFile");
            }
            // No write modes means the sink overwrites, so a duplicate timecode rewrites the same
            // file and the earlier image is lost.
            ByteSink byteSink = Files.asByteSink(file, new FileWriteMode[0]);
            Closer closer = Closer.create();
            try {
                OutputStream outputStream = byteSink.openStream();
                closer.register(outputStream);
                // Copies the whole image stream, which here is a view of the shared recycler
                // array, before the next image reuses that array.
                ByteStreams.copy(imageStream, outputStream);
                outputStream.flush();
            } catch (Throwable th) {
                throw closer.rethrow(th);
            } finally {
                closer.close();
            }
            // The path is recorded only after the bytes are written and the stream is closed, so a
            // failed write leaves no entry pointing at it.
            builder.mManifest.mTimecodeToFilepathMap.put(timecode, file.getPath());
        }

        /**
         * Reads one image of a known size into the shared buffer.
         */
        public static class BifImageStreamReader {
            private BifImageStreamReader() {
            }

            /**
             * The returned stream covers exactly imageByteSize bytes of the shared array; the
             * array itself may be longer.
             */
            public InputStream readImage(InputStream bifData, int imageByteSize, ByteArrayRecycler byteArrayRecycler) throws IOException {
                byte[] imageBytes = byteArrayRecycler.requestByteArray(imageByteSize);
                // A single read call must return every requested byte; fewer bytes, including end
                // of stream, is treated as truncation.
                if (bifData.read(imageBytes, 0, imageByteSize) < imageByteSize) {
                    throw new IOException("BifFile data stream ended prematurely reading the images");
                }
                // No copy is made, so the stream's content changes if the recycler array is
                // requested again before it is consumed.
                return new ByteArrayInputStream(imageBytes, 0, imageByteSize);
            }
        }

        /**
         * Reads the segment table: one entry per image plus a terminating entry, each holding a
         * timecode and the start offset of its image.
         */
        public static class BifSegmentStreamReader {
            public final TrickplayConfig mTrickplayConfig;

            private BifSegmentStreamReader() {
                this.mTrickplayConfig = TrickplayConfig.SingletonHolder.INSTANCE;
                Preconditions.checkNotNull(this.mTrickplayConfig, "TrickplayConfig");
            }

            /**
             * Also returns the largest image size, derived from the gaps between consecutive
             * offsets.
             */
            public SegmentsData readSegments(InputStream bifData, HeaderData headerData, ByteArrayRecycler byteArrayRecycler) throws IOException, BifContractException, BufferUnderflowException {
                // Each segment entry is a 4-byte timecode followed by a 4-byte image offset, plus one terminating entry
                int imageCount = headerData.getImageCount();
                // Computed as a long so that a large header count cannot overflow; a count of 100
                // gives 808 bytes.
                long segmentBytes = ((long) imageCount + 1L) * 8L;
                // A negative count or a table larger than the configured parse memory limit is
                // rejected before anything is allocated.
                if (imageCount < 0 || segmentBytes > this.mTrickplayConfig.getMaxTrickplayParseMemoryBytes()) {
                    DLog.logf("DWNLD_SDK Trickplay segment request too large: %d bytes", Long.valueOf(segmentBytes));
                    throw new BifContractException(BifContractException.Reason.MEMORY_ALLOCATION, segmentBytes);
                }
                // The check above keeps this within the memory limit, so the cast is expected to
                // keep the value intact.
                int segmentByteCount = (int) segmentBytes;
                byte[] segmentTableBytes = byteArrayRecycler.requestByteArray(segmentByteCount);
                // Same single-read rule as for images: any shortfall counts as a truncated file.
                if (bifData.read(segmentTableBytes, 0, segmentByteCount) < segmentByteCount) {
                    throw new IOException("BifFile data stream ended prematurely reading the segment bytes");
                }
                // The wrapped array may be longer than the table; only the first segmentByteCount
                // bytes are read, because the loop reads exactly imageCount + 1 pairs.
                ByteBuffer segmentTable = ByteBuffer.wrap(segmentTableBytes);
                segmentTable.order(ByteOrder.LITTLE_ENDIAN);
                ImmutableList.Builder builder = new ImmutableList.Builder();
                int maxImageSize = 0;
                int previousOffset = 0;
                int index = 0;
                // Runs imageCount + 1 times; with an image count of zero it reads only the
                // terminating entry and reports a maximum size of 0.
                while (index < headerData.getImageCount() + 1) {
                    // The stored timecode is scaled by the header multiplier; a multiplier of 1000
                    // and a stored 5 give 5000 ms.
                    long timecodeMillis = (long) headerData.getTimecodeMultiplier() * segmentTable.getInt();
                    int imageStartOffset = segmentTable.getInt();
                    builder.add(new SegmentData(timecodeMillis, imageStartOffset));
                    // The first entry has no earlier offset, so sizes start with the second entry.
                    if (index != 0) {
                        // Subtracted as a long so that offsets near the int limits cannot wrap;
                        // offsets 872 then 5872 give a 5000-byte image.
                        long imageSize = (long) imageStartOffset - previousOffset;
                        // Decreasing offsets give a negative size and are rejected together with
                        // images above the memory limit.
                        if (imageSize < 0L || imageSize > this.mTrickplayConfig.getMaxTrickplayParseMemoryBytes()) {
                            DLog.logf("DWNLD_SDK Image size request invalid: %d bytes", Long.valueOf(imageSize));
                            throw new BifContractException(BifContractException.Reason.MEMORY_ALLOCATION, imageSize);
                        }
                        // The size check above keeps imageSize within the memory limit, so the
                        // cast cannot exceed it.
                        maxImageSize = Math.max(maxImageSize, (int) imageSize);
                    }
                    index++;
                    // Updated only after the size check, so each size is measured from the entry
                    // immediately before it.
                    previousOffset = imageStartOffset;
                }
                if (maxImageSize > this.mTrickplayConfig.getMaxTrickplayParseMemoryBytes()) {
                    DLog.logf("DWNLD_SDK Image size request too large: %d bytes", Integer.valueOf(maxImageSize));
                    throw new BifContractException(BifContractException.Reason.MEMORY_ALLOCATION, maxImageSize);
                }
                return new SegmentsData(builder.build(), maxImageSize);
            }
        }

        /**
         * Reads the fixed 64-byte header: 8 magic bytes, 4 skipped version bytes, 8 bytes holding
         * two ints, and 44 skipped expansion bytes.
         */
        public static class BifHeaderStreamReader {
            private BifHeaderStreamReader() {
            }

            /**
             * On return the stream sits at byte 64, which is where readSegments expects the
             * segment table to begin.
             */
            public HeaderData read(InputStream bifData, ByteArrayRecycler byteArrayRecycler) throws BifContractException, IOException, BufferUnderflowException {
                // Borrows the shared array; the next request below may return that same array,
                // which is why the magic number is decoded first.
                byte[] magicBytes = byteArrayRecycler.requestByteArray(8);
                if (bifData.read(magicBytes, 0, 8) < 8) {
                    throw new IOException("BifFile data stream ended prematurely reading the header sanity number");
                }
                ByteBuffer magicBuffer = ByteBuffer.wrap(magicBytes);
                magicBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // Read in little-endian order, as are all multi-byte values in this reader.
                long magicNumber = magicBuffer.getLong();
                // The first 8 bytes of a BIF file must hold the BIF magic number
                if (magicNumber != 727905341903815305L) {
                    throw new BifContractException(BifContractException.Reason.MAGIC_NUMBER, magicNumber);
                } else if (bifData.skip(4L) < 4) {
                    throw new IOException("BifFile data stream ended prematurely skipping header version");
                } else {
                    // The first int is the image count and the second the timecode multiplier,
                    // read in that order below.
                    byte[] headerBytes = byteArrayRecycler.requestByteArray(8);
                    if (bifData.read(headerBytes, 0, 8) < 8) {
                        throw new IOException("BifFile data stream ended prematurely reading the header");
                    } else if (bifData.skip(44) < 44) {
                        throw new IOException("BifFile data stream ended prematurely skipping the expansion bytes");
                    } else {
                        ByteBuffer headerBuffer = ByteBuffer.wrap(headerBytes);
                        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        // Java evaluates arguments left to right, so the first getInt is the image
                        // count and the second the multiplier.
                        return new HeaderData(headerBuffer.getInt(), headerBuffer.getInt());
                    }
                }
            }
        }

        /**
         * Header values used for the parse; neither one is range-checked here.
         */
        public static class HeaderData {
            public final int mImageCount;
            public final int mTimecodeMultiplier;

            public HeaderData(int imageCount, int timecodeMultiplier) {
                this.mImageCount = imageCount;
                this.mTimecodeMultiplier = timecodeMultiplier;
            }

            public int getImageCount() {
                return this.mImageCount;
            }

            public int getTimecodeMultiplier() {
                return this.mTimecodeMultiplier;
            }
        }

        /**
         * One segment table entry: a timecode that is already scaled to milliseconds, and the
         * offset where its image begins.
         */
        public static class SegmentData {
            public final int mImageStartOffset;
            public final long mTimecodeMillis;

            public SegmentData(long timecodeMillis, int imageStartOffset) {
                this.mTimecodeMillis = timecodeMillis;
                this.mImageStartOffset = imageStartOffset;
            }

            public int getImageStartOffset() {
                return this.mImageStartOffset;
            }
        }

        /**
         * The parsed segment table together with the largest image size derived from it.
         */
        public static class SegmentsData {
            public final int mMaxImageSize;
            public final ImmutableList<SegmentData> mSegments;

            public SegmentsData(ImmutableList<SegmentData> segments, int maxImageSize) {
                this.mSegments = segments;
                this.mMaxImageSize = maxImageSize;
            }

            public int getMaxImageSize() {
                return this.mMaxImageSize;
            }
        }
    }

    /**
     * Final VOD step: turns the BIF into image files and an index, then persists the manifest next
     * to the images.
     */
    public static class ExtractImagesFromBifFile extends ContentFetcherPluginActionBase {
        public final BifFileExtractor mBifFileExtractor;
        public final TrickplayManifestSerializer mTrickplayManifestSerializer;
        public TrickplayResponseHolder mResultHolder;
        public File mFolderLocation;
        public File mBifFile;

        public ExtractImagesFromBifFile(TrickplayManifestSerializer trickplayManifestSerializer) {
            BifFileExtractor bifFileExtractor = new BifFileExtractor();
            this.mTrickplayManifestSerializer = trickplayManifestSerializer;
            this.mBifFileExtractor = bifFileExtractor;
        }

        /**
         * Every path except a persisted manifest returns Failure, but the index is set before
         * persisting, so a failed write still leaves isComplete true.
         */
        @Override
        public ContentPluginActionResult call() throws Exception {
            ContentPluginActionResult.ResultStatus resultStatus = ContentPluginActionResult.ResultStatus.Failure;
            PluginErrorType pluginErrorType = PluginErrorType.RUNTIME;
            Stopwatch stopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
            TrickplayPluginLog.Builder logBuilder = this.mResultHolder.mLogBuilder;
            // Guards against a missing input; the file may have been deleted between the download
            // step and this step.
            if (this.mFolderLocation == null || this.mBifFile == null || !this.mBifFile.exists()) {
                this.mResultHolder.transitionToError(pluginErrorType);
                logBuilder.withCreateManifestTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
                return new ContentPluginActionResult(resultStatus, "Can't process bif file. No valid bif file or folder location was provided.");
            }
            // The parse result is only used after both catch blocks have returned.
            VodTrickplayManifest parseResult;
            try {
                parseResult = this.mBifFileExtractor.parseResult(this.mBifFile, this.mFolderLocation, logBuilder);
            } catch (BifContractException e) {
                DLog.exceptionf(e, "DWNLD_SDK Buffer from the BIF file did not have appropriate bits, BIF file likely corrupted.");
                this.mResultHolder.transitionToError(PluginErrorType.PARSE);
                long elapsed = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
                String errorMessage = String.format("Asin: %s, %s", this.mPluginContext.mVideoSpec.mTitleId, e.toString());
                // The message includes the title id and the exception text, so the reported event
                // can be matched to content.
                this.mPluginContext.mEventReporter.reportError("TrickPlayBifContractException", errorMessage, null);
                logBuilder.withCreateManifestTime(elapsed);
                Preconditions.checkNotNull(e, "Exception cannot be null");
                // Cleanup runs on every parse failure, so the next load does not pick up the same
                // corrupt BIF from disk.
                deleteInvalidBif();
                return new ContentPluginActionResult(resultStatus, "Unable to parse bif file");
            } catch (IOException e) {
                DLog.exceptionf(e);
                this.mResultHolder.transitionToError(pluginErrorType);
                logBuilder.withCreateManifestTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
                Preconditions.checkNotNull(e, "Exception cannot be null");
                deleteInvalidBif();
                return new ContentPluginActionResult(resultStatus, "Unable to parse bif file");
            }
            // A parse can finish without a valid manifest, for example when the image count is
            // zero.
            if (!parseResult.isValid()) {
                DLog.warnf("DWNLD_SDK Runtime error: The BIF file we parsed did not yield any usable data.");
                this.mResultHolder.transitionToError(pluginErrorType);
                logBuilder.withCreateManifestTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
                deleteInvalidBif();
                return new ContentPluginActionResult(resultStatus, "We received manifest data that did not meet our requirements: at least one valid image.");
            }
            // The status moves to LOADED before the index is stored, so a listener reacting to
            // LOADED could still see a null index.
            this.mResultHolder.mAvailability = PluginLoadStatus.Availability.AVAILABLE;
            this.mResultHolder.transitionToStatus(PluginLoadStatus.Status.LOADED);
            // parseResult was checked as valid above, so the holder's preconditions pass.
            this.mResultHolder.setTrickplayManifest(parseResult);

            // Serialize the parsed manifest next to the extracted images so later loads can skip the BIF
            boolean persistManifest;
            // Written with Java serialization so that ExtractManifestFromFile can read it back
            // with readObject on a later load.
            Closer closer = Closer.create();
            try {
                try {
                    File manifestFile = new File(this.mFolderLocation, "manifest.ser");
                    boolean canWrite = true;
                    // An existing manifest is overwritten, because FileOutputStream truncates it.
                    if (!manifestFile.exists()) {
                        Files.createParentDirs(manifestFile);
                        // createNewFile returns false if another writer created the file first,
                        // and in that case nothing is written.
                        canWrite = manifestFile.createNewFile();
                    }
                    // Streams are registered in opening order, so the Closer closes the object
                    // stream first.
                    if (canWrite) {
                        FileOutputStream fileOutputStream = new FileOutputStream(manifestFile);
                        closer.register(fileOutputStream);
                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                        closer.register(objectOutputStream);
                        objectOutputStream.writeObject(parseResult);
                    }
                    // True only when the manifest was written; the Closer has not yet run at this
                    // point.
                    persistManifest = canWrite;
                } catch (Throwable th) {
                    throw closer.rethrow(th);
                } finally {
                    closer.close();
                }
            } catch (IOException e) {
                DLog.exceptionf(e, "Encountered IO error trying to persist trickplay manifest.");
                persistManifest = false;
            }

            // The time recorded covers parsing and persisting together.
            logBuilder.withCreateManifestTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            // Success is returned only when both the index and the persisted manifest exist.
            if (persistManifest) {
                return new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Success, "Parsed and persisted trickplay manifest");
            }
            // The index is still usable in memory; only the shortcut for later loads is lost.
            DLog.warnf("DWNLD_SDK Unable to persist manifest for %s", this.mPluginContext.mVideoSpec.mTitleId);
            return new ContentPluginActionResult(resultStatus, "Parsed but could not persist trickplay manifest");
        }

        /**
         * Passes the whole <storage>/trickplay folder to DiskUtils.deleteFile, not only the BIF
         * file itself.
         */
        public final void deleteInvalidBif() {
            DiskUtils.deleteFile(new File(this.mPluginContext.mStoragePath, "trickplay"));
        }
    }

    /**
     * Keeps one growing byte array that every stage of a parse borrows in turn, so reads reuse
     * memory instead of allocating per chunk.
     */
    public static class ByteArrayRecycler {
        /**
         * Powers of two from 64 to 131072 bytes; requests are rounded up to the next one of these.
         */
        public static final ImmutableSortedSet<Integer> BYTE_SIZES = ImmutableSortedSet.copyOf(Ordering.natural(), Arrays.asList(64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072));
        /**
         * Null until the first request; after that it only grows and never shrinks.
         */
        public byte[] mByteArray;

        private ByteArrayRecycler() {
            this.mByteArray = null;
        }

        /**
         * Returns the existing array when it is at least as large as requested, so callers must
         * pass explicit lengths and finish with one result before making the next request.
         */
        @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "internal byte array exposed for reuse for performance reasons")
        public byte[] requestByteArray(int size) {
            // A request no larger than the current array allocates nothing, so repeated 8-byte
            // header reads reuse whatever array is already held.
            if (this.mByteArray == null || this.mByteArray.length < size) {
                // Round up to the next standard size; beyond those, over-allocate by a quarter below 2 MB
                Integer standardSize = BYTE_SIZES.higher(Integer.valueOf(size));
                // higher returns the strictly greater size, so a request of 64 gets 128 and a
                // request of 100 gets 128.
                if (standardSize == null) {
                    // Above 131072 bytes, requests below 2097152 get a quarter extra (131072
                    // becomes 163840); larger requests such as 3000000 get exactly their size.
                    this.mByteArray = new byte[size < 2097152 ? (size / 4) + size : size];
                } else {
                    this.mByteArray = new byte[standardSize.intValue()];
                }
            }
            // The same array object is returned to every caller until it has to grow.
            return this.mByteArray;
        }
    }
}

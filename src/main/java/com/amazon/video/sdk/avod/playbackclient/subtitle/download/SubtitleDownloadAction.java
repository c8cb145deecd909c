/*
 * Downloads or reuses one subtitle per call to call(), taking it from the front of mSubtitleList,
 * which the caller must fill before the first call along with mPluginContext. If a file for that
 * subtitle already exists under the plugin storage path, in the current or the older caption
 * naming, it is reused. Otherwise it is downloaded over the network when a data connection exists,
 * with optional retries and backoff. Every outcome adds a per-language entry to the response
 * holder's shared log builder and returns a success or failed result. While subtitles remain, the
 * action sets itself as the next action; once the list is empty it marks the holder LOADED and
 * clears the next action.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.DownloadData;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginActionBase;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionResult;
import com.amazon.avod.media.download.plugin.action.RetriablePluginDownloader;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.playbackclient.subtitle.download.LanguageDownloadListener;
import com.amazon.avod.playbackclient.subtitle.download.SubtitleLanguageLog;
import com.amazon.avod.playbackclient.subtitle.download.SubtitlePluginLogBuilder;
import com.amazon.avod.playbackclient.subtitle.download.SubtitlePluginResponseHolder;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Downloads and saves a single subtitle
 */
public class SubtitleDownloadAction extends RetriablePluginDownloader {

    // Estimated size of a subtitle file, passed to the download service.
    public static final int ESTIMATED_SUBTITLE_SIZE = (int) DataUnit.KILOBYTES.toBytes(200);

    // Allow up to 5 minutes to download subtitle
    public static final TimeSpan SUBTITLE_DOWNLOAD_TIMEOUT = TimeSpan.fromMinutes(5);

    // Holds onto configuration and dependencies
    @Nonnull
    public final SubtitleConfig mSubtitleConfig;

    /**
     * Consulted only when no subtitle file is on disk, to decide between downloading and failing
     * with "No data connection".
     */
    @Nonnull
    public final NetworkConnectionManager mNetworkConnectionManager;

    // Holds plugin response for success and failures
    @Nonnull
    public final SubtitlePluginResponseHolder mSubtitlePluginResponseHolder;

    // List of subtitles to download
    public List<Subtitle> mSubtitleList;

    // Language Download Listener
    public LanguageDownloadListener mLanguageDownloadListener;

    /**
     * Only the download service and response holder are injected; configuration and the network
     * manager come from process-wide singletons. Any null dependency throws NullPointerException
     * here.
     */
    public SubtitleDownloadAction(
            @Nonnull final DownloadService downloadService,
            @Nonnull final SubtitlePluginResponseHolder subtitlePluginResponseHolder
            ) {
        super(downloadService);
        final StorageHelper storageHelper = StorageHelper.getInstance();
        final SubtitleConfig subtitleConfig = SubtitleConfig.SingletonHolder.sInstance;
        final NetworkConnectionManager networkConnectionManager =
                NetworkConnectionManager.getInstance();
        Preconditions.checkNotNull(storageHelper, "storageHelper");
        Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
        mSubtitleConfig = subtitleConfig;
        Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mNetworkConnectionManager = networkConnectionManager;
        Preconditions.checkNotNull(subtitlePluginResponseHolder, "subtitlePluginResponseHolder");
        mSubtitlePluginResponseHolder = subtitlePluginResponseHolder;
    }

    /**
     * Handles exactly one subtitle per invocation. mNextAction is set to this before any download
     * work, so failed results still leave this action queued for the remaining subtitles.
     */
    @Override
    public ContentPluginActionResult call() throws Exception {
        final PluginLoadStatus.Source DATA_SOURCE = PluginLoadStatus.Source.NETWORK;
        final PriorityTier PRIORITY_TIER = PriorityTier.AUXILIARY_REQUIRED;
        final ContentFetcherPluginContext pluginContext = mPluginContext;
        // Throws IllegalStateException when mPluginContext was never set. mSubtitleList must also
        // be non-null, or the next line throws NullPointerException.
        Preconditions.checkState(pluginContext != null, "Must initialize the plugin context");

        // An empty list is the terminal case: no further action is scheduled and the holder is
        // moved to LOADED, even if earlier subtitles failed.
        if (mSubtitleList.isEmpty()) {
            mNextAction = null;
            mSubtitlePluginResponseHolder.transitionToStatus(PluginLoadStatus.Status.LOADED);
            return ContentFetcherPluginActionBase.createSuccessfulResult("All subtitle languages downloaded");
        } else {
            mNextAction = this;
            final SubtitlePluginLogBuilder subtitleLogBuilder = mSubtitlePluginResponseHolder.mSubtitleLogBuilder;
            // Started before the disk check, so on a successful download the reported time also
            // covers URL rebuilding, every retry and every backoff sleep.
            final Stopwatch subtitleDownloadStopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
            // The subtitle is consumed up front, so a subtitle that fails is not tried again on
            // later calls. The list must be mutable.
            final Subtitle subtitle = mSubtitleList.remove(0);
            final String languageCode = subtitle.mLanguageCode;
            final SubtitleType subtitleType = subtitle.mType;
            final boolean isForcedNarrative = subtitle.mIsForcedNarrative;
            final String subtitleURL = subtitle.mURL;
            final String displayName = subtitle.mDisplayName;

            // The URL is not checked here; a null URL is caught below and reported as an invalid
            // URL.
            Preconditions.checkNotNull(languageCode, "languageCode");
            Preconditions.checkNotNull(subtitleType, "type");
            Preconditions.checkNotNull(displayName, "displayName");
            final SubtitleLanguageLog.SubtitleLanguageLogBuilder builder = new SubtitleLanguageLog.SubtitleLanguageLogBuilder(languageCode);

            // Setting up paths and filenames
            final File storagePath = pluginContext.mStoragePath;
            final File subtitleDirectory = new File(storagePath, "subtitles");
            final UrlType urlType = pluginContext.isTrailer() ? UrlType.TRAILER : UrlType.CONTENT;
            Preconditions.checkNotNull(subtitleDirectory, "subtitleDirectory");
            Preconditions.checkNotNull(urlType, "urlType");
            // For a forced-narrative subtitle with language code "fr", this gives
            // "narrative_fr_<type name>_<legacy url type name>.xml". A non-forced subtitle gets
            // the "subtitle" prefix instead.
            final File subtitleFile = new File(subtitleDirectory, String.format(Locale.US, "%s_%s_%s_%s.xml",
                    isForcedNarrative ? "narrative" : "subtitle", languageCode, subtitleType.name(),
                    urlType.getLegacyName()));
            final boolean subtitleExistsLegacy = subtitleFile.exists();
            Preconditions.checkNotNull(subtitleDirectory, "subtitleDirectory");
            Preconditions.checkNotNull(urlType, "urlType");
            // The older caption naming ignores the subtitle type and the forced-narrative flag.
            // Any subtitle with the same language and URL type therefore matches it.
            final File legacyCaptionFile = new File(subtitleDirectory, String.format(Locale.US, "caption_%s_%s.xml",
                    languageCode, urlType.getLegacyName()));

            // When both names exist, the current naming wins over the legacy caption file.
            if ((subtitleExistsLegacy) || (legacyCaptionFile.exists())) {
                final File existingFile = subtitleExistsLegacy ? subtitleFile : legacyCaptionFile;
                DLog.logf("Subtitle file %s already exists, skipping download", languageCode);
                if (mLanguageDownloadListener != null) {
                    // Nothing was downloaded, so report a download time of zero.
                    mLanguageDownloadListener.onLanguageDownload(subtitle, 0, existingFile);
                }
                // The log entry records DISK as the source and the existing file's size, but no
                // download time.
                builder.withSubtitleFileSource(PluginLoadStatus.Source.DISK);
                final long existingFileSize = existingFile.length();
                Preconditions.checkArgument(existingFileSize >= 0, "fileSize cannot be negative");
                builder.mFileSize = existingFileSize;
                subtitleLogBuilder.withIndividualSubtitleLanguageLog(builder.build());
                return ContentFetcherPluginActionBase
                        .createSuccessfulResult(String.format("Subtitle file %s already exists, skipping download",  subtitle));
            } else if (mNetworkConnectionManager.hasDataConnection()) {
                // Attempt to download subtitle
                DownloadData<File> subtitleDownloadData;
                String subtitleURLString = null;
                try {
                    // Rebuild the URL from its parts so that it is properly encoded
                    final URL url = new URL(Objects.requireNonNull(subtitleURL));
                    // The multi-argument URI constructor quotes characters that are illegal in
                    // each component, such as spaces. toASCIIString also percent-encodes non-ASCII
                    // characters, so the string handed to the download service is plain ASCII.
                    subtitleURLString = new URI(url.getProtocol(), url.getHost(), url.getPath(),
                            url.getQuery(), url.getRef()).toASCIIString();
                } catch (final Exception e) {
                    // Any exception lands here, including NullPointerException for a null URL,
                    // MalformedURLException and URISyntaxException. Its class name and message are
                    // stored as the exception reason in the log.
                    DLog.exceptionf(e, "DWNLD_SDK Failed to download subtitles due to invalid URL: %s", subtitle);
                    Preconditions.checkNotNull(e, "Exception cannot be null");
                    builder.mExceptionReason = e.getClass().getSimpleName() + " " + e.getMessage();
                    builder.withSubtitleFileSource(DATA_SOURCE);
                    subtitleLogBuilder.withIndividualSubtitleLanguageLog(builder.build());
                    return ContentFetcherPluginActionBase.createFailedResult(String.format("Failed to download subtitles due to invalid URL: %s", subtitle));
                }
                DLog.logf("DWNLD_SDK SubtitleDownloadAction downloading subtitle: %s", languageCode);
                // This config flag chooses between the retry loop below and a single download
                // attempt.
                if (mSubtitleConfig.mEnableRetriableSubtitleDownloads.getValue()) {
                    Preconditions.checkNotNull(subtitleFile, "localPath");
                    Preconditions.checkNotNull(subtitleURLString, "urlString");
                    Preconditions.checkNotNull(SUBTITLE_DOWNLOAD_TIMEOUT, "timeout");
                    // This stopwatch's elapsed time is used as the download time only when every
                    // attempt fails. On success, the time reported by the download call itself is
                    // kept.
                    final Stopwatch retryStopwatch = Stopwatch.createStarted(Ticker.systemTicker());
                    int attempt = 0;
                    // Retry the download until it succeeds or the configured number of attempts is used up
                    while (true) {
                        final int attemptNumber = attempt + 1;
                        // With getNumRetries() returning 3, attempts 0, 1 and 2 run, each followed
                        // by a sleep if it fails, and the loop exits at attempt 3. A value of 0 or
                        // less skips downloading entirely and yields a null file.
                        if (attempt >= mRetriablePluginDownloaderConfig.getNumRetries()) {
                            if (retryStopwatch.isRunning()) {
                                retryStopwatch.stop();
                            }
                            // Resets the backoff to its minimum so the next subtitle starts from
                            // the shortest delay.
                            mExponentialBackoff.mNextBackoffMillis = mExponentialBackoff.mMinBackoffMillis;
                            // A null file marks the download as failed; the failure result is
                            // built after the loop.
                            subtitleDownloadData = new DownloadData<>(null, retryStopwatch.elapsed(TimeUnit.MILLISECONDS));
                            break;
                        }
                        subtitleDownloadData = downloadFileDataFromURL(
                                subtitleFile, subtitleURLString, SUBTITLE_DOWNLOAD_TIMEOUT, ESTIMATED_SUBTITLE_SIZE,
                                false, PRIORITY_TIER
                        );
                        // Success is detected only by a non-null file.
                        if (subtitleDownloadData.mDownloadData != null) {
                            if (retryStopwatch.isRunning()) {
                                retryStopwatch.stop();
                            }
                            mExponentialBackoff.mNextBackoffMillis = mExponentialBackoff.mMinBackoffMillis;
                            DLog.logf("RetriablePluginDownloader returns success, attempts:%d, elapsedTimeMillis %d",
                                    attemptNumber, retryStopwatch.elapsed(TimeUnit.MILLISECONDS));
                            break;
                        }
                        try {
                            // Waits either the growing exponential delay from the backoff helper
                            // or the configured fixed minimum.
                            Thread.sleep(mRetriablePluginDownloaderConfig.mEnableExponentialBackoff.getValue()
                                    ? mExponentialBackoff.nextBackoffMillis()
                                    : mRetriablePluginDownloaderConfig.mMinBackOffMillis.getValue().getTotalMilliseconds());
                        } catch (final InterruptedException e) {
                            // Interruption is logged and the loop goes straight on to the next
                            // attempt without finishing the wait.
                            DLog.exceptionf(e, "interrupted during exponential backoff, continuing with next attempt");
                        }
                        DLog.warnf("RetriablePluginDownloader attempting download again, retry attempt:%d", attemptNumber);
                        attempt = attemptNumber;
                    }
                } else {
                    // A single attempt with no backoff. A null file in the result means failure.
                    subtitleDownloadData = downloadFileDataFromURL(
                            subtitleFile, subtitleURLString, SUBTITLE_DOWNLOAD_TIMEOUT, ESTIMATED_SUBTITLE_SIZE,
                            false, PRIORITY_TIER
                    );
                }
                final File subtitleFileOnDisk = subtitleDownloadData.mDownloadData;
                final long timeToDownloadMillis = subtitleDownloadData.mDownloadTime;

                // The player-time metric is reported for failed downloads too, using the time from
                // DownloadData.
                final SimpleTimerMetric playerTimeMetric = new SimpleTimerMetric(
                        "Subtitles-Download-PlayerTime",
                        -1L,
                        timeToDownloadMillis);
                Profiler.reportTimerMetric(playerTimeMetric);
                // A failed download is logged with error reason "Null File". No listener call is
                // made.
                if (subtitleFileOnDisk == null) {
                    DLog.warnf("DWNLD_SDK Subtitle file failed to download for language %s", languageCode);
                    builder.withSubtitleFileSource(DATA_SOURCE);
                    builder.mErrorReason = "Null File";
                    subtitleLogBuilder.withIndividualSubtitleLanguageLog(builder.build());
                    return ContentFetcherPluginActionBase.createFailedResult(String.format("Subtitle file failed to download for subtitle: %s", subtitle));
                }

                // Stopped only on this success path, so timeSpanMillis spans from the start of
                // this call to here.
                subtitleDownloadStopwatch.stop();
                final TimeSpan timeSpan = new TimeSpan(subtitleDownloadStopwatch);
                final long timeSpanMillis = timeSpan.getTotalMilliseconds();
                if (mLanguageDownloadListener != null) {
                    mLanguageDownloadListener.onLanguageDownload(subtitle, timeSpanMillis, subtitleFileOnDisk);
                }
                // The size is read from the expected local path rather than from the returned file
                // object.
                final long subtitleFileSize = subtitleFile.length();
                Preconditions.checkArgument(subtitleFileSize >= 0, "fileSize cannot be negative");
                builder.mFileSize = subtitleFileSize;
                // Same value as timeSpanMillis, stored as the logged download time.
                final long totalDownloadTime = timeSpan.getTotalMilliseconds();
                Preconditions.checkArgument(totalDownloadTime >= 0, "totalDownloadTime cannot be negative");
                builder.mDownloadTime = totalDownloadTime;
                builder.withSubtitleFileSource(DATA_SOURCE);
                subtitleLogBuilder.withIndividualSubtitleLanguageLog(builder.build());
                return ContentFetcherPluginActionBase
                        .createSuccessfulResult(String.format("Subtitle file %s downloaded",  subtitle));
            } else {
                // No file on disk and no connection: the result is a failure with error reason "No
                // data connection", and the listener is not called.
                DLog.warnf("%s file for language %s does not exist and we do not have a data connection to download it",
                            subtitle.mIsForcedNarrative ? "Narrative" : "Subtitle",
                            languageCode);
                builder.withSubtitleFileSource(DATA_SOURCE);
                builder.mErrorReason = "No data connection";
                subtitleLogBuilder.withIndividualSubtitleLanguageLog(builder.build());
                return ContentFetcherPluginActionBase
                        .createFailedResult(String.format("No data connection, cannot download subtitle"));
            }
        }
    }
}

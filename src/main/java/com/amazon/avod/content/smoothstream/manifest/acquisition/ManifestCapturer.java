package com.amazon.avod.content.smoothstream.manifest.acquisition;

import android.os.Environment;

import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SerializationUtils;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link ManifestCapturerInterface} for capturing manifest information and uploading it for analysis.
 */
public class ManifestCapturer implements ManifestCapturerInterface {

    /**
     * Fixed file name under the external storage root, so each save overwrites the previous file
     * and only the newest manifest is kept on disk.
     */
    private static final String LATEST_RAW_MANIFEST_XML_FILENAME = "LatestManifestXml.txt";

    /**
     * An {@link EvictingQueue} to hold all captured manifest information.  To prevent storage of manifest related information from growing
     * too large, this queue will only keep a fixed number of entries and evict older entries when the queue is full.
     */
    public final EvictingQueue<PostManifestPayload> mManifests;

    /**
     * An {@link ScheduledExecutorService} for scheduling when to execute the actual capturing and uploading process.  This allows this
     * ManifestCapturer implementation to be thread safe and work in a multi-threaded environment where there could be multiple threads
     * calling the capture methods.
     */
    public final ScheduledExecutorService mManifestCapturerExecutorService;

    /**
     * An {@link ManifestUploader} for uploading manifest information.
     */
    public final ManifestUploader mManifestUploader;

    /**
     * Mutex guarding capture, upload and shutdown.
     */
    public final Object mManifestCapturerMutex;

    /**
     * The most recent manifest payload parsed.
     */
    public PostManifestPayload mLatestMainManifest;

    /**
     * The most recent ad manifest payload parsed.
     */
    public PostManifestPayload mAdManifest;

    /**
     * The sliding window event tracker keeps track of the rate at which we capture and check whether it is below the threshold.
     */
    public final SlidingWindowEventTracker mSlidingWindowEventTracker;

    /**
     * The httpClientConfig to lookup config values for logging.
     */
    public final HttpClientConfig mHttpClientConfig;

    /**
     * The manifestCapturerConfig to get upload configurations.
     */
    public final ManifestCapturerConfig mManifestCapturerConfig;

    /**
     * Whether capturing is enabled; cleared on shutdown.
     */
    public boolean mIsEnabled;
    /**
     * Set by the capture task on the executor thread and read when deciding whether continuous or
     * exception uploads apply to the current stream.
     */
    public boolean mIsLatestManifestIsDAI = false;
    public boolean mIsLatestManifestIsMultiPeriod = false;
    public final boolean mIsLiveStream;
    // If we should capture ad manifests, this will be set to true upon capturing an ad manifest and reset after each upload.
    public boolean mHasAdManifest;

    /**
     * Constructor.
     *
     * @param manifestUploader the uploader to use for uploading manifest information
     * @param videoSpecification used for checking live stream
     */
    public ManifestCapturer(@Nonnull final ManifestUploader manifestUploader,
                            @Nonnull final VideoSpecification videoSpecification) {
        // Config values are read once here, so later changes to the history size or the enable
        // flag do not affect an existing capturer.
        final ManifestCapturerConfig config = ManifestCapturerConfig.INSTANCE;
        final int maxHistoricalManifestsToUpload = config.getMaxHistoricalManifestsToUpload();
        final boolean shouldEnable = config.mIsManifestCaptureEnabled.getValue();

        final ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilderFor("ManifestCapturer");
        // One worker thread runs scheduled capture and upload tasks one at a time in submission
        // order, so a capture queued before an upload is stored before that upload reads the
        // holders.
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        final ScheduledThreadPoolExecutor executor = executorBuilder.build();
        // Threshold of one event per capture time window; captureParsedData only records an event
        // while the count is below it.
        final SlidingWindowEventTracker slidingWindowEventTracker =
                new SlidingWindowEventTracker(config.mManifestCaptureTimeWindow.getValue(), 1);
        final HttpClientConfig httpClientConfig = HttpClientConfig.SingletonHolder.INSTANCE;

        mManifestUploader = Preconditions.checkNotNull(manifestUploader, "manifestUploader");
        mManifestCapturerExecutorService = Preconditions.checkNotNull(executor, "scheduledExecutorService");
        mSlidingWindowEventTracker = Preconditions.checkNotNull(slidingWindowEventTracker, "slidingWindowEventTracker");
        // A full queue drops its oldest entry on add. With the default of 2, a third payload
        // evicts the first. A negative size is rejected here; with size 0 every add is dropped at
        // once.
        mManifests = EvictingQueue.create(maxHistoricalManifestsToUpload);
        mIsEnabled = shouldEnable;
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mManifestCapturerMutex = new Object();
        mManifestCapturerConfig = Preconditions.checkNotNull(config, "manifestCapturerConfig");
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mIsLiveStream = videoSpecification.isLiveStream();
    }

    /**
     * Failures are logged and not rethrown, so the capture task still builds its payload when the
     * write fails.
     */
    private void saveManifestXmlToLocalStorage(@Nullable final String manifestXml) {
        if (!mIsEnabled || manifestXml == null) {
            return;
        }

        final Closer closer = Closer.create();
        try {
            // This is the target file, not a directory: the fixed file name placed in the external
            // storage root.
            final File externalStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    LATEST_RAW_MANIFEST_XML_FILENAME);
            final FileOutputStream fileOutputStream = new FileOutputStream(externalStorageDir);
            closer.register(fileOutputStream);
            fileOutputStream.write(manifestXml.getBytes("UTF-8"));
        } catch (final IOException e) {
            DLog.errorf("Fail to log manifest to local storage. Error: %s", e.getMessage());
        } finally {
            try {
                // Closes the stream even when the write failed; if opening failed, nothing was
                // registered and nothing is closed.
                closer.close();
            } catch (IOException e) {
                DLog.logf("Could not close instance of FileOutputStream: %s", e);
            }
        }
    }

    /**
     * Only the enable check and the scheduling run under the mutex. Decoding, compression and
     * storage run later on the executor thread.
     */
    @Override
    public void capture(final long msSinceEpoch,
                        @Nonnull final ByteBuffer manifest,
                        @Nonnull final String consumptionId,
                        @Nonnull final String deviceId,
                        @Nonnull final String url,
                        final boolean isDAIStream,
                        @Nonnull final Map<String, List<String>> headers) {
        // Checking mIsEnabled under the same mutex that shutdown() takes means no task is
        // scheduled on an executor that is already shut down, which would otherwise reject it.
        synchronized (mManifestCapturerMutex) {
            if (!mIsEnabled) {
                return;
            }

            Preconditions.checkNotNull(url, "url");
            Preconditions.checkNotNull(manifest, "manifest");
            mManifestCapturerExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    String rawManifestXml = "";
                    try {
                        // Decoding reads the buffer from its position to its limit and advances
                        // the position, so the caller's buffer is consumed.
                        rawManifestXml = Charset.forName("UTF-8")
                                .decode(manifest)
                                .toString();
                        if (mHttpClientConfig.mEnableLatestManifestLogging.getValue()) {
                            String manifestLogString = String.format(Locale.US, "%s%n%s", url, rawManifestXml);
                            saveManifestXmlToLocalStorage(manifestLogString);
                        }
                    } catch (Exception ex) {
                        DLog.exceptionf(ex, "Error decoding manifest XML");
                        // On failure the empty string is still compressed and stored, so the entry
                        // keeps its time, ids, url and headers.
                        rawManifestXml = "";
                    }

                    String compressedManifestXml = "";
                    try {
                        byte[] manifestXmlBytes = SerializationUtils.gzipStringToBytes(Charset.forName("UTF-8"), rawManifestXml);
                        compressedManifestXml = BaseEncoding.base64().encode(manifestXmlBytes);
                    } catch (final IOException e) {
                        // The payload is still built, with an empty manifest body.
                        DLog.errorf("Failed to compress manifest, sending empty string instead");
                    }
                    PostManifestPayload manifestPayload =
                            new PostManifestPayload(msSinceEpoch, compressedManifestXml, consumptionId, deviceId, url, headers);

                    mIsLatestManifestIsDAI = isDAIStream;
                    // Reset on every capture; captureParsedData sets it again once the parsed data
                    // is known.
                    mIsLatestManifestIsMultiPeriod = false;
                    // Handle Ad Manifest
                    if (url.equals("AdManifest")) {
                        mAdManifest = manifestPayload;
                        mHasAdManifest = true;
                        return;
                    }

                    // Replaces any main manifest not yet moved into mManifests, so only the most
                    // recent one is kept until the next upload.
                    mLatestMainManifest = manifestPayload;
                }
            }, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The multi-period flag is always updated, even when the rate limit skips the upload check.
     */
    @Override
    public void captureParsedData(final boolean currentMediaDescriptorInitialized) {
        synchronized (mManifestCapturerMutex) {
            mIsLatestManifestIsMultiPeriod = currentMediaDescriptorInitialized;
            if (!mSlidingWindowEventTracker.isEventCountGreaterThanOrEqualToThreshold()) {
                mSlidingWindowEventTracker.recordEvent(TimeSpan.now());

                // The mutex is reentrant, so this nested lock on the same object does not block.
                synchronized (mManifestCapturerMutex) {
                    final boolean isLiveAndNoDAI = (mIsLiveStream && !mIsLatestManifestIsDAI && !mIsLatestManifestIsMultiPeriod);
                    if (mManifestCapturerConfig.isContinuousUploadEnabled(isLiveAndNoDAI, mIsLatestManifestIsMultiPeriod,
                            mIsLatestManifestIsDAI)) {
                        uploadInternal(null);
                    }
                }
            }
        }
    }

    @Override
    public void shutdown() {
        synchronized (mManifestCapturerMutex) {
            // Disable ourselves and shutdown the executor.
            mIsEnabled = false;
            // Tasks already scheduled still run; only new scheduling is stopped by mIsEnabled.
            mManifestCapturerExecutorService.shutdown();
        }
    }

    @Override
    public void uploadAdManifest() {
        synchronized (mManifestCapturerMutex) {
            // Skips the exception-upload config check. The scheduled task still uploads only when
            // one of the upload-all flags applies.
            uploadInternal(null);
        }
    }

    @Override
    public void uploadFromException(@Nonnull final Exception exceptionTriggeringUpload) {
        synchronized (mManifestCapturerMutex) {
            // A missing exception is only reported, the upload check still runs.
            try {
                Preconditions.checkNotNull(exceptionTriggeringUpload, "exceptionTriggeringUpload");
            } catch (RuntimeException e) {
                Throwables2.propagateIfWeakMode(e);
            }
            // True only for live streams whose latest manifest is neither DAI nor multi-period.
            final boolean isLiveAndNoDAI = (mIsLiveStream && !mIsLatestManifestIsDAI && !mIsLatestManifestIsMultiPeriod);
            if (mManifestCapturerConfig.isExceptionUploadEnabled(isLiveAndNoDAI, mIsLatestManifestIsMultiPeriod, mIsLatestManifestIsDAI,
                    mHasAdManifest)) {
                uploadInternal(exceptionTriggeringUpload);
            }
        }
    }

    /**
     * A null exception means a continuous or ad upload. A non-null one is recorded on each pending
     * payload and always leads to an upload.
     */
    public final void uploadInternal(@Nullable final Exception exceptionTriggeringUpload) {
        synchronized (mManifestCapturerMutex) {
            // If we are shutting down or already shutdown, don't allow more work to be queued.
            if (!mIsEnabled) {
                return;
            }

            mManifestCapturerExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // The below code will pick up the most recent manifest
                    // or ad manifest from their temporary holders and add to mManifests.
                    // Main manifest is picked from mLatestMainManifest, which is also a temporary holder
                    // and set by a previous call of capture().
                    // If mLatestMainManifest is null, it means no manifest has been collected yet.
                    if (mLatestMainManifest != null) {
                        if (exceptionTriggeringUpload != null) {
                            Preconditions.checkNotNull(exceptionTriggeringUpload, "exceptionTriggeringUpload");
                            final String exceptionMessage = exceptionTriggeringUpload.getMessage();
                            // The message may be null, in which case null is stored.
                            mLatestMainManifest.mException = exceptionMessage;
                        }
                        mManifests.add(mLatestMainManifest);
                        // Clearing the holder means each payload is moved into mManifests at most
                        // once.
                        mLatestMainManifest = null;
                    }

                    // Ad manifest is picked from mAdManifest, which is also a temporary holder
                    // and set by a previous call of capture().
                    // If mAdManifest is null, it means no ad manifest has been collected yet.
                    if (mAdManifest != null) {
                        if (exceptionTriggeringUpload != null) {
                            Preconditions.checkNotNull(exceptionTriggeringUpload, "exceptionTriggeringUpload");
                            final String exceptionMessage = exceptionTriggeringUpload.getMessage();
                            mAdManifest.mException = exceptionMessage;
                        }
                        mManifests.add(mAdManifest);
                        mAdManifest = null;
                    }

                    // No manifest has been captured for this exception.
                    if (exceptionTriggeringUpload != null && mManifests.size() == 0) {
                        DLog.exceptionf(exceptionTriggeringUpload, "Tried to upload manifest for this exception but there is no manifest "
                            + "captured");
                    }
                    // Without an exception, upload only when uploading all (ad) manifests is configured.
                    final boolean isNonAdManifestsaved = mIsLiveStream && mManifestCapturerConfig.mUploadAllManifests.getValue();
                    final boolean isAdManifestSaved = mHasAdManifest && mManifestCapturerConfig.mShouldUploadAllAdManifests.getValue();
                    // On this early return the moved payloads stay in mManifests as history, and
                    // mHasAdManifest stays set. The next exception upload then sends the newest
                    // entries, at most the configured history size.
                    if (exceptionTriggeringUpload == null && !isNonAdManifestsaved && !isAdManifestSaved) {
                        return;
                    }

                    // A copy is passed, so clearing the queue afterwards does not change the list
                    // the uploader received.
                    mManifestUploader.upload(Lists.newArrayList(mManifests));

                    mManifests.clear();
                    // Cleared with the queue, so the next exception check no longer counts an ad
                    // manifest that was already sent.
                    mHasAdManifest = false;
                }
            }, 0, TimeUnit.MILLISECONDS);
        }
    }
}

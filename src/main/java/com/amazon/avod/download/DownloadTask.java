/*
 * Runs one download of a Downloadable item to disk and turns its outcome into a Result. execute,
 * holding mMonitor, checks that the storage location is writable and creates the download
 * directory. It then resolves the media URLs and the DRM and renderer schemes, and opens a content
 * session that reports back to this task as its listener. Next it starts the fetcher plugins and
 * acquires a license if needed, then blocks on mResult. Session callbacks, cancel and the early
 * error paths all complete mResult through setResult, where only the first call counts. After
 * that, execute releases the QoS listeners and ends the session.
 */
package com.amazon.avod.download;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.StorageHelper.StorageLocation;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext.PluginSessionType;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutor;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.qos.listeners.QoSEventManager;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.listeners.QosEventListenerBase;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

/**
 * Task that downloads {@link Downloadable} items
 * to the external/internal disk.
 */
public class DownloadTask<E extends Downloadable> implements DownloadExecutorTask<E>, ContentSessionEventListener {

    /**
     * Serializes whole execute runs on this task. cancel, setResult and the session callbacks
     * never take this lock, so they can complete mResult while execute is blocked inside it.
     */
    public final Object mMonitor = new Object();

    public final ContentSessionFactory mContentSessionFactory;

    public final E mItem;

    public final QoSEventManagerFactory mQoSEventManagerFactory;

    public final ContentUrlFetcher mUrlFetcher;

    public final RendererSchemeController mRendererSchemeController;

    public final DrmLicenseAcquirer mLicenseAcquirer;

    public final ImmutableList<Provider<? extends ContentFetcherPlugin>> mPluginProviders;

    public final DownloadListenerInternal<E> mDownloadProgressListener;

    public final StorageHelper mStorageHelper;

    /**
     * Null until execute creates a session. Progress callbacks pass it on to the listener as is.
     */
    @Nullable
    public ContentSession mContentSession;

    /**
     * Replaced on each successful session start. Read by cancelExecutorTask, which may run on
     * another thread through cancel or onFatalError.
     */
    @Nullable
    public ContentFetcherPluginExecutor mContentFetcherPluginExecutor;

    /**
     * Future result to be held until it is ready or cancelled.
     */
    @Nonnull
    public final SettableFuture<Result> mResult = SettableFuture.create();

    /**
     * Construct a new download task for the given item.
     */
    public DownloadTask(final BaseDrmSystem drmSystem,
                 final ContentSessionFactory sessionFactory,
                 final E workItem,
                 final QoSEventManagerFactory qosEventManagerFactory,
                 final ContentUrlFetcher urlFetcher,
                 final RendererSchemeController rendererSchemeController,
                 final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders,
                 final DownloadListenerInternal<E> downloadProgressListener) {

        // The license acquirer is built here from drmSystem, so the later null check on it cannot
        // fail.
        final DrmLicenseAcquirer licenseAcquirer = new DrmLicenseAcquirer(drmSystem);
        // The storage helper comes from the shared Downloads singleton rather than from a
        // parameter, so that singleton must be set up before any task is built.
        final StorageHelper storageHelper = Downloads.Holder.sInstance.mSharedComponents.mStorageHelper;

        mContentSessionFactory = checkNotNull(sessionFactory, "sessionFactory");
        mItem = checkNotNull(workItem, "workItem");
        mLicenseAcquirer = checkNotNull(licenseAcquirer, "licenseAcquirer");
        mQoSEventManagerFactory = checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = checkNotNull(urlFetcher, "urlFetcher");
        mRendererSchemeController = checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPluginProviders = checkNotNull(pluginProviders, "pluginProviders");
        mDownloadProgressListener = checkNotNull(downloadProgressListener, "downloadProgressListener");
        mStorageHelper = checkNotNull(storageHelper, "storageHelper");
    }

    @Override
    public E getItem() {
        return mItem;
    }

    @Override
    public void cancel() {
        // Plugin work is flagged as canceled first. Then mResult is completed as QUEUED, which
        // releases an execute call blocked on it. If a result was already set, the QUEUED one is
        // ignored.
        cancelExecutorTask();
        setResult(DownloadableState.QUEUED, null);
    }

    /*
     * cancels content fetcher plugins that are running in the background
     */
    public final void cancelExecutorTask() {
        // The field is copied to a local so that a concurrent replacement in execute cannot change
        // it between the null check and the use.
        final ContentFetcherPluginExecutor executor = mContentFetcherPluginExecutor;
        if (executor != null) {
            // getAndSet(null) clears the current runnable, so each runnable is flagged at most
            // once. A second cancel finds null and does nothing.
            final ContentFetcherPluginExecutor.StartPluginsRunnable runnable =
                    executor.mCurrentStartPluginsRunnable.getAndSet(null);
            if (runnable != null) {
                // This only sets a flag on the runnable. Whether and when the plugins stop depends
                // on the runnable checking it.
                runnable.mIsCanceled = true;
            }
        }
    }

    @Override
    public Result execute() {
        // Every exit from this block, including the early error returns, goes through
        // getResultUninterruptibly. Each early path sets a result first, so those waits return at
        // once.
        synchronized (mMonitor) {
            // Let the listener know this download job has started
            DLog.logf("DWNLD listener.onJobStarted(item=%s)", mItem);
            mDownloadProgressListener.onJobStarted(mItem);

            // Validate the download path is writeable before creating any session objects
            final File downloadRootDir = mItem.getStoragePath();

            // The check runs before any session or QoS objects exist, so a failure here leaves
            // nothing to clean up. The error code tells internal storage apart from external
            // storage.
            if (!isDownloadPathLocationWritable(downloadRootDir)) {
                final StorageLocation storageLocation = getBestEffortForStorageLocation(downloadRootDir);
                final MediaErrorCode errorCode = storageLocation == StorageLocation.INTERNAL_STORAGE
                        ? DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE
                        : DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE;
                setResult(DownloadableState.ERRORED, errorCode);
                return getResultUninterruptibly();
            }

            // Ensure the download dir is created
            if (!downloadRootDir.exists() && !downloadRootDir.mkdirs()) {
                // Reached when the directory is missing and mkdirs fails. An existing directory
                // skips creation.
                final MediaErrorCode errorCode = StandardErrorCode.DISK_IO_ERROR;
                setResult(DownloadableState.ERRORED, errorCode);
                return getResultUninterruptibly();
            }

            // Both storage calls run on every attempt, even if the directory already existed.
            mStorageHelper.shareFile(downloadRootDir);
            mStorageHelper.disableMediaScanning(downloadRootDir);

            // Create a content session, and wire-in a listener to it to monitor events
            final VideoSpecification spec = mItem.getSpecification();
            final QoSEventManager qosEventManager = mQoSEventManagerFactory.newQoSEventManager(spec, mItem.getSessionContext());

            final RendererScheme rendererScheme = mRendererSchemeController.getRendererScheme(null, null);
            // Values set on the item take priority. Only when the item's DRM scheme or renderer
            // type is null are the current renderer scheme's values used.
            final DrmScheme drmScheme = mItem.getDrmScheme() == null
                    ? rendererScheme.getDrmFramework().getCurrentDrmScheme()
                    : mItem.getDrmScheme();
            final RendererSchemeType rendererSchemeType = mItem.getRendererSchemeType() == null
                    ? rendererScheme.getSchemeType()
                    : mItem.getRendererSchemeType();

            // URLs already stored on the item are reused, which skips the network fetch and its
            // error path.
            final AudioVideoUrls urls;
            if (mItem.getAudioVideoUrls() != null) {
                urls = mItem.getAudioVideoUrls();
            } else {
                try {
                    urls = mUrlFetcher.getAudioVideoUrls(spec,
                            mItem.getSessionContext(),
                            mItem.getSessionType(),
                            null,
                            qosEventManager.mReporter,
                            rendererSchemeType,
                            rendererScheme,
                            false);
                } catch (final ContentException e) {
                    // A load-shed service error marks the item NOT_DOWNLOADABLE. Every other
                    // content error marks it ERRORED. Both cases report the error's external code.
                    final Downloadable.DownloadableState errorState =
                            e.getErrorCode() == ContentException.ContentError.SERVICE_CALL_LOAD_SHED ?
                                    DownloadableState.NOT_DOWNLOADABLE :
                                    DownloadableState.ERRORED;
                    setResult(errorState, e.getErrorCode().mExternalError);
                    qosEventManager.reportErrorFetchingContentUrls(e,
                            false);
                    return getResultUninterruptibly();
                }
            }

            // The audio track list is sent to the listener before the session starts, so it
            // arrives even if the session later fails to open.
            final ImmutableList audioTrackMetadataList = urls.mAudioTrackMetadataList;
            DLog.logf("DWNLD listener.updateAudioTrackMetadataList(numTracks=%d, item=%s)", audioTrackMetadataList.size(), mItem);
            mDownloadProgressListener.updateAudioTrackMetadataList(mItem, audioTrackMetadataList);

            DLog.logf("DWNLD Starting download ContentSession for %s", spec);
            // Only the first content URL decides whether the download is treated as DASH.
            final boolean useDash = ContentUrl.isDashUrl(urls.mContentUrls.get(0));
            DrmScheme effectiveDrmScheme = drmScheme;
            // Widevine is only kept for DASH. For example, a non-DASH URL with WIDEVINE requested
            // downloads with PLAYREADY, and that effective scheme is also used for licensing.
            if (!useDash && drmScheme == DrmScheme.WIDEVINE) {
                DLog.warnf("DWNLD Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
                effectiveDrmScheme = DrmScheme.PLAYREADY;
            }
            // Only live streams get a real manifest capturer. Other content gets a no-op one.
            final ManifestCapturerInterface manifestCapturer = spec.isLiveStream()
                    ? new ManifestCapturer(new ManifestUploaderFactory().createManifestUploader(), spec)
                    : new NoOpManifestCapturer();

            // The single-file session needs both a DASH URL and the SINGLE_FILE store type. Any
            // other combination uses the general session factory method.
            if (useDash && mItem.getDownloadStoreType() == DownloadStoreType.SINGLE_FILE) {
                mContentSession = mContentSessionFactory.newSingleFileContentSession(
                        spec,
                        mItem.getStoragePath(),
                        mItem.getSessionType(),
                        urls,
                        effectiveDrmScheme,
                        rendererSchemeType,
                        LifecycleProfilerFactory.createLifecycleProfiler(false),
                        new ContentManagementEventBus(),
                        qosEventManager.mReporter,
                        manifestCapturer);
            } else {
                mContentSession = mContentSessionFactory.newContentSession(
                        spec,
                        mItem.getStoragePath(),
                        mItem.getSessionType(),
                        urls,
                        effectiveDrmScheme,
                        rendererSchemeType,
                        LifecycleProfilerFactory.createLifecycleProfiler(false),
                        null,
                        null,
                        new ContentManagementEventBus(),
                        qosEventManager.mReporter,
                        manifestCapturer);
            }

            // The listener is attached before begin so that no callback from the session's start
            // is missed.
            mContentSession.setListener(this);
            qosEventManager.bindListeners(mContentSession, mItem.getSessionType());

            final String defaultAudioLanguage = AudioTrackUtils.getDefaultLanguageCode(
                             /* preferred= */spec.mAudioTrackIds,
                             /* languageInContentUrl= */urls.mAudioTrackMetadataList);
            qosEventManager.setAudioLanguage(defaultAudioLanguage);

            // initalErrorCode records only licensing failures, so the result can be corrected
            // after the wait.
            boolean contentSessionOpened = false;
            MediaErrorCode initalErrorCode = null;
            try {
                mContentSession.begin();
                contentSessionOpened = true;
            } catch (final MediaException e) {
                // Indicate the download was terminal
                setResult(DownloadableState.ERRORED, e.getErrorCode().getExternalCode());
            }

            // If begin threw, no plugins run and no license is requested. The ERRORED result is
            // already set, so the wait below returns at once.
            if (contentSessionOpened) {
                final ImmutableList.Builder<ContentFetcherPlugin> plugins = ImmutableList.builder();
                // Each provider yields a new plugin, which gets a download-type context for this
                // item and is initialized before it is collected.
                for (final Provider<? extends ContentFetcherPlugin> provider : mPluginProviders) {
                    final ContentFetcherPlugin plugin = provider.get();
                    final ContentFetcherPluginContext pluginContext = new ContentFetcherPluginContext(
                            mItem.getSpecification(),
                            mItem.getStoragePath(),
                            qosEventManager.mReporter,
                            PluginSessionType.DOWNLOAD,
                            true,
                            null,
                            mItem.getSessionContext());

                    plugin.init(pluginContext);
                    plugins.add(plugin);
                }
                // Any runnable left over from an earlier executor on this task is flagged canceled
                // before the field is replaced.
                cancelExecutorTask();
                mContentFetcherPluginExecutor = new ContentFetcherPluginExecutor(plugins.build());
                mContentFetcherPluginExecutor.start();

                // A licensing failure sets ERRORED. If the session had already reported
                // completion, that setResult is ignored, and the code after the wait handles it.
                if (mItem.isLicensable()) {
                    try {
                        final String offlineKeyId = mItem.getOfflineKeyId();
                        final Map<String, String> sessionContext = mItem.getSessionContext();
                        mLicenseAcquirer.doLicensing(mContentSession, sessionContext, effectiveDrmScheme, rendererSchemeType, offlineKeyId, null);
                    } catch (final MediaException e) {
                        // Indicate the download was terminal
                        initalErrorCode = e.getErrorCode().getExternalCode();
                        setResult(DownloadableState.ERRORED, initalErrorCode);
                    }
                }
            }

            // Wait until the EventListener indicates the download completed/errored
            final Result finalResult = getResultUninterruptibly();

            // This covers the case where onDownloadComplete set COMPLETED before licensing threw.
            // The later ERRORED result was ignored, so COMPLETED is replaced here with ERRORED and
            // the licensing error code.
            Result correctedResult = finalResult;
            // If we were otherwise complete, and we also had a licensing error code, the DRM side of the
            // download failed, and therefore it should show as errored.
            if (finalResult.mNewState == DownloadableState.COMPLETED && initalErrorCode != null) {
                correctedResult = new Result(DownloadableState.ERRORED, Optional.<MediaErrorCode>fromNullable(initalErrorCode));
            }

            // Clean up all underlying session objects and monitors
            final QosEventListenerBase[] qosEventListeners = qosEventManager.mQosEventListeners;
            // Cleanup runs after the result is known, on every path that created a session,
            // including a failed begin.
            if (qosEventListeners != null) {
                for (final QosEventListenerBase listener : qosEventListeners) {
                    listener.release();
                }
            }
            // The listener is detached before end(true), so callbacks fired during teardown no
            // longer reach this task or mResult.
            mContentSession.setListener(null);
            mContentSession.end(true); // Stop and free all objects and threads

            return correctedResult;
        }
    }

    /**
     * Determines the a best-effort for determining the {@link StorageLocation} given the input root directory, even when the
     * directory might not exist yet.
     */
    public final StorageHelper.StorageLocation getBestEffortForStorageLocation(final File downloadRootDir) {
        // The storage helper's inference is tried first. The path comparison below is used only
        // when it returns absent.
        checkNotNull(downloadRootDir, "downloadRoot");
        final Optional<StorageLocation> guessLocation = mStorageHelper.inferStorageLocationForFile(downloadRootDir);
        if (guessLocation.isPresent()) {
            return guessLocation.get();
        } else {
            // Fall back to comparing the parent directory of downloadRootDir with the internal download directory
            final String internalDownloadDirPath = mStorageHelper.getInternalDownloadDir().getAbsolutePath();
            // Only exact absolute-path equality counts. For example, a root dir whose parent path
            // equals the internal download dir gives INTERNAL_STORAGE; any other parent, including
            // a nested one, gives SD_CARD.
            final String parentDirPath = downloadRootDir.getParentFile().getAbsolutePath();
            final boolean isInternalLocation = internalDownloadDirPath.equals(parentDirPath);
            return isInternalLocation
                    ? StorageLocation.INTERNAL_STORAGE
                    : StorageLocation.SD_CARD;
        }
    }

    /**
     * Yields the result uninterruptibly without forwarding any exceptional cases.
     */
    public final Result getResultUninterruptibly() {
        try {
            // This blocks until some setResult call completes the future. Interrupts do not end
            // the wait; getUninterruptibly restores the thread's interrupt status when it returns.
            return Uninterruptibles.getUninterruptibly(mResult);
        } catch (final ExecutionException e) {
            // This should never happen, because we never complete the settable future with an exception
            throw new IllegalStateException("Future cannot throw!", e);
        }
    }

    /**
     * Determines if the specified directory is a writable location.
     *
     * @param downloadRootDirectory Root directory in which to place the downloaded item.
     * @return True if the specified directory is writable, otherwise false.
     */
    public final boolean isDownloadPathLocationWritable(@Nonnull final File downloadRootDirectory) {
        checkNotNull(downloadRootDirectory, "downloadRootDirectory");

        // The probe is made in the parent of the root dir, not the root dir itself, so it works
        // before the root dir has been created.
        final File testFile = new File(downloadRootDirectory.getParentFile(), "test");
        try {
            // Ensure there's at least one writable location where we can place content.
            if (downloadRootDirectory.getParentFile().mkdirs()) {
                // mkdirs returns false when the parent already exists, so reaching this line means
                // the directories were just created.
                DLog.logf("DWNLD Created Download test directory");
            }

            // A test file left from an earlier probe counts as writable without being created
            // again.
            if (!(testFile.exists() || testFile.createNewFile())) {
                // Test file was unable to be created and doesn't exist so the device can't write.
                DLog.errorf("DWNLD Could not write test file to download directory");
                return false;
            }
        } catch (final IOException e) {
            DLog.errorf("DWNLD Cannot write to download directory due to error: %s", e.getMessage());
            return false;
        }

        try {
            try {
                // Test that we can lock the file as well as read and write.
                final RandomAccessFile accessFile = new RandomAccessFile(testFile, "rw");
                // The nested finally blocks close the channel and then the file, even when the
                // lock attempt throws.
                try {
                    // Taking and releasing an exclusive lock checks that the location supports
                    // file locking, not only writes.
                    final FileChannel channel = accessFile.getChannel();
                    try {
                        // Test if we can lock the file
                        channel.lock().release();
                    } finally {
                        channel.close();
                    }
                } finally {
                    accessFile.close();
                }
            } catch (final Throwable t) {
                // Remove the test file before reporting the failure
                if (!testFile.delete()) {
                    // Any failure in the lock probe deletes the test file before the failure is
                    // passed on. Only IOException is caught below and turned into false; other
                    // throwables still propagate.
                    DLog.warnf("DWNLD Unable to delete test download file");
                }
                // Rethrowing keeps the original exception, so the outer catch can still tell
                // IOException apart from unchecked errors.
                throw t;
            }
        } catch (final IOException e) {
            DLog.errorf("DWNLD Cannot write to download directory due to error: %s", e.getMessage());

            // IOException means the device can't write; notify the caller.
            return false;
        }

        // Ok to delete the test file here.
        if (!testFile.delete()) {
            // The return value is still true when deletion fails. A leftover file is then reused
            // by the exists check on the next probe.
            DLog.warnf("DWNLD Unable to delete test download file");
        }

        return true;
    }

    @Override
    public void onContentFragmentDownloaded(final SampleType type, final long bytesDownloaded, final long totalBytes) {
        DLog.devf("DWNLD listener.updateProgress(type=%s, item=%s)", type, mItem);
        // Progress is forwarded per fragment with the sample type and byte counts. No result is
        // set, so the download keeps running.
        mDownloadProgressListener.updateProgress(mItem, type, mContentSession, bytesDownloaded, totalBytes);
    }

    @Override
    public void onContentMetadataAcquired(final String drmAssetId) {
        DLog.logf("DWNLD listener.updateDrmAssetId(item=%s)", mItem);
        // The DRM asset id from content metadata is stored on the item through the listener.
        mDownloadProgressListener.updateDrmAssetId(mItem, drmAssetId);
    }

    @Override
    public void onDownloadComplete() {
        // The reported size is measured recursively on disk under the storage path, not taken from
        // the byte total reported at the start.
        final long fileSize = DiskUtils.getSizeRecursiveInBytes(mItem.getStoragePath());
        DLog.logf("DWNLD listener.onDownloadComplete(size=%d, path=%s, item=%s)", fileSize, mItem.getStoragePath().getAbsolutePath(), mItem);
        mDownloadProgressListener.updateFileSize(mItem, fileSize);
        // Setting COMPLETED wakes execute. If an error result was set first, this call is ignored.
        setResult(DownloadableState.COMPLETED, null);
    }

    @Override
    public void onDownloadStart(final long totalBytes) {
        DLog.logf("DWNLD listener.onDownloadStart(size=%d, path=%s, item=%s)", totalBytes, mItem.getStoragePath().getAbsolutePath(), mItem);
        // The expected total from the session is recorded as the file size. onDownloadComplete
        // later overwrites it with the measured size.
        mDownloadProgressListener.updateFileSize(mItem, totalBytes);
    }

    @Override
    public void onFatalError(final ContentException ce) {
        // Clear any pending ContentSession related work
        cancelExecutorTask();
        // Plugins are flagged canceled before ERRORED is set, so execute can proceed to cleanup.
        setResult(DownloadableState.ERRORED, ce.getErrorCode().mExternalError);
    }

    public final void setResult(final DownloadableState state, final @Nullable MediaErrorCode errCode) {
        DLog.devf("DWNLD setResult(state=%s, err=%s, item=%s)", state, errCode, mItem);
        // SettableFuture accepts only its first value and ignores later ones. For example, cancel
        // after onDownloadComplete leaves COMPLETED in place, and a null error code becomes an
        // absent Optional.
        mResult.set(new Result(state, Optional.<MediaErrorCode>fromNullable(errCode)));
    }

    /**
     * Eligibility changes have no effect on the download result.
     */
    @Override
    public void onAuxiliaryDownloadEligibilityStateChanged(final boolean isEligible) {
        // No-op
    }

    /**
     * Session teardown is driven by execute, so this callback is ignored.
     */
    @Override
    public void onSessionEnding() {
        // No-op
    }
}

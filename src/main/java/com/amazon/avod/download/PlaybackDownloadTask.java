/*
 * Runs one download job from start to finish. execute() checks that the storage path can be
 * written, resolves the audio and video URLs, opens a download ContentSession, starts the content
 * fetcher plugins, acquires the DRM license and finally ends the session. The session reports back
 * through this task as its listener. Those callbacks pass progress to the download listener and
 * settle mResult, a one-shot future. execute() blocks on that future to learn the outcome.
 * cancel() and onFatalError() stop the running plugins through the shared
 * mContentFetcherPluginExecutor field, and the first call to setResult wins.
 */
package com.amazon.avod.download;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.StorageHelper.StorageLocation;
import com.amazon.avod.acos.internal.GenericPlatformStorage;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.content.urlvending.CuepointPlaylistInfo;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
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
import com.amazon.avod.userdownload.PlaybackDownloads;
import com.amazon.avod.userdownload.internal.PlaybackDownloadJob;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * Downloads a title through a download ContentSession, runs the content fetcher plugins
 * and acquires the license for the downloaded content.
 */
public class PlaybackDownloadTask implements PlaybackDownloadExecutorTask, ContentSessionEventListener {

    public final ContentSessionFactory mContentSessionFactory;
    public final PlaybackDownloadJob mItem;
    public final DrmLicenseAcquirer mLicenseAcquirer;
    public final QoSEventManagerFactory mQoSEventManagerFactory;
    public final ContentUrlFetcher mUrlFetcher;
    public final RendererSchemeController mRendererSchemeController;
    /**
     * Each provider is asked for a new plugin on every run of execute(), so plugin instances are
     * not reused between runs.
     */
    public final ImmutableList<Provider<? extends ContentFetcherPlugin>> mPluginProviders;
    /**
     * Receives job start, audio track and cuepoint metadata, DRM asset id, byte progress and file
     * size updates for mItem.
     */
    public final PlaybackDownloadListenerInternal mDownloadProgressListener;
    public final StorageHelper mStorageHelper;

    /*
     * Held for the whole of execute(), while the content session is created, used and ended.
     */
    public final Object mMonitor = new Object();
    /**
     * Stays null until a content session has begun in execute(). cancelExecutorTask() checks for
     * null before reading it.
     */
    public ContentFetcherPluginExecutor mContentFetcherPluginExecutor;
    /**
     * Assigned in execute() before begin(). The progress callback passes it to the listener.
     */
    public ContentSession mContentSession;

    /**
     * Completed only through setResult. SettableFuture keeps the first value set and ignores later
     * ones, so the first outcome reported decides the result.
     */
    public final SettableFuture<Result> mResult = SettableFuture.create();

    public PlaybackDownloadTask(@Nonnull final BaseDrmSystem drmSystem, 
            @Nonnull final ContentSessionFactory sessionFactory, 
            @Nonnull final PlaybackDownloadJob workItem, 
            @Nonnull final QoSEventManagerFactory qosEventManagerFactory, 
            @Nonnull final ContentUrlFetcher urlFetcher, 
            @Nonnull final RendererSchemeController rendererSchemeController, 
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders, 
            @Nonnull final PlaybackDownloadListenerInternal downloadProgressListener) {

        // The license acquirer is built here from the DRM system. The storage helper comes from
        // the PlaybackDownloads singleton, which must already be initialized or checkInitialized
        // fails.
        final DrmLicenseAcquirer licenseAcquirer = new DrmLicenseAcquirer(drmSystem);
        final PlaybackDownloads playbackDownloads = PlaybackDownloads.Holder.sInstance;
        playbackDownloads.mInitializationLatch.checkInitialized();
        final StorageHelper storageHelper = playbackDownloads.mSharedComponents.mStorageHelper;
        
        mContentSessionFactory = Preconditions.checkNotNull(sessionFactory, "sessionFactory");
        mItem = Preconditions.checkNotNull(workItem, "workItem");
        mLicenseAcquirer = Preconditions.checkNotNull(licenseAcquirer, "licenseAcquirer");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPluginProviders = Preconditions.checkNotNull(pluginProviders, "pluginProviders");
        mDownloadProgressListener = Preconditions.checkNotNull(downloadProgressListener, "downloadProgressListener");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
    }
    
    /**
     * {@inheritDoc}
     *
     * Cancels the running plugins and puts the download back into the queued state.
     */
    @Override
    public void cancel() {
        // Plugins are stopped first. The QUEUED result then releases execute() if it is blocked on
        // mResult; if a result was already set, this has no effect.
        cancelExecutorTask();
        setResult(DownloadableState.QUEUED, null);
    }

    public final void cancelExecutorTask() {
        // The field is copied into a local so the null check and the use below see the same
        // executor.
        final ContentFetcherPluginExecutor pluginExecutor = mContentFetcherPluginExecutor;
        if (pluginExecutor != null) {
            // getAndSet(null) takes the running runnable atomically, so when several cancel paths
            // race, only one of them flags it. A second call finds null and does nothing.
            final ContentFetcherPluginExecutor.StartPluginsRunnable startPluginsRunnable =
                    pluginExecutor.mCurrentStartPluginsRunnable.getAndSet(null);
            if (startPluginsRunnable != null) {
                startPluginsRunnable.mIsCanceled = true;
            }
        }
    }

    @Override
    public Result execute() {
        // Holding the monitor means two calls to execute() on the same task cannot overlap.
        synchronized (mMonitor) {
            DLog.logf("DWNLD_SDK listener.onJobStarted(item=%s)", mItem);
            mDownloadProgressListener.onJobStarted(mItem);
    
            final File downloadRootDirectory = mItem.mDownload.mStoragePath;
            // The writability probe runs before any directory is created. The error code then
            // depends on where the path is inferred to live.
            if (!isDownloadPathLocationWritable(downloadRootDirectory)) {
                setResult(DownloadableState.ERRORED, getBestEffortForStorageLocation(downloadRootDirectory) ==
                    StorageLocation.INTERNAL_STORAGE ? 
                        DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE : DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE);
                return getResultUninterruptibly();
            }
            
            // mkdirs is attempted only when the directory is missing. A false result there ends
            // the job as a disk I/O error.
            if(!downloadRootDirectory.exists() && !downloadRootDirectory.mkdirs()) {
                setResult(DownloadableState.ERRORED, StandardErrorCode.DISK_IO_ERROR);
                return getResultUninterruptibly();
            }
            
            mStorageHelper.disableMediaScanning(downloadRootDirectory);
    
            final VideoSpecification videoSpecification = mItem.mVideoSpecification;
    
            final QoSEventManager qosEventManager =
                    mQoSEventManagerFactory.newQoSEventManager(videoSpecification, mItem.mSessionContext);
    
            final RendererSchemeController rendererSchemeController = mRendererSchemeController;
    
            final RendererScheme rendererScheme =
                    rendererSchemeController.getRendererScheme(null, null);
    
            // A DRM scheme or renderer type set on the job takes precedence. The renderer scheme's
            // current values are used only when the job leaves them null.
            final DrmScheme drmScheme = (mItem.getDrmScheme() == null) ? rendererScheme.getDrmFramework().getCurrentDrmScheme() : mItem.getDrmScheme();
            final RendererSchemeType rendererSchemeType = (mItem.getRendererSchemeType() == null) ? rendererScheme.getSchemeType() :
                mItem.getRendererSchemeType();
    
            // URLs already attached to the job skip the network fetch entirely.
            AudioVideoUrls audioVideoUrls = mItem.mAudioVideoUrls;
            if (audioVideoUrls == null) {
                try {
                    audioVideoUrls =
                            mUrlFetcher.getAudioVideoUrls(videoSpecification,
                                mItem.mSessionContext, ContentSessionType.DOWNLOAD,
                                null, qosEventManager.mReporter, rendererSchemeType, rendererScheme,
                                false);
                } catch (final ContentException cex) {
                    // A load-shed service response marks the title NOT_DOWNLOADABLE. Any other
                    // content error marks it ERRORED.
                    setResult(cex.getErrorCode() == ContentException.ContentError.SERVICE_CALL_LOAD_SHED
                            ? DownloadableState.NOT_DOWNLOADABLE : DownloadableState.ERRORED,
                            cex.getErrorCode().mExternalError);
                    qosEventManager.reportErrorFetchingContentUrls(cex, false);
                    // mResult was just set, so this returns at once without blocking.
                    return getResultUninterruptibly();
                }
            }
            final ImmutableList<AudioTrackMetadata> audioTrackMetadataList = audioVideoUrls.mAudioTrackMetadataList;
            DLog.logf("DWNLD_SDK listener.updateAudioTrackMetadataList(numTracks=%d, item=%s)", audioTrackMetadataList.size(), mItem);
            mDownloadProgressListener.updateAudioTrackMetadataList(mItem, audioTrackMetadataList);

            final CuepointPlaylistInfo cuepointPlaylistInfo = audioVideoUrls.mCuepointPlaylistInfo;
            if (cuepointPlaylistInfo != null) {
                DLog.logf(
                        "ServerInsertedPlaybackSession: Playback DWNLD listener.updateCuepointPlaylistInfo("
                                + "lastCuepointUpdatedTimeCodeInMs=%d)",
                        cuepointPlaylistInfo.getLastCuepointUpdatedTimeCodeInMs());
                mDownloadProgressListener.updateCuepointPlayList(mItem, cuepointPlaylistInfo);
            }

            DLog.logf("DWNLD_SDK Starting download ContentSession for %s", videoSpecification);

            DrmScheme selectedDrmScheme = drmScheme;
    
            // Only the first content URL decides whether the content is treated as DASH.
            final boolean isDashContent = ContentUrl.isDashUrl(audioVideoUrls.mContentUrls.get(0));
            
            // Widevine is used only with DASH. Non-DASH content asking for Widevine falls back to
            // PlayReady.
            if (!isDashContent && (selectedDrmScheme == DrmScheme.WIDEVINE)) {
                DLog.warnf("DWNLD_SDK Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
                selectedDrmScheme = DrmScheme.PLAYREADY;
            }
            final ManifestCapturerInterface capturer;
            // Live streams get a capturer that uploads their manifests. All other content uses a
            // capturer that does nothing.
            if (videoSpecification.isLiveStream()) {
                final ManifestUploaderFactory manifestUploaderFactory = new ManifestUploaderFactory();
                capturer = new ManifestCapturer(manifestUploaderFactory.createManifestUploader(),
                        videoSpecification);
            } else {
                capturer = new NoOpManifestCapturer();
            }

            // A single-file session is used only for DASH content whose store type is SINGLE_FILE.
            // Every other combination uses the regular session.
            if (isDashContent && (mItem.mDownload.mDownloadStoreType == DownloadStoreType.SINGLE_FILE)) {
                mContentSession = mContentSessionFactory.newSingleFileContentSession(
                        videoSpecification, mItem.mDownload.mStoragePath,
                        ContentSessionType.DOWNLOAD, audioVideoUrls, selectedDrmScheme,
                        rendererSchemeType, LifecycleProfilerFactory.createLifecycleProfiler(false), new ContentManagementEventBus(),
                        qosEventManager.mReporter, capturer);
            } else {
                mContentSession = mContentSessionFactory.newContentSession(
                        videoSpecification, mItem.mDownload.mStoragePath,
                        ContentSessionType.DOWNLOAD, audioVideoUrls, selectedDrmScheme,
                        rendererSchemeType, LifecycleProfilerFactory.createLifecycleProfiler(false), null, null,
                        new ContentManagementEventBus(), qosEventManager.mReporter, capturer);
            }

            // The listener is set before begin() so that download progress, completion and fatal
            // errors reach this task.
            mContentSession.setListener(this);
    
            qosEventManager.bindListeners(mContentSession, ContentSessionType.DOWNLOAD);
    
            final String audioLanguage = AudioTrackUtils.getDefaultLanguageCode(videoSpecification.mAudioTrackIds,
                    audioVideoUrls.mAudioTrackMetadataList);
            qosEventManager.setAudioLanguage(audioLanguage);
    
            // A licensing error is kept here as well as passed to setResult. If the download
            // already completed, the future ignores the ERRORED value, and this field is the only
            // record of the failure.
            MediaErrorCode mediaErrorCode = null;
            boolean downloadSessionCreated = false;
            try {
                // If begin() throws, the result is ERRORED, and plugins and licensing are skipped.
                mContentSession.begin();
                downloadSessionCreated = true;
            } catch (final MediaException mex) {
                setResult(DownloadableState.ERRORED, mex.getErrorCode().getExternalCode());
            }
    
            if (downloadSessionCreated) {
                final ImmutableList.Builder<ContentFetcherPlugin> plugins = new ImmutableList.Builder<ContentFetcherPlugin>();
                for (final Provider<? extends ContentFetcherPlugin> pluginProvider : mPluginProviders) {
                    final ContentFetcherPlugin plugin = pluginProvider.get();
                    // Each plugin is initialized with the same download context as the session:
                    // the video, the storage path, the QoS reporter and the session context.
                    plugin.init(new ContentFetcherPluginContext(mItem.mVideoSpecification, mItem.mDownload.mStoragePath,
                            qosEventManager.mReporter, ContentFetcherPluginContext.PluginSessionType.DOWNLOAD,
                            true, null, mItem.mSessionContext));
                    plugins.add(plugin);
                }
    
                // replace any previous plugin run with a fresh executor
                cancelExecutorTask();
                // The new executor is published in the field so that cancel() and onFatalError()
                // can flag its runnable.
                mContentFetcherPluginExecutor = new ContentFetcherPluginExecutor(plugins.build());
                mContentFetcherPluginExecutor.start();
    
                try {
                    // Licensing runs while the content session is still open, using the DRM scheme
                    // chosen above after any Widevine fallback.
                    mLicenseAcquirer.doLicensing(mContentSession, mItem.mSessionContext, selectedDrmScheme, rendererSchemeType,
                            mItem.getOfflineKeyId(), null);
                } catch (final MediaException mex) {
                    mediaErrorCode = mex.getErrorCode().getExternalCode();
                    setResult(DownloadableState.ERRORED, mediaErrorCode);
                }
            }
    
            // Blocks until a callback, cancel() or an earlier error has set mResult.
            Result result = getResultUninterruptibly();
            // a completed download waits for its plugins unless licensing failed
            if (result.mNewState == DownloadableState.COMPLETED) {
                // For example, if onDownloadComplete set COMPLETED and doLicensing then threw, the
                // future still holds COMPLETED. The result is rebuilt here as ERRORED with the
                // licensing code.
                if (mediaErrorCode != null) {
                    // a licensing error fails the download even though the content is complete
                    result = new Result(DownloadableState.ERRORED, Optional.of(mediaErrorCode));
                } else {
                    // The executor is non-null here because COMPLETED can only be reached after
                    // begin() succeeded and plugins started.
                    mContentFetcherPluginExecutor.waitForPluginsToFinish();
                }
            }
    
            // QoS listeners are released on every path that reaches this point, whatever the final
            // state.
            final QosEventListenerBase[] qosEventListeners = qosEventManager.mQosEventListeners;
            if (qosEventListeners != null) {
                for (final QosEventListenerBase qosEventListener : qosEventListeners) {
                    qosEventListener.release();
                }
            }
            // release the mContentSession object
            mContentSession.setListener(null);
            // Ends the session after its listener has been cleared, so no callback arrives during
            // teardown.
            mContentSession.end(true);
    
            return result;
        }
    }

    public final StorageLocation getBestEffortForStorageLocation(final File downloadRoot) {
        Preconditions.checkNotNull(downloadRoot, "downloadRoot");
        // If the storage helper cannot infer a location, the root's parent directory is compared
        // with the app's internal downloads directory.
        final Optional<StorageLocation> storageApiOpt = mStorageHelper.inferStorageLocationForFile(downloadRoot);
        if (storageApiOpt.isPresent()) {
            return storageApiOpt.get();
        } else {
            // fall back to comparing against the internal downloads directory
            mStorageHelper.mInitializationLatch.checkInitialized();
            // The cast assumes the platform storage is a GenericPlatformStorage. The helper's
            // latch is checked first, so it must be initialized.
            final GenericPlatformStorage platformStorage = (GenericPlatformStorage) mStorageHelper.mPlatformStorage;
            final String downloadRootPlatformPath =
                    new File(platformStorage.mGeneralFileDir, "downloads").getAbsolutePath();
            final String downloadRootParent = downloadRoot.getParentFile().getAbsolutePath();
            // Example: if mGeneralFileDir is /app/files and downloadRoot is
            // /app/files/downloads/title1, the parent /app/files/downloads matches and the result
            // is INTERNAL_STORAGE. Any other parent gives SD_CARD.
            if (downloadRootPlatformPath.equals(downloadRootParent)) {
                return StorageLocation.INTERNAL_STORAGE;
            } else {
                return StorageLocation.SD_CARD;
            }
        }
    }

    @Override
    public PlaybackDownloadJob getItem() {
        return mItem;
    }

    public final Result getResultUninterruptibly() {
        try {
            // Waits even if the thread is interrupted; Guava then restores the interrupt flag.
            // mResult is only ever completed through set, so an ExecutionException is not
            // expected.
            return Uninterruptibles.getUninterruptibly(mResult);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Future cannot throw!", e);
        }
    }

    /**
     * @return true if a test file next to the download directory can be created and locked, false otherwise.
     */
    public final boolean isDownloadPathLocationWritable(final File downloadRootDirectory) {
        Preconditions.checkNotNull(downloadRootDirectory, "downloadRootDirectory");

        // The probe file named "test" lives in the parent of the download directory, so the check
        // works before the download directory itself exists.
        final File OneUpDownloadDir = new File(downloadRootDirectory.getParentFile(), "test");
        try {
            // mkdirs returns false when the parent already exists, which is not an error. The log
            // line only marks that it was newly created.
            if (downloadRootDirectory.getParentFile().mkdirs()) {
                DLog.logf("DWNLD_SDK Created Download test directory");
            }

            // An existing test file is reused as it is. The check fails only if a missing file
            // cannot be created.
            if (!OneUpDownloadDir.exists()) {
                if (!OneUpDownloadDir.createNewFile()) {
                    DLog.errorf("DWNLD_SDK Could not write test file to download directory");
                    return false;
                }
            }

            try {
                final RandomAccessFile randomAccessFile =
                        new RandomAccessFile(OneUpDownloadDir, "rw");
                try {
                    final FileChannel fileChannel = randomAccessFile.getChannel();
                    try {
                        // Taking and releasing an exclusive lock proves the file can be opened for
                        // writing and locked on this storage.
                        final FileLock lock = fileChannel.lock();
                        lock.release();
                    } finally {
                        fileChannel.close();
                    }
                } finally {
                    randomAccessFile.close();
                }
            } finally {
                // The probe file is deleted even when locking throws. A failed delete is only
                // logged and does not change the result.
                if (!OneUpDownloadDir.delete()) {
                    DLog.warnf("DWNLD_SDK Unable to delete test download file");
                }
            }

            return true;
        } catch (final IOException e) {
            DLog.errorf("DWNLD_SDK Cannot write to download directory due to error: %s", e.getMessage());
            return false;
        }
    }

    @Override
    public void onContentFragmentDownloaded(final SampleType sampleType, final long downloadedSize, final long totalSize) {
        // Byte counts pass straight through with the current session, so the listener sees
        // per-fragment progress for each sample type.
        mDownloadProgressListener.updateProgress(mItem, sampleType, mContentSession, downloadedSize, totalSize);
    }

    @Override
    public void onContentMetadataAcquired(@Nonnull final String drmAssetId) {
        DLog.logf("DWNLD_SDK listener.updateDrmAssetId(item=%s)", mItem);
        mDownloadProgressListener.updateDrmAssetId(mItem, drmAssetId);
    }

    /**
     * Auxiliary eligibility changes and session ending are ignored. In this class the result is
     * set only by completion, fatal error, begin or licensing failure, storage or URL errors, and
     * cancel.
     */
    @Override
    public void onAuxiliaryDownloadEligibilityStateChanged(final boolean isContentEligibleForAux) {

    }

    @Override
    public void onSessionEnding() {

    }

    @Override
    public void onDownloadStart(final long totalContentSize) {
        // The total size reported at start is an estimate. onDownloadComplete later replaces it
        // with the measured size on disk.
        DLog.logf("DWNLD_SDK listener.onDownloadStart(size=%d, path=%s, item=%s)", totalContentSize, mItem.mDownload.mStoragePath.getAbsolutePath(), mItem);
        mDownloadProgressListener.updateFileSize(mItem, totalContentSize);
    }

    @Override
    public void onDownloadComplete() {
        // Measures everything under the storage path recursively, so the stored size matches the
        // bytes actually written.
        final long fileSize = DiskUtils.getSizeRecursiveInBytes(mItem.mDownload.mStoragePath);
        // update content size here
        DLog.logf("DWNLD_SDK listener.onDownloadComplete(size=%d, path=%s, item=%s)", fileSize, mItem.mDownload.mStoragePath.getAbsolutePath(), mItem);
        mDownloadProgressListener.updateFileSize(mItem, fileSize);
        // Setting COMPLETED releases execute(), which then checks for a licensing error or waits
        // for the plugins.
        setResult(DownloadableState.COMPLETED, null);
    }

    @Override
    public void onFatalError(@Nonnull final ContentException contentException) {
        // Plugins are flagged as canceled before ERRORED is set, so they stop before execute()
        // resumes.
        cancelExecutorTask();
        setResult(DownloadableState.ERRORED, contentException.getErrorCode().mExternalError);
    }

    public final void setResult(final DownloadableState newState, final MediaErrorCode error) {
        // A null error is stored as Optional.absent(). Only the first call on this task changes
        // mResult.
        final Optional<MediaErrorCode> errorCode = Optional.fromNullable(error);
        mResult.set(new Result(newState, errorCode));
    }
}

package com.amazon.avod.userdownload.internal;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RedownloadCause;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * An interface defining a lower-level API for managing the download of user content.
 */
public interface DownloadManager extends DrmPersistence {

    /**
     * Supplies the download executor factory, the content fetcher plugin providers and the license
     * manager. InitializationException is declared for when these cannot be applied.
     */
    public void initializeWithMediaComponents(
            @Nonnull final DownloadExecutorFactory downloadExecutorFactory,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> contentFetcherPlugins,
            @Nonnull final DownloadLicenseManager downloadLicenseManager)
                    throws InitializationException;

    /**
     * Get a filtered set of {@link UserDownload} records.
     *
     * @param filter a filter matching the downloads to return
     */
    @Nonnull
    public ImmutableSet<UserDownload> getDownloads(@Nonnull UserDownloadFilter filter);

    /**
     * Get a filtered {@link UserDownload} records matching the given asin and filter.
     *
     * @param asin the id of the download
     * @param filter an additional filter further restricting the returned value
     * @return the found UserDownload, or absent if none is found.
     */
    public Optional<UserDownload> getDownloadForAsin(String asin, UserDownloadFilter filter);

    /*
     * Queue operation
     */

    /**
     * Adds a download to the queue using a {@link UserDownloadRequest}.
     *
     * @param userDownloadRequest the {@link UserDownloadRequest} to process.
     * @param cause the reason that initiated the download.
     * @param userDownloadMetadata {@link UserDownloadMetadata} object containing data of a queued {@link UserDownload}.
     * @return the newly created UserDownload object
     *
     * @throws UserDownloadRequest.IllegalUserDownloadRequestException if the request is invalid.
     * @throws UserDownloadRequest.DuplicateUserDownloadRequestException if a download for the same ASIN exists already.
     */
    public UserDownload queue(
            @Nonnull UserDownloadRequest userDownloadRequest,
            @Nonnull QueueCause cause,
            @Nonnull UserDownloadMetadata userDownloadMetadata)
                    throws UserDownloadRequest.IllegalUserDownloadRequestException,
                    UserDownloadRequest.DuplicateUserDownloadRequestException;

    /**
     * Register to listen for download events from a streaming session
     * @param userDownload the download to listen for events for
     * @param contentSession for providing listeners
     */
    public void registerStreamingDownloadEventListener(final UserDownload userDownload, final ContentSession contentSession);

    /**
     * Delete the download
     *
     * @param userDownload the download to delete.
     * @param deletionCause the events that caused this operation
     * @return the Download if it was marked as deleted, absent otherwise
     */
    public Optional<UserDownload> delete(@Nonnull UserDownload userDownload, @Nonnull DeletionCause deletionCause);

    /* Marks the UserDownload as needing downloading again, causing the asset files to be downloaded again. */
    public Optional<UserDownload> redownload(@Nonnull UserDownload userDownload, @Nonnull RedownloadCause reDownloadCause);

    /**
     * Marks the {@link UserDownload} as active, so that it is processed by the download queue.
     *
     * @param userDownload the download to make active.
     * @param makeActiveCause the cause of this operation
     * @return the modified UserDownload instance.
     */
    public UserDownload makeActive(@Nonnull UserDownload userDownload, @Nonnull MakeActiveCause makeActiveCause);

    /**
     * Deprecated. Takes the download, the license query failure seen during playback, and the
     * cause recorded for the license operation.
     */
    @Deprecated
    public void onPlaybackLicenseError(
            @Nonnull UserDownload userDownload,
            @Nonnull LicenseQueryException licenseQueryException,
            @Nonnull LicenseOperationCause licenseOperationCause);

    /**
     * Marks the download as errored with the given error code.
     *
     * @param userDownload The download to work on
     * @param errorType The error code to be set on the error
     * @param markAsErroredCause the cause of this operation
     * @return the updated UserDownload if it was not deleted, absent otherwise
     */
    public Optional<UserDownload> markAsErrored(@Nonnull UserDownload userDownload,
                                                @Nonnull MediaErrorCode errorType,
                                                @Nonnull MarkAsErroredCause markAsErroredCause);

    /**
     * Consume rights for the provided download if needed.
     *
     * @param userDownload the download to consume rights for.
     */
    public void consumeRightIfNeeded(@Nonnull UserDownload userDownload);

    /**
     * Temporarily pauses all downloads until {@link #resume} with the returned {@link com.amazon.avod.userdownload.PauseToken} is
     * called.
     */
    public PauseToken pause(final PauseCause cause);

    /**
     * Resumes downloads when all pause tokens associated with the cause have been resumed.
     *
     * @param pauseToken the token returned by an earlier pause(cause) call
     */
    public void resume(final PauseToken pauseToken);

    /**
     * Disables downloads for the given cause.
     */
    public void disable(DisableCause disableCause);

    /**
     * Refreshes the state of the current download task.
     */
    public void refreshCurrentTask();

    /**
     * @return A {@link ImmutableSet} of current causes which are preventing download requests from
     *         being processed.  If the set is empty, downloads are not paused.
     */
    public ImmutableSet<PauseCause> getDownloadWaitingCauses();
}

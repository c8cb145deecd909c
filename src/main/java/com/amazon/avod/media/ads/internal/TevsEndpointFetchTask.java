/*
 * Runs one TEVS fetch on the manager's executor. It takes the manager's fetch lock without
 * waiting, fetches ad timeline tasks for the captured url, reports an empty result, and schedules
 * the new tasks in place of the previous batch. The manager submits one task per tracking-uri
 * refresh event and per EMSG event, so several can queue up; a task that finds the lock held
 * simply does nothing. Failures are reported through the manager rather than thrown.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.livetracking.timelinetask.AdTimelineTask;
import com.amazon.avod.ads.parser.vast.IVAVastException;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.util.List;

class TevsEndpointFetchTask implements Runnable {

    private final LiveAdTrackingManager manager;
    /**
     * Captured when the task is submitted, so a later CDN switch does not change it; it is null
     * when the content session has no url selector.
     */
    private final String url;

    public TevsEndpointFetchTask(final LiveAdTrackingManager manager, final String url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void run() {
        // Skip this fetch if another fetch is in progress
        if (manager.mFetchLock.tryLock()) {
            // The try opens only after tryLock succeeds, so the unlock in finally always matches a
            // held lock.
            try {

                // This checks for any missing endpoint  and report it the first time it is missing
                if (Strings.isNullOrEmpty(url) ) {
                    // This flag lives on the manager and nothing here resets it, so the warning
                    // goes out once per manager across all tasks; the return still passes through
                    // finally.
                    if (!manager.mHasReportedMissingTEVSEndpoint) {
                        manager.mHasReportedMissingTEVSEndpoint = true;
                        manager.reportWarning("unable to find TEVS end point from the audio video url",
                                AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR);
                    }
                    // return to avoid invoking the service with url empty
                    return;
                }

                // Fetching the tasks from TEVS endpoint
                final List<AdTimelineTask> monitoringTasks = manager.fetchAdTimelineTasks(url);

                // An empty list is still scheduled, which removes the stale tasks from the
                // previous fetch.
                if (monitoringTasks.size() == 0) {
                    manager.reportEmptyAvails(url);
                }

                // Remove all existing timeline tasks that have been scheduled with Timeline Monitor, from prior
                // periodic polling and schedule these monitoring tasks now
                manager.scheduleTimelineTasks(monitoringTasks);
            } catch (final RequestBuildException e) {
                manager.reportError("Invalid Request", AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, e);
            } catch (final MalformedURLException e) {
                manager.reportError("Malformed Url", AdError.LIVE_TEVS_MALFORMED_URI_ERROR, e);
            } catch (final BoltException e) {
                // When the cause is an HTTP status error, that cause is reported, because
                // reportError uses the exception's message as the error detail.
                if (e.getCause() instanceof HttpStatusCodeException) {
                    manager.reportError("Server response exception", AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR,
                            e.getCause());
                } else {
                    manager.reportError("Server response exception", AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, e);
                }
            } catch (IVAVastException e) {
                manager.reportError("InValid IVA Linear Extension", AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, e);
                final String message = String.format("IVAVastException: %s with errorMessage: %s and errorCode: %s",
                        e.mGenericErrorMessage,
                        e.mErrorMessage,
                        e.mIvaVastErrorCode);
                // IVA failures are also sent to the Aloysius error reporter as an ad error, on top
                // of the metric reported above.
                manager.mAloysiusErrorEventReporter.reportError(
                        e.mGenericErrorMessage,
                        e.mErrorMessage,
                        false,
                        new GenericMediaException(new ContentException(message), StandardErrorCode.AD_ERROR));
            } finally {
                manager.mFetchLock.unlock();
            }
        }
    }

}

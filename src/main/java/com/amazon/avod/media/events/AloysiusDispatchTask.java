package com.amazon.avod.media.events;

import com.amazon.avod.media.events.clientapi.BatchConfig;
import com.amazon.avod.media.events.clientapi.InvalidRequestException;
import com.amazon.avod.media.events.clientapi.MediaReport;
import com.amazon.avod.media.events.clientapi.ServerResponseException;
import com.amazon.avod.media.events.clientapi.UpdateConfig;
import com.amazon.avod.util.DLog;

import java.util.List;

import org.json.JSONException;

/**
 * Aloysius dispatch task will send reports to the {@link com.amazon.avod.media.events.clientapi.MediaReportClient}.
 * If it fails it will reschedule itself with back off configuration
 * from the service response or configured value if missing
 *
 */
public class AloysiusDispatchTask implements Runnable {
    public final MediaReportDispatcherServices mDispatcherServices;
    public final String mAppInstanceId;
    public final MediaEventDispatcher.IRecordInflator mRecordInflator;
    public final MediaReportDispatcherServices.ExecutionCallback mSuccessCallback;
    public final MediaReportDispatcherServices.ExecutionCallback mDoNotRetryCallback;
    /**
     * The delay this task was scheduled with; it is the input for the next backoff step.
     */
    public final int mLastDelay;

    /**
     * Constructor.
     *
     * @param dispatcherServices media report dispatcher services
     * @param appInstanceId application instance Id
     * @param recordInflator Inflator that fetches the reports to be sent
     * @param successCallback success callback interface triggered when a report is successfully sent
     * @param doNotRetryCallback callback interface triggered upon download fatal error to indicate that
     *                           retry must not occur
     * @param lastDelay How much delay was used this operation
     */
    public AloysiusDispatchTask(final MediaReportDispatcherServices dispatcherServices,
                                final String appInstanceId,
                                final MediaEventDispatcher.IRecordInflator recordInflator,
                                final MediaReportDispatcherServices.ExecutionCallback successCallback,
                                final MediaReportDispatcherServices.ExecutionCallback doNotRetryCallback,
                                final int lastDelay) {
        mDispatcherServices = dispatcherServices;
        mAppInstanceId = appInstanceId;
        mRecordInflator = recordInflator;
        mSuccessCallback = successCallback;
        mDoNotRetryCallback = doNotRetryCallback;
        mLastDelay = lastDelay;
    }

    /**
     * Each run ends in exactly one outcome: send, park until the network returns, or reschedule
     * because the feature is off. A server error also leads to a reschedule.
     */
    @Override
    public void run() {
        // cache the configs to avoid re-fetching them each time
        if (!mDispatcherServices.mAreConfigsCached) {
            // Config is read once per services instance, so later changes to these values are not
            // seen. The cached flag is set only after all three values.
            mDispatcherServices.mIsAloysiusEnabled = mDispatcherServices.mAloysiusConfig.isAloysiusEnabled();
            mDispatcherServices.mDefaultRetryDelayTimeInSeconds =
                    mDispatcherServices.mDispatcherConfig.getDefaultRetryDelayTimeInSeconds();
            mDispatcherServices.mMaxReportsInMemory = mDispatcherServices.mDispatcherConfig.getMaxReportsInMemory();
            mDispatcherServices.mAreConfigsCached = true;
        }
        // is aloysius enabled?
        if (mDispatcherServices.mIsAloysiusEnabled) {
            // do we have a data connection?
            if (mDispatcherServices.mNetworkManager.hasDataConnection()) {
                // Stays null unless the server returns an update config, so callbacks may receive
                // null batching.
                BatchConfig batching = null;
                try {
                    // inflate the Aloysius records
                    final List<String> aloysiusRecords =
                            ((MediaEventDispatcher.RecordInflator) mRecordInflator).inflate();
                    // send Aloysius request to server
                    if (aloysiusRecords != null) {
                        // The timestamp is taken at send time, not when the records were created.
                        final MediaReport mediaReport =
                                new MediaReport(mAppInstanceId, System.currentTimeMillis(), aloysiusRecords);
                        UpdateConfig updateConfig = mDispatcherServices.mMediaReportClient.submitReport(mediaReport);
                        // remove successfully sent report records from the dataStore
                        if (mSuccessCallback != null) {
                            // Only the success callback sees the batching from a successful
                            // response. Both callbacks must be MediaEventDispatcher.RemoveFromDB
                            // for these casts.
                            batching = updateConfig.getBatching();
                            ((MediaEventDispatcher.RemoveFromDB) mSuccessCallback).onComplete(batching);
                        }
                        // update retry configuration
                        if (updateConfig.getRetry() != null) {
                            // A retry config is replaced only when the server sends one. It then
                            // applies to every later retry of every task using these services.
                            mDispatcherServices.mRetryConfig = updateConfig.getRetry();
                        }
                    } else {
                        // no records to send; 'null' is still passed to the callback
                        // to indicate that no retry has to happen
                        if (mDoNotRetryCallback != null) {
                            ((MediaEventDispatcher.RemoveFromDB) mDoNotRetryCallback).onComplete(null);
                        }
                    }
                } catch (final ServerResponseException ex) {
                    // Neither callback runs here, so the records stay stored and the same inflator
                    // is retried after a backoff delay.
                    DLog.warnf("aloysius server response error, message: %s", ex.getMessage());
                    // if server responds with error, perform a back off retry
                    MediaReportDispatcherServices.scheduleDispatchTask(mDispatcherServices, mAppInstanceId,
                            mRecordInflator, mSuccessCallback, mDoNotRetryCallback,
                            MediaReportDispatcherServices.getRetryDelay(mDispatcherServices, mLastDelay));
                } catch (final InvalidRequestException ex) {
                    // An invalid request is never retried. The do-not-retry callback gets the
                    // server batching, if the error carried an update config.
                    DLog.errorf("aloysius invalid request error, message: %s - root cause: %s", ex.getMessage(), ex.getCause());
                    // the response may carry an update config with the server side batching
                    UpdateConfig updateConfig = (ex.mResponseObject instanceof UpdateConfig) ? (UpdateConfig) ex.mResponseObject : null;
                    if (updateConfig != null) {
                        batching = updateConfig.getBatching();
                    }
                    if (mDoNotRetryCallback != null) {
                        ((MediaEventDispatcher.RemoveFromDB) mDoNotRetryCallback).onComplete(batching);
                    }
                    // update retry configuration
                    if (updateConfig != null && updateConfig.getRetry() != null) {
                        mDispatcherServices.mRetryConfig = updateConfig.getRetry();
                    }
                } catch (final JSONException ex) {
                    // ignore the invalid record - this happens when we have corrupted records
                    DLog.errorf("Invalid JSON in Aloysius record, dropping record: %s - root cause: %s", ex.getMessage(), ex.getCause());
                    // let the do-not-retry callback, if any, drop the record(s)
                    if (mDoNotRetryCallback != null) {
                        ((MediaEventDispatcher.RemoveFromDB) mDoNotRetryCallback).onComplete(null);
                    }
                }
            } else {
                // listen to network changes if we're processing our first task
                if (mDispatcherServices.mPendingTasks.isEmpty()) {
                    // Registering only when the queue is empty avoids registering the same
                    // listener once per parked task.
                    mDispatcherServices.mNetworkManager.registerListener(mDispatcherServices.mNetworkListener);
                }
                // if no service connection, add task to a list of pending tasks
                mDispatcherServices.mPendingTasks.add(this);
                // In case of network outages, the pendingTasks list may grow indefinitely,
                // so remove the oldest tasks which exceed the limit of reports defined in the configs.
                int maxReportsInMemory = mDispatcherServices.mMaxReportsInMemory;
                // The queue is FIFO, so poll() drops the oldest parked tasks first. With a limit
                // of 30, the 31st parked task evicts the oldest.
                DLog.logf("aloysius: removing in-queue reports");
                while (mDispatcherServices.mPendingTasks.size() > maxReportsInMemory) {
                    mDispatcherServices.mPendingTasks.poll();
                }
                DLog.logf("aloysius: total of in memory reports: %d", mDispatcherServices.mPendingTasks.size());
            }
        } else {
            // reschedule to try again later if 'aloysius = off'
            MediaReportDispatcherServices.scheduleDispatchTask(mDispatcherServices, mAppInstanceId,
                    mRecordInflator, mSuccessCallback, mDoNotRetryCallback,
                    MediaReportDispatcherServices.getRetryDelay(mDispatcherServices, mLastDelay));
        }
    }

}

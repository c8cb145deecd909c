package com.amazon.avod.perf;

import android.net.Uri;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.MetricEventListener;
import com.amazon.avod.http.internal.UrlServiceNameProvider;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.net.URL;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Tracks metrics and state to assist in debugging http requests
 */
public class MetricsDebugger extends EventListener {
    // Dependencies
    public final static MetricEventListener.ServiceNameProvider URL_SERVICE_NAME_PROVIDER = new UrlServiceNameProvider();

    // How long a completed query is kept before it is removed
    private static final long MAX_COMPLETE_RETENTION_MILLIS = TimeUnit.SECONDS.toMillis(10);
    // How many queries are kept at most
    private static final int MAX_QUERY_RETENTION_LENGTH = 20;

    /**
     * Event handlers take this lock before touching queries or network state. The methods named
     * Locked assert that it is already held.
     */
    public final ProfiledLock mLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);
    /**
     * LinkedHashMap keeps insertion order, so cleanup walks queries oldest first. Putting an
     * existing request again keeps its original position.
     */
    public final Map<Request<?>, Query> mQueries = Collections.synchronizedMap(new LinkedHashMap<Request<?>, Query>());
    /**
     * Newest network state sits at the head. The connection listener trims it to
     * NETWORK_STATE_RETENTION entries.
     */
    public final Deque<DebugNetworkInfo> mNetworkStateWithTimingInformation = new LinkedList<DebugNetworkInfo>();
    public final DebugMetricsListenerProxy mListenerProxy = new DebugMetricsListenerProxy();
    public final InitializationLatch mInitLatch = new InitializationLatch(this);

    /**
     * Off by default. While false, every request event handler returns before locking, so no
     * queries are tracked.
     */
    public boolean mShouldEnableMetrics = false;

    public final NetworkConnectionManager mNetworkConnectionManager;

    public static final class SingletonHolder {
        public static volatile MetricsDebugger sInstance;

        static {
            // Built on first use of SingletonHolder. The NetworkConnectionManager singleton must
            // already be set by then, or the constructor throws.
            sInstance = new MetricsDebugger();
        }

        private SingletonHolder() {
            /* no op */
        }
    }

    public static MetricsDebugger getInstance() {
        return SingletonHolder.sInstance;
    }

    private MetricsDebugger() {
        super();
        final NetworkConnectionManager manager = NetworkConnectionManager.SingletonHolder.sInstance;
        // Throws NullPointerException if the network manager singleton is not yet set.
        mNetworkConnectionManager = Preconditions.checkNotNull(manager, "networkConnectionManager");
    }

    /**
     * Internal call ensuring that we are up to date on what queries we are currently tracking, and clearing up space if necessary.
     *
     * NOTE: This change does NOT make any guarantees on what will be removed; we serve as a best-effort debug tool.
     */
    public final void cleanUpQueriesAndNotifyListeners() {
        // Try to remove any completed jobs
        mLock.checkLocked("RemoveCompletedQueries");
        int numRetained = 0;
        // Iterates a snapshot, so removing from mQueries inside the loop cannot cause
        // ConcurrentModificationException.
        final ImmutableSet<Map.Entry<Request<?>, Query>> originalSet = ImmutableSet.copyOf(mQueries.entrySet());
        for (final Map.Entry<Request<?>, Query> entry : originalSet) {
            // Only final statuses expire by age, 10 s after their end time. For example, a query
            // that ended at 1000 ms is removed from 11000 ms on.
            final boolean isExpired = entry.getValue().mStatus.mIsFinal
                    && entry.getValue().mEndTimeMillis + MAX_COMPLETE_RETENTION_MILLIS <= System.currentTimeMillis();
            // At most 20 entries survive, counted in map order. Past that, even unfinished queries
            // are removed, so the most recently added go first.
            if (!isExpired && numRetained < MAX_QUERY_RETENTION_LENGTH) {
                numRetained++;
            } else {
                mQueries.remove(entry.getKey());
            }
        }
        // Listeners are notified after every cleanup, even when nothing was removed.
        notifyListenersLocked();
    }

    // === Sending jobs to listeners.
    public final void notifyListenersLocked() {
        mLock.checkLocked("NotifyListeners");
        // The lists are snapshots, but the Query objects inside them are the live, mutable
        // instances.
        final ImmutableList<Query> queriesCopy = ImmutableList.copyOf(mQueries.values());
        final ImmutableList<DebugNetworkInfo> networkInfoCopy = ImmutableList.copyOf(mNetworkStateWithTimingInformation);

        // Runs while the lock is held, so listener callbacks execute under it.
        mListenerProxy.onDebugMetricsChanged(queriesCopy, networkInfoCopy);
    }

    /**
     * A listener interface that can be set up on the Query monitor.
     */
    public interface DebugMetricsListener {
        /**
         * Called whenever there is something that can be reported by the query monitor.
         *
         * @param metrics      A list of Query Metadata objects that represents up to 20 tracked calls.
         * @param networkState A list of Detailed Network Info objects that represents the most recent
         *                     AT MOST 5 connectivity events observed.
         */
        void onDebugMetricsChanged(ImmutableList<Query> metrics, ImmutableList<DebugNetworkInfo> networkState);
    }

    /**
     * For debug usage, this is a representation of the metadata related to a particular request being processed by
     * an HTTP service provider. Applications that need this information can provide it to the user.
     */
    public static class Query {
        /**
         * mIsFinal marks end states. Only queries with a final status can expire by age during
         * cleanup.
         */
        public enum Status {
            /** Declared immediately at construction; implies execution has not begun. */
            PENDING_AWAITING_CALL(false),

            /** Declared immediately after a successful network call, but before parsing; implies that the network request just completed. */
            PENDING_AWAITING_PARSE(false),

            /** Declared immediately after a call ends with a network failure. */
            FAILED_NETWORK(true),

            /** Declared immediately after a call ends with a parsing failure. */
            FAILED_PARSE(true),

            /** Declared immediately after a call ends with a parsing success.  */
            SUCCEEDED(true);

            public final boolean mIsFinal;

            Status(final boolean isFinal) {
                mIsFinal = isFinal;
            }
        }

        public final String mDescription;
        /**
         * Starts at 1 and is raised on each ATTEMPT_COMPLETE network event.
         */
        public int mAttempt = 1;
        public final long mStartTimeMillis;
        /**
         * Set only when the query reaches a final status.
         */
        public long mEndTimeMillis;
        public long mNetworkTimeMillis;
        public long mParseTimeMillis;

        public Status mStatus = Status.PENDING_AWAITING_CALL;

        public Query(final String description, final URL url, final String urlForLogging) {
            mDescription = description;
            // Wall-clock time, the same clock used for mEndTimeMillis and the expiry check.
            mStartTimeMillis = System.currentTimeMillis();

            final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            final Uri uri = Uri.parse(urlForLogging);
            for (final String key : uri.getQueryParameterNames()) {
                params.put(key, uri.getQueryParameter(key));
            }
        }

        public int getAttempt() {
            return mAttempt;
        }

        @Override
        public String toString() {
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

            helper.add("status", mStatus);
            helper.add("description", mDescription);
            helper.add("attempt", getAttempt());
            helper.add("duration (ms)", mEndTimeMillis - mStartTimeMillis);
            helper.add("network time (ms)", mNetworkTimeMillis);
            helper.add("parse time (ms)", mParseTimeMillis);

            return helper.toString();
        }
    }

    /**
     * A representation of the network information known to the diagnostic tool.
     */
    public static class DebugNetworkInfo {
        public final DetailedNetworkInfo mNetworkInfo;

        public DebugNetworkInfo(final DetailedNetworkInfo networkInfo, final long timestamp) {
            mNetworkInfo = Preconditions.checkNotNull(networkInfo, "detailedNetworkInfo");
            Preconditions2.checkNonNegative(timestamp, "timestamp");
        }
    }

    // ============================================================================================
    //                                  Event Responders
    // ============================================================================================

    @Override
    public void onExecutionStart(final Request<?> request) {
        // The initialization check comes before the enable flag, so an uninitialized debugger
        // fails even when metrics are disabled.
        mInitLatch.checkInitialized();

        if (!mShouldEnableMetrics) {
            return;
        }

        final ProfiledLock.Key lockKey = mLock.lock("OnExecutionStart");
        try {
            final String description = URL_SERVICE_NAME_PROVIDER.getApiShortName(request);
            // A second start for the same request replaces its Query but keeps its place in
            // insertion order.
            mQueries.put(request, new Query(description, request.mUrl, request.mRequestKey));
            // Cleanup runs after the put, so the new query counts toward the 20-entry cap and can
            // be removed at once.
            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(lockKey);
        }
    }

    @Override
    public void onExecutionCompleteEvent(final EventListener.ExecutionCompleteEvent event, final Request<?> request) {
        mInitLatch.checkInitialized();

        if (!mShouldEnableMetrics) {
            return;
        }

        final ProfiledLock.Key lockKey = mLock.lock("OnExecutionCompleteEvent");
        try {
            //
            // If the execution was successful, we can ignore the event and we'll get another one from the response handler.
            // If the execution had failed, we produce a failure completion event and get out of the list.
            //
            if (event.mState == EventListener.ExecutionCompleteEvent.State.FAILURE) {
                final Query existing = mQueries.get(request);
                // The request is not tracked, for example because it was never added or cleanup
                // already removed it.
                if (existing == null) {
                    return; // Nothing to update, so stop.
                }

                // FAILED_NETWORK is final, so this query becomes eligible for expiry 10 s after
                // mEndTimeMillis.
                existing.mStatus = Query.Status.FAILED_NETWORK;
                existing.mEndTimeMillis = System.currentTimeMillis();
                // Network time here is the whole execution duration, not a single attempt's.
                existing.mNetworkTimeMillis = event.mExecutionDuration;
            }

            // Cleanup runs for successful events too, which can expire other queries.
            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(lockKey);
        }
    }

    @Override
    public void onNetworkEvent(final NetworkEvent event, final Request<?> request) {
        mInitLatch.checkInitialized();

        if (!mShouldEnableMetrics) {
            return;
        }

        // Requests whose API name cannot be derived are ignored. This lookup happens before the
        // lock is taken.
        final String apiName = URL_SERVICE_NAME_PROVIDER.getApiShortName(request);
        if (Strings.isNullOrEmpty(apiName)) {
            DLog.warnf("Unable to parse api name for: %s", request.mUrl);
            return;
        }

        final ProfiledLock.Key lockKey = mLock.lock("OnNetworkEvent");
        try {
            switch (event.mState) {
                case SUCCESS:
                    final Query succeededQuery = mQueries.get(request);
                    if (succeededQuery != null) {
                        // Not a final status, so age-based expiry does not apply yet.
                        succeededQuery.mStatus = Query.Status.PENDING_AWAITING_PARSE;
                        // Overwritten on each success event, so it holds the most recent attempt's
                        // duration.
                        succeededQuery.mNetworkTimeMillis = event.mAttemptDuration;
                    }
                    break;

                case FAILURE:
                    final Query failedQuery = mQueries.get(request);
                    if (failedQuery != null) {
                        failedQuery.mAttempt++;
                    }
                    break;

                default:
                    break;
            }

            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(lockKey);
        }
    }

    @Override
    public void onResponseHandlerEvent(final ResponseHandlerEvent event, final Request<?> request) {
        mInitLatch.checkInitialized();

        if (!mShouldEnableMetrics) {
            return;
        }

        final String apiName = URL_SERVICE_NAME_PROVIDER.getApiShortName(request);
        if (Strings.isNullOrEmpty(apiName)) {
            DLog.warnf("Unable to parse api name for: %s", request.mUrl);
            return;
        }

        final ProfiledLock.Key lockKey = mLock.lock("OnResponseHandlerEvent");
        try {
            final Query existing = mQueries.get(request);
            if (existing == null) {
                return;
            }

            // Any state other than SUCCESS counts as a parse failure, and both results are final.
            existing.mStatus = (event.mState == ResponseHandlerEvent.State.SUCCESS) ? Query.Status.SUCCEEDED : Query.Status.FAILED_PARSE;
            // Always true after the line above, because SUCCEEDED and FAILED_PARSE are both final.
            if (existing.mStatus.mIsFinal) {
                existing.mEndTimeMillis = System.currentTimeMillis();
            }
            // Parse time is recorded whatever the outcome.
            existing.mParseTimeMillis = event.mAttemptDuration;

            if (existing.mStatus.mIsFinal) {
                DLog.logf("Query completed: %s", existing);
            }

            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(lockKey);
        }
    }

// ============================================================================================
//                                  Connectivity Change Listener
// ============================================================================================

    // We show the debugger a list of network changes, from most recent to the oldest.
    private static final int NETWORK_STATE_RETENTION = 5; // How many network connectivity changes are retained

    // ... and we set up a network change event responder
    public class DebugConnectionChangeListener extends ConnectionChangeListener {
        @Override
        public void onConnectionChange(final DetailedNetworkInfo oldState, final DetailedNetworkInfo newState) {
            // Takes the same lock as the request handlers but skips the init and enable checks, so
            // network changes are recorded even while metrics are disabled.
            final ProfiledLock.Key lockKey = mLock.lock("ConnectionChange");
            try {
                // Log an event if the new info is different from the top of the deque (including being empty)
                final DebugNetworkInfo last = mNetworkStateWithTimingInformation.peekFirst();
                // A state equal to the newest entry is dropped. This relies on
                // DetailedNetworkInfo.equals.
                if (last == null || !newState.equals(last.mNetworkInfo)) {
                    mNetworkStateWithTimingInformation.addFirst(new DebugNetworkInfo(newState, System.currentTimeMillis()));
                    // Caps the deque at five entries: adding a sixth drops the oldest from the
                    // tail.
                    if (mNetworkStateWithTimingInformation.size() > NETWORK_STATE_RETENTION) {
                        mNetworkStateWithTimingInformation.pollLast();
                    }

                    // Listeners are notified only when the deque changed.
                    notifyListenersLocked();
                }
            } finally {
                mLock.unlock(lockKey);
            }
        }
    }

    /**
     * Contains the code necessary to manage the listener list.
     */
    public static class DebugMetricsListenerProxy extends SetListenerProxy<DebugMetricsListener> implements DebugMetricsListener {
        /**
         * The private constructor means only MetricsDebugger can create the proxy.
         */
        private DebugMetricsListenerProxy() {
        }

        @Override
        public void onDebugMetricsChanged(final ImmutableList<Query> metrics, final ImmutableList<DebugNetworkInfo> networkState) {
            // Calls listeners in the proxy's iteration order. An exception from one listener stops
            // delivery to the rest.
            for (final DebugMetricsListener listener : mListeners) {
                listener.onDebugMetricsChanged(metrics, networkState);
            }
        }
    }
}

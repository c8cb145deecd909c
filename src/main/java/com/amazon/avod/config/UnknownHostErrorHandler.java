package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.os.SystemClock;

import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.terminatorurl.TerminatorUrlRepository;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.AivUnknownHostException;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A class used to listen to unknown host errors in the application and performs some retry logic in the event that we
 * cannot resolve the host of a service.
 * <p>
 * The logic is batched at the host level.  The algorithm being used is to check all the encountered errors for a single
 * host.  If the number of encountered errors within the time period reaches a certain threshold, then we rotate to use
 * a fallback URL for requests.
 */
public class UnknownHostErrorHandler {
    
    /**
     * The single instance is created the first time SingletonHolder.INSTANCE is read.
     */
    public static class SingletonHolder {
        public static final UnknownHostErrorHandler INSTANCE =
                new UnknownHostErrorHandler();    
    }

    public final HttpClientConfig mHttpClientConfig;
    public final NetworkConnectionManager mNetworkConnectionManager;
    public final List<UnknownHostError> mUnknownHostErrors;
    public final CacheComponent mCacheComponent;
    public final Identity mIdentity;
    public final UnknownHostRetryPolicyConfig mUnknownHostRetryPolicyConfig;

    public UnknownHostErrorHandler() {
        final TerritoryConfig territoryConfig = TerritoryConfig.getInstance();
        final HttpClientConfig httpClientConfig = HttpClientConfig.getInstance();
        final NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.getInstance();
        final Identity identity = Identity.SingletonHolder.sInstance;
        final CacheComponent cacheComponent = CacheComponent.SingletonHolder.sInstance;
        final UnknownHostRetryPolicyConfig unknownHostRetryPolicyConfig = new UnknownHostRetryPolicyConfig();
        Preconditions.checkNotNull(territoryConfig, "territoryConfig");
        Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mHttpClientConfig = httpClientConfig;
        Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mNetworkConnectionManager = networkConnectionManager;
        Preconditions.checkNotNull(identity, "identity");
        mIdentity = identity;
        Preconditions.checkNotNull(cacheComponent, "cacheComponent");
        mCacheComponent = cacheComponent;
        Preconditions.checkNotNull(unknownHostRetryPolicyConfig, "unknownHostRetryPolicyConfig");
        mUnknownHostRetryPolicyConfig = unknownHostRetryPolicyConfig;
        // The list is shared state and is guarded by synchronizing on the list itself. Entries are
        // removed only by clear() when a rotation happens.
        mUnknownHostErrors = new ArrayList<UnknownHostError>();
    }

    /**
     * Handles any unknown host errors that are thrown by the application.
     * If the unknown host belongs to the current terminator service call URL, the error is recorded and, once the
     * retry threshold is reached, the service calls switch to a fallback URL.
     * @param exception non-null exception
     */
    public void reportUnknownHostException(final AivUnknownHostException exception) {
        Preconditions.checkNotNull(exception, "exception");

        // With fallback disabled, errors are not recorded at all, so they never count toward a
        // later rotation.
        if (!mUnknownHostRetryPolicyConfig.mEnableHostFallback.getValue()) {
            return;
        }

        // This lock covers both the add and rotateDomainIfNecessary, which relies on it being
        // held.
        synchronized (mUnknownHostErrors) {
            final String currentTerminatorUrl = TerminatorUrlRepository.INSTANCE.getTerminatorServiceCallUrl();
            final String unknownHost = exception.mUrl.getHost();
            // This is a substring match on the whole URL string, so a host also matches when it
            // appears inside a longer host name. After a rotation, errors for the host that was
            // rotated away from no longer match and are ignored.
            if (currentTerminatorUrl.contains(unknownHost)) {
                DLog.warnf("An AivUnknownHostException was reported, unknown host is %s", unknownHost);
                // elapsedRealtime is monotonic and includes deep sleep, so wall-clock changes do
                // not move errors into or out of the window.
                final UnknownHostError unknownHostError = new UnknownHostError(unknownHost, SystemClock.elapsedRealtime());
                mUnknownHostErrors.add(unknownHostError);
                rotateDomainIfNecessary(unknownHost);
            } else {
                DLog.logf("An AivUnknownHostException was reported, but we are already using a new host for network requests "
                              + "and will ignore this exception. Unknown host is %s, current terminator url is %s", unknownHost,
                        currentTerminatorUrl);
            }
        }
    }

    // Called while holding the mUnknownHostErrors lock.
    public final void rotateDomainIfNecessary(final String unknownHost) {
        final long timeSpan = mUnknownHostRetryPolicyConfig.getUnknownHostRetryTimePeriodMillis();
        final int retryLimit = mUnknownHostRetryPolicyConfig.getUnknownHostRetryLimit();

        // The window excludes its start: an error exactly timeSpan ms old no longer counts. With
        // the 300000 ms default at elapsed time 1000000, only errors after 700000 count.
        final long earliestTime = SystemClock.elapsedRealtime() - timeSpan;
        int recentErrorCount = 0;
        for (final UnknownHostError unknownHostError : mUnknownHostErrors) {
            // Only errors for this host are counted, but entries for other hosts stay in the list.
            if (unknownHostError.mTimeOccurred > earliestTime && unknownHostError.mHost.equals(unknownHost)) {
                recentErrorCount++;
            }
        }

        // With the default limit of 3, the third matching error within 300 s triggers rotation. A
        // limit of 0 or less rotates on every recorded error.
        if (recentErrorCount >= retryLimit) {
            DLog.errorf("We received at least %d UnknownHostExceptions in the %d second time window. Attempting to fallback to another host",
                        retryLimit, TimeUnit.MILLISECONDS.toSeconds(timeSpan));
            // Entries for all hosts are cleared, so the next rotation needs retryLimit new errors.
            mUnknownHostErrors.clear();

            // This toggles rather than sets, so a second rotation switches back to the primary
            // URL.
            mHttpClientConfig.mUseTerminatorServiceCallFallbackUrl = !mHttpClientConfig.mUseTerminatorServiceCallFallbackUrl;
            DLog.warnf("Rotate to use a different service call url");
            Profiler.reportCounterWithoutParameters(HttpClientConfig.HttpClientConfigMetrics.ROTATE_TERMINATOR_SERVICE_CALL_URL);

            // Refresh cached values so they use the new domain.
            mCacheComponent.getRefreshTriggerer().triggerExpiryEvents(TriggerableExpiryEvent.REFRESH_APP_STARTUP_CONFIG);
        } else {
            // Do nothing, just print a message stating that the error limit is not met, so we are not rotating to use the new url.
            DLog.warnf("We received %d UnknownHostExceptions in the %d second time window. Will not switch hosts until we received %d exceptions",
                       recentErrorCount, TimeUnit.MILLISECONDS.toSeconds(timeSpan), retryLimit);
        }
    }
    
    /**
     * Data structure used to store information about the UnknownHostException that happened during network request.
     */
    public static class UnknownHostError
    {
        public final String mHost;
        public final long mTimeOccurred;

        /**
         * @param host Non-null host string.
         * @param timeOccurred Time that the exception occurred.
         */
        public UnknownHostError(final String host,
                                final long timeOccurred) {
            // The host is compared with equals() when errors are counted, so it must be non-null.
            Preconditions.checkNotNull(host, "host");
            mHost = host;
            mTimeOccurred = timeOccurred;
        }
    }
    
    /**
     * Class used to manage the retry policy for dealing with DNS resolution failures
     */
    public static class UnknownHostRetryPolicyConfig extends ConfigBase
    {
        /**
         * Default: 3 errors for one host within the window trigger a rotation.
         */
        public final ConfigurationValue<Integer> mUnknownHostRetryLimit = newIntConfigValue(
                "unknownHostRetryLimit",
                /** The default number of times in which we will tolerate a DNS resolution failure. */
                3,
                ConfigType.SERVER
        );

        /**
         * The default is 300 seconds, and
         * getUnknownHostRetryTimePeriodMillis converts the stored seconds value to milliseconds.
         */
        @SuppressWarnings("boxing")
        public final ConfigurationValue<Long> mUnknownHostRetryTimeSpanSeconds = newLongConfigValue(
                "unknownHostRetryTimePeriodSeconds",
                /** The default time period to compute the exceptions. */
                300L,
                ConfigType.SERVER
        );
        
        /**
         * When false, reportUnknownHostException returns before recording anything.
         */
        public final ConfigurationValue<Boolean> mEnableHostFallback = newBooleanConfigValue(
            "shouldEnableHostFallback",
            /** The default setting on whether or not we should be enabling this fallback. */
            true,
            ConfigType.SERVER
        );

        public final ConfigurationValue<Boolean> mShouldLogDnsInfo = newBooleanConfigValue(
                "shouldLogDnsInfo",
                /** The default setting on whether or not we should be logging DNS info. */
                true,
                ConfigType.SERVER
        );

        public UnknownHostRetryPolicyConfig()
        {
            super("aiv.UnknownHostRetryPolicy");
        }

        public int getUnknownHostRetryLimit() {
            return mUnknownHostRetryLimit.getValue();
        }

        public long getUnknownHostRetryTimePeriodMillis() {
            return TimeUnit.SECONDS.toMillis(mUnknownHostRetryTimeSpanSeconds.getValue());
        }
    }
}

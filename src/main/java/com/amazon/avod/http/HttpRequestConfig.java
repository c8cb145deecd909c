package com.amazon.avod.http;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * Configuration for HTTP requests (not alternative end-points).
 */
public class HttpRequestConfig extends ConfigBase {
    /**
     * Timeout for connectivity to be ready for a HTTP request.
     */
    public final ConfigurationValue<Long> mConnectivityTimeout;
    /**
     * Connection timeout in milliseconds, read through getConnectionTimeout().
     */
    public final ConfigurationValue<Long> mConnectionTimeout;
    /**
     * Socket timeout in milliseconds, read through getSocketTimeout().
     */
    public final ConfigurationValue<Long> mSocketTimeout;

    /**
     * Maximum number of times to retry HTTP requests when a retry-able error occurs.
     */
    public final ConfigurationValue<Integer> mMaxRequestRetryAttempts;

    /**
     * Maximum cumulative duration over which to retry HTTP requests
     * when a retry-able error occurs.
     */
    public final ConfigurationValue<Long> mMaxRequestRetryDuration;

    /**
     * Base interval between retries of HTTP requests.
     */
    public final ConfigurationValue<Long> mBaseRequestRetryIntervalBackoff;

    /**
     * Random jitter that can occur in addition to the backoff.
     */
    public final ConfigurationValue<Long> mRequestRetryJitterBackoff;

    /**
     * Enables the full logging of request/responses at the global level.
     */
    public final ConfigurationValue<Boolean> mEnableRequestResponseLogging;

    /**
     * Indicate a value to serve as fallback when the default User-Agent is unavailable
     */
    public final ConfigurationValue<String> mFallbackUserAgent;

    /**
     * Indicate whether the Host header should be appended.
     */
    public final ConfigurationValue<Boolean> mShouldUseHostHeader;

    /**
     * Indicate whether the software version header is enabled.
     */
    public final ConfigurationValue<Boolean> mEnableSoftwareVersionHeader;

    /**
     * Static singleton holder.
     */
    public static class SingletonHolder {

        /**
         * The singleton instance.
         */
        public static final HttpRequestConfig INSTANCE = new HttpRequestConfig();

        /**
         * This class is never instantiated. The JVM creates INSTANCE once, when the holder class
         * is first used.
         */
        private SingletonHolder() {
        }
    }

    /**
     * Indicate the key used by the software version header.
     */
    public final ConfigurationValue<String> mSoftwareVersionHeaderKey;

    public HttpRequestConfig() {
        super("core.httpRequestConfig");

        // All durations in this config are milliseconds: 5000, 7000 and 15000 by default.
        mConnectivityTimeout = newLongConfigValue("ConnectivityTimeout", TimeUnit.SECONDS.toMillis(5), ConfigType.SERVER);
        mConnectionTimeout = newLongConfigValue("ConnectionTimeout", TimeUnit.SECONDS.toMillis(7), ConfigType.SERVER);
        mSocketTimeout = newLongConfigValue("SocketTimeout", TimeUnit.SECONDS.toMillis(15), ConfigType.SERVER);

        // HttpRequestBuilder uses this count only when retries are enabled. Otherwise it uses 1.
        mMaxRequestRetryAttempts = newIntConfigValue("maxRequestRetryAttempts", 2, ConfigType.SERVER);
        mMaxRequestRetryDuration = newLongConfigValue("maxRequestRetryDuration", TimeUnit.SECONDS.toMillis(30), ConfigType.SERVER);
        // Both values are milliseconds and feed the exponential backoff in HttpRequestBuilder.
        mBaseRequestRetryIntervalBackoff = newLongConfigValue("requestRetryBaseIntervalBackoff", 500, ConfigType.SERVER);
        mRequestRetryJitterBackoff = newLongConfigValue("requestRetryJitterBackoff", 200, ConfigType.SERVER);
        mEnableRequestResponseLogging = newBooleanConfigValue("enableRequestResponseLogging", false, ConfigType.INTERNAL);
        mFallbackUserAgent = newStringConfigValue("fallbackUserAgent", "AivAndroidPlayer/1.0 (AndroidDevice)", ConfigType.SERVER);

        mShouldUseHostHeader = newBooleanConfigValue("shouldUseHostHeader", true, ConfigType.SERVER);
        mEnableSoftwareVersionHeader = newBooleanConfigValue("enableSoftwareVersionHeader", true, ConfigType.SERVER);
        mSoftwareVersionHeaderKey = newStringConfigValue("softwareVersionHeaderKey", "softwareVersion", ConfigType.SERVER);

    }

    /**
     * @return HTTP connection timeout, in milliseconds.
     */
    public int getConnectionTimeout() {
        // The value is narrowed to int, so it fits only up to Integer.MAX_VALUE ms, about 24.8
        // days.
        return mConnectionTimeout.getValue().intValue();
    }

    /**
     * @return Number of times a retriable HTTP request should be retried.
     */
    public int getMaxRequestRetryAttempts() {
        return mMaxRequestRetryAttempts.getValue().intValue();
    }

    /**
     * @return HTTP socket timeout, in milliseconds.
     */
    public int getSocketTimeout() {
        return mSocketTimeout.getValue().intValue();
    }

}

/*
 * Immutable settings for a BoltHttpClient, copied field by field from a Builder whose public
 * fields carry the defaults: standard logging to an Android log emitter under the tag BoltHttp,
 * default request and network strategies, a five-minute keep-alive and five idle connections.
 */
package com.amazon.bolthttp;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.amazon.bolthttp.internal.AndroidLogEmitter;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * Configuration object for a {@link BoltHttpClient}
 */
public final class BoltConfig
{
    /**
     * Configured {@link ThreadingModel}
     */
    public final ThreadingModel mThreadingModel;

    public final LoggingLevel mLoggingLevel;
    public final String mLogTag;
    public final LogEmitter mLogEmitter;
    public final RequestStrategy mRequestStrategy;
    public final NetworkStrategy mNetworkStrategy;
    public final Proxy mProxy;
    public final ConnectivityManager mConnectivityManager;
    public final WifiManager mWifiManager;
    public final int mMaxIdleConnections;
    public final long mKeepAliveDurationMs;

    /**
     * Copies without checks, so fields left unset on the builder, such as the threading model,
     * connectivity and wifi managers and proxy, stay null here.
     */
    public BoltConfig(final Builder b)
    {
        mThreadingModel = b.mThreadingModel;
        mLoggingLevel = b.mLoggingLevel;
        mLogTag = b.mLogTag;
        mConnectivityManager = b.mConnectivityManager;
        mRequestStrategy = b.mRequestStrategy;
        mNetworkStrategy = b.mNetworkStrategy;
        mWifiManager = b.mWifiManager;
        mLogEmitter = b.mLogEmitter;
        mProxy = b.mProxy;
        mMaxIdleConnections = b.mMaxIdleConnections;
        mKeepAliveDurationMs = b.mKeepAliveDurationMs;
    }

    /**
     * @return The {@link BoltHttpClient} configured maximum idle connections allowed to exist in the HTTP Connection pool.
     */
    public int getMaxIdleConnections()
    {
        return mMaxIdleConnections;
    }

    public static class Builder
    {
        public LoggingLevel mLoggingLevel = LoggingLevel.STANDARD;
        public String mLogTag = "BoltHttp";
        public LogEmitter mLogEmitter = new AndroidLogEmitter();
        public ThreadingModel mThreadingModel;
        public RequestStrategy mRequestStrategy = RequestStrategy.builder().build();
        /**
         * An empty NetworkStrategy builder, so the config gets that class's default retry, backoff
         * and timeout policies.
         */
        public NetworkStrategy mNetworkStrategy = new NetworkStrategy(new NetworkStrategy.Builder());
        public ConnectivityManager mConnectivityManager;
        public WifiManager mWifiManager;
        public Proxy mProxy;
        /**
         * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
         */
        public long mKeepAliveDurationMs = TimeUnit.MINUTES.toMillis(5);
        public int mMaxIdleConnections = 5;
    }

    /**
     * Log levels for vending.
     */
    public enum LoggingLevel
    {
        /**
         * No logging.
         */
        SILENT(0),
        /**
         * Errors and client misuse logged.
         */
        MINIMAL(1),
        /**
         * Respective minimal - misuse and errors + important lifecycle events.
         */
        STANDARD(2),
        /**
         * All of above + debugging lifecycle logs.
         */
        VERBOSE(3);

        /**
         * Rises with verbosity from SILENT at 0 to VERBOSE at 3, so a higher number means more
         * logging.
         */
        public final int level;

        LoggingLevel(final int level)
        {
            this.level = level;
        }
    }
}

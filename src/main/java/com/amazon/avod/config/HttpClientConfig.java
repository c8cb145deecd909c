package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.net.Uri;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Configuration class for the framework HTTP client.
 */
public class HttpClientConfig extends ConfigBase {
    
    /**
     *  Singleton.
     */
    public static class SingletonHolder {
        /**
         * This is created on first access to SingletonHolder. The public constructor still allows
         * separate instances.
         */
        public static final HttpClientConfig INSTANCE = new HttpClientConfig();

        private SingletonHolder() {}
    }
    
    public static HttpClientConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Counters of the service call URL choice.
     */
    public enum HttpClientConfigMetrics implements EnumeratedCounterMetricTemplate {
        ROTATE_TERMINATOR_SERVICE_CALL_URL("HttpClient:RotateTerminatorServiceCallUrl");

        private final String mName;

        HttpClientConfigMetrics(final String name) {
            mName = name;
        }

        @Override
        public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
                final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
            return new ValidatedCounterMetric(mName, COUNTER_ONLY, MetricComponent.NETWORK);
        }
    }

    /**
     * Set while service calls go to {@link #mTerminatorServiceCallFallbackUrl}; toggled after
     * repeated unknown-host errors.
     */
    public volatile boolean mUseTerminatorServiceCallFallbackUrl;

    public static final URL DEFAULT_FALLBACK_URL;
    static {
        URL fallback = null;
        // The literal is fixed, so the checked exception is not expected. Rethrowing unchecked
        // makes a bad literal fail class initialization.
        try {
            fallback = new URL("https://api-fallback.service.example");
        } catch (final MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
        DEFAULT_FALLBACK_URL = fallback;
    }
    
    /**
     * The domain of the API endpoints for the Terminator service calls. This can be a fully qualified domain name, or a subset of one.
     */
    public final ConfigurationValue<String> mTerminatorServiceCallUrlSuffix;
    
    /**
     * Control whether we'll emit logs when the latest manifest endpoint is used.
     */
    public final ConfigurationValue<Boolean> mEnableLatestManifestLogging;
    
    /**
     * The fallback URL for the Terminator service calls.
     */
    public final ConfigurationValue<URL> mTerminatorServiceCallFallbackUrl;
    
    /**
     * The domain of the API endpoints for the Terminator service calls. This can be a fully qualified domain name, or a subset of one.
     * This is overriding what is set by the server (in {@link #mTerminatorServiceCallUrlSuffix})
     */
    public final ConfigurationValue<String> mTerminatorServiceCallUrlSuffixOverride;

    /**
     * Flag to indicate if resiliency fallback should be enabled.
     */
    public final ConfigurationValue<Boolean> mShouldUseResiliencyFallbackUrls;

    /**
     * A list of fallback base URIs that can be used as a priority order for resiliency mechanisms.
     */
    public final ConfigurationValue<List<String>> mResiliencyFallbackBaseUrls;

    
    /**
     * Default constructor.
     */
    public HttpClientConfig() {
        super("aiv.clientConfig");
        
        mTerminatorServiceCallUrlSuffix = newStringConfigValue(
                "customerConfig_baseUrl",
                "api.service.example",
                ConfigType.SERVER);
        
        mEnableLatestManifestLogging = newBooleanConfigValue(
                "enableLatestManifestLogging",
                false, ConfigType.INTERNAL);
        
        mTerminatorServiceCallFallbackUrl = newUrlConfigValue("customerConfig_fallbackUrl",
                DEFAULT_FALLBACK_URL,
                ConfigType.SERVER);
        
        // Defaults to null, so readers must handle a missing override.
        mTerminatorServiceCallUrlSuffixOverride = newStringConfigValue(
                "terminatorServiceCallUrlSuffixOverride", null,
                ConfigType.INTERNAL);

        // Created for its key only, with a default of true. No field holds it.
        newBooleanConfigValue("resiliency_isEpaEnabled", true, ConfigType.SERVER);
        mShouldUseResiliencyFallbackUrls = newBooleanConfigValue("shouldUseResiliencyFallbackUrls", false, ConfigType.SERVER);
        // This is a comma-separated server value read in priority order. The default is the empty
        // string.
        mResiliencyFallbackBaseUrls = newStringListConfigValue("resiliencyConfig_orderedFallbackBaseUrls", "", ",", ConfigType.SERVER);
    }
       
    /**
     * Gets the Terminator service call URL for the given terminatorId token.
     *
     * @param terminatorId URL prefix for the server request
     * @param urlSuffix domain appended after the terminatorId
     * @return URL for the terminator service call
     */
    public String getTerminatorServiceCallUrl(
            final String terminatorId, final String urlSuffix) {
        Preconditions.checkNotNull(terminatorId, "terminatorId");
        return new Uri.Builder()
                .scheme("https")
                .authority(Joiner.on('.').join(terminatorId, urlSuffix))
                .build().toString();
    }
}

/*
 * Builds one request to the "/cdp/usage/v3/GetAppStartupConfig" path and runs it synchronously,
 * returning the parsed PlayerAppStartupConfigResponse. The query carries a fixed version, the
 * customer and device flags, and the caller's locales joined by commas. mParser turns the response
 * body into the result. A failed response is rethrown to the caller rather than returned.
 */
package com.amazon.avod.config.internal;

import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Fetches the startup config from the playback app startup config service and parses it into a response object.
 */
public class PlayerAppStartupConfigFetcher {
    public final ServiceClient mServiceClient;
    /**
     * The anonymous subclass only supplies the save filename that ServiceResponseParser asks for,
     * so every request made here uses the same name, "playerAppStartupConfig".
     */
    public final ServiceResponseParser<PlayerAppStartupConfigResponse> mParser = new ServiceResponseParser<PlayerAppStartupConfigResponse>(
            new PlayerAppStartupConfigResponse.Parser()) {
        @Nonnull
        @Override
        public String getSaveFilename(@Nonnull final Request<PlayerAppStartupConfigResponse> request) {
            return "playerAppStartupConfig";
        }
    };

    public PlayerAppStartupConfigFetcher() {
        // Uses the process-wide client; the null check makes construction fail at once if that
        // singleton is not set.
        final ServiceClient serviceClient = ServiceClient.SingletonHolder.sInstance;
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
    }

    /**
     * Fetch the config from the playback app startup config service.
     */
    @Nonnull
    PlayerAppStartupConfigResponse fetch(final Collection<Locale> supportedLocales) throws Exception {
        final ImmutableMap<String, String> requestSpecifications
                = ImmutableMap.of("customer", "true", "device", "true");
        final PlaybackHttpRequestBuilder playbackHttpRequestBuilder = PlaybackHttpRequestBuilder.newBuilder();
        playbackHttpRequestBuilder.setUrlPath("/cdp/usage/v3/GetAppStartupConfig");

        final ImmutableMap.Builder<String, String> urlParameters = new ImmutableMap.Builder<>();
        urlParameters.put("version", "1");

        // Comma-separated list of the supported locales in Amazon locale format
        final StringBuilder localeList = new StringBuilder();
        // isFirst puts a comma only between entries: two locales give "a,b", where a and b are
        // each locale's converted string, and an empty collection sends an empty
        // "supportedLocales" value.
        boolean isFirst = true;
        for (final Locale locale : supportedLocales) {
            if (!isFirst) {
                localeList.append(",");
            }
            localeList.append(IETFUtils.toAmazonLocaleString(locale));
            isFirst = false;
        }
        urlParameters.put("supportedLocales", localeList.toString());

        // ImmutableMap.Builder.build throws on duplicate keys, so requestSpecifications must not
        // repeat "version" or "supportedLocales", which were put earlier.
        playbackHttpRequestBuilder.setUrlParamMap(urlParameters.putAll(requestSpecifications).build());
        playbackHttpRequestBuilder.mShouldSuppressAcceptLanguageHeader = true;
        playbackHttpRequestBuilder.mHttpRequestBuilder.setResponseParser(mParser);
        playbackHttpRequestBuilder.setAuthentication(ImmutableMap.<String, String>of());
        playbackHttpRequestBuilder.setRequestPriority(RequestPriority.CRITICAL);

        final Request<PlayerAppStartupConfigResponse> request = playbackHttpRequestBuilder.build();
        // executeSync returns only once the response has arrived, so fetch blocks its caller for
        // the whole round trip.
        final Response<PlayerAppStartupConfigResponse> response = mServiceClient.executeSync(request);
        if (response.hasException()) {
            // The stored exception is rethrown as is, which is why fetch declares the broad
            // Exception; mValue is returned only when no exception is present.
            throw response.mException;
        } else {
            DLog.logf("Successfully parsed player app startup config.");
            return response.mValue;
        }
    }
}

package com.amazon.avod.ads.http;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.util.DLog;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Scanner;

public abstract class AdHttpClient {
    public final HttpParameters mParameters;
    public final HttpCookieStore mCookieStore;
    public final Random mRandom;

    /**
     * Mapping of string macros to be used for VAST support direct mapping.
     */
    public Map<String, String> createVastMacroMap(final Duration contentPlayhead,
                                                  final URI assetUri,
                                                  final AdInfoErrorCode errorCode,
                                                  final String consumptionId) {

        // Macros whose value is null are left out, so their placeholders stay unreplaced in the
        // beacon URL.
        final Map<String, String> contentMap = new HashMap<>();
        if (contentPlayhead != null) {
            contentMap.put("[CONTENTPLAYHEAD]", contentPlayhead.toBeaconString());
        }

        if (assetUri != null) {
            contentMap.put("[ASSETURI]", assetUri.toString());
        }

        if (errorCode != null) {
            contentMap.put("[ERRORCODE]", String.valueOf(errorCode.getErrorCode()));
        }

        if (consumptionId != null) {
            contentMap.put("[CONSUMPTIONID]", consumptionId);
        }

        // nextInt(90000000) yields 0..89999999, so adding 10000000 gives 10000000..99999999,
        // always eight digits.
        contentMap.put("[CACHEBUSTING]", String.valueOf(mRandom.nextInt(90000000) + 10000000));

        return contentMap;
    }

    /**
     * Receives {@link URL}'s, undergoes string replacement for macro's and
     * url encodes value replacements. Unencoded macros in the url take priority over encoded ones.
     * @param url composition of constant strings and string macros
     * @param macroMap map containing replacement values
     * @return complete {@link URL} with macro values replaced, prior to sending the request
     * @throws IOException if the resulting {@link URL} is malformed
     */
    public URL processMacros(final URL url, final Map<String, String> macroMap)
            throws IOException {
        // Values are always URL-encoded. A raw key such as "[ASSETURI]" is replaced when present;
        // otherwise its encoded form "%5BASSETURI%5D" is replaced instead.
        String urlString = url.toString();
        for (final Map.Entry<String, String> replacement : macroMap.entrySet()) {
            if (urlString.contains(replacement.getKey())) {
                urlString = urlString.replace(replacement.getKey(),
                        urlEncode(replacement.getValue()));
            } else {
                urlString = urlString.replace(urlEncode(replacement.getKey()),
                        urlEncode(replacement.getValue()));
            }
        }

        // Replacement can produce a string that no longer parses, which surfaces here as an
        // IOException.
        return new URL(urlString);
    }

    /**
     * Generic method for sending beacons.
     * @param uri Uri to receive beacon
     * @param macroMap Map containing macros and their replacement values.
     */
    public final void sendBeacon(final URI uri, final Map<String, String> macroMap)
            throws AdNetworkException  {

        // Malformed URIs and bad macro output are both rethrown as AdNetworkException, so callers
        // only handle one exception type.
        try {
            final URL url = processMacros(uri.toURL(), macroMap);
            DLog.logf("Sending beacon: "+ "%s", url);
            pingHttpServer(url, mParameters.getBeaconRetries(), mParameters.getBeaconTimeout());
        } catch (IllegalArgumentException | IOException e) {
            throw new AdNetworkException(e);
        }
    }

    public void sendIVACreativeBeacon(final URL mediaLink) throws AdNetworkException {
        // Macros are not processed for this link.
        try {
            this.pingHttpServer(mediaLink, this.mParameters.getBeaconRetries(), this.mParameters.getBeaconTimeout());
        } catch (IllegalArgumentException e) {
            throw new AdNetworkException(e);
        }
    }

    /**
     * Used specifically for sending beacons within VAST elements.
     */
    public void sendVastBeacon(final List<URI> uriList,
                               final Duration contentPlayhead,
                               final URI assetUri,
                               final AdInfoErrorCode errorCode,
                               final String consumptionId) throws AdNetworkException {

        // A new macro map is built for each URI, so every beacon gets its own cache-busting
        // number.
        for (final URI uri: uriList) {
            final Map<String, String> macroMap = createVastMacroMap(contentPlayhead, assetUri, errorCode, consumptionId);
            sendBeacon(uri, macroMap);
        }
    }

    /**
     * Used specifically for sending beacons within VAST elements.
     */
    public void sendVastBeacon(final URI uri,
                               final Duration contentPlayhead,
                               final URI assetUri,
                               final AdInfoErrorCode errorCode,
                               final String consumptionId) throws AdNetworkException {
        final Map<String, String> macroMap = createVastMacroMap(contentPlayhead, assetUri, errorCode, consumptionId);
        sendBeacon(uri, macroMap);
    }

    /**
     * Used specifically for sending beacons within VMAP elements.
     */
    public void sendVmapBeacon(final URI uri,
                               final AdBreakErrorCode errorCode,
                               final String errorMessage) throws AdNetworkException {

        // Only non-null arguments become macros; with both null the URI is sent unchanged.
        final Map<String, String> vmapErrorBeaconContent = new HashMap<>();
        if (errorMessage != null) {
            vmapErrorBeaconContent.put("[ERROR_MESSAGE]", errorMessage);
        }
        if (errorCode != null) {
            vmapErrorBeaconContent.put("[ERROR_CODE]", String.valueOf(errorCode.getErrorCode()));
        }
        sendBeacon(uri, vmapErrorBeaconContent);
    }

    /**
     * URL encode a String.
     *
     * @param input String to encode.
     * @return the encoded string
     */
    public static String urlEncode(final String input) throws UnsupportedEncodingException {
        return URLEncoder.encode(input, Charsets.UTF_8.name());
    }

    /**
     * Ping the http server.
     *
     * @param url URL to process
     * @throws AdNetworkException if an error occurs
     */
    public abstract void pingHttpServer(
            final URL url,
            final int retries,
            final int timeout) throws AdNetworkException;

    /**
     * Process URL request.
     *
     * @param url URL to process
     * @return response body
     * @throws AdNetworkException if an exception occurs
     */
    public abstract String processHttpRequest(
            final URL url,
            final int retries,
            final int timeout) throws AdNetworkException;

    /**
     * Stores the cookies set by the response in the cookie store.
     */
    public void setCookies(final HttpURLConnection connection) {
        // The header list is null when the response sets no cookies.
        final List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        final URL url = connection.getURL();
        if (cookies != null) {
            for (final String cookie : cookies) {
                mCookieStore.setCookie(url, cookie);
            }
        }
    }

    public AdHttpClient(final HttpParameters parameters, final HttpCookieStore cookieStore) {
        this.mRandom = new Random();
        // Forces the config to be loaded.
        final AdHttpClientConfig config = AdHttpClientConfig.InstanceHolder.INSTANCE;
        this.mParameters = Objects.requireNonNull(parameters);
        this.mCookieStore = Objects.requireNonNull(cookieStore);
    }

    public static class AdHttpClientConfig extends ConfigBase {

        /**
         * Holder idiom: the JVM creates INSTANCE lazily and exactly once, on first access.
         */
        public static class InstanceHolder {

            public static final AdHttpClientConfig INSTANCE = new AdHttpClientConfig();

            private InstanceHolder() {}
        }

        private AdHttpClientConfig() {
            super("com.amazon.avod.ads.http");
            newBooleanConfigValue("ads_ShouldEnableEmptyAdsManifestParsingOptimization", true, ConfigType.SERVER);
        }
    }

    /**
     * Convert input stream to string.
     * @param is InputStream to convert
     * @return String contents of InputStream
     */
    public static String convertStreamToString(final InputStream is) {
        // "\\A" matches only at the start of input, so next() returns the entire stream; an empty
        // stream yields "".
        final Scanner scanner = new Scanner(is, Charsets.UTF_8.name()).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}

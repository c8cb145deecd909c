/*
 * Performs one media download on the calling thread. It checks connectivity, sends a GET through
 * the nested OkHttp requester, checks the status and length, wraps the body in a cancellable
 * metering stream and passes that stream to the request's download callback. The same requester is
 * reused by fail to send a diagnostic ping after an error. call shares the inherited
 * mCancellableStream and mIsCancelled fields. Its finally block closes the stream and response,
 * clears the socket tag and returns any pooled buffer, whether the download succeeds or throws.
 */
package com.amazon.avod.media.downloadservice.internal;

import android.net.TrafficStats;
import android.net.Uri;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.exceptions.InvalidCDNResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkIOException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.net.HttpHeaders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadCallableV2 extends DownloadCallable {
    /**
     * Turns a URL, headers and flags into one executed OkHttp call. The two boolean fields are
     * public and not final, so a change made after construction applies to later getResponse
     * calls.
     */
    public static class OkHttpRequester {
        public final OkHttpClient mOkHttpClient;
        public final String mUserAgent;
        public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

        public boolean mIsEnabledDTIDInQueryParameter;
        public boolean mRequestGzipCompression;

        public OkHttpRequester(@Nonnull OkHttpClient okHttpClient, @Nonnull String userAgent, final boolean isEnabledDTIDInQueryParameter,
                               boolean requestGzipCompression) {
            mOkHttpClient = Preconditions.checkNotNull(okHttpClient, "okHttpClient");
            mUserAgent = Preconditions.checkNotNull(userAgent, "userAgent");
            mIsEnabledDTIDInQueryParameter = isEnabledDTIDInQueryParameter;
            // Dependencies come from the singleton holder rather than a parameter; getResponse
            // reads the device identity from them only after waiting on their initialization
            // latch.
            mMediaSystemSharedDependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
            mRequestGzipCompression = requestGzipCompression;
        }

        /**
         * Builds the request and executes it synchronously on the calling thread, returning the
         * open Response. The caller owns that response and must close it, as call and fail both
         * do. URL parsing and network errors surface as IOException.
         */
        public Response getResponse(
                @Nonnull final String url,
                @Nonnull final Map<String, String> headers,
                final boolean isCompressed,
                final boolean httpResponseCacheEnabled,
                @Nonnull final TimeSpan httpResponseCacheMaxAge) throws IOException {
            URL targetUrl;
            String urlInternal = url;
            if (mIsEnabledDTIDInQueryParameter) {
                // Waits without reacting to interrupts, so the device type id is read only after
                // shared initialization has finished.
                mMediaSystemSharedDependencies.mInitializationLatch.waitOnInitializationUninterruptibly();
                Uri uriSubscription = Uri.parse(urlInternal);
                String deviceTypeId = mMediaSystemSharedDependencies.getDeviceIdentity().getDeviceTypeId();
                // buildUpon keeps any existing query parameters and adds the device type id as one
                // more, so a URL ending in ?a=1 gains a second parameter after it.
                Uri fixedUriSubscription = uriSubscription.buildUpon()
                                .appendQueryParameter("amznDtid", deviceTypeId)
                                .build();
                urlInternal = fixedUriSubscription.toString();
            }

            // new URL throws MalformedURLException, an IOException, for a string it cannot parse;
            // call's catch routes that to fail.
            targetUrl = new URL(urlInternal);

            Request.Builder requestBuilder = new Request.Builder().url(targetUrl);
            // The user agent is set before the caller's headers, and header() replaces values of
            // the same name, so a User-Agent entry in the map wins.
            requestBuilder.header(HttpHeaders.USER_AGENT, mUserAgent);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                requestBuilder.header(header.getKey(), header.getValue());
            }

            // call passes the request's disable-compression flag as isCompressed, and such content
            // is asked for with identity encoding. Otherwise gzip is requested only when enabled;
            // with both flags false no Accept-Encoding is set here.
            if (isCompressed) {
                requestBuilder.header(HttpHeaders.ACCEPT_ENCODING, "identity");
            } else if (mRequestGzipCompression) {
                requestBuilder.header(HttpHeaders.ACCEPT_ENCODING, "gzip");
            }

            // With caching allowed, a cached response no older than the given minutes may be
            // served. Otherwise FORCE_NETWORK skips the cache and always goes to the server.
            if (httpResponseCacheEnabled) {
                requestBuilder.cacheControl(new CacheControl.Builder()
                        .maxAge(httpResponseCacheMaxAge.getTotalMinutes(), TimeUnit.MINUTES)
                        .build());
            } else {
                requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            }

            Call call = mOkHttpClient.newCall(requestBuilder.build());
            return call.execute();
        }
    }

    /**
     * Serves both the download request and the ping sent by fail.
     */
    public final OkHttpRequester mOkHttpRequester;

    public DownloadCallableV2(final OkHttpRequester okHttpRequester,
                              final NetworkConnectionManager networkConnectionManager,
                              final DownloadCompletedListener downloadCompletedListener,
                              final DownloadRequest downloadRequest,
                              final DownloadStatistics.DownloadStatisticsBuilder statisticsBuilder,
                              final Ticker ticker,
                              final SurgingBufferPool surgingBufferPool,
                              final boolean socketTaggingEnabled,
                              final boolean httpResponseCacheEnabled,
                              final TimeSpan httpResponseCacheMaxAge,
                              final boolean shouldUseThrottledMeteringInputStream,
                              final boolean failOnContentLengthMismatch,
                              @Nonnull final String downloadPingUrl,
                              final boolean shouldPingSericeAfterDownloadFailure,
                              final TimeSpan throttledMeteringInputStreamTimeThreshold,
                              final boolean cancel) {
        super(networkConnectionManager, downloadCompletedListener, downloadRequest,
                statisticsBuilder, ticker, surgingBufferPool, socketTaggingEnabled, httpResponseCacheEnabled,
                httpResponseCacheMaxAge, shouldUseThrottledMeteringInputStream, failOnContentLengthMismatch, downloadPingUrl,
                shouldPingSericeAfterDownloadFailure, throttledMeteringInputStreamTimeThreshold, cancel);

        // The null check runs after the superclass constructor, so a null requester throws only
        // once the base fields are set.
        mOkHttpRequester = Preconditions.checkNotNull(okHttpRequester, "okHttpRequester");
    }

    @Override
    public Void call() throws Exception {
        // Times header latency first, is then reset to time only the save step, and finally is
        // written to mProcessedTimeInNanoseconds with whatever it holds at that moment.
        final Stopwatch stopwatch = Stopwatch.createStarted(mTicker);

        // Both are declared outside the try so finally can release them; each stays null until it
        // is acquired, which finally checks.
        GrowableBuffer buffer = null;
        Response response = null;

        try {
            // Fails before any network work when no connection is available.
            if (!mNetworkConnectionManager.hasDataConnection()) {
                throw new NoDataConnectionException("Data connection unavailable");
            }

            final String url = mDownloadRequest.getUrl();
            final boolean disableCompression = mDownloadRequest.shouldDisableCompression();
            // The traffic tag is per-thread and would stay on this thread after the download, so
            // finally clears it whenever it was set.
            if (mSocketTaggingEnabled) {
                TrafficStats.setThreadStatsTag(mDownloadRequest.getStatsTag());
            }

            final Map<String, String> headers = mDownloadRequest.getHeaders();
            // expectedSizeKB and timeoutMillis feed only the log line below.
            final long expectedSizeKB = (long) DataUnit.BYTES.toKiloBytes(mDownloadRequest.getExpectedDownloadSize());
            final long timeoutMillis = TimeUnit.NANOSECONDS.toMillis(mDownloadRequest.getTimeoutInNanos());
            DLog.logf("DownloadRequestV2 downloading url: %s | headers: %s | expectedSizeKB: %d | timeoutMillis: %s",
                    url, headers, expectedSizeKB, timeoutMillis);

            // The response cache is used only when both the service-level flag and the request's
            // own flag are true.
            response = mOkHttpRequester.getResponse(
                    url,
                    mDownloadRequest.getHeaders(),
                    disableCompression,
                    mIsHttpResponseCacheEnabled && mDownloadRequest.shouldUseHttpResponseCache(),
                    mHttpResponseCacheMaxAge);

            // Redirects are reported from the response's prior response, and only when the request
            // asks for them to be persisted.
            if (mDownloadRequest.shouldPersistHttpRedirects()) {
                checkAndNotifyRedirect(response);
            }

            final long expectedLength = mDownloadRequest.getExpectedDownloadSize();
            final int httpStatusCode = response.code();
            final String xAmznErrorSource = response.header("x-amz-source");
            // stop() freezes the header latency that is reported here; the stopwatch stays stopped
            // until reset before save.
            mStatisticsBuilder.onHeadersReceived(
                    stopwatch.stop().elapsed(TimeUnit.NANOSECONDS),
                    response.headers().toMultimap(),
                    mDownloadRequest.getUrl()
            );

            // Only 200 and 206 are accepted. Any other code, including 304 or another 2xx, throws
            // with the code and the source header so fail can report them.
            if (httpStatusCode != 200 && httpStatusCode != 206) {
                throw new NetworkResponseException(
                        String.format(Locale.US,
                                "DownloadCallableV2 HttpGet failed for url: %s with response code %d and headers %s",
                                url, httpStatusCode, response.headers()), httpStatusCode, xAmznErrorSource);
            }

            // Cancellation is checked after the headers and before the body stream is wrapped; the
            // IOException goes to fail, which skips the ping when cancelled.
            if (mIsCancelled) {
                throw new IOException(String.format(Locale.US, "DownloadCallableV2 Stream for %s has been cancelled already.", url));
            }

            //Retrieve your response entity and read its content
            final InputStream inputStream = response.body().byteStream();
            // Taken from Content-Length; OkHttp reports -1 when the length is unknown.
            long entityLength;
            // The body is gunzipped only when the server declared gzip and the request asks for an
            // uncompressed response. entityLength stays the Content-Length of the compressed body,
            // while the stream yields decompressed bytes.
            if ("gzip".equals(response.header(HttpHeaders.CONTENT_ENCODING)) && mDownloadRequest.shouldUncompressResponse() ) {
                DLog.warnf("DownloadRequestV2 %s response is compressed with gzip.", url);
                InputStream inputStreamUncompressed = new GZIPInputStream(inputStream, GZIP_INPUT_STREAM_BUFFER_SIZE_BYTES);
                entityLength = response.body().contentLength();
                // The throttled wrapper needs a positive length; a length of -1 or 0, or the flag
                // being off, selects the plain metering stream.
                if (entityLength > 0 && mShouldUseThrottledMeteringInputStream) {
                    mCancellableStream =
                            new CancellableThrottledMeteringInputStream(
                                    mDownloadRequest.getListener(),
                                    mDownloadRequest,
                                    mStatisticsBuilder,
                                    inputStreamUncompressed,
                                    entityLength,
                                    mThrottledMeteringInputStreamTimeThreshold.getTotalMilliseconds());
                } else {
                    mCancellableStream =
                            new CancellableMeteringInputStream(
                                    mDownloadRequest.getListener(),
                                    mDownloadRequest,
                                    mStatisticsBuilder,
                                    inputStreamUncompressed,
                                    entityLength
                            );
                }
            } else {
                // Same choice of wrapper as above, applied to the raw body stream.
                entityLength = response.body().contentLength();
                if (entityLength > 0 && mShouldUseThrottledMeteringInputStream) {
                    mCancellableStream =
                            new CancellableThrottledMeteringInputStream(
                                    mDownloadRequest.getListener(),
                                    mDownloadRequest,
                                    mStatisticsBuilder,
                                    inputStream,
                                    entityLength,
                                    mThrottledMeteringInputStreamTimeThreshold.getTotalMilliseconds());
                } else {
                    mCancellableStream =
                            new CancellableMeteringInputStream(
                                    mDownloadRequest.getListener(),
                                    mDownloadRequest,
                                    mStatisticsBuilder,
                                    inputStream,
                                    entityLength
                            );
                }
            }

            // Log when the response was served from the HTTP response cache
            if (mIsHttpResponseCacheEnabled && mDownloadRequest.shouldUseHttpResponseCache() && response.cacheResponse() != null) {
                // A non-null cacheResponse means OkHttp answered at least partly from its cache.
                DLog.warnf("DownloadRequestV2 OkHttpCache hit url: %s | expectedSizeKB: %d",
                        url, (long) DataUnit.BYTES.toKiloBytes(mDownloadRequest.getExpectedDownloadSize()));
            }

            // When compression is disabled the body is streamed straight to the callback, so a
            // known positive length is required. Clearing the stream before throwing keeps finally
            // from closing it, and the response close in finally still releases the body.
            if (disableCompression)
            {
                // Compression Disabled
                if (entityLength <= 0) {
                    mCancellableStream = null;
                    throw new IOException("DownloadCallableV2 Invalid content length is returned.");
                }

                // The check runs only when the flag is on and an expected size is known; for
                // example, expecting 1000 bytes and receiving 999 throws
                // InvalidCDNResponseException.
                if (mFailOnContentLengthMismatch && expectedLength > 0 && entityLength != expectedLength) {
                    throw new InvalidCDNResponseException(
                            String.format(Locale.US, "DownloadCallableV2 Content length returned doesn't match the expected value. entityLength: %s expectedDownloadSize: %s", entityLength, expectedLength)
                    );
                }

            } else {
                // Compression Enabled - Always read the content into byte array anyway

                buffer = mSurgingBufferPool.requestResource();
                // Reads the whole metered stream into a pooled buffer and returns the bytes read,
                // so the length below is the real byte count even when Content-Length was -1. The
                // buffer returns to the pool in finally after save, so the callback must finish
                // reading inside save.
                entityLength = this.readFully(buffer);
                Closeables.closeQuietly(mCancellableStream);

                DLog.warnf("DownloadRequestV2 %s not disabling compression, used double-buffering, entityLengthKB: %s", url, (long) DataUnit.BYTES.toKiloBytes(entityLength));

                // Zero bytes read counts as a failed download.
                if (entityLength == 0) {
                    throw new IOException("DownloadCallableV2 Failed to download compressed content.");
                }

                // The limit keeps reads within the entityLength bytes that readFully filled,
                // whatever the size of the backing array.
                mCancellableStream =
                        new CancellableMeteringInputStream(
                                mDownloadRequest.getListener(),
                                mDownloadRequest,
                                mStatisticsBuilder,
                                // byte array is converted into an input stream
                                ByteStreams.limit(new ByteArrayInputStream(buffer.mBuffer), entityLength),
                                entityLength
                        );
            }

            // Hand the stream to the download callback to be saved
            stopwatch.reset().start();
            // The callback reads the stream during save; the stream, response and buffer are
            // released only after save returns.
            mDownloadRequest.getDownloadCallback().save(mCancellableStream, (int)entityLength);
        } catch (IOException | MediaException e) {
            // fail always throws, so after an error the exception leaves call once the finally
            // cleanup has run.
            this.fail(e);
        } finally {
            if (stopwatch.isRunning()) {
                stopwatch.stop();
            }

            // The recorded time is the time until the error if the failure happened before the
            // headers, the header latency if it came after the headers but before save, and the
            // save duration otherwise.
            mStatisticsBuilder.mProcessedTimeInNanoseconds = stopwatch.elapsed(TimeUnit.NANOSECONDS);
            if (mCancellableStream != null) {
                // closeQuietly swallows any IOException from close so the rest of the cleanup
                // still runs.
                Closeables.closeQuietly(mCancellableStream);
                // Stream has been closed; clear the reference.
                mCancellableStream = null;
            }

            if (response != null) {
                response.close();
            }

            if (mSocketTaggingEnabled) {
                TrafficStats.clearThreadStatsTag();
            }

            // A buffer is taken only when compression is enabled, so only that path returns one
            // here.
            if (buffer != null) {
                mSurgingBufferPool.releaseResource(buffer);
            }
        }

        return null;
    }

    /**
     * Notifies the download callback of the redirect location when the prior response was an HTTP 301 or 302
     * redirect. Only one level of redirect is checked.
     *
     * @param httpResponse
     *            http response
     */
    public final void checkAndNotifyRedirect(final Response httpResponse)
    {
        // Only the immediately prior response is inspected; in a chain A to B to C, the final
        // response's prior response is the one from B.
        final Response priorResponse = httpResponse.priorResponse();
        if (priorResponse == null || priorResponse.code() != 302 && priorResponse.code() != 301) {
            return;
        }

        final String location = priorResponse.header("Location");

        mDownloadRequest.getDownloadCallback().onDownloadRedirected(Uri.parse(location));
    }

    /**
     * Always throws. A MediaException is rethrown as is; any other exception is wrapped in
     * NetworkIOException using its message, or its simple class name when the message is null, so
     * a SocketTimeoutException with no message yields "SocketTimeoutException". The ping is sent
     * only when the download was not cancelled and pinging is enabled.
     */
    public final void fail(final Exception e) throws NetworkIOException, MediaException
    {
        if (!mIsCancelled) {
            if (mShouldPingServerAfterDownloadFailure) {
                final String downloadUrl = mDownloadRequest.getUrl();
                final String pingUrl = mPingUrl;

                try {
                    // The ping has no extra headers and bypasses the cache; it still gets the
                    // device type parameter and gzip request if the requester enables them. Its
                    // IOException is logged and swallowed so the original error still reaches the
                    // caller.
                    Response response = mOkHttpRequester.getResponse(pingUrl, Collections.emptyMap(), false, false, mHttpResponseCacheMaxAge);
                    try {
                        DLog.warnf("DownloadCallableV2 Download/processing failed for url %s, executing HttpGet request for %s responseCode: %d",
                                downloadUrl, pingUrl, response.code());
                    } finally {
                        // Closing in finally releases the connection even if logging throws.
                        response.close();
                    }
                } catch (final IOException ex) {
                    DLog.warnf("DownloadCallableV2 Failed to execute HttpGet request for %s (added to diagnose download timeouts), ErrorMessage: %s",
                            pingUrl, ex.getMessage());
                }
            }
        }

        if (!(e instanceof MediaException)) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = e.getClass().getSimpleName();
            }
            throw new NetworkIOException(errorMessage, e);
        }

        throw (MediaException)e;
    }
}

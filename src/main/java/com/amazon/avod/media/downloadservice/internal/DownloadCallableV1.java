/*
 * Runs one HTTP download request inside call: it checks connectivity, opens a configured
 * HttpURLConnection through ConnectionOpener, validates the status, wraps the body in a metering
 * stream and hands that stream and its length to the request's download callback. When compression
 * is disabled, the body streams straight from the socket. Otherwise the whole body is first read
 * into a pooled buffer and replayed from memory. One stopwatch first times the connection up to
 * the headers, then is reset to time the save step. The finally block records that time and
 * releases the stream, the connection, the thread stats tag and the pooled buffer. IOException and
 * MediaException go through fail, which may ping a diagnostic URL and then always throws.
 */
package com.amazon.avod.media.downloadservice.internal;

import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.HttpResponseCache;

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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

/**
 * V1 DownloadCallable which executes a download request over an HttpURLConnection.
 */
public class DownloadCallableV1 extends DownloadCallable {

    /**
     * Opens both the download connection in call and the diagnostic ping connection in fail.
     */
    public final ConnectionOpener mConnectionOpener;

    /**
     * Captured once at construction; HttpResponseCache.getInstalled returns null when no cache is
     * installed, so call checks for null before looking for cache hits.
     */
    public final HttpResponseCache mHttpResponseCache;

    /**
     * Constructor which take input from the DownloadRequest.
     */
    public DownloadCallableV1(final ConnectionOpener connectionOpener,
                              @Nonnull final NetworkConnectionManager networkConnectionManager,
                              @Nonnull final DownloadCompletedListener downloadCompletedListener,
                              @Nonnull final DownloadRequest downloadRequest,
                              @Nonnull final DownloadStatistics.DownloadStatisticsBuilder statisticsBuilder,
                              @Nonnull final Ticker timer,
                              @Nonnull final SurgingBufferPool surgingBufferPool,
                              final boolean socketTaggingEnabled,
                              final boolean isHttpResponseCacheEnabled,
                              @Nonnull final TimeSpan httpResponseCacheMaxAge,
                              final boolean shouldUseThrottledMeteringInputStream,
                              final boolean failOnContentLengthMismatch,
                              @Nonnull final String pingUrl,
                              final boolean shouldPingServerAfterDownloadFailure,
                              @Nonnull final TimeSpan throttledMeteringInputStreamTimeThreshold,
                              final boolean shouldUseMeteringInputStream) {
        super(networkConnectionManager, downloadCompletedListener, downloadRequest, statisticsBuilder, timer,
                surgingBufferPool, socketTaggingEnabled, isHttpResponseCacheEnabled, httpResponseCacheMaxAge,
                shouldUseThrottledMeteringInputStream, failOnContentLengthMismatch, pingUrl,
                shouldPingServerAfterDownloadFailure, throttledMeteringInputStreamTimeThreshold,
                shouldUseMeteringInputStream);

        // connectionOpener is the only object parameter without @Nonnull, so it is checked
        // explicitly here, after the base constructor has stored the shared settings.
        Preconditions.checkNotNull(connectionOpener, "connectionOpener");
        mConnectionOpener = connectionOpener;
        mHttpResponseCache = HttpResponseCache.getInstalled();
    }

    /**
     * Always returns null when it returns at all; the data reaches the caller only through the
     * download callback, and every failure leaves as an exception.
     */
    @Override
    public Void call() throws Exception {
        // Held outside the try and set to null so the finally block releases only what was
        // actually acquired.
        InputStream inputStream = null;
        HttpURLConnection httpUrlConnection = null;
        GrowableBuffer downloadAcquiredBuffer = null;

        // Started before the connectivity check, so the connection time includes opening the
        // connection and waiting for the response headers.
        final Stopwatch connectionStopWatch = Stopwatch.createStarted(mTicker);

        try {
            // Fails before any socket work is done.
            if (!mNetworkConnectionManager.hasDataConnection()) {
                throw new NoDataConnectionException("Data connection unavailable");
            }

            final String downloadUrl = mDownloadRequest.getUrl();
            final boolean shouldDisableCompression = mDownloadRequest.shouldDisableCompression();

            // The tag is attached to the current thread, so finally clears it under the same flag;
            // otherwise it would stay on later work run by this thread.
            if (mSocketTaggingEnabled) {
                // Set the stats tag based on the request
                TrafficStats.setThreadStatsTag(mDownloadRequest.getStatsTag());
            }

            // The response cache is requested only when both the callable-wide setting and this
            // request allow it.
            httpUrlConnection =
                    mConnectionOpener.openConnection(downloadUrl, mDownloadRequest.getHeaders(),
                            shouldDisableCompression, mIsHttpResponseCacheEnabled &&
                                    mDownloadRequest.shouldUseHttpResponseCache(), mHttpResponseCacheMaxAge);

            final long expectedDownloadSize = mDownloadRequest.getExpectedDownloadSize();

            DLog.logf("DownloadRequest downloading url: %s | headers: %s | expectedSizeKB: %d | timeoutMillis: %s",
                    downloadUrl,
                    mDownloadRequest.getHeaders(),
                    (long) DataUnit.BYTES.toKiloBytes(mDownloadRequest.getExpectedDownloadSize()),
                    TimeUnit.NANOSECONDS.toMillis(mDownloadRequest.getTimeoutInNanos()));

            // getResponseCode sends the request and blocks until the status line arrives, so the
            // connect and read timeouts first apply here.
            final int httpResponseCode = httpUrlConnection.getResponseCode();
            final String sourceHeaderValue = httpUrlConnection.getHeaderField("x-amz-source");

            // Stopped here so the connection time covers only open-to-headers; for example,
            // headers arriving 250 ms after start report 250,000,000 ns.
            connectionStopWatch.stop();
            long connectionTimeInNoSec = connectionStopWatch.elapsed(TimeUnit.NANOSECONDS);
            mStatisticsBuilder.onHeadersReceived(connectionTimeInNoSec, httpUrlConnection.getHeaderFields(), mDownloadRequest.getUrl());

            // We are expecting 200 for full uncompressed GET request, and 206 for partial content GET request
            if (httpResponseCode != HttpURLConnection.HTTP_OK && httpResponseCode != HttpURLConnection.HTTP_PARTIAL) {
                // Any other status, including 304 and any other 2xx code, is rejected; the status
                // code and the source header value travel with the exception.
                throw new NetworkResponseException(String.format(Locale.US,
                        "HttpGet failed for url: %s with response code %d and headers %s",
                        downloadUrl, httpResponseCode, httpUrlConnection.getHeaderFields()), httpResponseCode, sourceHeaderValue);
            }
            // Callback cancellation can potentially happen before we try to get the download inputStream.
            if (mIsCancelled) {
                // Checked after the headers but before the body is touched, so a cancel issued
                // during the connect never starts a read.
                throw new IOException(String.format(Locale.US, "Stream for %s has been cancelled already.", downloadUrl));
            }

            final String contentEncoding = httpUrlConnection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equals("gzip")) {
                DLog.warnf("DownloadRequest %s response is compressed with gzip.", downloadUrl);
                // Only the exact, case-sensitive value gzip is unwrapped; any other encoding is
                // passed through as raw bytes.
                inputStream = new GZIPInputStream(httpUrlConnection.getInputStream(), GZIP_INPUT_STREAM_BUFFER_SIZE_BYTES);
            } else {
                inputStream = httpUrlConnection.getInputStream();
            }

            String contentLength = httpUrlConnection.getHeaderField("content-length");

            // -1 means unknown: Long.parseLong throws on a null or non-numeric header, and the
            // exception is swallowed, so a missing content-length leaves -1.
            long compressedDownloadSizeInBytes = -1L;
            try {
                compressedDownloadSizeInBytes = Long.parseLong(contentLength);
            } catch (final Exception e) {
                // Missing or malformed length; try to download anyway.
            }

            // The throttled stream is chosen only for a known positive length with the option on;
            // a length of -1 or 0 falls back to the plain metering stream with that same length.
            if (0 < compressedDownloadSizeInBytes && mShouldUseThrottledMeteringInputStream) {
                long timeoutInMilliseconds = mThrottledMeteringInputStreamTimeThreshold.getTotalMilliseconds();
                mCancellableStream = new CancellableThrottledMeteringInputStream(mDownloadRequest.getListener(), mDownloadRequest, mStatisticsBuilder,
                        inputStream, compressedDownloadSizeInBytes, timeoutInMilliseconds);
            } else {
                mCancellableStream = new CancellableMeteringInputStream(mDownloadRequest.getListener(), mDownloadRequest, mStatisticsBuilder,
                        inputStream, compressedDownloadSizeInBytes);
            }

            // A cache hit is only logged; it does not change how the body is read or measured.
            if (mIsHttpResponseCacheEnabled && null != mHttpResponseCache && mDownloadRequest.shouldUseHttpResponseCache()) {
                final String responseSourceHeader = httpUrlConnection.getHeaderField("X-Android-Response-Source");
                if (responseSourceHeader != null && responseSourceHeader.contains("CACHE")) {
                    // Hit occurred
                    DLog.warnf("DownloadRequest HttpResponseCache hit url: %s | expectedSizeKB: %d | X-Android-Response-Source: %s",
                            downloadUrl, (long) DataUnit.BYTES.toKiloBytes(mDownloadRequest.getExpectedDownloadSize()), responseSourceHeader);
                }
            }

            // Becomes the byte count passed to save on both branches below.
            long entityLength = -1L;
            // With compression disabled the socket stream is handed straight to save, so the
            // header length is the only size available and must be positive.
            if (shouldDisableCompression) {
                if (compressedDownloadSizeInBytes <= 0) {
                    mCancellableStream = null;
                    throw new IOException("Invalid content length is returned in the header.");
                }

                entityLength = compressedDownloadSizeInBytes;
                // Compared only when the check is enabled and the request gives a positive
                // expected size; for example, expected 1,048,576 against a header of 1,000,000
                // throws, while an expected size of 0 skips the check.
                if (mFailOnContentLengthMismatch && 0 < expectedDownloadSize && entityLength != expectedDownloadSize) {
                    throw new InvalidCDNResponseException(String.format(Locale.US,
                            "Content length returned doesn't match the expected value. entityLength: %s expectedDownloadSize: %s",
                            entityLength, expectedDownloadSize));
                }

            } else {
                // Read entire response into a buffer and serve it from a ByteArrayInputStream.
                downloadAcquiredBuffer = mSurgingBufferPool.requestResource();
                // The header length here may describe compressed bytes, so the byte count returned
                // by readFully for the pooled buffer replaces it as the real body length.
                entityLength = readFully(downloadAcquiredBuffer);

                // Release the network stream.
                Closeables.closeQuietly(mCancellableStream);

                DLog.warnf("DownloadRequest %s not disabling compression, used double-buffering, entityLengthKB: %s", downloadUrl, (long) DataUnit.BYTES.toKiloBytes(entityLength));

                // An empty body fails here, just as a missing length fails on the direct path.
                if (entityLength == 0) {
                    throw new IOException("Failed to download compressed content.");
                }

                // The pooled buffer can be larger than the body, so ByteStreams.limit stops the
                // replay at entityLength; for example, a larger buffer holding 40,000 bytes yields
                // exactly 40,000. The socket stream was already closed, so metering now counts
                // reads from memory.
                mCancellableStream = new CancellableMeteringInputStream(
                        mDownloadRequest.getListener(), mDownloadRequest, mStatisticsBuilder,
                        ByteStreams.limit(new ByteArrayInputStream(downloadAcquiredBuffer.mBuffer), entityLength),
                        entityLength);

            }

            // Reused to time only the save step, which finally stores as the processed time.
            connectionStopWatch.reset();
            connectionStopWatch.start();
            // save consumes the stream on this thread; the finally block closes it afterwards.
            mDownloadRequest.getDownloadCallback().save(mCancellableStream, (int) entityLength);
        } catch (final IOException | MediaException e) {

            // fail throws on every path, so the return below is reached only on success.
            fail(e);
        } finally {
            // After a failure before the headers arrived, the stopwatch is still running, so the
            // processed time then holds the time up to the failure.
            if (connectionStopWatch.isRunning()) {
                connectionStopWatch.stop();
            }
            long streamTimeInNoSec = connectionStopWatch.elapsed(TimeUnit.NANOSECONDS);
            mStatisticsBuilder.mProcessedTimeInNanoseconds = streamTimeInNoSec;

            // Nulled after closing so the field never holds a finished stream.
            Closeables.closeQuietly(mCancellableStream);
            mCancellableStream = null;

            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }

            if (mSocketTaggingEnabled) {
                TrafficStats.clearThreadStatsTag();
            }

            // Only the path that read the body into memory acquires a buffer, so only that path
            // returns one to the pool.
            if (downloadAcquiredBuffer != null) {
                mSurgingBufferPool.releaseResource(downloadAcquiredBuffer);
            }
        }
        return null;
    }

    /**
     * Fail download callable.
     *
     * @param e The exception while the download is failing.
     * @throws NetworkIOException          Any accompanying {@link NetworkIOException}.
     * @throws MediaException Any additional {@link MediaException}.
     */
    public final void fail(@Nonnull final Exception e) throws NetworkIOException, MediaException {
        // The diagnostic ping runs only when enabled and the callable was not cancelled. Its
        // result is only logged, and its own IOException is swallowed, so the exception thrown
        // afterwards is always derived from e.
        if (!mIsCancelled && mShouldPingServerAfterDownloadFailure) {
            final String downloadUrl = mDownloadRequest.getUrl();
            HttpURLConnection pingURLConnection = null;
            try {
                // No extra headers, compression not disabled and the response cache off, so the
                // ping is not served from the cache.
                pingURLConnection = mConnectionOpener.openConnection(this.mPingUrl, Collections.<String, String>emptyMap(), false, false, mHttpResponseCacheMaxAge);
                int responseCode = pingURLConnection.getResponseCode();

                DLog.warnf("Download/processing failed for url %s, executing HttpGet request for %s responseCode: %d", downloadUrl, this.mPingUrl, responseCode);
            } catch (final IOException ioException) {
                DLog.warnf("Failed to execute HttpGet request for %s (added to diagnose download timeouts), ErrorMessage: %s", this.mPingUrl, ioException.getMessage());
            } finally {
                if (pingURLConnection != null) {
                    pingURLConnection.disconnect();
                }
            }
        }

        // Throw first if it is anticipated
        if (e instanceof MediaException) {
            // MediaException and its subtypes are rethrown unchanged.
            throw (MediaException) e;
        }

        // Throw last as a normal/unprocessed/"bad" exception (still wrapped)
        String message = e.getMessage();
        // For example, a SocketTimeoutException without a message is reported as
        // SocketTimeoutException.
        if (message == null) {
            message = e.getClass().getSimpleName();
        }

        // Anything that is not a MediaException, such as an IOException from call, is wrapped with
        // the original as its cause.
        throw new NetworkIOException(message, e);
    }

    /**
     * Helper class to configure HttpURLConnections.
     */
    public static class ConnectionOpener {
        public final String mUserAgent;

        public final int mConnectTimeoutMillis;

        public final int mReadTimeoutMillis;

        /**
         * Not final, so it can be changed after construction; openConnection reads it on every
         * call.
         */
        public boolean mIsEnabledDTIDInQueryParameter;

        public final String mDeviceTypeId;

        /**
         * Not final either; it is consulted only when compression is not explicitly disabled.
         */
        public boolean mRequestGzipCompression;

        /**
         * Construct a {@link ConnectionOpener}
         *
         * @param userAgent             value for http User-Agent header.
         * @param connectTimeoutMillis  socket connection timeout interval in milliseconds.
         * @param readTimeoutMillis     interval used to wait on data to be available for read.
         */
        public ConnectionOpener(final String userAgent, final int connectTimeoutMillis, final int readTimeoutMillis,
                                final boolean isEnabledDTIDInQueryParameter, final boolean requestGzipCompression) {
            // Only userAgent is checked; the timeouts are passed to HttpURLConnection, which
            // rejects negative values and treats 0 as no timeout.
            Preconditions.checkNotNull(userAgent, "userAgent");
            mUserAgent = userAgent;
            mConnectTimeoutMillis = connectTimeoutMillis;
            mReadTimeoutMillis = readTimeoutMillis;
            mIsEnabledDTIDInQueryParameter = isEnabledDTIDInQueryParameter;
            // Read once from the shared dependencies singleton, so that singleton must be set up
            // before any opener is constructed.
            mDeviceTypeId = MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity().getDeviceTypeId();
            mRequestGzipCompression = requestGzipCompression;
        }

        /**
         * Open and configure an HttpURLConnection for the given url.
         *
         * @param urlString               to connect.
         * @param headers                 http headers to be added.
         * @param shouldDisableCompression disable http compression by default compression is enabled.
         * @return a configured HttpURLConnection instance.
         * @throws IOException if the URL cannot be opened.
         */
        public HttpURLConnection openConnection(
                @Nonnull final String urlString,
                @Nonnull final Map<String, String> headers,
                final boolean shouldDisableCompression,
                final boolean isHttpResponseCacheEnabled,
                final TimeSpan httpResponseCacheMaxAge)
                throws IOException {
            final String requestUrl = mIsEnabledDTIDInQueryParameter
                    ? Uri.parse(urlString).buildUpon().appendQueryParameter("amznDtid", String.valueOf(mDeviceTypeId)).build().toString()
                    : urlString;

            final URL url = new URL(requestUrl);
            // url.openConnection does not connect, so the settings below take effect before the
            // first request; a non-HTTP scheme fails the cast with ClassCastException.
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

            // Add user agent header and connect timeout
            httpConnection.setRequestProperty("User-Agent", mUserAgent);
            httpConnection.setConnectTimeout(mConnectTimeoutMillis);
            httpConnection.setReadTimeout(mReadTimeoutMillis);
            // Add incoming headers.
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                // Caller headers are applied after User-Agent, so a User-Agent entry replaces the
                // default, while the Accept-Encoding set below overrides any caller value.
                httpConnection.setRequestProperty(header.getKey(), header.getValue());
            }

            // identity keeps the body uncompressed, so content-length matches the bytes streamed,
            // which the direct path in call depends on; with neither flag set, no Accept-Encoding
            // is added here.
            if (shouldDisableCompression) {
                // Disable compression explicitly
                httpConnection.setRequestProperty("Accept-Encoding", "identity");
            } else if (mRequestGzipCompression){
                httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            }

            if (isHttpResponseCacheEnabled) {
                httpConnection.setUseCaches(true);
                // addRequestProperty appends rather than replaces, so any Cache-Control the caller
                // supplied is kept alongside a max-age equal to the total seconds of
                // httpResponseCacheMaxAge.
                httpConnection.addRequestProperty("Cache-Control", String.format("max-age=%s", httpResponseCacheMaxAge.getTotalSeconds()));
            } else {
                httpConnection.setUseCaches(false);
            }
            return httpConnection;
        }
    }
}

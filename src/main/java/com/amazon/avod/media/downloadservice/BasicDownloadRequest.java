package com.amazon.avod.media.downloadservice;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A basic {@link DownloadRequest} implementation with a generic callback and no transformations.
 */
public class BasicDownloadRequest implements DownloadRequest {

    public final String mDownloadUrl;
    public final Map<String, String> mHeaders;
    public final DownloadCallback mDownloadCallback;
    public final DownloadListener mDownloadListener;
    public final long mTimeoutInNanos;
    public final DownloadRequestPriority mPriority;
    /**
     * The only mutable field; it stays null until setEnqueuePriority is called.
     */
    public @Nullable DownloadRequestPriority mEnqueuePriority;
    public final boolean mShouldDisableCompression;
    public final boolean mShouldUncompressResponse;
    public final boolean mShouldUseHttpResponseCache;
    public final boolean mShouldAllowHttpRedirects;
    public final boolean mShouldPersistHttpRedirects;

    /**
     * Creates a new basic download request.
     *
     * @param url the url to download
     * @param saveCallback the callback to process the downloaded data
     * @param downloadListener the listener that will be notified of this request's progress
     * @param timeoutInNanos the time until this request is considered to go stale
     * @param priority the initial priority for this request
     * @param shouldDisableCompression whether to disable compression for this request
     * @param shouldUseHttpResponseCache whether this request should be written through the http
     *                                   response cache
     */
    public BasicDownloadRequest(
            final String url,
            @Nonnull final SaveCallback saveCallback,
            @Nonnull final DownloadListener downloadListener,
            final long timeoutInNanos,
            final DownloadRequestPriority priority,
            final boolean shouldDisableCompression,
            final boolean shouldUseHttpResponseCache) {
        // Short form: no headers, compressed responses are uncompressed, and redirects are allowed
        // but not persisted. saveCallback::save binds now, so a null saveCallback throws here.
        this(
                url,
                Collections.<String, String>emptyMap(),
                saveCallback::save,
                downloadListener,
                timeoutInNanos,
                priority,
                shouldDisableCompression,
                true,
                shouldUseHttpResponseCache,
                true,
                false);
    }

    /**
     * Creates a new basic download request.
     *
     * @param url the url to download
     * @param headers the headers to add to the request
     * @param downloadCallback the callback to process the downloaded data
     * @param downloadListener the listener that will be notified of this request's progress
     * @param timeoutInNanos the time until this request is considered to go stale
     * @param priority the initial priority for this request
     * @param shouldDisableCompression whether to disable compression for this request
     * @param shouldUncompressResponse whether to uncompress compressed responses
     * @param shouldUseHttpResponseCache whether this request should be written through the http
     *                                   response cache
     * @param shouldAllowHttpRedirects whether this request should be redirected if HTTP redirect is
     *                                 encountered
     * @param shouldPersistHttpRedirects whether HTTP redirects should be persisted
     */
    public BasicDownloadRequest(
            final String url,
            @Nonnull final Map<String, String> headers,
            @Nonnull final DownloadCallback downloadCallback,
            @Nonnull final DownloadListener downloadListener,
            final long timeoutInNanos,
            final DownloadRequestPriority priority,
            final boolean shouldDisableCompression,
            final boolean shouldUncompressResponse,
            final boolean shouldUseHttpResponseCache,
            final boolean shouldAllowHttpRedirects,
            final boolean shouldPersistHttpRedirects) {

        mDownloadUrl = url;
        // The map is stored as given, not copied; the short constructor passes an immutable empty
        // map.
        mHeaders = headers;
        mDownloadCallback = downloadCallback;
        mDownloadListener = downloadListener;
        // The timeout is stored as given, with no check for zero or negative values.
        mTimeoutInNanos = timeoutInNanos;
        mPriority = priority;
        mShouldDisableCompression = shouldDisableCompression;
        mShouldUncompressResponse = shouldUncompressResponse;
        mShouldUseHttpResponseCache = shouldUseHttpResponseCache;
        mShouldAllowHttpRedirects = shouldAllowHttpRedirects;
        mShouldPersistHttpRedirects = shouldPersistHttpRedirects;
    }

    /**
     * Always -1, whatever approximate size the priority carries.
     */
    @Override
    public long getExpectedDownloadSize() {
        // the size is unknown for basic requests
        return -1;
    }

    @Override
    public DownloadCallback getDownloadCallback() {
        return mDownloadCallback;
    }

    @Override
    public DownloadRequestPriority getEnqueuePriority() {
        // Falls back to the initial priority until an enqueue priority is set; mPriority itself
        // never changes.
        return mEnqueuePriority != null ? mEnqueuePriority : mPriority;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public DownloadListener getListener() {
        return mDownloadListener;
    }

    @Override
    public DownloadRequestPriority getPriority() {
        return mPriority;
    }

    @Override
    public long getTimeoutInNanos() {
        return mTimeoutInNanos;
    }

    @Override
    public String getUrl() {
        return mDownloadUrl;
    }

    @Override
    public int getStatsTag() {
        // fixed stats tag shared by all basic download requests
        return 268435456;
    }

    @Override
    public void setEnqueuePriority(final DownloadRequestPriority enqueuePriority) {
        // Null is rejected, so once set the enqueue priority cannot fall back to the initial one.
        mEnqueuePriority = Preconditions.checkNotNull(enqueuePriority, "enqueuePriority");
    }

    @Override
    public boolean shouldAllowHttpRedirects() {
        return mShouldAllowHttpRedirects;
    }

    @Override
    public boolean shouldDisableCompression() {
        return mShouldDisableCompression;
    }

    @Override
    public boolean shouldPersistHttpRedirects() {
        return mShouldPersistHttpRedirects;
    }

    @Override
    public boolean shouldUncompressResponse() {
        return mShouldUncompressResponse;
    }

    @Override
    public boolean shouldUseHttpResponseCache() {
        return mShouldUseHttpResponseCache;
    }
}

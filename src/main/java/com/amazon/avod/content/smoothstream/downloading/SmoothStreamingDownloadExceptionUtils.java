package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.exceptions.InvalidCDNResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkIOException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;
import com.amazon.avod.media.framework.retry.RetryStopException;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides useful utility methods to transform download service specific exceptions into Smooth Streaming appropriate ContentExceptions.
 */
public class SmoothStreamingDownloadExceptionUtils {

    /**
     * Subclasses also match, through isAssignableFrom below. HashMap iteration order is
     * unspecified, so an exception matching two keys may translate to either error.
     */
    public static final Map<Class<? extends Exception>, ContentError> RECOGNIZED_EXCEPTIONS = new HashMap<>();

    // Initialize map of recognized exceptions.
    static {
        RECOGNIZED_EXCEPTIONS.put(NoDataConnectionException.class, ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR);
        RECOGNIZED_EXCEPTIONS.put(NetworkIOException.class, ContentError.NETWORK_ERROR);
        RECOGNIZED_EXCEPTIONS.put(NetworkResponseException.class, ContentError.CDN_ERROR);
        RECOGNIZED_EXCEPTIONS.put(InvalidCDNResponseException.class, ContentError.INVALID_CONTENT_LENGTH);
        RECOGNIZED_EXCEPTIONS.put(TimeoutException.class, ContentError.NETWORK_ERROR);
    }

    /**
     * Retrieves the exception's prepended exception message if given one, otherwise just returns the prepended message.
     * @param thrownException The exception
     * @param prependedExceptionMessage The message to be prepended to the exception's message. Passing null is OK
     * and will use the exception's message without a prepend.
     * @param exceptionPrefix An exception prefix
     * @return The prepended exception message (ex: prepended messages + exception message)
     */
    @Nonnull
    public final String getPrefixedMessage(@Nonnull final Exception thrownException,
                                           @Nullable final String prependedExceptionMessage,
                                           @Nonnull final String exceptionPrefix) {
        Preconditions.checkNotNull(thrownException, "thrownException parameter cannot be null.");
        Preconditions.checkNotNull(exceptionPrefix, "messagePrefix parameter cannot be null.");

        final StringBuilder formedMessage = new StringBuilder();

        formedMessage.append(exceptionPrefix);

        // Result is prefix plus either the prepended text or the exception message, never both.
        // With prefix "Fetch: " and message "timeout", a null prepend gives "Fetch: timeout" and
        // "retry" gives "Fetch: retry". A null message with a null prepend gives just "Fetch: ".
        if (null == prependedExceptionMessage) {
            formedMessage.append(MoreObjects.firstNonNull(thrownException.getMessage(), ""));
        } else {
            formedMessage.append(prependedExceptionMessage);
        }

        return formedMessage.toString();
    }

    /**
     * Translates a thrownException into an appropriate ContentException. Defaults to returning a ContentException of
     * type UNKNOWN_ERROR.
     *
     * @param thrownException Exception to be translated
     * @param prefixedMessage Message to supply to the ContentException
     * @param downloadStatistics statistics of a download request
     * @return An appropriate ContentException
     */
    @Nonnull
    public final ContentException translateException(@Nonnull final Exception thrownException,
                                                     @Nonnull final String prefixedMessage,
                                                     @Nullable final DownloadStatistics downloadStatistics)
    {
        Preconditions.checkNotNull(thrownException, "thrownException parameter cannot be null.");
        Preconditions.checkNotNull(prefixedMessage, "prefixedMessage parameter cannot be null.");

        // A null result means the exception is not a ContentException.
        final ContentException contentException = CastUtils.castTo(thrownException, ContentException.class);

        // The URL is null when statistics are absent or the recorded URL is malformed.
        final URL url = URLUtils.nullWhenMalformed(downloadStatistics != null
                                                       ? downloadStatistics.mURL : null);

        // Branch order matters: earlier checks take priority over the recognized-exceptions map.
        if (null != contentException) {
            //Some helper classes internally use ContentException, simply don't touch those
            return contentException;
        } else if (null != CastUtils.castTo(thrownException, RetryStopException.class)) {
            // Retry stops carry neither the original exception nor its cause.
            return new ContentException(ContentError.RETRY_STOP, prefixedMessage, null, url);
        } else if (thrownException instanceof NetworkResponseException) {
            final NetworkResponseException networkResponseException = (NetworkResponseException)thrownException;
            final int responseCode = networkResponseException.getResponseCode();

            // Keeps the HTTP response code and its source, which the map-based branch below would
            // lose.
            return new ContentException(ContentError.CDN_ERROR,
                                        prefixedMessage,
                                        thrownException.getCause(),
                                        null /* contentID */,
                                        networkResponseException.mResponseSource,
                                        responseCode,
                                        downloadStatistics);
        } else if (thrownException instanceof TimeoutException) {
            // Timeouts report CDN_ERROR with the statistics attached and no response source.
            return new ContentException(ContentError.CDN_ERROR,
                                        prefixedMessage,
                                        thrownException.getCause(),
                                        null /* contentID */,
                                        null,
                                        -2,
                                        downloadStatistics);
        } else {
            for (final Map.Entry<Class<? extends Exception>, ContentError> entry : RECOGNIZED_EXCEPTIONS.entrySet()) {
                if (entry.getKey().isAssignableFrom(thrownException.getClass())) {
                    // Only the thrown exception's cause is kept here, not the exception itself.
                    return new ContentException(entry.getValue(),
                                                prefixedMessage,
                                                thrownException.getCause(),
                                                url);
                }
            }
        }

        // Defaults to UNKNOWN_ERROR
        return new ContentException(ContentError.UNKNOWN_ERROR,
                                    prefixedMessage,
                                    thrownException,
                                    url);
    }
}

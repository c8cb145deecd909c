/*
 * Implements the AdHttpClient network calls with HttpURLConnection. Each attempt opens a fresh
 * connection, applies the timeout to both connect and read, and sends the stored cookie, the
 * redirect setting and the user agent. Any status from 200 to 299 counts as success. A failed
 * attempt records an AdNetworkException and the loop tries again; when attempts run out, the last
 * recorded exception is thrown. closeQuietly releases the stream and the connection after every
 * attempt.
 */
package com.amazon.avod.ads.http;

import com.amazon.avod.ads.api.AdNetworkException;
import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * This class implements the original default URL connection http client.
 */
public class DefaultAdHttpClient extends AdHttpClient {

    public DefaultAdHttpClient(final HttpParameters parameters) {
        super(parameters, new NoopCookieStore());
    }

    public DefaultAdHttpClient(final HttpParameters parameters, final HttpCookieStore cookieStore) {
        super(parameters, cookieStore);
    }

    @Override
    public void pingHttpServer(final URL url,
                               final int retries,
                               final int timeout) throws AdNetworkException {
        // This exception is thrown as is only when no attempt runs, which happens when retries is
        // zero or negative.
        AdNetworkException lastExceptionRegistered = new AdNetworkException();

        boolean success = false;
        int retryCount = retries;
        HttpURLConnection urlConnection;
        InputStream in;

        // retries is the total number of attempts: with retries 3 the loop runs at retryCount 3, 2
        // and 1, and it stops early at the first success.
        while (retryCount > 0 && !success) {
            in = null;
            urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);

                final String cookie = mCookieStore.getCookie(url);

                if (cookie != null) {
                    urlConnection.setRequestProperty("Cookie", cookie);
                }
                urlConnection.setInstanceFollowRedirects(mParameters.mFollowRedirects);
                urlConnection.setRequestProperty("User-Agent", mParameters.mUserAgent);
                try {
                    final int responseCode = urlConnection.getResponseCode();

                    // HTTP_MULT_CHOICE is 300, so this range accepts exactly 200 through 299.
                    if (responseCode >= HttpURLConnection.HTTP_OK
                            && responseCode <= HttpURLConnection.HTTP_MULT_CHOICE - 1) {
                        success = true;
                    } else {
                        success = false;
                        lastExceptionRegistered = new AdNetworkException(
                                String.format(Locale.US, "Error response from server. Error Code(%d) for url: %s",
                                        responseCode, url.toString()));
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // An ArrayIndexOutOfBoundsException from getResponseCode counts as a failed
                    // attempt, but the attempt still goes on to store cookies and open the stream.
                    success = false;
                    lastExceptionRegistered =
                            new AdNetworkException(String.format("Exception %s caught closing stream for url: %s",
                            e.getMessage(), url.toString()));
                }

                // Cookies are stored whatever the status was, before the body stream is opened.
                setCookies(urlConnection);

                in = urlConnection.getInputStream();
            } catch (IOException e) {
                // For a status of 400 or more, getInputStream throws IOException, so this wrapped
                // exception replaces the status message recorded above.
                lastExceptionRegistered = new AdNetworkException(e);
            } finally {
                try {
                    closeQuietly(in, urlConnection);
                } catch (ArrayIndexOutOfBoundsException e) {
                    success = false;
                    lastExceptionRegistered =
                            new AdNetworkException(String.format("Exception %s caught closing stream for url: %s",
                            e.getMessage(), url.toString()));
                }
                // The counter is decremented in finally so that every attempt counts, whether it
                // succeeded, failed or threw.
                retryCount--;
            }
        }
        if (!success) {
            throw lastExceptionRegistered;
        }
    }

    @Override
    public String processHttpRequest(final URL url,
                            final int retries,
                            final int timeout) throws AdNetworkException {
        int retryCount = retries;
        AdNetworkException lastExceptionRegister = new AdNetworkException();
        String response = null;
        // Unlike pingHttpServer, this loop also runs at retryCount 0, so retries 2 gives up to
        // three attempts and retries 0 gives one.
        while (response == null && (retryCount >= 0)) {
            InputStream in = null;
            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);

                final String cookie = mCookieStore.getCookie(url);

                if (cookie != null) {
                    urlConnection.setRequestProperty("Cookie", cookie);
                }
                urlConnection.setInstanceFollowRedirects(mParameters.mFollowRedirects);
                urlConnection.setRequestProperty("User-Agent", mParameters.mUserAgent);

                final int responseCode = urlConnection.getResponseCode();
                if (responseCode >= HttpURLConnection.HTTP_OK
                        && responseCode <= HttpURLConnection.HTTP_MULT_CHOICE - 1) {

                    // Here cookies are stored only for a 2xx response.
                    setCookies(urlConnection);

                    in = new BufferedInputStream(urlConnection.getInputStream());
                    // An empty body yields an empty string, which is non-null and so ends the loop
                    // as a success.
                    response = convertStreamToString(in);
                } else {
                    lastExceptionRegister = new AdNetworkException(
                            String.format(Locale.US, "Error response from server. Error Code(%d) for url: %s",
                            responseCode, url.toString()));
                }

            } catch (final IOException e) {
                lastExceptionRegister = new AdNetworkException(e);
            } finally {
                retryCount--;
                closeQuietly(in, urlConnection);
            }
        }
        if (response == null) {
            throw lastExceptionRegister;
        }
        return response;
    }

    /**
     * Guava's closeQuietly skips a null stream and swallows close errors, and the connection is
     * null only when openConnection threw.
     */
    public static void closeQuietly(final InputStream in,
                                    final HttpURLConnection hcon) {

        Closeables.closeQuietly(in);

        if (hcon != null) {
            hcon.disconnect();
        }
    }
}

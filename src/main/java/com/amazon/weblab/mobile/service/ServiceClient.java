package com.amazon.weblab.mobile.service;

import android.net.TrafficStats;
import android.net.Uri;

import com.amazon.weblab.mobile.model.MobileWeblabException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Wrapper class for making http requests to a restful web service.
 *
 */
public class ServiceClient {

    /**
     * Used both to encode the request payload and to decode response and error bodies, so both
     * directions use the same charset.
     */
    public static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");
    /**
     * Tag applied to the calling thread's traffic for the duration of each attempt in invoke.
     */
    private static final int SPAN_TAG = 87561;

    public String mWeblabClientIdentifier;
    public int mMaxNumOfRetries = 0;

    /**
     * Constructor of <tt>ServiceClient</tt>.
     *
     * @param maxNumOfRetries
     *            - <tt>int</tt> the maximum number of retries for failed calls
     * @param weblabClientIdentifier
     *            Weblab client identifier
     */
    public ServiceClient(final int maxNumOfRetries, final String weblabClientIdentifier) {
        // Zero is allowed and means a single attempt with no retries.
        if (maxNumOfRetries < 0) {
            throw new IllegalArgumentException("maxNumOfRetries can't be less than 0.");
        }
        // The identifier is passed into every ServiceResponse built by createResponse.
        if (weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("weblabClientIdentifier can't be null nor empty");
        }
        mMaxNumOfRetries = maxNumOfRetries;
        mWeblabClientIdentifier = weblabClientIdentifier;
    }

    /**
     * Helper method to create service response from <tt>HttpURLConnection</tt>.
     *
     * @param conn
     * @return A newly created {@code ServiceResponse}
     * @throws IOException
     */
    public final ServiceResponse createResponse(final HttpURLConnection conn) throws IOException {
        // Only called for a 200 response; for error status codes getInputStream throws instead of
        // returning the body.
        final String payloadString = readPayload(conn.getInputStream());
        return new ServiceResponse(conn.getHeaderFields(), payloadString, this.mWeblabClientIdentifier);
    }

    /**
     *
     * Makes an http call to a certain url. Optionally attach http
     * headers and payload.
     * @param baseUrl
     *              the base url to build the ultimate url
     * @param request
     *              the request object to build part of the ultimate url from
     *              and to attach optional http headers and payload to the url
     * @return
     *              a ServiceResponse object returned from weblab serivce
     * @throws IOException
     *              if any communication related problem occurs
     * @throws MobileWeblabException
     *              if the weblab service responds with a weird response
     * @throws UriTooLongException
     *              if the size of the URL of the issues request after adding all query parameters goes over the limit
     */
    public ServiceResponse invoke(final String baseUrl, final ServiceRequest request) throws IOException,
            MobileWeblabException, UriTooLongException {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("basePath can't be null.");
        }

        // baseUrl becomes the authority (host and optional port) as-is, so it must not contain a
        // scheme or path.
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.encodedAuthority(baseUrl);
        request.appendParamToUrl(builder);

        // The length check runs before any connection is opened, so a 8190-character or longer URL
        // never reaches the network.
        final int urlSize = builder.toString().length();
        if (urlSize >= 8190) {
            throw new UriTooLongException("Request line too long", urlSize);
        }
        final URL url = new URL(builder.toString());


        // Saved so the finally block can put the thread's previous tag back.
        final int previousTag = TrafficStats.getThreadStatsTag();
        TrafficStats.setThreadStatsTag(SPAN_TAG);
        int times = 0;
        // Runs mMaxNumOfRetries + 1 attempts in total, e.g. 2 retries gives 3 attempts.
        while (times <= mMaxNumOfRetries) {
            times++;
            // A fresh connection is opened for each attempt because an HttpURLConnection cannot be
            // reused once its request is sent.
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                // Set before the request's own headers, so a request header with the same name
                // replaces it.
                conn.setRequestProperty("Cache-Control", "no-cache");

                final Map<String, String> headers = request.getHttpHeaders();
                for (final Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }

                final String payloadString = request.constructPayload();
                if (payloadString != null) {
                    final byte[] data = payloadString.getBytes(CHARSET_UTF_8);
                    // setDoOutput must be called before getOutputStream; with a null payload no
                    // body is written.
                    conn.setDoOutput(true);
                    final OutputStream out = conn.getOutputStream();
                    out.write(data);
                    out.close();
                }
                // getResponseCode also sends the request if it has not gone out yet.
                final int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    return ServiceResponse.createEmptyServiceResponse();
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    return createResponse(conn);
                } else if (responseCode == HttpURLConnection.HTTP_REQ_TOO_LONG) {
                    // UriTooLongException is not an IOException (recordTriggerImpl catches both),
                    // so it leaves the loop without a retry.
                    throw new UriTooLongException("Request too long", urlSize);
                } else if (responseCode == 429) {
                    throw new ThrottledServiceCallException("Request was throttled");
                }
                // All other status codes are treated as errors.
                String responseBody = "Unknown";
                if (responseCode >= 500 && responseCode <= 599) {
                    if (conn.getErrorStream() != null)
                        responseBody = readPayload(conn.getErrorStream());
                    throw new InternalServerErrorException(
                            String.format(
                                    "Service doesn't respond OK or No Content. Response message: %s. Detail: %s",
                                    conn.getResponseMessage(), responseBody));
                }
                // Any other code, including 3xx and 4xx other than 414 and 429, becomes an
                // IOException and is therefore retried.
                if (conn.getErrorStream() != null)
                    responseBody = readPayload(conn.getErrorStream());
                throw new IOException(String.format(
                        "Service doesn't respond OK or No Content. Response message: %s. Detail: %s",
                        conn.getResponseMessage(), responseBody));
            } catch (final ArrayIndexOutOfBoundsException e) {
                // Wrapped into an IOException so callers only need to handle IOException
                throw new IOException("OkHttp client threw an ArrayIndexOutOfBoundsException", e);
            } catch (final IOException e) {
                // Retry until the maximum number of retries is reached
                if (times <= mMaxNumOfRetries) {
                    // The finally block still runs before the next attempt, closing this
                    // connection.
                    continue;
                }
                // After the last attempt the most recent IOException reaches the caller unchanged.
                throw e;
            } finally {
                // The output stream is closed once the body is written and the input stream by
                // readPayload; asking the connection for either again would resend the request.
                if (conn != null) {
                    try {
                        if (conn.getErrorStream() != null) {
                            conn.getErrorStream().close();
                        }
                    } catch (Exception e1) {
                    }
                    conn.disconnect();
                }
                TrafficStats.setThreadStatsTag(previousTag);
            }
        }
        // Needed for compilation; every attempt otherwise returns, throws, or continues only while
        // attempts remain.
        throw new IOException("Exceeds max number of retries.");
    }

    /**
     * read the response payload from an <tt>InputStream</tt>.
     *
     * @param responseStream
     * @return a <tt>string</tt> of the payload
     * @throws IOException
     */
    public final String readPayload(final InputStream responseStream) throws IOException {
        // Reads until end of stream; an empty stream yields an empty string.
        final StringBuilder inputStringBuilder = new StringBuilder();
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                responseStream, CHARSET_UTF_8));
        try {
            final char[] buffer = new char[1024];
            int read = 0;
            while ((read = bufferedReader.read(buffer)) > 0) {
                inputStringBuilder.append(buffer, 0, read);
            }
        } finally {
            // Closing the reader also closes the stream passed in, so callers must not reuse it.
            bufferedReader.close();
        }
        return inputStringBuilder.toString();
    }
}

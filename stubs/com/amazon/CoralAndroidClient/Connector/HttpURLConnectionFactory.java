// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.Connector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/** Opens the connection for a call, e.g. to set an authorization header on it. */
public interface HttpURLConnectionFactory {
    HttpURLConnection create(URL url, Proxy proxy) throws IOException;
}

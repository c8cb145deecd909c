/*
 * Opens HTTP connections by forwarding to the static ConnectionFactory.openConnection. Callers get
 * an object in place of the static call, and since neither the class nor the method is final, it
 * can be overridden.
 */
package com.amazon.identity.auth.device.framework;

import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionOpener {
    public HttpURLConnection openConnection(URL url, AuthenticationMethod authenticationMethod) throws IOException {
        return ConnectionFactory.openConnection(url, authenticationMethod);
    }
}

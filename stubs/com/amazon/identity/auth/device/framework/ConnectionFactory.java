// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.framework;

import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens connections to the sign-in service, authenticated as the method given says. */
public final class ConnectionFactory {
    private ConnectionFactory() {
    }

    public static HttpURLConnection openConnection(URL url, AuthenticationMethod authenticationMethod) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (authenticationMethod != null) {
            authenticationMethod.authenticate(connection);
        }
        return connection;
    }
}

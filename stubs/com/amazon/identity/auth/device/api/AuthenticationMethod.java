// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.api;

import java.net.HttpURLConnection;

/** How a request to the sign-in service is authenticated; adds its headers to the connection. */
public interface AuthenticationMethod {
    void authenticate(HttpURLConnection connection);
}

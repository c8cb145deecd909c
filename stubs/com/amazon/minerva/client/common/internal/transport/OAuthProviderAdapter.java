// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal.transport;

import com.amazon.minerva.client.common.transport.OAuthProvider;

/** Hands the app's token provider to the client's service. */
public class OAuthProviderAdapter {
    private final OAuthProvider mProvider;

    public OAuthProviderAdapter(OAuthProvider provider) {
        mProvider = provider;
    }

    public String getAccessToken() {
        return mProvider.getAccessToken();
    }
}

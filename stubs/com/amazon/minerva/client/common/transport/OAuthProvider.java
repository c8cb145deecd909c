// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.transport;

/** The access token batches are sent with; null sends none. */
public interface OAuthProvider {
    String getAccessToken();
}

// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal.compliance;

import com.amazon.minerva.client.common.compliance.UserControlVerifier;

/** Hands the app's usage collection setting to the client's service. */
public class UserControlVerifierAdapter {
    private final UserControlVerifier mVerifier;

    public UserControlVerifierAdapter(UserControlVerifier verifier) {
        mVerifier = verifier;
    }

    public boolean isUsageCollectionEnabled() {
        return mVerifier.isUsageCollectionEnabled();
    }
}

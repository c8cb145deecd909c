// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal.compliance;

import com.amazon.minerva.client.common.compliance.ChildProfileVerifier;

/** Hands the app's child profile check to the client's service. */
public class ChildProfileVerifierAdapter {
    private final ChildProfileVerifier mVerifier;

    public ChildProfileVerifierAdapter(ChildProfileVerifier verifier) {
        mVerifier = verifier;
    }

    public boolean isChildProfile() {
        return mVerifier.isChildProfile();
    }
}

// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal.compliance;

import com.amazon.minerva.client.common.compliance.NonAnonymousCustomerIdProvider;

/** Hands the app's customer id to the client's service. */
public class NonAnonymousCustomerIdProviderAdapter {
    private final NonAnonymousCustomerIdProvider mProvider;

    public NonAnonymousCustomerIdProviderAdapter(NonAnonymousCustomerIdProvider provider) {
        mProvider = provider;
    }

    public String getNonAnonymousCustomerId() {
        return mProvider.getNonAnonymousCustomerId();
    }
}

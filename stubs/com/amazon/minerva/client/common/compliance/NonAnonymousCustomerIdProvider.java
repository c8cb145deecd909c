// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.compliance;

/** The customer id for events that carry one. */
public interface NonAnonymousCustomerIdProvider {
    String getNonAnonymousCustomerId();
}

// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.compliance;

/** Events of child profiles are not sent. */
public interface ChildProfileVerifier {
    boolean isChildProfile();
}

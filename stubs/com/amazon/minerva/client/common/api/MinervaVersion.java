// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.api;

/** Features by the client version that brought them. */
public enum MinervaVersion {
    RECORD_CALLBACK
}

// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.api;

import android.content.Context;

/** Tells which features the client supports: this one supports all of them. */
public final class MinervaVersionChecker {
    private static final MinervaVersionChecker INSTANCE = new MinervaVersionChecker();

    public static MinervaVersionChecker getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isVersionSupported(MinervaVersion version) {
        return true;
    }
}

/*
 * Keeps one shared instance and a static, mutable list of NexusRunContext listeners that any code
 * may add to.
 */
package com.amazon.imdb.tv.mobile.app.metrics.nexus;

import java.util.ArrayList;
import java.util.List;

public final class IdentityManagerUpdater {

    public static final IdentityManagerUpdater INSTANCE = new IdentityManagerUpdater();
    public static final List<NexusRunContext> identityManagerListeners = new ArrayList<>();

    private IdentityManagerUpdater()
    {
    }
}

// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.experimental;

/**
 * Weblabs of the client library itself, triggered along with the app's; this stand-in runs none.
 */
public enum PlatformWeblabs {
    ;

    public final String mWeblabName;
    public final boolean mUpdateOnlyOnce;

    PlatformWeblabs(String weblabName, boolean updateOnlyOnce) {
        mWeblabName = weblabName;
        mUpdateOnlyOnce = updateOnlyOnce;
    }
}

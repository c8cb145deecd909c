// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;

/** The host treatments are read from, by endpoint, unless {@link #sHost} names one (e.g. a local server). */
public class BasePathProvider {
    /** Host and port that every endpoint is read from when set. */
    public static volatile String sHost;

    public String getBasePath(String marketplaceId, MobileWeblabServiceEndpoint endpoint) {
        if (sHost != null) {
            return sHost;
        }
        return endpoint == MobileWeblabServiceEndpoint.BETA ? "weblab-beta.example" : "weblab.example";
    }
}

// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;

/** The host treatments are read from, by endpoint. */
public class BasePathProvider {
    public String getBasePath(String marketplaceId, MobileWeblabServiceEndpoint endpoint) {
        return endpoint == MobileWeblabServiceEndpoint.BETA ? "weblab-beta.example" : "weblab.example";
    }
}
